/*
 * Generates one extra frame between real frames by capturing each real frame into one of two slots
 * and, at buffer swap, presenting a blend of the previous and current slots about half a real
 * frame time after the real presentation. A frame runs through beginRealFrame, then any Iris
 * hand-layer begin/end pairs, then captureWorldBeforeHandAndHud and capturePreHudFrame, and
 * finally swap. swap only blends when beginRealFrame set activeFrame and the world capture set
 * sceneCaptured; otherwise it swaps plainly. All state is held in static fields shared by these
 * hooks. Any exception switches to plain presentation until the feature is disabled and
 * re-enabled. When a total fps limit is set, the vanilla frame rate is re-estimated every 500
 * frames to decide whether generation may run.
 */
package fr.velrolia.client.render;

import com.mojang.blaze3d.textures.GpuTexture;

import fr.velrolia.client.VelroLiaClient;
import fr.velrolia.client.config.VelroLiaConfig;
import fr.velrolia.client.config.FrameGenerationMode;

import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_10868;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class FrameBlendController {
    private static final long FPS_WINDOW_NANOS = 1_000_000_000L;
    private static final int AUTO_CHECK_INTERVAL_FRAMES = 500;
    private static final int GPU_SAMPLE_FRAMES = 64;
    private static final long FINAL_SPIN_NANOS = 200_000L;
    /**
     * Ring buffer of nanoTime stamps for generated presentations, with its start at
     * generatedPresentationHead and its length in generatedPresentationSize; entries older than
     * one second are dropped, so the length is the generated fps.
     */
    private static final long[] generatedPresentationTimes = new long[4096];
    private static final VanillaFpsEstimator vanillaFpsEstimator = new VanillaFpsEstimator();
    private static final GlGpuFrameTimer gpuFrameTimer = new GlGpuFrameTimer();
    private static GlFrameBlendPipeline pipeline;
    private static long currentRealRenderNanos;
    /**
     * -1 means no earlier real frame is stored yet. The two slots alternate through 1 -
     * currentSlot, so currentSlot always names the slot written two real frames ago.
     */
    private static int previousSlot = -1;
    private static int currentSlot;
    private static int captureWidth;
    private static int captureHeight;
    /**
     * -1 when no Iris hand pass is open; only one pass is tracked at a time, and it is cleared
     * only by an end call with the same layer or by a reset.
     */
    private static int activeIrisHandLayer = -1;
    private static int generatedPresentationHead;
    private static int generatedPresentationSize;
    private static int framesSinceAutoCheck;
    /**
     * Integer.MIN_VALUE never equals a configured limit, so the first updateAutoDecision call
     * always sees a configuration change.
     */
    private static int evaluatedMaxFps = Integer.MIN_VALUE;
    private static boolean activeFrame;
    private static boolean sceneCaptured;
    private static boolean failed;
    private static boolean autoDecisionInitialized;
    private static boolean generationAllowed = true;
    private static boolean gpuTimingActive;
    private static boolean excludeHudForFrame;
    private static boolean excludeHandForFrame;
    private static FrameGenerationMode generationModeForFrame = FrameGenerationMode.SUPERPOSITION;
    private static long generatedFrameCount;

    private FrameBlendController() {
    }

    public static void beginRealFrame(boolean renderWorld) {
        class_310 client = class_310.method_1551();
        // This branch is the only place that clears failed, so turning the feature off and on
        // again is what allows a retry after a failure.
        if (!VelroLiaConfig.isEnabled()) {
            failed = false;
            resetQueue();
            resetFpsEstimation();
            resetAutoDecision();
            return;
        }
        // With no world to render, or after a failure, everything is reset so that the next usable
        // frame starts with an empty queue and fresh samples.
        if (!renderWorld || !canRun(client) || failed) {
            resetQueue();
            resetFpsEstimation();
            resetAutoDecision();
            return;
        }

        // When generation is refused, the frame is still timed so that a later check can allow
        // generation again once vanilla fps falls to the limit.
        updateAutoDecision(client);
        if (!generationAllowed) {
            resetQueue();
            beginFpsEstimationFrame();
            return;
        }

        try {
            class_276 framebuffer = client.method_1522();
            int width = framebuffer.field_1482;
            int height = framebuffer.field_1481;
            ensurePipeline();
            // Blending needs two captures of the same size, so a resize empties the queue and the
            // next swap only stores a first frame.
            if (pipeline.ensureSize(width, height, VelroLiaConfig.getMotionBlurResolution())
                    || captureWidth != width || captureHeight != height) {
                resetQueue();
                captureWidth = width;
                captureHeight = height;
            }
            // The config is read once per frame so that capture and blend use the same mode and
            // exclusions even if settings change in between. A newly turned-on exclusion needs
            // captures that the previous slot never took, so blending restarts from an empty queue.
            generationModeForFrame = VelroLiaConfig.getFrameGenerationMode();
            boolean excludeHud = VelroLiaConfig.isHudExcluded();
            boolean excludeHand = VelroLiaConfig.isFirstPersonHandExcluded();
            if (excludeHud && !excludeHudForFrame || excludeHand && !excludeHandForFrame) {
                resetQueue();
            }
            excludeHudForFrame = excludeHud;
            excludeHandForFrame = excludeHand;
            // The current slot still holds masks from two real frames ago, so they are cleared
            // before this frame's hand passes add new ones.
            if (excludeHandForFrame) {
                pipeline.clearHandMasks(currentSlot);
            }
            // Setup work above runs before the timed interval starts, so it is kept out of the
            // vanilla frame time.
            beginFpsEstimationFrame();
            activeFrame = true;
            sceneCaptured = false;
        } catch (Throwable throwable) {
            failOpen("Could not prepare the frame-generation buffers", throwable);
        }
    }


    public static void beginIrisHandLayerCapture(int layer) {
        class_310 client = class_310.method_1551();
        // A second begin call while a layer is open is ignored, so nested hand passes are captured
        // only once.
        if (!activeFrame || !excludeHandForFrame || !canRun(client) || failed || activeIrisHandLayer >= 0) {
            return;
        }
        // Capture time is subtracted from the vanilla frame estimate; the finally block does this
        // even when the capture throws.
        long bambooWorkStartedAt = System.nanoTime();
        try {
            pipeline.captureBeforeBoundHand();
            activeIrisHandLayer = layer;
        } catch (Throwable throwable) {
            failOpen("Could not capture the framebuffer before an Iris hand pass", throwable);
        } finally {
            excludeBambooWorkSince(bambooWorkStartedAt);
        }
    }


    public static void endIrisHandLayerCapture(int layer) {
        class_310 client = class_310.method_1551();
        // An end call for a layer that is not open is ignored. The open layer is cleared before
        // the other checks so that a stale layer cannot block the next begin call.
        if (activeIrisHandLayer != layer) {
            return;
        }
        activeIrisHandLayer = -1;
        if (!activeFrame || !canRun(client) || failed) {
            return;
        }
        long bambooWorkStartedAt = System.nanoTime();
        try {
            pipeline.captureBoundHandMask(currentSlot, layer);
        } catch (Throwable throwable) {
            failOpen("Could not build an Iris hand mask", throwable);
        } finally {
            excludeBambooWorkSince(bambooWorkStartedAt);
        }
    }

    public static void captureWorldBeforeHandAndHud() {
        class_310 client = class_310.method_1551();
        if (!activeFrame || !canRun(client) || failed) {
            return;
        }
        long bambooWorkStartedAt = System.nanoTime();
        try {
            class_276 framebuffer = client.method_1522();
            int width = framebuffer.field_1482;
            int height = framebuffer.field_1481;
            // A size change partway through the frame resets the queue, which clears activeFrame,
            // and returns before sceneCaptured is set, so swap presents this frame unblended.
            if (captureWidth != width || captureHeight != height) {
                resetQueue();
                captureWidth = width;
                captureHeight = height;
                return;
            }
            // The separate world image is only needed to mask out the hand; without hand
            // exclusion, this call only marks the scene as ready.
            if (excludeHandForFrame) {
                pipeline.captureWorld(glTextureId(framebuffer), currentSlot);
            }
            sceneCaptured = true;
        } catch (Throwable throwable) {
            failOpen("Could not capture the world before first-person and HUD rendering", throwable);
        } finally {
            excludeBambooWorkSince(bambooWorkStartedAt);
        }
    }

    public static void capturePreHudFrame() {
        class_310 client = class_310.method_1551();
        // Runs when at least one of the HUD or hand exclusions is on for this frame, because &&
        // binds tighter than ||.
        if (!activeFrame || !excludeHudForFrame && !excludeHandForFrame || !canRun(client) || failed) {
            return;
        }
        long bambooWorkStartedAt = System.nanoTime();
        try {
            pipeline.capturePreHud(glTextureId(client.method_1522()), currentSlot);
        } catch (Throwable throwable) {
            failOpen("Could not capture the pre-HUD first-person layer", throwable);
        } finally {
            excludeBambooWorkSince(bambooWorkStartedAt);
        }
    }

    public static void swap(long windowHandle) {
        class_310 client = class_310.method_1551();
        // The real frame is timed before any blending work, so the raw interval runs from
        // beginFpsEstimationFrame to this point.
        long realFrameEndedAt = System.nanoTime();
        currentRealRenderNanos = vanillaFpsEstimator.finishFrame(realFrameEndedAt);
        // Closes the GPU query started in beginFpsEstimationFrame even when this frame falls back
        // to a plain swap.
        if (gpuTimingActive) {
            gpuFrameTimer.finishFrame(vanillaFpsEstimator, realFrameEndedAt);
            gpuTimingActive = false;
        }
        // Fallback path: the framebuffer is shown as is, and the queue is reset, so blending
        // resumes only after two fresh real frames.
        if (!activeFrame || !sceneCaptured || !canRun(client) || failed) {
            GLFW.glfwSwapBuffers(windowHandle);
            resetQueue();
            return;
        }

        // Tracks whether anything has reached the screen this call, so the catch block adds a
        // plain swap only when nothing has been shown yet.
        boolean firstSwapCompleted = false;
        try {
            class_1041 window = client.method_22683();
            pipeline.captureFull(glTextureId(client.method_1522()), currentSlot);
            // With no previous slot there is nothing to blend against; the live frame is shown and
            // becomes the previous slot for the next swap.
            if (previousSlot < 0) {
                GLFW.glfwSwapBuffers(windowHandle);
                firstSwapCompleted = true;
                previousSlot = currentSlot;
                currentSlot = 1 - currentSlot;
                finishFrame();
                return;
            }

            FrameGenerationMode generationMode = generationModeForFrame;
            boolean excludeHud = excludeHudForFrame;
            boolean excludeFirstPersonHand = excludeHandForFrame;
            // The previous slot is presented first. The current slot's capture is first presented
            // on the next swap, when it has become the previous slot.
            pipeline.presentFull(previousSlot, window.method_4489(), window.method_4506());
            long realPresentationStartedAt = System.nanoTime();
            GLFW.glfwSwapBuffers(windowHandle);
            firstSwapCompleted = true;
            // The Iris query is made only when the hand is excluded, so the reflective call is
            // skipped otherwise.
            pipeline.buildIntermediate(previousSlot, currentSlot, generationMode, excludeHud,
                    excludeFirstPersonHand,
                    excludeFirstPersonHand && IrisHandStateBridge.isShaderPackActive(),
                    window.method_4489(), window.method_4506());

            // Half the raw real frame time: for example, a 20 ms real frame places the blended
            // frame 10 ms after the real presentation began.
            long delay = Math.max(0L, currentRealRenderNanos / 2L);
            waitUntil(realPresentationStartedAt + delay);

            GLFW.glfwSwapBuffers(windowHandle);
            recordGeneratedPresentation();
            generatedFrameCount++;
            // generatedFrameCount is never reset, so only the first five blended frames since
            // class load are logged.
            if (generatedFrameCount <= 5L) {
                VelroLiaClient.LOGGER.info(
                        "Blended frame {}: mode={}, real render={} ms, half-time delay={} ms, size={}x{}, HUD excluded={}, first-person hand excluded={}",
                        generatedFrameCount, generationMode, formatMilliseconds(currentRealRenderNanos),
                        formatMilliseconds(delay), captureWidth, captureHeight, excludeHud, excludeFirstPersonHand);
            }

            previousSlot = currentSlot;
            currentSlot = 1 - currentSlot;
            finishFrame();
        } catch (Throwable throwable) {
            // If the first swap already happened, no extra swap is done here, so at most one plain
            // swap is added on failure.
            if (!firstSwapCompleted) {
                GLFW.glfwSwapBuffers(windowHandle);
            }
            failOpen("Frame blending failed; vanilla presentation will continue", throwable);
        }
    }

    /**
     * Returns Minecraft's current frame rate plus the generated frames
     * presented by Bamboo Renderer during the last second.
     */
    public static int getTotalDisplayedFps() {
        class_310 client = class_310.method_1551();
        int minecraftFps = Math.max(0, client.method_47599());
        if (!VelroLiaConfig.isEnabled() || !canRun(client) || failed) {
            return minecraftFps;
        }
        // Purging first drops presentations older than one second, so the remaining count is the
        // generated frames in the last second.
        purgeOldPresentations(System.nanoTime());
        return minecraftFps + generatedPresentationSize;
    }

    public static String getDebugHudLine() {
        if (!VelroLiaConfig.isEnabled()) {
            return "\u00a73[Bamboo Renderer]\u00a7r :\u00a7c Frame generation disabled";
        }
        if (failed) {
            return "\u00a73[Bamboo Renderer]\u00a7r :\u00a7c Frame generation error";
        }
        class_310 client = class_310.method_1551();
        // This shows only after an automatic decision has been made; before the first check, the
        // total fps line is shown.
        if (canRun(client) && autoDecisionInitialized && !generationAllowed) {
            return "\u00a73[Bamboo Renderer]\u00a7r :\u00a7e Auto disabled";
        }
        return "\u00a73[Bamboo Renderer]\u00a7r : " + getTotalDisplayedFps() + " fps TOTAL";
    }

    private static boolean canRun(class_310 client) {
        // Every hook requires the client and both of these fields to be non-null before it touches
        // the pipeline.
        return client != null && client.field_1687 != null && client.field_1724 != null;
    }


    private static void updateAutoDecision(class_310 client) {
        int maxEnabledFps = VelroLiaConfig.getMaxTotalFps();
        // A changed limit invalidates earlier samples, so the estimator is reset and a decision is
        // forced in this same call.
        boolean configurationChanged = maxEnabledFps != evaluatedMaxFps;
        if (configurationChanged) {
            evaluatedMaxFps = maxEnabledFps;
            framesSinceAutoCheck = AUTO_CHECK_INTERVAL_FRAMES;
            autoDecisionInitialized = false;
            resetFpsEstimation();
        }
        // An unlimited setting always allows generation and skips sampling.
        if (maxEnabledFps >= VelroLiaConfig.UNLIMITED_MAX_TOTAL_FPS) {
            generationAllowed = true;
            autoDecisionInitialized = true;
            framesSinceAutoCheck = 0;
            return;
        }
        // After a decision, the counter goes from 1 to 500 over the following calls, so
        // re-evaluation happens on every 500th frame.
        if (autoDecisionInitialized && ++framesSinceAutoCheck < AUTO_CHECK_INTERVAL_FRAMES) {
            return;
        }
        // The estimate is NaN with fewer than 12 samples in the last second, for example right
        // after a reset. The client's own reading, clamped at zero, is used instead.
        double estimatedFps = vanillaFpsEstimator.estimateFps(System.nanoTime());
        if (!Double.isFinite(estimatedFps)) {
            estimatedFps = Math.max(0, client.method_47599());
        }
        // Example: with a limit of 120, an estimate of 90 allows generation and 150 refuses it.
        generationAllowed = FrameGenerationThreshold.allowsGeneration(estimatedFps, maxEnabledFps);
        autoDecisionInitialized = true;
        framesSinceAutoCheck = 0;
    }

    private static void excludeBambooWorkSince(long startedAt) {
        vanillaFpsEstimator.excludeNanos(Math.max(0L, System.nanoTime() - startedAt));
    }

    private static void beginFpsEstimationFrame() {
        long frameStartedAt = System.nanoTime();
        vanillaFpsEstimator.beginFrame(frameStartedAt);
        // GPU queries run only in the 64 frames before each check (counter 436 to 499) and only
        // under a finite limit, so samples are fresh at evaluation time.
        gpuTimingActive = evaluatedMaxFps < VelroLiaConfig.UNLIMITED_MAX_TOTAL_FPS
                && framesSinceAutoCheck >= AUTO_CHECK_INTERVAL_FRAMES - GPU_SAMPLE_FRAMES;
        if (gpuTimingActive) {
            long gpuTimerStartedAt = System.nanoTime();
            gpuFrameTimer.beginFrame(vanillaFpsEstimator, frameStartedAt);
            excludeBambooWorkSince(gpuTimerStartedAt);
        }
    }

    private static void resetFpsEstimation() {
        vanillaFpsEstimator.reset();
        gpuFrameTimer.reset();
        gpuTimingActive = false;
    }

    private static void resetAutoDecision() {
        framesSinceAutoCheck = 0;
        evaluatedMaxFps = Integer.MIN_VALUE;
        autoDecisionInitialized = false;
        generationAllowed = true;
    }

    private static int glTextureId(class_276 framebuffer) {
        GpuTexture colorAttachment = framebuffer.method_30277();
        // Throws for any other texture type; every caller catches the exception and switches to
        // plain presentation.
        if (colorAttachment instanceof class_10868 glTexture) {
            return glTexture.method_68427();
        }
        throw new IllegalStateException("Minecraft's color attachment is not an OpenGL texture");
    }

    private static void ensurePipeline() {
        if (pipeline == null) {
            pipeline = new GlFrameBlendPipeline();
        }
    }

    private static void finishFrame() {
        activeFrame = false;
        sceneCaptured = false;
    }

    /**
     * Leaves failed and the fps samples untouched; the generated-presentation ring is cleared, so
     * the displayed total drops back to the vanilla count.
     */
    private static void resetQueue() {
        previousSlot = -1;
        currentSlot = 0;
        activeFrame = false;
        sceneCaptured = false;
        currentRealRenderNanos = 0L;
        activeIrisHandLayer = -1;
        generatedPresentationHead = 0;
        generatedPresentationSize = 0;
    }

    /**
     * failed stays set until beginRealFrame sees the feature disabled.
     */
    private static void failOpen(String message, Throwable throwable) {
        failed = true;
        resetQueue();
        resetFpsEstimation();
        VelroLiaClient.LOGGER.error("{}; toggle Bamboo Renderer off and on to retry", message, throwable);
    }

    private static void recordGeneratedPresentation() {
        long now = System.nanoTime();
        purgeOldPresentations(now);
        // With 4096 entries inside one second, the oldest is dropped to make room.
        if (generatedPresentationSize == generatedPresentationTimes.length) {
            generatedPresentationHead = (generatedPresentationHead + 1) % generatedPresentationTimes.length;
            generatedPresentationSize--;
        }
        int tail = (generatedPresentationHead + generatedPresentationSize) % generatedPresentationTimes.length;
        generatedPresentationTimes[tail] = now;
        generatedPresentationSize++;
    }

    private static void purgeOldPresentations(long now) {
        long oldestAllowed = now - FPS_WINDOW_NANOS;
        while (generatedPresentationSize > 0 && generatedPresentationTimes[generatedPresentationHead] < oldestAllowed) {
            generatedPresentationHead = (generatedPresentationHead + 1) % generatedPresentationTimes.length;
            generatedPresentationSize--;
        }
    }

    /**
     * Parking may wake early or late, so the loop re-reads the clock each pass.
     */
    private static void waitUntil(long deadline) {
        while (true) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) {
                return;
            }
            // Parks until 200 µs before the deadline, then spins. For example, 8 ms remaining
            // parks for 7.8 ms; 400 µs or less remaining spins.
            if (remaining > FINAL_SPIN_NANOS * 2L) {
                LockSupport.parkNanos(remaining - FINAL_SPIN_NANOS);
            } else {
                Thread.onSpinWait();
            }
        }
    }

    private static String formatMilliseconds(long nanoseconds) {
        return String.format(Locale.ROOT, "%.3f", nanoseconds / 1_000_000.0D);
    }

    /**
     * Releases GL resources; the pipeline is recreated on demand by ensurePipeline. failed is left
     * as it is.
     */
    public static void close() {
        resetQueue();
        vanillaFpsEstimator.reset();
        gpuFrameTimer.close();
        if (pipeline != null) {
            pipeline.close();
            pipeline = null;
        }
    }
}
