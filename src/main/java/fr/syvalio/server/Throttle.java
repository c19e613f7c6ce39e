/*
 * Rate-limits actions per player: each bucket starts full at burst tokens, refills by elapsed
 * seconds times perSecond up to burst, and each allowed action spends one token.
 */
package fr.syvalio.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player token buckets: up to {@code burst} actions at once, refilled at {@code perSecond} tokens a second.
 */
public final class Throttle {
	private static final class Bucket {
		double tokens;
		long at;
	}

	private final double burst;
	private final double perSecond;
	private final Map<UUID, Bucket> buckets = new HashMap<>();

	public Throttle(double burst, double perSecond) {
		this.burst = burst;
		this.perSecond = perSecond;
	}

	/** True if the action is allowed, spending one token; false leaves the bucket as it is. */
	public boolean allow(UUID player) {
		return allow(player, System.nanoTime());
	}

	/** Same, with the current time in nanoseconds passed in. */
	public boolean allow(UUID player, long now) {
		Bucket b = buckets.get(player);
		if (b == null) {
			b = new Bucket();
			b.tokens = burst;
			b.at = now;
			buckets.put(player, b);
		}
		// Example: burst 5, perSecond 2 and 0.3 tokens left; half a second later this gives 0.3 +
		// 1.0 = 1.3, so the action is allowed and 0.3 remains.
		b.tokens = Math.min(burst, b.tokens + ((now - b.at) / 1e9) * perSecond);
		b.at = now;
		if (b.tokens < 1) return false;
		b.tokens -= 1;
		return true;
	}

	public void forget(UUID player) {
		buckets.remove(player);
	}

	public void clear() {
		buckets.clear();
	}
}
