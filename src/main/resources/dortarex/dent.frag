#version 330
// The stamp's dent (R) and bank (G), scaled for its kind and placement; the draws add up.
uniform sampler2D uStamp;
uniform float uDentScale;
uniform float uBankScale;
uniform float uGeometry;
in vec2 vUv;
in float vDepth;
out vec4 fragColor;

void main()
{
    vec3 stamp = texture(uStamp, vUv).rgb;
    fragColor = vec4(stamp.r * uDentScale * uGeometry * vDepth, stamp.g * uBankScale * vDepth, 0.0, 0.0);
}
