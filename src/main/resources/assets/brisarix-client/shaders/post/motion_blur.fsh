#version 330

// Motion blur: each pixel is averaged along the path it moved since the last frame, found by
// reprojecting it (screen position and depth) with ReprojectMat. The block is the 80 bytes
// MotionBlurRenderer writes: mat4, two floats, vec2.
uniform sampler2D InSampler;
uniform sampler2D DepthSampler;

layout(std140) uniform MotionBlurUniforms {
    mat4 ReprojectMat;
    float BlurScale;
    float Samples;
    vec2 Padding;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 previous = ReprojectMat * vec4(texCoord * 2.0 - 1.0, texture(DepthSampler, texCoord).r, 1.0);
    vec2 velocity = (texCoord - (previous.xy / previous.w * 0.5 + 0.5)) * BlurScale;
    int count = max(1, int(Samples));
    vec4 sum = vec4(0.0);
    for (int i = 0; i < count; i++) {
        sum += texture(InSampler, texCoord - velocity * (float(i) / float(count)));
    }
    fragColor = sum / float(count);
}
