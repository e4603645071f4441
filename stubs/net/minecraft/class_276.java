// Stand-in for Minecraft's framebuffer (class_276): its texture size and its colour attachment.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;

public class class_276 {
    public int field_1482;
    public int field_1481;
    private final GpuTexture colorAttachment;

    public class_276(int textureWidth, int textureHeight, GpuTexture colorAttachment) {
        this.field_1482 = textureWidth;
        this.field_1481 = textureHeight;
        this.colorAttachment = colorAttachment;
    }

    public GpuTexture method_30277() {
        return colorAttachment;
    }
}
