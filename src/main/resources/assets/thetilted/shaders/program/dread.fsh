#version 150
uniform sampler2D DiffuseSampler;
uniform vec2 OutSize;
uniform float Dread;
uniform float Static;
uniform float Glitch;
uniform float TiltedTime;
uniform float TiltedLast;
uniform float TiltedNear;
uniform float TiltedMotion;
in vec2 texCoord;
out vec4 fragColor;
void main() {
    vec3 color = texture(DiffuseSampler, texCoord).rgb;
    float noise = fract(sin(dot(floor(texCoord * OutSize) + TiltedTime * TiltedMotion, vec2(12.9898, 78.233))) * 43758.5453);
    color = mix(color, vec3(noise), clamp(Static * 0.2 + Glitch * 0.1, 0.0, 1.0));
    float edge = length(texCoord - 0.5) * 2.0;
    color *= 1.0 - clamp((Dread * 0.4 + TiltedNear * 0.15 + TiltedLast * 0.2) * edge, 0.0, 1.0);
    fragColor = vec4(color, 1.0);
}
