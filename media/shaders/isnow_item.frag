#version 120
// Snow on a held item: the item's texture, with snow where it faces up.
uniform sampler2D Texture;
uniform vec3 TintColour;
uniform float Alpha;
varying vec3 vNormal;
varying vec2 vUv;

const vec3 UP_VIEW = vec3(0.0, 0.8660254, -0.5);

void main()
{
    vec4 texSample = texture2D(Texture, vUv);
    if (texSample.w < 0.01) discard;
    vec3 base = texSample.rgb * TintColour;
    vec3 snow = vec3(0.886, 0.906, 0.933);
    // the snow keeps its own colour under the item's tint
    vec3 tint = vec3(1.0);
    float facing = dot(normalize(vNormal), UP_VIEW);
    float cover = smoothstep(0.35, 0.75, facing);
    float snowLight = 0.85 + 0.15 * facing;
    gl_FragColor = vec4(Alpha * mix(base, snow * snowLight * tint, cover), Alpha * texSample.w);
}
