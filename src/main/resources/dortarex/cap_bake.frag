#version 330
// R the height along up, G how much the surface faces up, B 1 inside the mesh, A the cover baked
// for the vehicle.
uniform vec3 uUp;
uniform float uLod;
uniform sampler2D uSnow;
in vec3 vPos;
in float vHeight;
in vec2 vUv;
out vec4 fragColor;

void main()
{
    // both windings are baked, so the face's side is not known: either faces up
    vec3 normal = normalize(cross(dFdx(vPos), dFdy(vPos)));
    fragColor = vec4(vHeight, abs(dot(normal, uUp)), 1.0, textureLod(uSnow, vUv, uLod).a);
}
