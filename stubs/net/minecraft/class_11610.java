// Stand-in for Minecraft's FPS debug screen entry (class_11610), the target of the F3 mixin. The
// game's own FPS line is not rebuilt here.
package net.minecraft;

public class class_11610 implements class_11632 {
    @Override
    public void method_72751(class_11630 lines, class_1937 world, class_2818 clientChunk,
            class_2818 chunk) {
    }
}
