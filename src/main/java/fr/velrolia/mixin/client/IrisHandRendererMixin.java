/*
 * Wraps each call to the Iris HandRenderer's endRender with begin and end calls to
 * FrameBlendController. The pass is tagged as layer 0 when the shadowed renderingSolid flag is
 * true and as layer 1 otherwise. @Pseudo lets the mixin name a class that may be absent. require =
 * 1 makes loading fail if no endRender hook applies.
 */
package fr.velrolia.mixin.client;

import fr.velrolia.client.render.FrameBlendController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/irisshaders/iris/pathways/HandRenderer", remap = false)
public abstract class IrisHandRendererMixin {

    /**
     * Each hook computes its layer from renderingSolid on its own, at HEAD and at RETURN. The
     * begin and end calls name the same layer only if endRender leaves that field unchanged.
     */
    private static final int SOLID_HAND_LAYER = 0;
    private static final int TRANSLUCENT_HAND_LAYER = 1;

    /**
     * remap = false keeps the field name exactly as written, since it belongs to Iris rather than
     * to the game's mapped classes.
     */
    @Shadow(remap = false)
    private boolean renderingSolid;

    @Inject(
        method = "endRender",
        at = @At("HEAD"),
        remap = false,
        require = 1
    )
    private void velroLia$beforeQueuedHandDraw(CallbackInfo callbackInfo) {
        FrameBlendController.beginIrisHandLayerCapture(renderingSolid ? SOLID_HAND_LAYER : TRANSLUCENT_HAND_LAYER);
    }

    @Inject(
        method = "endRender",
        at = @At("RETURN"),
        remap = false,
        require = 1
    )
    private void velroLia$afterQueuedHandDraw(CallbackInfo callbackInfo) {
        FrameBlendController.endIrisHandLayerCapture(renderingSolid ? SOLID_HAND_LAYER : TRANSLUCENT_HAND_LAYER);
    }
}
