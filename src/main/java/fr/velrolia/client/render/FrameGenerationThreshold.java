package fr.velrolia.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class FrameGenerationThreshold {
    private FrameGenerationThreshold() {
    }

    /**
     * A cap of 250 or more always allows generation; a negative estimate counts as 0.
     */
    static boolean allowsGeneration(double vanillaFps, int maxEnabledFps) {
        return maxEnabledFps >= 250 || Math.max(0.0D, vanillaFps) <= maxEnabledFps;
    }
}
