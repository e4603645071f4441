// Stand-in for the state that Sodium hands to an enabled provider: other options' current values.
package net.caffeinemc.mods.sodium.api.config;

import net.minecraft.class_2960;

public interface ConfigState {
    <E extends Enum<E>> E readEnumOption(class_2960 id, Class<E> type);
}
