#version 330
// A ground decal's corner, in view space around uOffset.
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec2 aUv;
uniform mat4 uViewProjection;
uniform vec3 uOffset;
out vec2 vUv;

void main()
{
    vUv = aUv;
    gl_Position = uViewProjection * vec4(aPos + uOffset, 1.0);
}
