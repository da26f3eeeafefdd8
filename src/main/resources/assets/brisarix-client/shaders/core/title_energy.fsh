#version 330

// Placeholder crimson storm: a sky gradient, lit by the lightning flash, above ground coloured from the
// first block sprite. The block follows EnergyBackground.writeUniforms up to the sprite table.
uniform sampler2D Sampler0;

layout(std140) uniform TitleEnergy {
    float Time;
    float Flash;
    float Aura;
    float Seed;
    vec3 CameraPos;
    float Yaw;
    float Pitch;
    float Roll;
    float TanHalfFov;
    vec3 Figure;
    vec2 SceneSize;
    vec4 SpriteUV[25];
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 sky = mix(vec3(0.04, 0.0, 0.01), vec3(0.30, 0.02, 0.04), texCoord.y) + Flash;
    vec3 ground = texture(Sampler0, SpriteUV[0].xy).rgb;
    fragColor = vec4(texCoord.y < 0.25 ? ground : sky, 1.0);
}
