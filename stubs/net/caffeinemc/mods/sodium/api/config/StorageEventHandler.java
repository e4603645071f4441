// Stand-in for Sodium's storage handler: called after an option's new value is applied.
package net.caffeinemc.mods.sodium.api.config;

@FunctionalInterface
public interface StorageEventHandler {
    void afterSave();
}
