// Stand-in for Minecraft's window (class_1041): its GLFW handle and framebuffer size.
package net.minecraft;

public class class_1041 {
    private final long handle;
    private final int framebufferWidth;
    private final int framebufferHeight;

    /**
     * Size stays fixed here; the game's window updates it on resize.
     */
    public class_1041(long handle, int framebufferWidth, int framebufferHeight) {
        this.handle = handle;
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
    }

    public long method_4490() {
        return handle;
    }

    public int method_4489() {
        return framebufferWidth;
    }

    public int method_4506() {
        return framebufferHeight;
    }
}
