#version 330
// A rounded trench from the link (at 0) to the print (at the gap), uRadius wide: the deepest wins.
uniform float uRadius;
in vec2 vLocal;
in vec2 vGapDepth;
out vec4 fragColor;

void main()
{
    float away = length(vec2(vLocal.x - clamp(vLocal.x, 0.0, vGapDepth.x), vLocal.y));
    fragColor = vec4(vGapDepth.y * (1.0 - smoothstep(0.5 * uRadius, uRadius, away)), 0.0, 0.0, 0.0);
}
