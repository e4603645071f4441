/*
 * Looks up a static method on the Iris class by reflection once and calls it on each query. If the
 * class or method cannot be found, or a call throws, every later query answers false. Only a
 * failed call is logged.
 */
package fr.velrolia.client.render;

import fr.velrolia.client.VelroLiaClient;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Optional reflection bridge to Iris' quick getter, used to decide whether a
 * shader pack is active for first-person hand rendering.
 */
@Environment(EnvType.CLIENT)
public final class IrisHandStateBridge {
    private static Method isPackInUseQuick;
    private static boolean initialized;
    private static boolean unavailable;

    private IrisHandStateBridge() {
    }

    public static boolean isShaderPackActive() {
        initialize();
        if (unavailable) {
            return false;
        }
        try {
            // The method is static, so it is invoked with no target object.
            return (Boolean) isPackInUseQuick.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disable("Could not query Iris' active shader pack", exception);
            return false;
        }
    }

    private static void initialize() {
        if (initialized) {
            return;
        }
        // Marked before the lookup, so a failed lookup is not retried.
        initialized = true;
        try {
            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            isPackInUseQuick = irisClass.getMethod("isPackInUseQuick");
        } catch (ReflectiveOperationException | RuntimeException exception) {
            unavailable = true;
        }
    }

    private static void disable(String message, Throwable throwable) {
        if (!unavailable) {
            VelroLiaClient.LOGGER.warn("{}; Bamboo Renderer will keep its Iris mask fallback",
                    message, throwable);
        }
        unavailable = true;
    }
}
