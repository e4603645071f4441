// Stand-in for Minecraft's debug screen entry (class_11632): adds its lines for the current world.
package net.minecraft;

public interface class_11632 {
    void method_72751(class_11630 lines, class_1937 world, class_2818 clientChunk, class_2818 chunk);
}
