package fr.velrolia.client.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;

import net.minecraft.class_10868;
import net.minecraft.class_1041;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * A hidden GLFW window with an OpenGL 3.2 core context, made once, and a colour texture standing as
 * the game's framebuffer. Mesa's llvmpipe keeps the back buffer after a swap, so what the last
 * presentation drew can still be read back.
 */
final class GlTestSupport {
    static final int WIDTH = 128;
    static final int HEIGHT = 64;
    static final Runnable NOTHING = () -> {
    };
    private static long window;
    private static int gameTexture;
    private static int gameFramebuffer;

    private GlTestSupport() {
    }

    static int gameTexture() {
        if (window == 0L) {
            assertTrue(GLFW.glfwInit(), "GLFW needs an X server: run under xvfb-run");
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
            window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "test", 0L, 0L);
            GLFW.glfwMakeContextCurrent(window);
            GL.createCapabilities();
            gameTexture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, gameTexture);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, WIDTH, HEIGHT, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
            gameFramebuffer = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, gameFramebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, gameTexture, 0);
        }
        return gameTexture;
    }

    /**
     * A client in a world, whose main framebuffer has the given colour attachment.
     */
    static class_310 client(GpuTexture colorAttachment) {
        class_310 client = new class_310(new class_276(WIDTH, HEIGHT, colorAttachment),
                new class_1041(window, WIDTH, HEIGHT));
        client.field_1687 = new Object();
        client.field_1724 = new Object();
        return client;
    }

    static class_310 client() {
        return client(new class_10868(gameTexture()));
    }

    /**
     * Fills a rectangle of the game's framebuffer, which stays bound as the draw target.
     */
    static void fill(int x, int y, int width, int height, int rgb) {
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, gameFramebuffer);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x, y, width, height);
        GL11.glClearColor((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F,
                (rgb & 255) / 255.0F, 1.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    static void fill(int rgb) {
        fill(0, 0, WIDTH, HEIGHT, rgb);
    }

    /**
     * One real frame as the game renders it, with the controller's calls where the mixins put
     * them, ending in the buffer swap that the swap mixin redirects.
     */
    static void realFrame(Runnable world, Runnable hand, Runnable hud) {
        FrameBlendController.beginRealFrame(true);
        world.run();
        FrameBlendController.captureWorldBeforeHandAndHud();
        hand.run();
        FrameBlendController.capturePreHudFrame();
        hud.run();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, gameFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, WIDTH, HEIGHT, 0, 0, WIDTH, HEIGHT,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        FrameBlendController.swap(window);
    }

    static int backBufferPixel(int x, int y) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        GL11.glReadBuffer(GL11.GL_BACK);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer pixel = stack.malloc(4);
            GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
            return (pixel.get(0) & 255) << 16 | (pixel.get(1) & 255) << 8 | pixel.get(2) & 255;
        }
    }

    /**
     * Each channel within 2 steps, for the rounding of a 50/50 blend.
     */
    static void assertPixel(int expected, int x, int y) {
        int actual = backBufferPixel(x, y);
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Math.abs((expected >> shift & 255) - (actual >> shift & 255)) <= 2,
                    String.format("pixel %d,%d: expected %06x, got %06x", x, y, expected, actual));
        }
    }
}
