/*
 * Caches decoded pages, keyed by owner and page number, within a byte budget. request records a
 * token in decoding and schedules the decode, so a second request for the same key does nothing
 * until the first ends. decode stores the result in entries only if its token is still current,
 * then adds its bytes and evicts the least recently used unleased pages. acquire hands out a Lease
 * that pins an entry. trim and invalidate remove an owner's pages, and a leased page removed by
 * invalidate is marked dropped and closed by its last lease. Map and counter changes happen under
 * the cache's monitor, and values are closed after the lock is released.
 */
package com.brisarix.client.cosmetics.cape.texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Decoded HD surface pages shared by every cape texture, within one byte budget.
 *
 * <p>Pages are keyed by their {@link Owner} and page number. A page is decoded once on the decode executor, however
 * often it is requested meanwhile, and a failed decode stores nothing, so the next request tries again. A
 * {@link Lease} keeps its page open and resident; past the budget the least recently used unleased pages are
 * closed. Safe to use from any thread.
 */
public final class CapeSurfacePageCache<T extends AutoCloseable> {
	/** One user of the cache; its pages are trimmed and invalidated together. */
	public static final class Owner {
		/**
		 * Owner has no fields and does not override equals, so keys match only on the same
		 * instance.
		 */
		public Owner() {
		}
	}

	private record Key(Owner owner, int page) {
	}

	private final class Entry {
		final T value;
		final long bytes;
		/**
		 * The number of open leases; eviction and trim pass over any entry where this is above
		 * zero.
		 */
		int leases;
		/** Out of the cache while still leased: closed by the last lease. */
		boolean dropped;

		Entry(T value, long bytes) {
			this.value = value;
			this.bytes = bytes;
		}
	}

	/** Use of one resident page; its value stays open until the lease is closed. */
	public final class Lease implements AutoCloseable {
		private final Entry entry;
		private boolean closed;

		private Lease(Entry entry) {
			this.entry = entry;
		}

		public T value() {
			return entry.value;
		}

		/** Ends the lease; closing twice is harmless. */
		@Override
		public void close() {
			List<T> release = new ArrayList<>();
			synchronized (CapeSurfacePageCache.this) {
				// The flag is read under the cache lock, so two racing closes decrement the count
				// only once.
				if (closed) return;
				closed = true;
				entry.leases--;
				// A page that was invalidated while leased is closed by whichever lease ends last.
				if (entry.leases == 0 && entry.dropped) release.add(entry.value);
				// Pages held over the budget by this lease can go now.
				evict(null, release);
			}
			closeAll(release);
		}
	}

	private final ExecutorService decodeExecutor;
	private final long maxBytes;
	/** In access order, so iteration starts at the least recently used page. */
	private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(16, 0.75F, true);
	/** The token of each decode under way; invalidation removes it, so its result is discarded. */
	private final Map<Key, Object> decoding = new HashMap<>();
	private long bytes;

	public CapeSurfacePageCache(ExecutorService decodeExecutor, long maxBytes) {
		this.decodeExecutor = decodeExecutor;
		this.maxBytes = maxBytes;
	}

	/** The page, leased, or null when it is not decoded yet. */
	public synchronized Lease acquire(Owner owner, int page) {
		// get on an access-order map also marks the page most recently used.
		Entry entry = entries.get(new Key(owner, page));
		if (entry == null) return null;
		// The caller must close the lease; until it does, the page cannot be evicted and its bytes
		// stay counted.
		entry.leases++;
		return new Lease(entry);
	}

	/**
	 * Decodes the page in the background unless it is resident or already being decoded. {@code bytes} is
	 * what the decoded page counts against the budget.
	 */
	public void request(Owner owner, int page, long bytes, Callable<T> decoder) {
		Key key = new Key(owner, page);
		// A fresh token per call tells this decode apart from a later one for the same key after
		// an invalidate.
		Object token = new Object();
		synchronized (this) {
			// A page that is resident or already being decoded is not requested again; its decoder
			// is not called.
			if (entries.containsKey(key) || decoding.containsKey(key)) return;
			decoding.put(key, token);
		}
		try {
			// The decoder runs on the executor without the lock held.
			decodeExecutor.execute(() -> decode(key, token, bytes, decoder));
		} catch (RejectedExecutionException e) {
			synchronized (this) {
				// Removing the token lets a later request try again; it is removed only if it is
				// still this call's token.
				decoding.remove(key, token);
			}
		}
	}

	private void decode(Key key, Object token, long bytes, Callable<T> decoder) {
		T value;
		try {
			value = decoder.call();
		} catch (Exception e) {
			synchronized (this) {
				// A decoder that throws stores nothing and frees the key for a later request.
				decoding.remove(key, token);
			}
			return;
		}
		List<T> release = new ArrayList<>();
		synchronized (this) {
			// remove(key, token) succeeds only while this decode is still registered. After an
			// invalidate it fails, and the value is closed below. A null result also stores
			// nothing.
			if (!decoding.remove(key, token) || value == null) {
				// Invalidated while decoding: the result belongs to nobody.
				if (value != null) release.add(value);
			} else {
				entries.put(key, new Entry(value, bytes));
				// Bytes are added before eviction: with a budget of 100, 80 resident and 30 new,
				// the total is 110 and pages go until it is at most 100.
				this.bytes += bytes;
				evict(key, release);
			}
		}
		closeAll(release);
	}

	/** Drops this owner's unleased pages. Leased ones stay until a later trim. */
	public void trim(Owner owner) {
		drop(owner, false);
	}

	/** Drops everything of this owner, leased pages once their leases end, and discards decodes under way. */
	public void invalidate(Owner owner) {
		drop(owner, true);
	}

	private void drop(Owner owner, boolean all) {
		List<T> release = new ArrayList<>();
		synchronized (this) {
			// Removing the tokens makes decodes of this owner that are under way discard their
			// results when they finish.
			if (all) decoding.keySet().removeIf(key -> key.owner() == owner);
			Iterator<Map.Entry<Key, Entry>> it = entries.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Key, Entry> next = it.next();
				Entry entry = next.getValue();
				// trim passes over leased pages, while invalidate takes them too.
				if (next.getKey().owner() != owner || entry.leases > 0 && !all) continue;
				it.remove();
				// A dropped leased page stops counting against the budget at once, though its
				// value stays open until the lease ends.
				bytes -= entry.bytes;
				if (entry.leases > 0) entry.dropped = true;
				else release.add(entry.value);
			}
		}
		closeAll(release);
	}

	/**
	 * While over budget, removes the least recently used unleased pages, except {@code keep}: a page just
	 * decoded stays even if it alone is over budget, or it could never be used.
	 */
	private void evict(Key keep, List<T> release) {
		Iterator<Map.Entry<Key, Entry>> it = entries.entrySet().iterator();
		// Leased pages are never removed, so the total can stay over budget; Lease.close runs this
		// again to catch up.
		while (bytes > maxBytes && it.hasNext()) {
			Map.Entry<Key, Entry> next = it.next();
			Entry entry = next.getValue();
			// Lease.close passes null as keep, so only leased pages are spared there.
			if (entry.leases > 0 || next.getKey().equals(keep)) continue;
			it.remove();
			bytes -= entry.bytes;
			release.add(entry.value);
		}
	}

	/** Closed outside the lock; a failure to close one value does not stop the rest. */
	private void closeAll(List<T> values) {
		for (T value : values) {
			try {
				// Each value is closed once, having left the maps under the lock before it was
				// added to the list.
				value.close();
			} catch (Exception ignored) {
				// Nothing more can be done with a value that won't close.
			}
		}
	}
}
