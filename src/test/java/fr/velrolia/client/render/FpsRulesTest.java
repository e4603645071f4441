/*
 * Checks the rules that decide whether frames may be generated. The threshold compares an FPS
 * estimate with the configured cap. The estimator turns recent CPU frame lengths, minus excluded
 * work, and GPU frame times into an FPS figure. cpuFrames replays a run of equal CPU frames so
 * each test can trace exact numbers.
 */
package fr.velrolia.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FpsRulesTest {
    private static final long MILLISECOND = 1_000_000L;

    /**
     * Records count CPU frames of the given raw length with excluded work inside each, ending at
     * start + count * length, and returns that end.
     */
    private static long cpuFrames(VanillaFpsEstimator estimator, long start, int count,
            long length, long excluded) {
        // Each frame starts at now, excludes the given work, and ends length later. finishFrame
        // must return the raw length, before exclusion.
        long now = start;
        for (int frame = 0; frame < count; frame++) {
            estimator.beginFrame(now);
            estimator.excludeNanos(excluded);
            now += length;
            assertEquals(length, estimator.finishFrame(now));
        }
        return now;
    }

    @Test
    void thresholdAllowsUpToTheCapAndAlwaysAtTheUnlimitedStop() {
        // 250 is the unlimited stop, so even 1000 FPS passes. An estimate of 120 passes a cap of
        // 120, but 120.5 does not.
        assertTrue(FrameGenerationThreshold.allowsGeneration(1000.0D, 250));
        assertTrue(FrameGenerationThreshold.allowsGeneration(120.0D, 120));
        assertFalse(FrameGenerationThreshold.allowsGeneration(120.5D, 120));
        // A negative estimate counts as 0, which is above a negative cap.
        assertFalse(FrameGenerationThreshold.allowsGeneration(-5.0D, -1));
    }

    @Test
    void estimateNeedsTwelveSamplesFromTheLastSecond() {
        VanillaFpsEstimator estimator = new VanillaFpsEstimator();
        // Eleven 10 ms frames are too few, so the estimate is NaN. The twelfth gives 1000 / 10 =
        // 100 FPS at 120 ms.
        long now = cpuFrames(estimator, 0L, 11, 10 * MILLISECOND, 0L);
        assertTrue(Double.isNaN(estimator.estimateFps(now)));
        now = cpuFrames(estimator, now, 1, 10 * MILLISECOND, 0L);
        assertEquals(100.0D, estimator.estimateFps(now), 1e-9);
        // Samples older than one second drop out of the window.
        assertTrue(Double.isNaN(estimator.estimateFps(now + 1_000 * MILLISECOND)));
    }

    @Test
    void estimateLeavesOutExcludedWork() {
        VanillaFpsEstimator estimator = new VanillaFpsEstimator();
        // 20 ms frames with 10 ms excluded count as 10 ms, so 100 FPS.
        long now = cpuFrames(estimator, 0L, 12, 20 * MILLISECOND, 10 * MILLISECOND);
        assertEquals(100.0D, estimator.estimateFps(now), 1e-9);
    }

    @Test
    void estimateTakesTheLowerOfCpuAndGpu() {
        VanillaFpsEstimator estimator = new VanillaFpsEstimator();
        // CPU at 10 ms is 100 FPS and GPU at 20 ms is 50 FPS, so the lower value, 50, wins.
        long now = cpuFrames(estimator, 0L, 12, 10 * MILLISECOND, 0L);
        for (int frame = 0; frame < 12; frame++) {
            estimator.recordGpuFrame(now, 20 * MILLISECOND);
        }
        assertEquals(50.0D, estimator.estimateFps(now), 1e-9);
        // reset drops the samples, so the second case starts with neither CPU nor GPU history.
        // There, GPU at 5 ms is 200 FPS against CPU at 100 FPS, giving 100.
        estimator.reset();
        for (int frame = 0; frame < 12; frame++) {
            estimator.recordGpuFrame(now, 5 * MILLISECOND);
        }
        now = cpuFrames(estimator, now, 12, 10 * MILLISECOND, 0L);
        assertEquals(100.0D, estimator.estimateFps(now), 1e-9);
    }
}
