#version 330
// A placed stamp's corner: in squares from the dent origin, uWindow squares across the target.
layout(location = 0) in vec2 aPos;
layout(location = 1) in vec2 aUv;
layout(location = 2) in float aDepth;   // the placement's share of the stamp's depth
uniform float uWindow;
out vec2 vUv;
out float vDepth;

void main()
{
    vUv = aUv;
    vDepth = aDepth;
    gl_Position = vec4(aPos / uWindow * 2.0 - 1.0, 0.0, 1.0);
}
