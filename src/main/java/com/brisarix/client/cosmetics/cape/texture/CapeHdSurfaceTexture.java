/*
 * Keeps one player's HD cape frames in a three-slot GPU ring, in step with an animation clock.
 * prepare asks the atlas for the window at a motion time and leases decoded pages from a
 * process-wide cache. It requests any missing pages for decoding, then copies only the cells whose
 * ring slot does not already hold the needed frame. The shown array records which frame each slot
 * holds, and prepared is the last window fully written; trimIdle and close reset both.
 * shaderParameters writes zeros until a prepare call succeeds.
 */
package com.brisarix.client.cosmetics.cape.texture;

import com.brisarix.client.cosmetics.cape.CapeHdSurfaceAtlas;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.TextureFormat;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import net.minecraft.class_1011;
import net.minecraft.class_1044;

/** One player's 3-page GPU temporal window, fed by the shared decoded-page cache. */
public final class CapeHdSurfaceTexture implements AutoCloseable {
	@FunctionalInterface
	public interface PageSource {
		InputStream open() throws Exception;
	}

	/**
	 * Shared by every instance: one daemon decode thread and a 96 MiB budget (96 × 1024 × 1024
	 * bytes) handed to the cache.
	 */
	private static final CapeSurfacePageCache<class_1011> CACHE = new CapeSurfacePageCache<>(
			Executors.newSingleThreadExecutor(runnable -> {
				Thread thread = new Thread(runnable, "cape-hd-decode");
				thread.setDaemon(true);
				return thread;
			}), 96L * 1024L * 1024L);
	private static final long IDLE_NANOS = 1_000_000_000L;
	private final CapeSurfacePageCache.Owner owner = new CapeSurfacePageCache.Owner();
	private final String label;
	private final CapeHdSurfaceAtlas atlas;
	private final List<PageSource> sources;
	/**
	 * Each ring page starts at 1×1 and grows only through ensureFull inside prepare; trimIdle
	 * shrinks it back.
	 */
	private final Page[] gpu = { new Page(0), new Page(1), new Page(2) };
	/**
	 * Indexed by GPU slot, it holds the frame each slot currently contains; -1 marks an empty
	 * slot.
	 */
	private final int[] shown = { -1, -1, -1 };
	private CapeHdSurfaceAtlas.Window prepared;
	private long lastUseNanos;
	private boolean closed;

	public CapeHdSurfaceTexture(String label, CapeHdSurfaceAtlas atlas, List<PageSource> sources) {
		// The ring has exactly three slots, with one source per page.
		if (sources.size() != 3) throw new IllegalArgumentException("three temporal pages required");
		this.label = label;
		this.atlas = atlas;
		this.sources = List.copyOf(sources);
		for (Page page : gpu) page.allocate(1, 1);
	}

	public class_1044 pageTexture(int slot) { return gpu[slot]; }
	public CapeHdSurfaceAtlas atlas() { return atlas; }

	public boolean prepare(double motionSeconds) {
		if (closed) return false;
		lastUseNanos = System.nanoTime();
		CapeHdSurfaceAtlas.Window target = atlas.window(motionSeconds);
		// A matching tick means the frames are already uploaded, so only the newer window object
		// is kept for shaderParameters.
		if (prepared != null && prepared.tick() == target.tick()) {
			prepared = target;
			return true;
		}
		// Indexed by source page, not by slot, so slots that need the same page share one lease.
		CapeSurfacePageCache<class_1011>.Lease[] leases = new CapeSurfacePageCache.Lease[3];
		try {
			for (int slot = 0; slot < 3; slot++) {
				if (shown[target.slot(slot)] == target.frame(slot)) continue;
				int frame = target.frame(slot);
				int page = atlas.sourceCell(frame, 0).page();
				if (leases[page] == null) leases[page] = CACHE.acquire(owner, page);
			}
			// Only the first required slots must be ready: one slot with a single view, two
			// otherwise. Later missing slots just request their page and are skipped during
			// upload.
			int required = atlas.views() == 1 ? 1 : 2;
			boolean ready = true;
			for (int slot = 0; slot < 3; slot++) {
				if (shown[target.slot(slot)] == target.frame(slot)) continue;
				int page = atlas.sourceCell(target.frame(slot), 0).page();
				if (leases[page] == null) {
					if (slot < required) ready = false;
					request(page);
				}
			}
			if (!ready) {
				prepared = null;
				return false;
			}

			// Every ring page gets its full size before any write.
			for (Page page : gpu) page.ensureFull();
			var encoder = RenderSystem.getDevice().createCommandEncoder();
			for (int slot = 0; slot < 3; slot++) {
				int frame = target.frame(slot);
				int gpuSlot = target.slot(slot);
				if (shown[gpuSlot] == frame) continue;
				CapeSurfacePageCache<class_1011>.Lease lease = leases[atlas.sourceCell(frame, 0).page()];
				if (lease == null) continue;
				for (int view = 0; view < atlas.views(); view++) {
					CapeHdSurfaceAtlas.SourceCell source = atlas.sourceCell(frame, view);
					// Views stack in rows across GPU pages, and each slot occupies one cell-wide
					// column. For example, with two views per GPU page, view 3 lands on page 1,
					// row 1.
					int targetPage = view / atlas.viewsPerGpuPage();
					int row = view % atlas.viewsPerGpuPage();
					encoder.writeToTexture(gpu[targetPage].method_68004(), lease.value(), 0, 0,
							gpuSlot * atlas.cellWidth(), row * atlas.cellHeight(),
							atlas.cellWidth(), atlas.cellHeight(), source.x(), source.y());
				}
				shown[gpuSlot] = frame;
			}
			prepared = target;
			int lowPage = atlas.sourceCell(target.low(), 0).page();
			// Prefetches the page after the one holding the window's low frame, wrapping from 2
			// back to 0.
			request((lowPage + 1) % 3);
			return true;
		} catch (RuntimeException exception) {
			prepared = null;
			return false;
		} finally {
			// Leases are closed on every exit path, including the early return when not ready.
			for (CapeSurfacePageCache<class_1011>.Lease lease : leases) {
				if (lease != null) lease.close();
			}
		}
	}

