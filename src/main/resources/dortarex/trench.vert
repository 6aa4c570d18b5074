#version 330
// A trench quad's corner: in squares from the dent origin, with its corner in the link's frame,
// the link's length and the trench's depth.
layout(location = 0) in vec2 aPos;
layout(location = 1) in vec2 aLocal;
layout(location = 2) in vec2 aGapDepth;
uniform float uWindow;
out vec2 vLocal;
out vec2 vGapDepth;

void main()
{
    vLocal = aLocal;
    vGapDepth = aGapDepth;
    gl_Position = vec4(aPos / uWindow * 2.0 - 1.0, 0.0, 1.0);
}
