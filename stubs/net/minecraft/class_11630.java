// Stand-in for Minecraft's debug screen lines (class_11630), to which entries add text lines.
package net.minecraft;

public interface class_11630 {
    void method_72747(String line);
}
