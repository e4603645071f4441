/*
 * Client entry point: on startup it loads the settings through VelroLiaConfig, hooks frame
 * blending cleanup to client shutdown, and logs the mod name and version. The ID, name and version
 * constants here are also read by the config and options-page code.
 */
package fr.velrolia.client;

import fr.velrolia.client.config.VelroLiaConfig;
import fr.velrolia.client.render.FrameBlendController;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class VelroLiaClient implements ClientModInitializer {
    public static final String MOD_ID = "bamboo-renderer";
    public static final String MOD_NAME = "Bamboo Renderer";
    public static final String MOD_VERSION = "1.7.1";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        // Loading also writes the file back, so the first launch creates it with defaults.
        VelroLiaConfig.load();
        // Release the frame blending resources when the client is stopping.
        ClientLifecycleEvents.CLIENT_STOPPING
                .register((class_310 client) -> FrameBlendController.close());
        LOGGER.info("{} {} initialized", MOD_NAME, MOD_VERSION);
    }
}
