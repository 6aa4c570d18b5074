#version 330
// The decal's sprite, its alpha scaled by uStrength.
uniform sampler2D uTexture;
uniform float uStrength;
in vec2 vUv;
out vec4 fragColor;

void main()
{
    vec4 sprite = texture(uTexture, vUv);
    fragColor = vec4(sprite.rgb, sprite.a * uStrength);
}
