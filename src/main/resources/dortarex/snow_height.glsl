// Shared by the snow bake, the snow surface and its faces, in both stages: the window's squares,
// the snow's cover and noise, and the height of the snow at a point of the window, in squares.
uniform sampler2D uSnow;     // a texel a square: R snow, G face, B bank
uniform sampler2D uHeight;   // a texel at each vertex of the surface mesh: R height, G depth
uniform sampler2D uDent;     // the middle of the window: R dent, G bank, as shares of the depth
uniform sampler2D uTrench;   // R trench, as a share of the depth in deep snow
uniform sampler2D uRelief;   // the relief's height at the square corners
uniform float uSize;         // squares a side of the window
uniform float uBakeRes;      // height texels a square
uniform float uDeep;
uniform vec2 uNoiseBase;
uniform vec2 uDentOrigin;
uniform float uDentSize;
uniform vec2 uDentLod;       // the dents' mip level for the fine part of the mesh and for the rest
uniform vec4 uFine;          // the fine part of the mesh: lowest corner, highest corner
uniform float uPress;
uniform float uRadius;

float hash(vec2 lattice)
{
    return fract(sin(dot(lattice, vec2(127.1, 311.7))) * 43758.5453);
}

float noise(vec2 at)
{
    vec2 lattice = floor(at);
    vec2 f = at - lattice;
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(lattice), hash(lattice + vec2(1.0, 0.0)), f.x),
               mix(hash(lattice + vec2(0.0, 1.0)), hash(lattice + vec2(1.0, 1.0)), f.x), f.y);
}

ivec2 squareAt(vec2 at)
{
    return clamp(ivec2(floor(at)), ivec2(0), ivec2(int(uSize) - 1));
}

bool faceAt(vec2 at)
{
    return texelFetch(uSnow, squareAt(at), 0).g > 0.5;
}

// The cover, as SnowVolume.lift has it: blended from the squares whose centres surround the point,
// faces left out, and eased, the wider the deeper the snow.
float snowCover(vec2 at)
{
    vec2 corner = floor(at - 0.5);
    vec2 f = at - 0.5 - corner;
    float cover = 0.0;
    float covered = 0.0;
    for (int cell = 0; cell < 4; cell++)
    {
        ivec2 square = ivec2(corner) + ivec2(cell & 1, cell >> 1);
        if (any(lessThan(square, ivec2(0))) || any(greaterThanEqual(square, ivec2(int(uSize)))))
            continue;
        vec4 texel = texelFetch(uSnow, square, 0);
        if (texel.g > 0.5)
            continue;
        float weight = ((cell & 1) != 0 ? f.x : 1.0 - f.x) * ((cell >> 1) != 0 ? f.y : 1.0 - f.y);
        cover += weight * texel.r;
        covered += weight;
    }
    return smoothstep(0.30 - 0.2 * uDeep, 0.70 + 0.2 * uDeep, covered > 1e-4 ? cover / covered : 0.0);
}

// The snow's depth over the ground: the baked height, pressed down by the dents and trenches and
// raised by the dents' banks, faded out towards uRadius from the window's middle.
float snowDepth(vec2 at, float dentLod)
{
    vec2 baked = texture(uHeight, (at * uBakeRes + 0.5) / (uSize * uBakeRes)).rg;
    vec2 dentAt = (at - uDentOrigin) / uDentSize;
    vec2 dent = textureLod(uDent, dentAt, dentLod).rg;
    float trench = textureLod(uTrench, dentAt, 0.0).r * uDeep;
    float height = baked.r - baked.g * max(clamp(dent.r * uPress, 0.0, 1.0), trench) + baked.g * dent.g;
    return max(height, 0.0) * (1.0 - smoothstep(uRadius - 8.0, uRadius, length(at - 0.5 * uSize)));
}

// The ground's height under the point, from the relief.
float relief(vec2 at)
{
    return texture(uRelief, (at + 0.5) / (uSize + 1.0)).r;
}
