#version 330
// A vehicle mesh seen from above along uUp: uAxisU and uAxisV across uRect, and the highest
// surface nearest within uHeights.
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec2 aUv;
uniform vec3 uAxisU;
uniform vec3 uAxisV;
uniform vec3 uUp;
uniform vec4 uRect;      // origin u, v, then size u, v
uniform vec2 uHeights;   // lowest, highest
out vec3 vPos;
out float vHeight;
out vec2 vUv;

void main()
{
    vPos = aPos;
    vHeight = dot(aPos, uUp);
    vUv = aUv;
    vec2 across = (vec2(dot(aPos, uAxisU), dot(aPos, uAxisV)) - uRect.xy) / uRect.zw;
    float depth = (uHeights.y - vHeight) / (uHeights.y - uHeights.x);
    gl_Position = vec4(across * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
}
