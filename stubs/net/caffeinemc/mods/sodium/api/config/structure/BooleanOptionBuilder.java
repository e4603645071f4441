// Stand-in for Sodium's boolean option builder.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.minecraft.class_2960;

public final class BooleanOptionBuilder extends OptionBuilder<Boolean, BooleanOptionBuilder> {
    BooleanOptionBuilder(class_2960 id, ConfigState state) {
        super(id, state);
    }

    @Override
    Boolean parseValue(String text) {
        return Boolean.parseBoolean(text);
    }
}
