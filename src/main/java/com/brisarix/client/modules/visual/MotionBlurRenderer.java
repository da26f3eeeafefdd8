/*
 * Draws a motion blur post effect by comparing this frame's camera view-projection with the one
 * saved on the last frame. First, render lets NaturalMotionBlurCompat take the frame. Otherwise it
 * needs the module, a world, a player and no earlier failure. Only a frame continuous with the
 * previous one gets its uniforms written and the processor run. Every successful call saves
 * matrix, position, time, size and world for the next one. The effect's first-pass uniform buffer
 * is replaced by one owned here. A runtime exception disables the module until prepareRetry.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.mixin.PostEffectPassAccessor;
import com.brisarix.client.mixin.PostEffectProcessorAccessor;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Map;

import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_283;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_9922;
import net.minecraft.class_9960;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class MotionBlurRenderer {
	private static final class_2960 EFFECT = class_2960.method_60655("brisarix-client", "motion_blur");
	private static final double MAX_STEP_SQR = 64.0;
	/**
	 * The last frame's projection times camera matrix, updated in place so reproject can start
	 * from it.
	 */
	private static final Matrix4f previousViewProjection = new Matrix4f();
	private static class_243 previousPosition;
	private static Object lastWorld;
	/**
	 * Set only after a frame is fully recorded; it is tested first in the continuity check, so
	 * previousPosition is never read while still null.
	 */
	private static boolean activeLastFrame;
	private static long lastFrameNanos;
	private static int lastWidth = -1;
	private static int lastHeight = -1;
	private static MotionBlurModule module;
	private static class_279 uniformOwner;
	private static GpuBuffer writableUniform;
	/**
	 * Sticky: once set by a caught exception, render exits at once until prepareRetry clears it.
	 */
	private static boolean failed;

	private MotionBlurRenderer() {}

	static void setModule(MotionBlurModule instance) {
		module = instance;
	}

	public static void render(class_310 client, class_9922 allocator,
			Matrix4fc projectionMatrix, Matrix4fc cameraMatrix, class_243 cameraPos) {
		// When the naturalmotionblur mod is loaded, sync forwards the settings to it and returns
		// true, so this renderer stays off and its history is dropped.
		if (module != null && NaturalMotionBlurCompat.sync(module)) {
			activeLastFrame = false;
			return;
		}
		boolean active = module != null && module.isEnabled()
			&& client.field_1687 != null && client.field_1724 != null;
		if (!active || failed) {
			activeLastFrame = false;
			return;
		}

		try {
			class_279 processor = client.method_62887().method_62941(EFFECT, class_9960.field_53902);
			if (processor == null) {
				activeLastFrame = false;
				return;
			}

			class_276 framebuffer = client.method_1522();
			// JOML mul post-multiplies, so a point is taken through the camera matrix first and
			// the projection second.
			Matrix4f viewProjection = new Matrix4f(projectionMatrix).mul(cameraMatrix);
			long now = System.nanoTime();
			// Only blur when the previous frame is comparable: same world, same size, no large camera jump.
			boolean continuous = activeLastFrame && lastWorld == client.field_1687
				&& lastWidth == framebuffer.field_1482
				&& lastHeight == framebuffer.field_1481
				&& cameraPos.method_1025(previousPosition) < MAX_STEP_SQR;

			if (continuous) {
				class_243 step = cameraPos.method_1020(previousPosition);
				// Read right to left on a point: z is doubled and then shifted down by 1, so depth
				// 0 becomes -1 and 1 stays 1. Next, the current view-projection is undone, the
				// step is applied, and finally the previous view-projection.
				Matrix4f reproject = new Matrix4f(previousViewProjection)
					.translate((float) step.field_1352, (float) step.field_1351, (float) step.field_1350)
					.mul(new Matrix4f(viewProjection).invert())
					.translate(0.0f, 0.0f, -1.0f)
					.scale(1.0f, 1.0f, 2.0f);
				// blurScale gets the nanoseconds elapsed since the last recorded frame.
				updateUniforms(processor, reproject, module.blurScale(now - lastFrameNanos), module.samples());
				processor.method_1258(framebuffer, allocator);
			}

			// Recorded even when no blur was drawn, so the next frame can count as continuous with
			// this one.
			previousViewProjection.set(viewProjection);
			previousPosition = cameraPos;
			lastFrameNanos = now;
			lastWidth = framebuffer.field_1482;
			lastHeight = framebuffer.field_1481;
			activeLastFrame = true;
			lastWorld = client.field_1687;
		} catch (RuntimeException exception) {
			failed = true;
			activeLastFrame = false;
			module.setEnabled(false);
			BrisarixClient.LOGGER.error("Motion Blur was disabled after its renderer failed.", exception);
		}
	}

	private static void updateUniforms(class_279 processor, Matrix4fc reproject, float scale, int samples) {
		List<class_283> passes = ((PostEffectProcessorAccessor) processor).brisarix$getPasses();
		if (passes.isEmpty()) return;
		// Only the first pass's uniform map is changed.
		Map<String, GpuBuffer> uniforms = ((PostEffectPassAccessor) passes.getFirst()).brisarix$getUniformBuffers();
		GpuBuffer buffer = writableUniform(processor, uniforms);
		try (GpuBuffer.MappedView mapped = RenderSystem.getDevice().createCommandEncoder().mapBuffer(buffer, false, true)) {
			// Std140 layout: a 64-byte matrix, two 4-byte floats and an 8-byte zero vec2, 80 bytes
			// in total, matching the size given to createBuffer; samples is written as a float.
			Std140Builder.intoBuffer(mapped.data())
				.putMat4f(reproject)
				.putFloat(scale)
				.putFloat(samples)
				.putVec2(0.0f, 0.0f);
		}
	}

	/**
	 * Reuses the buffer while the same processor comes in and the buffer is still open. Otherwise
	 * a new one goes under MotionBlurUniforms, and the displaced buffer is closed unless it is
	 * already closed, as it is after resetHistory closed ours.
	 */
	private static GpuBuffer writableUniform(class_279 processor, Map<String, GpuBuffer> uniforms) {
		if (uniformOwner == processor && writableUniform != null && !writableUniform.isClosed()) {
			return writableUniform;
		}
		closeWritableUniform();
		uniformOwner = processor;
		writableUniform = RenderSystem.getDevice().createBuffer(
			() -> "Brisarix Motion Blur uniforms", 130, 80L);
		GpuBuffer replaced = uniforms.put("MotionBlurUniforms", writableUniform);
		if (replaced != null && replaced != writableUniform && !replaced.isClosed()) {
			replaced.close();
		}
		return writableUniform;
	}

	/**
	 * Clears the failure flag and history; render still needs the module enabled again, since the
	 * failure path turned it off.
	 */
	public static void prepareRetry() {
		failed = false;
		resetHistory();
	}

	/**
	 * Makes the next frame only record state, and drops the owned uniform buffer so a fresh one is
	 * created.
	 */
	public static void resetHistory() {
		activeLastFrame = false;
		lastWorld = null;
		closeWritableUniform();
	}

	/**
	 * Also writes the recorded original values back into the naturalmotionblur config.
	 */
	public static void shutdown() {
		resetHistory();
		NaturalMotionBlurCompat.restore();
		closeWritableUniform();
	}

	private static void closeWritableUniform() {
		if (writableUniform != null && !writableUniform.isClosed()) {
			writableUniform.close();
		}
		writableUniform = null;
		uniformOwner = null;
	}
}
