// Stand-in for Fabric Loader's ClientModInitializer: the loader calls it once on client start-up.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
