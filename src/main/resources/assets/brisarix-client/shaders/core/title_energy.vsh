#version 330

// The full-screen quad EnergyBackground uploads, already in clip space.
in vec3 Position;

out vec2 texCoord;

void main() {
    gl_Position = vec4(Position, 1.0);
    texCoord = Position.xy * 0.5 + 0.5;
}
