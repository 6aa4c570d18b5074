#version 330
// The faces where the snow meets a built, water or cleared square: from the ground up to the
// snow's height, facing out.
layout(location = 0) in vec2 aPos;       // in window squares
layout(location = 1) in vec2 aOutward;
layout(location = 2) in float aTop;      // 0 along the ground, 1 along the snow's top
uniform mat4 uViewProjection;
uniform vec3 uOffset;
out vec2 vAt;
out vec3 vNormal;
out float vDepth;

void main()
{
    float depth = snowDepth(aPos, uDentLod.x);
    vAt = aPos;
    vNormal = vec3(-aOutward.x, 0.0, -aOutward.y);
    vDepth = depth;
    gl_Position = uViewProjection * vec4(vec3(-aPos.x, relief(aPos) + depth * aTop, -aPos.y) + uOffset, 1.0);
}
