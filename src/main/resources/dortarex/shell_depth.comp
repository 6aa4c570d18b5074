#version 430
// A thickened copy of a shell mesh: each vertex copied, its position pushed out along its welded
// normal by the snow depth that the cover baked at its weld unit's uv asks for, so that the copies
// of one welded position move alike.
layout(local_size_x = 64) in;

struct Weld
{
    vec3 normal;
    int unit;
};

layout(std430, binding = 0) readonly buffer Source { float source[]; };
layout(std430, binding = 1) writeonly buffer Built { float built[]; };
layout(std430, binding = 2) readonly buffer Welds { Weld welds[]; };

uniform int uVertices;
uniform int uStride;       // the words of a vertex
uniform int uPos;          // the word of the position in a vertex
uniform int uUv;           // the word of the uv
uniform float uLod;
uniform vec3 uUp;
uniform float uTop;        // the depth on faces along uUp, in mesh units
uniform float uSide;       // the depth on the rest
uniform float uLegTop;     // below this height along uUp the top depth gives way to the side depth
uniform float uCoverFrom;  // the cover where the snow starts to build up
uniform sampler2D uSnow;

vec3 position(int vertex)
{
    int at = vertex * uStride + uPos;
    return vec3(source[at], source[at + 1], source[at + 2]);
}

void main()
{
    int vertex = int(gl_GlobalInvocationID.x);
    if (vertex >= uVertices)
        return;
    int base = vertex * uStride;
    for (int word = 0; word < uStride; word++)
        built[base + word] = source[base + word];

    Weld weld = welds[vertex];
    int unit = weld.unit * uStride + uUv;
    float cover = textureLod(uSnow, vec2(source[unit], source[unit + 1]), uLod).a;
    float amount = clamp((cover - uCoverFrom) / (1.0 - uCoverFrom), 0.0, 1.0);
    float top = dot(position(weld.unit), uUp) < uLegTop ? uSide : uTop;
    float depth = amount * mix(uSide, top, max(dot(weld.normal, uUp), 0.0));

    vec3 pushed = position(vertex) + weld.normal * depth;
    built[base + uPos] = pushed.x;
    built[base + uPos + 1] = pushed.y;
    built[base + uPos + 2] = pushed.z;
}
