/*
 * Keeps two one-second windows of frame durations. One comes from CPU intervals between beginFrame
 * and finishFrame with excluded time removed; the other comes from GPU timings. Each window
 * estimates fps as sample count divided by summed duration.
 */
package fr.velrolia.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Estimates Minecraft's vanilla frame rate without counting time spent in
 * Bamboo Renderer's own blending/presentation work. The CPU thread interval is
 * the rendering work visible to Minecraft, while the OpenGL timer measures the
 * work actually executed by the GPU. The lower estimate is used for the frame
 * generation threshold.
 */
@Environment(EnvType.CLIENT)
final class VanillaFpsEstimator {
    private static final long SAMPLE_WINDOW_NANOS = 1_000_000_000L;
    private static final int MIN_SAMPLE_COUNT = 12;
    private static final int SAMPLE_CAPACITY = 2048;

    private final SampleWindow cpuSamples = new SampleWindow();
    private final SampleWindow gpuSamples = new SampleWindow();
    /**
     * -1 means no frame is open: excludeNanos is ignored then, and finishFrame returns 0 without
     * recording a sample.
     */
    private long frameStartedAt = -1L;
    private long excludedNanos;

    void beginFrame(long now) {
        frameStartedAt = now;
        excludedNanos = 0L;
    }

    void excludeNanos(long durationNanos) {
        if (frameStartedAt >= 0L && durationNanos > 0L) {
            excludedNanos += durationNanos;
        }
    }

    /**
     * @return the raw elapsed frame interval, including any exclusion, for
     * the half-frame-time presentation pacing.
     */
    long finishFrame(long now) {
        if (frameStartedAt < 0L) {
            return 0L;
        }
        // Example: a 16 ms interval with 4 ms excluded records 12 ms and returns 16 ms. Both
        // values are at least 1 ns.
        long rawDuration = Math.max(1L, now - frameStartedAt);
        long vanillaDuration = Math.max(1L, rawDuration - excludedNanos);
        frameStartedAt = -1L;
        excludedNanos = 0L;
        cpuSamples.add(now, vanillaDuration);
        return rawDuration;
    }

    void recordGpuFrame(long now, long durationNanos) {
        gpuSamples.add(now, Math.max(1L, durationNanos));
    }

    double estimateFps(long now) {
        double cpuFps = cpuSamples.estimateFps(now);
        double gpuFps = gpuSamples.estimateFps(now);
        // The lower rate is used when both are known; otherwise the known one is used, and NaN is
        // returned when neither has enough samples.
        if (Double.isFinite(cpuFps) && Double.isFinite(gpuFps)) {
            return Math.min(cpuFps, gpuFps);
        }
        return Double.isFinite(gpuFps) ? gpuFps : cpuFps;
    }

    void cancelFrame() {
        frameStartedAt = -1L;
        excludedNanos = 0L;
    }

    void reset() {
        cancelFrame();
        cpuSamples.clear();
        gpuSamples.clear();
    }

    @Environment(EnvType.CLIENT)
    private static final class SampleWindow {
        private final long[] endedAt = new long[SAMPLE_CAPACITY];
        private final long[] durations = new long[SAMPLE_CAPACITY];
        private int head;
        private int size;
        private long measuredNanos;

        /**
         * Purges relative to the new sample's end time, and drops the oldest sample when all 2048
         * entries are in use.
         */
        private void add(long end, long duration) {
            purge(end);
            if (size == SAMPLE_CAPACITY) {
                measuredNanos -= durations[head];
                head = (head + 1) % SAMPLE_CAPACITY;
                size--;
            }
            int tail = (head + size) % SAMPLE_CAPACITY;
            endedAt[tail] = end;
            durations[tail] = duration;
            measuredNanos += duration;
            size++;
        }

        private double estimateFps(long now) {
            purge(now);
            // Uses summed frame durations rather than wall time, so gaps between frames do not
            // count. Example: 60 samples totalling 0.5 s give 120 fps.
            return size < MIN_SAMPLE_COUNT ? Double.NaN : size * 1_000_000_000.0D / measuredNanos;
        }

        private void purge(long now) {
            long oldestAllowed = now - SAMPLE_WINDOW_NANOS;
            // Subtracting each dropped duration keeps measuredNanos equal to the sum of the
            // samples that remain.
            while (size > 0 && endedAt[head] < oldestAllowed) {
                measuredNanos -= durations[head];
                head = (head + 1) % SAMPLE_CAPACITY;
                size--;
            }
        }

        private void clear() {
            head = 0;
            size = 0;
            measuredNanos = 0L;
        }
    }
}
