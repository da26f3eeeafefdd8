/*
 * Builds the store's CommerceView. It reads the commerce API URL from a bundled resource and wraps
 * a CommerceSessionTransport. It then gives LiveCommerce a host backed by class_310 calls, a
 * transport adapter, one worker thread and a millisecond clock. Any exception, including a missing
 * resource, yields CommerceView.Unavailable.
 */
package com.brisarix.client.store;

import com.brisarix.client.badge.BadgeManager;
import com.brisarix.client.badge.PlayerProof;
import com.brisarix.client.cosmetics.cape.remote.CapeSessions;
import com.brisarix.client.cosmetics.cape.remote.CommerceSessionTransport;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

final class CommerceRuntime {
	static CommerceView create() {
		boolean dev = FabricLoader.getInstance().isDevelopmentEnvironment();
		try {
			String url;
			try (InputStream stream = CommerceRuntime.class.getResourceAsStream("/brisarix-commerce-api-url.txt")) {
				// A missing resource ends in Unavailable through the outer catch.
				if (stream == null) throw new IllegalStateException();
				url = new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
			CommerceSessionTransport transport = new CommerceSessionTransport(BadgeManager.apiBaseUrl(), url, dev);
			LiveCommerce.Host host = new LiveCommerce.Host() {
				public UUID account() { return class_310.method_1551().method_1548().method_44717(); }
				// A fresh PlayerProof is captured on each call, and its forChallenge serves as the
				// Proof.
				public CapeSessions.Proof proof(UUID account) { return PlayerProof.capture(class_310.method_1551(), account)::forChallenge; }
				public String username() { return class_310.method_1551().method_1548().method_1676(); }
			};
			// The executor's single thread is a daemon named "brisarix-commerce", so it does not
			// keep the JVM alive.
			return new LiveCommerce(host, new LiveCommerce.Transport() {
				public CommerceSessionTransport.Reply request(UUID account, CapeSessions.Proof proof, String path,
						String body) throws InterruptedException { return transport.request(account, proof, path, body); }
				public void reset() { transport.reset(); }
			},
					Executors.newSingleThreadExecutor(task -> { Thread t = new Thread(task, "brisarix-commerce"); t.setDaemon(true); return t; }),
					System::currentTimeMillis);
		} catch (Exception error) { return new CommerceView.Unavailable(); }
	}

	private CommerceRuntime() {}
}
