/*
 * Drives FrameBlendController through GlTestSupport.realFrame, which takes the world, hand and HUD
 * drawing of one frame. The tests then check the presented pixels and the debug line. Each test
 * starts from a cleared state, using the rule that a frame with generation switched off drops
 * failures, history and the auto decision. The tests cover blending, motion blur, excluded HUD and
 * hand, the automatic cap, GL failure and release on client stop.
 */
package fr.velrolia.client.render;

import static fr.velrolia.client.render.GlTestSupport.HEIGHT;
import static fr.velrolia.client.render.GlTestSupport.NOTHING;
import static fr.velrolia.client.render.GlTestSupport.assertPixel;
import static fr.velrolia.client.render.GlTestSupport.fill;
import static fr.velrolia.client.render.GlTestSupport.realFrame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.textures.GpuTexture;

import fr.velrolia.client.VelroLiaClient;
import fr.velrolia.client.config.FrameGenerationMode;
import fr.velrolia.client.config.MotionBlurResolution;
import fr.velrolia.client.config.VelroLiaConfig;

import java.util.stream.IntStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20;

class FrameBlendControllerTest {
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;
    private static final int PURPLE = 0x800080;
    private static final int GREEN = 0x00FF00;
    private static final int YELLOW = 0xFFFF00;
    private static final int WHITE = 0xFFFFFF;
    /**
     * The debug line's prefix with its colour codes; each message follows it, some with a colour
     * code of their own.
     */
    private static final String LINE = "\u00a73[Bamboo Renderer]\u00a7r :";

    private class_310 client;

    /**
     * The config is set after the clearing frame, so that frame runs with generation off, whatever
     * the previous test left.
     */
    @BeforeEach
    void startFromAnEmptyQueue() {
        client = GlTestSupport.client();
        client.setCurrentFps(60);
        // A frame with generation switched off clears any failure, history and auto decision.
        VelroLiaConfig.setEnabled(false);
        FrameBlendController.beginRealFrame(true);
        VelroLiaConfig.setEnabled(true);
        VelroLiaConfig.setFrameGenerationMode(FrameGenerationMode.SUPERPOSITION);
        VelroLiaConfig.setMotionBlurResolution(MotionBlurResolution.BALANCED);
        VelroLiaConfig.setMaxTotalFps(VelroLiaConfig.UNLIMITED_MAX_TOTAL_FPS);
        VelroLiaConfig.setHudExcluded(false);
        VelroLiaConfig.setFirstPersonHandExcluded(false);
    }

    private static void twoFrames(int first, int second) {
        realFrame(() -> fill(first), NOTHING, NOTHING);
        realFrame(() -> fill(second), NOTHING, NOTHING);
    }

    @Test
    void superpositionPresentsTheFirstFrameThenBlendsTheSecondAndCountsIt() {
        VelroLiaConfig.setEnabled(false);
        assertEquals(LINE + "\u00a7c Frame generation disabled",
                FrameBlendController.getDebugHudLine());
        VelroLiaConfig.setEnabled(true);
        // The first frame has nothing to blend with, so it shows unchanged. The second shows the
        // halfway blend of red and blue.
        realFrame(() -> fill(RED), NOTHING, NOTHING);
        assertPixel(RED, 5, 5);
        realFrame(() -> fill(BLUE), NOTHING, NOTHING);
        assertPixel(PURPLE, 5, 5);
        // One blended frame has been counted on top of the game's 60 FPS, giving 61; the auto-cap
        // test below reads 1001 from 1000 the same way.
        assertEquals(61, FrameBlendController.getTotalDisplayedFps());
        assertEquals(LINE + " 61 fps TOTAL", FrameBlendController.getDebugHudLine());
    }

    @Test
    void motionBlurDrawsAMovingBarAtItsMiddlePosition() {
        VelroLiaConfig.setFrameGenerationMode(FrameGenerationMode.MOTION_BLUR);
        VelroLiaConfig.setMotionBlurResolution(MotionBlurResolution.ULTRA);
        // Two white bars 16 pixels wide, at 32 and at 40; the middle start is 36, so the expected
        // bar covers 36 to 51. Only the blue channel (& 255) is checked.
        realFrame(() -> {
            fill(0);
            fill(32, 0, 16, HEIGHT, WHITE);
        }, NOTHING, NOTHING);
        realFrame(() -> {
            fill(0);
            fill(40, 0, 16, HEIGHT, WHITE);
        }, NOTHING, NOTHING);
        // A plain blend leaves half-bright ghosts (0x80) at 32..39 and 48..55; the bar belongs at
        // 36..51.
        for (int x : new int[] {32, 33, 54, 55}) {
            assertTrue((GlTestSupport.backBufferPixel(x, HEIGHT / 2) & 255) < 0x40, "ghost at " + x);
        }
        for (int x = 36; x < 52; x++) {
            assertTrue((GlTestSupport.backBufferPixel(x, HEIGHT / 2) & 255) > 0xC0, "bar at " + x);
        }
    }

    @Test
    void hudIsTakenFromTheFullCaptureUnblended() {
        VelroLiaConfig.setHudExcluded(true);
        // The HUD pixel keeps the first frame's green instead of blending with white, while the
        // world pixel outside the HUD is still purple.
        realFrame(() -> fill(RED), NOTHING, () -> fill(0, 0, 20, 10, GREEN));
        realFrame(() -> fill(BLUE), NOTHING, () -> fill(0, 0, 20, 10, WHITE));
        assertPixel(GREEN, 5, 5);
        assertPixel(PURPLE, 50, 30);
    }

