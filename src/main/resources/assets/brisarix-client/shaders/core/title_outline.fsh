#version 330

#moj_import <minecraft:dynamictransforms.glsl>

// Placeholder outline: the ring texture as drawn, tinted, like position_tex_color.
uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
    if (color.a == 0.0) {
        discard;
    }
    fragColor = color * ColorModulator;
}
