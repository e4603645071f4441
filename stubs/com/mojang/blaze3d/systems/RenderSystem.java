// Stand-in for Minecraft's RenderSystem, whose flipFrame swaps the window's buffers. Only named as
// the target of RenderSystemMixin; the example host calls FrameBlendController.swap itself there.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }
}
