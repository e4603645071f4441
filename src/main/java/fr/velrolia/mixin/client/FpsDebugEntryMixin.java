/*
 * Appends one line from FrameBlendController to the lines list passed into method_72751 of
 * class_11610. The call runs after that method's own work.
 */
package fr.velrolia.mixin.client;

import fr.velrolia.client.render.FrameBlendController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11610;
import net.minecraft.class_11630;
import net.minecraft.class_1937;
import net.minecraft.class_2818;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the total displayed FPS, or why frame generation is off, below the debug screen's own FPS
 * line.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_11610.class)
public abstract class FpsDebugEntryMixin {

    /**
     * TAIL places the call at the method's final return, so this line comes after every line the
     * method adds itself.
     */
    @Inject(
        method = "method_72751",
        at = @At("TAIL")
    )
    private void velroLia$addTotalFpsLine(
        class_11630 lines,
        class_1937 world,
        class_2818 clientChunk,
        class_2818 chunk,
        CallbackInfo callbackInfo
    ) {
        // It is the same string that ExampleHost prints to the console after stripping the colour
        // codes.
        lines.method_72747(FrameBlendController.getDebugHudLine());
    }
}
