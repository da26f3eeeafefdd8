#version 330

// Placeholder crowd composite: the crowd where it was drawn (its depth below the far plane),
// faded toward the scene behind it by the blur strength the vertex colour's alpha carries.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    if (texture(Sampler1, texCoord0).r >= 1.0) {
        discard;
    }
    vec4 crowd = texture(Sampler0, texCoord0);
    vec4 scene = texture(Sampler2, texCoord0) * crowd.a;
    fragColor = mix(crowd, scene, vertexColor.a * 0.5);
}
