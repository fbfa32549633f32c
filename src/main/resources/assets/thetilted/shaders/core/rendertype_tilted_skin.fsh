#version 150
uniform sampler2D Sampler0;
uniform sampler2D Sampler3;
uniform vec4 ColorModulator;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
uniform float TiltedRelief;
in vec4 vertexColor;
in vec4 overlayColor;
in vec2 texCoord0;
in vec3 normal;
in float vertexDistance;
out vec4 fragColor;
void main() {
    vec4 color = texture(Sampler0, texCoord0);
    if (color.a < 0.1) discard;
    vec4 bump = texture(Sampler3, texCoord0);
    vec3 n = normalize(normal + (bump.xyz * 2.0 - 1.0) * bump.a * TiltedRelief);
    float light = min(1.0, 0.4 + 0.6 * (max(0.0, dot(Light0_Direction, n)) + max(0.0, dot(Light1_Direction, n))));
    color *= vertexColor * ColorModulator;
    color.rgb = mix(overlayColor.rgb, color.rgb * light, overlayColor.a);
    float fog = vertexDistance <= FogStart ? 0.0 : clamp((vertexDistance - FogStart) / (FogEnd - FogStart), 0.0, 1.0);
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
