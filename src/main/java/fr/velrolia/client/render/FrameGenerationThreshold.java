/*
 * Allows generation when the limit is at or above the unlimited value, or when the vanilla fps,
 * with negative values read as zero, does not exceed the limit.
 */
package fr.velrolia.client.render;

import fr.velrolia.client.config.VelroLiaConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class FrameGenerationThreshold {
    private FrameGenerationThreshold() {
    }

    static boolean allowsGeneration(double vanillaFps, int maxEnabledFps) {
        return maxEnabledFps >= VelroLiaConfig.UNLIMITED_MAX_TOTAL_FPS
                || Math.max(0.0D, vanillaFps) <= maxEnabledFps;
    }
}
