// Stand-in for Minecraft's client (class_310). The host creates it, which makes it the instance
// method_1551() returns, and sets the world, the player and the current frame rate. The world and
// player are only tested for null, so any object stands for them.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public Object field_1687;
    public Object field_1724;
    private final class_276 mainFramebuffer;
    private final class_1041 window;
    private int currentFps;

    public class_310(class_276 mainFramebuffer, class_1041 window) {
        this.mainFramebuffer = mainFramebuffer;
        this.window = window;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_276 method_1522() {
        return mainFramebuffer;
    }

    public class_1041 method_22683() {
        return window;
    }

    public int method_47599() {
        return currentFps;
    }

    public void setCurrentFps(int currentFps) {
        this.currentFps = currentFps;
    }
}
