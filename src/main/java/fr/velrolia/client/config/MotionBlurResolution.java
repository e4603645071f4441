/*
 * Motion blur levels, each carrying an integer divisor that falls from 12 at PERFORMANCE to 4 at
 * ULTRA.
 */
package fr.velrolia.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum MotionBlurResolution {
    PERFORMANCE(12),
    BALANCED(8),
    QUALITY(6),
    ULTRA(4);

    private final int divisor;

    MotionBlurResolution(int divisor) {
        this.divisor = divisor;
    }

    public int divisor() {
        return divisor;
    }
}
