#version 120
// Snow on a vehicle body, stage 4: where the body faces up, over what its mask keeps; ice on the
// steeper parts, ICE_GAIN times more of it.
#ifndef ICE_GAIN
#define ICE_GAIN 1.0
#endif
uniform sampler2D TextureMask;
uniform float Alpha;
uniform bool debugView;
varying vec3 vNormal;
varying vec2 vUv;

const vec3 UP_VIEW = vec3(0.0, 0.8660254, -0.5);

void main()
{
    vec4 mask = texture2D(TextureMask, vUv);
    if (mask.a < 0.01) discard;
    float facing = dot(normalize(vNormal), UP_VIEW);
    float cover = smoothstep(0.25, 0.7, facing) * mask.a;
    float ice = clamp((1.0 - facing) * 0.25 * ICE_GAIN, 0.0, 1.0);
    vec3 col = mix(vec3(0.886, 0.906, 0.933), vec3(0.80, 0.87, 0.95), ice);
    float snowLight = 0.8 + 0.2 * facing;
    vec3 snowTint = vec3(1.0);
    if (!debugView) col *= snowLight * snowTint;
    gl_FragColor = vec4(col, cover * Alpha);
}
