/*
 * Exercises GlFrameBlendPipeline directly on a game-like texture, without the controller. Captures
 * go into slot 0 and slot 1, and buildIntermediate blends them into the output read by
 * assertPixel. The tests also cover hand masks under a shader pack, the draw buffers of a bound
 * framebuffer, when resizing reallocates, refusal after close, and the GPU frame timer feeding the
 * estimator.
 */
package fr.velrolia.client.render;

import static fr.velrolia.client.render.GlTestSupport.HEIGHT;
import static fr.velrolia.client.render.GlTestSupport.WIDTH;
import static fr.velrolia.client.render.GlTestSupport.assertPixel;
import static fr.velrolia.client.render.GlTestSupport.fill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.velrolia.client.config.FrameGenerationMode;
import fr.velrolia.client.config.MotionBlurResolution;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

class GlFrameBlendPipelineTest {
    private int texture;
    private GlFrameBlendPipeline pipeline;

    /**
     * Each test gets a fresh texture and a pipeline already sized at BALANCED, so the first
     * ensureSize below has nothing to change.
     */
    @BeforeEach
    void createPipeline() {
        texture = GlTestSupport.gameTexture();
        pipeline = new GlFrameBlendPipeline();
        pipeline.ensureSize(WIDTH, HEIGHT, MotionBlurResolution.BALANCED);
    }

    @AfterEach
    void closePipeline() {
        pipeline.close();
    }

    @Test
    void superpositionDrawsTheHalfwayBlendOfTwoCaptures() {
        fill(0xFF0000);
        pipeline.captureFull(texture, 0);
        fill(0x0000FF);
        pipeline.captureFull(texture, 1);
        // Slots 0 and 1 hold red and blue full captures; their halfway blend is 0x800080.
        pipeline.buildIntermediate(0, 1, FrameGenerationMode.SUPERPOSITION, false, false, false,
                WIDTH, HEIGHT);
        assertPixel(0x800080, 5, 5);
    }

    @Test
    void underAShaderPackOnlyTheHandMasksProtectPixels() {
        // Both slots start with empty masks, so only the hand captured below can protect pixels.
        pipeline.clearHandMasks(0);
        pipeline.clearHandMasks(1);
        // The previous frame's hand is drawn into the bound framebuffer between the two captures.
        fill(0xFF0000);
        pipeline.captureWorld(texture, 0);
        // The hand mask for slot 0 comes from what is drawn into the bound framebuffer between
        // these two calls: the yellow square at 90..119.
        pipeline.captureBeforeBoundHand();
        fill(90, 0, 30, 30, 0xFFFF00);
        pipeline.captureBoundHandMask(0, 0);
        pipeline.capturePreHud(texture, 0);
        pipeline.captureFull(texture, 0);
        // The current frame differs between world and pre-HUD captures, but has no mask there.
        fill(0x0000FF);
        pipeline.captureWorld(texture, 1);
        fill(0, 0, 30, 30, 0x00FF00);
        pipeline.capturePreHud(texture, 1);
        pipeline.captureFull(texture, 1);

        pipeline.buildIntermediate(0, 1, FrameGenerationMode.SUPERPOSITION, false, true, true,
                WIDTH, HEIGHT);
        // Masked, the hand pixel keeps yellow. At 10,10, frame 1 has green only from its pre-HUD
        // capture and no mask, so it blends with red to 0x808000. Elsewhere red and blue give
        // purple.
        assertPixel(0xFFFF00, 100, 10);
        assertPixel(0x808000, 10, 10);
        assertPixel(0x800080, 60, 50);
    }

    @Test
    void aHandCaptureKeepsTheDrawBuffersOfTheBoundFramebuffer() {
        // Iris draws the hand into a framebuffer with several draw buffers, not all from 0.
        int framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1,
                GL11.GL_TEXTURE_2D, texture, 0);
        GL20.glDrawBuffers(new int[] {GL11.GL_NONE, GL30.GL_COLOR_ATTACHMENT1});
        pipeline.captureBeforeBoundHand();
        pipeline.captureBoundHandMask(0, 0);
        // The capture must leave the bound framebuffer's draw buffers as it found them, with
        // attachment 1 still at index 1.
        assertEquals(GL30.GL_COLOR_ATTACHMENT1, GL11.glGetInteger(GL20.GL_DRAW_BUFFER1));
        GL30.glDeleteFramebuffers(framebuffer);
    }

    @Test
    void ensureSizeReallocatesOnlyOnAChangeOfSizeOrDivisor() {
        // Same size and resolution return false; null also counts as no change. ULTRA changes the
        // divisor and a height of one less changes the size, so both reallocate; repeating the
        // last call does not.
        assertFalse(pipeline.ensureSize(WIDTH, HEIGHT, MotionBlurResolution.BALANCED));
        assertFalse(pipeline.ensureSize(WIDTH, HEIGHT, null));
        assertTrue(pipeline.ensureSize(WIDTH, HEIGHT, MotionBlurResolution.ULTRA));
        assertTrue(pipeline.ensureSize(WIDTH, HEIGHT - 1, MotionBlurResolution.ULTRA));
        assertFalse(pipeline.ensureSize(WIDTH, HEIGHT - 1, MotionBlurResolution.ULTRA));
    }

    @Test
    void aClosedPipelineRefusesWork() {
        // After close, both capture and blend throw IllegalStateException instead of touching
        // deleted GL objects.
        pipeline.close();
        assertThrows(IllegalStateException.class, () -> pipeline.captureFull(texture, 0));
        assertThrows(IllegalStateException.class, () -> pipeline.buildIntermediate(0, 1,
                FrameGenerationMode.SUPERPOSITION, false, false, false, WIDTH, HEIGHT));
    }

    @Test
    void gpuFrameTimerFeedsGpuFrameTimesToTheEstimator() {
        VanillaFpsEstimator estimator = new VanillaFpsEstimator();
        GlGpuFrameTimer timer = new GlGpuFrameTimer();
        long now = System.nanoTime();
        // Fourteen frames, two more than the twelve samples that FpsRulesTest shows the estimator
        // needs.
        for (int frame = 0; frame < 14; frame++) {
            timer.beginFrame(estimator, now);
            fill(frame * 16);
            timer.finishFrame(estimator, now);
            // glFinish makes each frame's GPU work complete before the next frame begins.
            GL11.glFinish();
        }
        timer.close();
        double fps = estimator.estimateFps(now);
        assertTrue(Double.isFinite(fps) && fps > 0.0D, "GPU estimate " + fps);
    }
}