    @Test
    void handKeepsThePreviousPreHudCaptureWithoutAShaderPack() {
        VelroLiaConfig.setFirstPersonHandExcluded(true);
        // The hand square at 90..119 keeps the first frame's yellow, while the world around it
        // blends to purple.
        realFrame(() -> fill(RED), () -> fill(90, 0, 30, 30, YELLOW), NOTHING);
        realFrame(() -> fill(BLUE), () -> fill(90, 0, 30, 30, GREEN), NOTHING);
        assertPixel(YELLOW, 100, 10);
        assertPixel(PURPLE, 50, 40);
        // A frame without the exclusion takes no hand captures, so turning it on again restarts
        // from an empty queue instead of reusing the hand of three frames before.
        VelroLiaConfig.setFirstPersonHandExcluded(false);
        realFrame(() -> fill(RED), NOTHING, NOTHING);
        VelroLiaConfig.setFirstPersonHandExcluded(true);
        realFrame(() -> fill(BLUE), NOTHING, NOTHING);
        // With no earlier hand captured, the pixel shows the plain blue of the frame.
        assertPixel(BLUE, 100, 10);
    }

    /**
     * The Iris hand is drawn before the world capture, so only its mask can protect it; the next
     * frame has no hand.
     */
    private static void irisHandFrameThenPlainFrame(int beginLayer, int endLayer) {
        realFrame(() -> {
            fill(RED);
            FrameBlendController.beginIrisHandLayerCapture(beginLayer);
            fill(90, 0, 30, 30, YELLOW);
            FrameBlendController.endIrisHandLayerCapture(endLayer);
        }, NOTHING, NOTHING);
        realFrame(() -> fill(BLUE), NOTHING, NOTHING);
    }

    @Test
    void irisHandLayerCaptureBuildsAMaskOnlyWhenTheSameLayerEnds() {
        VelroLiaConfig.setFirstPersonHandExcluded(true);
        // With different layers, no mask is built, so the hand pixel blends yellow with blue to
        // 0x808080. With the same layer, the yellow survives.
        irisHandFrameThenPlainFrame(0, 1);
        assertPixel(0x808080, 100, 10);
        // Closing between the runs means the second starts without the first run's captures.
        FrameBlendController.close();
        irisHandFrameThenPlainFrame(1, 1);
        assertPixel(YELLOW, 100, 10);
    }

    @Test
    void automaticCapStopsGenerationWhileTheGameRunsFasterAndUnlimitedAllowsIt() {
        client.setCurrentFps(1000);
        VelroLiaConfig.setMaxTotalFps(30);
        // At 1000 game FPS against a cap of 30, generation is refused, so the second frame stays
        // plain blue.
        twoFrames(RED, BLUE);
        assertPixel(BLUE, 5, 5);
        assertEquals(LINE + "\u00a7e Auto disabled", FrameBlendController.getDebugHudLine());

        VelroLiaConfig.setMaxTotalFps(VelroLiaConfig.UNLIMITED_MAX_TOTAL_FPS);
        twoFrames(RED, BLUE);
        assertPixel(PURPLE, 5, 5);
        assertEquals(LINE + " 1001 fps TOTAL", FrameBlendController.getDebugHudLine());
    }

    @Test
    void glFailureTurnsGenerationOffUntilTheOptionIsToggled() {
        // A texture built as an anonymous GpuTexture makes the pipeline fail on the first blend;
        // the frame then shows unchanged and the debug line reports the error.
        GlTestSupport.client(new GpuTexture() {
        });
        twoFrames(RED, BLUE);
        assertPixel(BLUE, 5, 5);
        assertEquals(LINE + "\u00a7c Frame generation error", FrameBlendController.getDebugHudLine());

        // A working texture alone does not bring generation back; only a frame run with the option
        // off clears the failure.
        GlTestSupport.client();
        twoFrames(RED, BLUE);
        assertPixel(BLUE, 5, 5);
        VelroLiaConfig.setEnabled(false);
        FrameBlendController.beginRealFrame(true);
        VelroLiaConfig.setEnabled(true);
        realFrame(() -> fill(RED), NOTHING, NOTHING);
        assertPixel(RED, 5, 5);
        realFrame(() -> fill(BLUE), NOTHING, NOTHING);
        assertPixel(PURPLE, 5, 5);
    }

    @Test
    void clientStoppingReleasesThePipelineAndTheNextFrameBuildsANewOne() {
        // Initializing the mod loads its config file, so the queue setup is repeated afterwards to
        // restore this test's settings.
        new VelroLiaClient().onInitializeClient();
        startFromAnEmptyQueue();
        twoFrames(RED, BLUE);
        // Counts live GL programs among names 1 to 1024. Stopping must delete 4 of them, and the
        // next frames must build the same number again.
        long programs = IntStream.rangeClosed(1, 1024).filter(GL20::glIsProgram).count();
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        assertEquals(programs - 4, IntStream.rangeClosed(1, 1024).filter(GL20::glIsProgram).count());
        twoFrames(RED, BLUE);
        assertPixel(PURPLE, 5, 5);
        assertEquals(programs, IntStream.rangeClosed(1, 1024).filter(GL20::glIsProgram).count());
    }
}
