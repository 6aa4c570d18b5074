#version 330
// The snow on a clothing shell: snow colour, and as alpha the cover where the clothing is opaque
// and faces up. uTint is the shell's setting: r the amount of cover, from g 0.875 iced, b from
// snow on the sides as well (0) to snow on the tops only (1).
uniform sampler2D uSource;
uniform float uMeshScale;
uniform vec3 uTint;
uniform bool uStatic;
uniform vec3 uUp;
in vec3 vNormal;
in vec2 vUv;
out vec4 fragColor;

const vec3 SNOW = vec3(0.886, 0.906, 0.933);
const vec3 ICE = vec3(0.80, 0.87, 0.95);

void main()
{
    float opaque = step(0.5, texture(uSource, vUv).a);
    // skinned meshes are up along +Y
    vec3 up = uStatic ? uUp : vec3(0.0, 1.0, 0.0);
    float facing = dot(normalize(vNormal), up);
    float from = mix(-0.1, 0.35, uTint.b);
    float cover = uTint.r * opaque * smoothstep(from, from + 0.35, facing);
    fragColor = vec4(uTint.g >= 0.875 ? ICE : SNOW, cover);
}
