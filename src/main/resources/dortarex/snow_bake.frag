#version 330
// The snow's height at each vertex of the surface mesh: R the height, with the banks, the wind's
// ripples and the bed's prints; G the depth the dents press into.
uniform sampler2D uBed;
uniform float uDepth;
uniform float uSink;
uniform vec2 uWind;
out vec4 fragColor;

void main()
{
    vec2 at = floor(gl_FragCoord.xy) / uBakeRes;
    float depth = uDepth * snowCover(at);
    float bank = texture(uSnow, at / uSize).b;
    vec2 drift = at + uNoiseBase;
    float ripple = noise(vec2(dot(drift, uWind) * 0.7, dot(drift, vec2(-uWind.y, uWind.x)) * 2.0));
    float printed = texture(uBed, at / uSize).r;
    fragColor = vec4(depth * (1.0 + bank) * (0.92 + 0.16 * ripple) * (1.0 - uSink * printed), depth, 0.0, 0.0);
}
