#version 120
// An item mesh drawn into its own uv space, for the item's art shader patched by ItemBake.
attribute vec3 aPos;
attribute vec3 aNormal;
attribute vec2 aUv;
varying vec3 vPos;
varying vec3 vNormal;
varying vec2 vUv;

void main()
{
    vPos = aPos;
    vNormal = aNormal;
    vUv = aUv;
    gl_Position = vec4(aUv * 2.0 - 1.0, 0.0, 1.0);
}
