// Stand-in for Minecraft's GpuTexture: a texture of whichever graphics backend the game runs on.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture {
}
