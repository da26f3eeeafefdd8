/*
 * Covers ElytraMask, which decides from an elytra texture's alpha which texels of a sheet of any
 * size to keep, and CapeSurfacePageCache, which decodes pages on an executor within a size budget.
 * Queue runs the decode tasks only when runAll is called, so the test controls exactly when
 * decodes finish. Page records whether the cache closed it. The cache rules checked are: one
 * decode per pending request, leased pages are never closed, pages are evicted least recently
 * used, failed decodes leave nothing behind, and invalidate discards decodes that finish later.
 */
package com.brisarix.client.cosmetics.cape.texture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

/** The elytra mask and the shared HD page cache. */
class CapeTextureRulesTest {
	@Test
	void elytraMaskKeepsTheWingAndDropsTheRest() {
		// A 64×32 elytra whose only opaque texels are column 30, rows 0-21.
		int[] pixels = new int[64 * 32];
		// An alpha of 0x01, the smallest non-zero alpha, already counts as opaque.
		for (int y = 0; y < 22; y++) pixels[y * 64 + 30] = 0x01000000;
		pixels[5 * 64 + 31] = 0x00FFFFFF; // colour without alpha is transparent
		ElytraMask mask = new ElytraMask(64, 32, pixels);

		// (30, 0) is opaque. (31, 5) has colour but no alpha, and (30, 22) is below the last
		// opaque row, 21.
		assertTrue(mask.keeps(30, 0, 64, 32));
		assertFalse(mask.keeps(31, 5, 64, 32));
		assertFalse(mask.keeps(30, 22, 64, 32));
		// A 128×64 sheet: texels 60 and 61 both land on column 30.
		assertTrue(mask.keeps(60, 43, 128, 64) && mask.keeps(61, 0, 128, 64));
		assertFalse(mask.keeps(62, 0, 128, 64));
		// x values outside 0 to 63 are rejected instead of being read past the pixel array.
		assertFalse(mask.keeps(-1, 0, 64, 32) || mask.keeps(64, 0, 64, 32));

		// Each value scales with the sheet: doubling both sides doubles 22, 46 and 22.
		assertArrayEquals(new int[] { 22, 46, 22 }, ElytraMask.area(64, 32));
		assertArrayEquals(new int[] { 44, 92, 44 }, ElytraMask.area(128, 64));
		// Rounded outwards: 100 wide covers 34.375 to 71.875.
		assertArrayEquals(new int[] { 34, 72, 22 }, ElytraMask.area(100, 32));
	}

	/** Runs tasks when told to, so a test decides when decodes finish. */
	private static final class Queue extends AbstractExecutorService {
		/**
		 * execute only queues the task, so nothing is decoded until runAll.
		 */
		final List<Runnable> tasks = new ArrayList<>();
		@Override public void execute(Runnable task) { tasks.add(task); }
		/**
		 * Copies the queue and clears it before running, so tasks queued while running wait for
		 * the next call.
		 */
		void runAll() { List<Runnable> now = new ArrayList<>(tasks); tasks.clear(); now.forEach(Runnable::run); }
		@Override public void shutdown() {}
		@Override public List<Runnable> shutdownNow() { return List.of(); }
		@Override public boolean isShutdown() { return false; }
		@Override public boolean isTerminated() { return false; }
		@Override public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
	}

	/**
	 * Stands in as a decoded page. close only sets the flag the test checks.
	 */
	private static final class Page implements AutoCloseable {
		boolean closed;
		@Override public void close() { closed = true; }
	}

	@Test
	void pageCacheDecodesOnceAndHonoursLeases() {
		Queue decoder = new Queue();
		// A budget of 100 with page sizes of 60 and 10, so two 60-sized pages (120) are over
		// budget.
		CapeSurfacePageCache<Page> cache = new CapeSurfacePageCache<>(decoder, 100);
		CapeSurfacePageCache.Owner a = new CapeSurfacePageCache.Owner();
		CapeSurfacePageCache.Owner b = new CapeSurfacePageCache.Owner();
		AtomicInteger decodes = new AtomicInteger();
		Page[] made = new Page[5];

		// Before any request, acquire returns null.
		assertNull(cache.acquire(a, 0));
		cache.request(a, 0, 60, () -> made[decodes.getAndIncrement()] = new Page());
		// A second request for the same owner and page while the first is pending must not queue
		// another decode.
		cache.request(a, 0, 60, () -> made[decodes.getAndIncrement()] = new Page());
		decoder.runAll();
		assertEquals(1, decodes.get());
		CapeSurfacePageCache<Page>.Lease lease = cache.acquire(a, 0);
		assertNotNull(lease);

		// Over budget while leased: the leased page stays open, the unleased new one is kept too.
		cache.request(b, 0, 60, () -> made[decodes.getAndIncrement()] = new Page());
		decoder.runAll();
		assertFalse(made[0].closed);
		lease.close();
		// Closing the lease twice must do nothing more on the second call.
		lease.close();
		// The lease ended with the cache over budget: the least recently used unleased page goes.
		assertTrue(made[0].closed);
		assertFalse(resident(cache, a, 0));
		assertTrue(resident(cache, b, 0));

		// A failed decode, or one that yields nothing, stores nothing; the next request tries again.
		cache.request(a, 1, 10, () -> { throw new java.io.IOException("bad png"); });
		decoder.runAll();
		cache.request(a, 1, 10, () -> null);
		decoder.runAll();
		assertNull(cache.acquire(a, 1));
		cache.request(a, 1, 10, () -> made[decodes.getAndIncrement()] = new Page());
		decoder.runAll();
		CapeSurfacePageCache<Page>.Lease held = cache.acquire(a, 1);
		assertNotNull(held);

		// Trim keeps leased pages; invalidate drops them once released and discards late decodes.
		cache.request(a, 3, 10, () -> made[4] = new Page());
		decoder.runAll();
		cache.request(a, 2, 10, () -> made[3] = new Page());
		// trim closes a's unleased page 3 but keeps page 1, which is still leased through held.
		cache.trim(a);
		assertTrue(made[4].closed);
		assertTrue(resident(cache, a, 1));
		// invalidate leaves the leased page open until its lease closes, and also covers the
		// decode still queued.
		cache.invalidate(a);
		assertFalse(made[2].closed);
		held.close();
		assertTrue(made[2].closed);
		// The page 2 decode requested before invalidate finishes now. Its page is closed at once
		// and never becomes resident, while b's page is untouched.
		decoder.runAll();
		assertTrue(made[3].closed);
		assertFalse(resident(cache, a, 2));
		assertTrue(resident(cache, b, 0));
	}

	/**
	 * Checks residency by acquiring and releasing at once, so the check leaves no lease behind.
	 */
	private static boolean resident(CapeSurfacePageCache<Page> cache, CapeSurfacePageCache.Owner owner, int page) {
		CapeSurfacePageCache<Page>.Lease lease = cache.acquire(owner, page);
		if (lease == null) return false;
		lease.close();
		return true;
	}
}
