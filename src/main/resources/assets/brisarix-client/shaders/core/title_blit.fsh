#version 330

// Placeholder blit: a plain copy of the blurred scene.
uniform sampler2D Sampler0;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(Sampler0, texCoord);
}
