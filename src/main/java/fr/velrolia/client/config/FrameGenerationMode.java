/*
 * Two frame generation choices; only MOTION_BLUR enables the blur resolution option.
 */
package fr.velrolia.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum FrameGenerationMode {
    SUPERPOSITION,
    MOTION_BLUR
}
