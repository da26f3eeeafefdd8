#version 330

// Placeholder parallax cape: the rim texture over the average of its three tile layers, unshifted.
uniform sampler2D Sampler0;
uniform sampler2D Sampler3;
uniform sampler2D Sampler4;
uniform sampler2D Sampler5;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 rim = texture(Sampler0, texCoord0);
    vec4 tiles = (texture(Sampler3, texCoord0) + texture(Sampler4, texCoord0) + texture(Sampler5, texCoord0)) / 3.0;
    vec4 color = vec4(mix(tiles.rgb, rim.rgb, rim.a), max(rim.a, tiles.a)) * vertexColor;
    if (color.a < 0.1) {
        discard;
    }
    fragColor = color;
}
