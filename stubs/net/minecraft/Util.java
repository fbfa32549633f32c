// Stand-in for Minecraft's Util: only what The Tilted calls.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Util {
    /** Milliseconds from a monotonic clock. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }

    /** A function that computes each result once per distinct argument. */
    public static <T, R> Function<T, R> m_143827_(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, function);
    }
}
