/*
 * Measures GPU time per frame with OpenGL timestamp queries and feeds the results to a
 * VanillaFpsEstimator. Sixteen query pairs move from the available deque to the current frame,
 * then to the pending deque until their results are ready, and then back to the available deque.
 * beginFrame must precede finishFrame for a pair to be stamped. Results are read without blocking,
 * so each sample arrives a few frames after it was taken. Any GL error releases all queries and
 * marks the timer unavailable until reset.
 */
package fr.velrolia.client.render;

import fr.velrolia.client.VelroLiaClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL33;

@Environment(EnvType.CLIENT)
final class GlGpuFrameTimer {
    private static final int QUERY_PAIR_COUNT = 16;

    private final List<QueryPair> allPairs = new ArrayList<>();
    private final Deque<QueryPair> availablePairs = new ArrayDeque<>();
    private final Deque<QueryPair> pendingPairs = new ArrayDeque<>();
    private QueryPair currentPair;
    private boolean initialized;
    /**
     * Set when OpenGL 3.3 is missing or after an error; close leaves it set, and only reset clears
     * it to allow a retry.
     */
    private boolean unavailable;

    void beginFrame(VanillaFpsEstimator estimator, long now) {
        try {
            if (!ensureInitialized()) {
                return;
            }
            collectCompleted(estimator, now);
            // If all 16 pairs are still pending, this frame is not timed.
            currentPair = availablePairs.pollFirst();
            if (currentPair != null) {
                GL33.glQueryCounter(currentPair.startQuery(), GL33.GL_TIMESTAMP);
            }
        } catch (Throwable throwable) {
            disable(throwable);
        }
    }

    void finishFrame(VanillaFpsEstimator estimator, long now) {
        try {
            // After a failed begin call or a reset, no pair is open, so there is nothing to stamp.
            if (!initialized) {
                return;
            }
            if (currentPair != null) {
                GL33.glQueryCounter(currentPair.endQuery(), GL33.GL_TIMESTAMP);
                pendingPairs.addLast(currentPair);
                currentPair = null;
            }
            collectCompleted(estimator, now);
        } catch (Throwable throwable) {
            disable(throwable);
        }
    }

    void reset() {
        close();
        unavailable = false;
    }

    void close() {
        for (QueryPair pair : allPairs) {
            try {
                GL33.glDeleteQueries(pair.startQuery());
                GL33.glDeleteQueries(pair.endQuery());
            } catch (Throwable ignored) {
                // Failures while deleting queries are ignored.
            }
        }
        allPairs.clear();
        availablePairs.clear();
        pendingPairs.clear();
        currentPair = null;
        initialized = false;
    }

    private boolean ensureInitialized() {
        if (initialized) {
            return true;
        }
        // The flag is kept so that the capability check and allocation are not retried every
        // frame.
        if (unavailable || !GL.getCapabilities().OpenGL33) {
            unavailable = true;
            return false;
        }

        try {
            for (int index = 0; index < QUERY_PAIR_COUNT; index++) {
                QueryPair pair = new QueryPair(GL33.glGenQueries(), GL33.glGenQueries());
                allPairs.add(pair);
                availablePairs.addLast(pair);
            }
            initialized = true;
            return true;
        } catch (Throwable throwable) {
            disable(throwable);
            return false;
        }
    }

    private void disable(Throwable throwable) {
        // Only the first failure is logged; later calls find unavailable already set.
        boolean shouldLog = !unavailable;
        close();
        unavailable = true;
        if (shouldLog) {
            VelroLiaClient.LOGGER.warn(
                    "OpenGL GPU frame timing is unavailable; using CPU estimation only", throwable);
        }
    }

    private void collectCompleted(VanillaFpsEstimator estimator, long now) {
        while (!pendingPairs.isEmpty()) {
            QueryPair pair = pendingPairs.peekFirst();
            // Pairs are read in submission order, and reading stops at the first unfinished one
            // without waiting, leaving the rest for a later call.
            int available = GL33.glGetQueryObjecti(pair.endQuery(), GL33.GL_QUERY_RESULT_AVAILABLE);
            if (available != GL11.GL_TRUE) {
                return;
            }
            long startedAt = GL33.glGetQueryObjecti64(pair.startQuery(), GL33.GL_QUERY_RESULT);
            long endedAt = GL33.glGetQueryObjecti64(pair.endQuery(), GL33.GL_QUERY_RESULT);
            // The sample is stamped with the CPU time of collection, which decides when it leaves
            // the estimator's one-second window. The duration is at least 1 ns.
            estimator.recordGpuFrame(now, Math.max(1L, endedAt - startedAt));
            pendingPairs.removeFirst();
            availablePairs.addLast(pair);
        }
    }

    @Environment(EnvType.CLIENT)
    private record QueryPair(int startQuery, int endQuery) {
    }
}
