package fr.velrolia.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.velrolia.client.render.FrameBlendController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Hands the game's buffer swap to FrameBlendController.swap, which presents the previous real frame
 * and then the generated one. RenderSystem keeps its names in the game, so nothing is remapped.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = RenderSystem.class, remap = false)
public abstract class RenderSystemMixin {

    @Redirect(
        method = "flipFrame",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/glfw/GLFW;glfwSwapBuffers(J)V"
        ),
        remap = false
    )
    private static void velroLia$swapThroughFrameBlendController(long windowHandle) {
        FrameBlendController.swap(windowHandle);
    }
}
