#version 330
// Grows a bake's drawn texels outward: a texel nothing drew takes the colour of its drawn
// neighbours with no cover; on the final pass one still undrawn takes uFill.
uniform sampler2D uSource;
uniform bool uFinal;
uniform vec3 uFill;
out vec4 fragColor;

bool drawn(vec4 texel)
{
    return any(greaterThan(texel.rgb, vec3(0.0)));
}

void main()
{
    ivec2 at = ivec2(gl_FragCoord.xy);
    vec4 here = texelFetch(uSource, at, 0);
    if (drawn(here))
    {
        fragColor = here;
        return;
    }
    ivec2 last = textureSize(uSource, 0) - 1;
    vec3 sum = vec3(0.0);
    float count = 0.0;
    for (int y = -1; y <= 1; y++)
        for (int x = -1; x <= 1; x++)
        {
            vec4 near = texelFetch(uSource, clamp(at + ivec2(x, y), ivec2(0), last), 0);
            if (drawn(near))
            {
                sum += near.rgb;
                count += 1.0;
            }
        }
    if (count > 0.0)
        fragColor = vec4(sum / count, 0.0);
    else
        fragColor = uFinal ? vec4(uFill, 0.0) : vec4(0.0);
}