	private void request(int page) {
		CACHE.request(owner, page, atlas.pageBytes(), () -> {
			try (var raw = sources.get(page).open();
					var stream = new BufferedInputStream(raw)) {
				// The header is peeked and the stream rewound, so the decoder reads the PNG from
				// its first byte; mark(32) covers the 24 bytes read.
				stream.mark(32);
				byte[] header = stream.readNBytes(24);
				stream.reset();
				// Bytes 16–23 are the IHDR width and height as big-endian ints, checked against
				// the atlas before the full decode.
				if (header.length != 24 || header[0] != (byte) 0x89 || header[1] != 'P'
						|| header[2] != 'N' || header[3] != 'G'
						|| ByteBuffer.wrap(header, 16, 4).getInt() != atlas.pageWidth()
						|| ByteBuffer.wrap(header, 20, 4).getInt() != atlas.pageHeight()) {
					throw new IllegalArgumentException("HD source PNG header dimensions");
				}
				var decoded = class_1011.method_4309(stream);
				if (decoded.method_4318() != class_1011.class_1012.field_4997
						|| !atlas.validPageSize(decoded.method_4307(), decoded.method_4323())) {
					decoded.close();
					throw new IllegalArgumentException("HD source page format or dimensions");
				}
				return decoded;
			}
		});
	}

	public void shaderParameters(boolean wing, float[] out) {
		if (prepared == null) {
			Arrays.fill(out, 0F);
			return;
		}
		atlas.shaderParameters(prepared, wing, out);
	}

	private final class Page extends class_1044 {
		private final int slot;
		Page(int slot) {
			this.slot = slot;
		}

		void ensureFull() {
			// With a single view only page 0 is written, so pages 1 and 2 stay 1×1.
			boolean combined = atlas.views() > 1 || slot == 0;
			allocate(combined ? atlas.gpuPageWidth() : 1,
					combined ? atlas.gpuPageHeight() : 1);
		}
		void allocate(int width, int height) {
			// A texture of the same size is kept; otherwise the old one is closed and replaced.
			if (field_56974 != null && field_56974.getWidth(0) == width
					&& field_56974.getHeight(0) == height) return;
			close();
			GpuDevice device = RenderSystem.getDevice();
			field_56974 = device.createTexture(label + " hd ring " + slot, 5,
					TextureFormat.RGBA8, width, height, 1, 1);
			field_60597 = device.createTextureView(field_56974);
			field_63613 = RenderSystem.getSamplerCache().method_75293(AddressMode.CLAMP_TO_EDGE,
					AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST, false);
		}
	}

	/** After a second without use, shrinks the GPU ring and trims this owner's cached pages. */
	public void trimIdle() {
		// A lastUseNanos of zero marks a texture that is already trimmed or was never used, so
		// trimming happens once per idle spell.
		if (closed || lastUseNanos == 0L || System.nanoTime() - lastUseNanos <= IDLE_NANOS) return;
		CACHE.trim(owner);
		for (Page page : gpu) page.allocate(1, 1);
		Arrays.fill(shown, -1);
		prepared = null;
		lastUseNanos = 0L;
	}

	@Override
	public void close() {
		// Repeated calls do nothing, and later prepare calls return false.
		if (closed) return;
		closed = true;
		CACHE.invalidate(owner);
		for (Page page : gpu) page.close();
		prepared = null;
	}
}
