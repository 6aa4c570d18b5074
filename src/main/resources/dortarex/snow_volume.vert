#version 330
// The snow's surface: the mesh's vertices at their height, in view space around the origin.
layout(location = 0) in vec2 aPos;     // in window squares
layout(location = 1) in vec2 aMorph;   // half the coarser step, off the coarser grid
uniform mat4 uViewProjection;
uniform vec3 uOffset;
out vec2 vAt;
out vec3 vNormal;
out float vDepth;

float surface(vec2 at, float lod)
{
    return snowDepth(at, lod) + relief(at);
}

void main()
{
    bool fine = all(greaterThanEqual(aPos, uFine.xy)) && all(lessThanEqual(aPos, uFine.zw));
    float lod = fine ? uDentLod.x : uDentLod.y;
    // off the coarser grid the vertex takes its coarse neighbours' height, so the parts meet
    vec2 m = aMorph;
    float depth = 0.25 * (snowDepth(aPos - m, lod) + snowDepth(aPos + vec2(m.x, -m.y), lod)
            + snowDepth(aPos + vec2(-m.x, m.y), lod) + snowDepth(aPos + m, lod));
    float step = 1.0 / uBakeRes;
    float slopeX = surface(aPos + vec2(step, 0.0), lod) - surface(aPos - vec2(step, 0.0), lod);
    float slopeY = surface(aPos + vec2(0.0, step), lod) - surface(aPos - vec2(0.0, step), lod);
    vAt = aPos;
    vNormal = normalize(vec3(slopeX, 2.0 * step, slopeY));
    vDepth = depth;
    gl_Position = uViewProjection * vec4(vec3(-aPos.x, relief(aPos) + depth, -aPos.y) + uOffset, 1.0);
}
