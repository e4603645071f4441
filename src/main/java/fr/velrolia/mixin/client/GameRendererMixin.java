/*
 * Tells FrameBlendController when a frame starts and when to take snapshots, by hooking class_757
 * at three points. At the head of method_3192 it starts a frame and passes on the renderWorld
 * flag. Inside method_3172, right after method_22993 returns, it captures the world. Later in
 * method_3192, just before method_70926, it captures the frame again. All three hooks are static
 * calls, so any state linking them lives in the controller.
 */
package fr.velrolia.mixin.client;

import fr.velrolia.client.render.FrameBlendController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererMixin {

    /**
     * HEAD runs before any of method_3192, so the controller learns about the frame and whether
     * the world is drawn before anything else in that method runs.
     */
    @Inject(
        method = "method_3192",
        at = @At("HEAD")
    )
    private void velroLia$beginRealFrame(
        class_9779 tickCounter,
        boolean renderWorld,
        CallbackInfo callbackInfo
    ) {
        FrameBlendController.beginRealFrame(renderWorld);
    }

    /**
     * Shift AFTER puts the capture after method_22993 has finished, so the capture sees the result
     * of that call.
     */
    @Inject(
        method = "method_3172",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_4597$class_4598;method_22993()V",
            shift = At.Shift.AFTER
        )
    )
    private void velroLia$captureCompletedWorldBeforeHandAndHud(
        float tickProgress,
        boolean renderBlockOutline,
        Matrix4f projectionMatrix,
        CallbackInfo callbackInfo
    ) {
        FrameBlendController.captureWorldBeforeHandAndHud();
    }

    /**
     * Shift BEFORE runs the capture ahead of method_70926, so the capture leaves out whatever that
     * call changes.
     */
    @Inject(
        method = "method_3192",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_11246;method_70926()V",
            shift = At.Shift.BEFORE
        )
    )
    private void velroLia$captureCompletedFrameBeforeHud(
        class_9779 tickCounter,
        boolean renderWorld,
        CallbackInfo callbackInfo
    ) {
        FrameBlendController.capturePreHudFrame();
    }
}
