// Stand-in for blaze3d's GPU buffer slice (GpuBufferSlice): only the members this mod calls.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
