#version 330
// The snow's colour, times the ground decals painted on it, to draw buffer 0, and its normal to
// draw buffer 1; nothing where there is no snow.
uniform sampler2D uPaint;
in vec2 vAt;
in vec3 vNormal;
in float vDepth;
layout(location = 0) out vec4 colour;
layout(location = 1) out vec4 normal;

const vec3 SNOW = vec3(0.93, 0.95, 0.98);

void main()
{
    if (vDepth < 0.002 || faceAt(vAt))
        discard;
    float grain = 0.96 + 0.04 * noise((vAt + uNoiseBase) * 6.0);
    colour = vec4(SNOW * grain * texture(uPaint, vAt / uSize).rgb, 1.0);
    normal = vec4(normalize(vNormal) * 0.5 + 0.5, 1.0);
}
