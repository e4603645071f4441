// Stand-in for Sodium's enum option builder: each value is labelled by the element name provider.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.Set;
import java.util.function.Function;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

public final class EnumOptionBuilder<E extends Enum<E>> extends OptionBuilder<E, EnumOptionBuilder<E>> {
    private final Class<E> type;
    private Function<E, class_2561> elementNameProvider;

    EnumOptionBuilder(class_2960 id, ConfigState state, Class<E> type) {
        super(id, state);
        this.type = type;
    }

    /**
     * Ignored here, so every constant can be set; Sodium's builder limits the choices to this set.
     */
    public EnumOptionBuilder<E> setAllowedValues(Set<E> allowedValues) {
        return this;
    }

    public EnumOptionBuilder<E> setElementNameProvider(Function<E, class_2561> elementNameProvider) {
        this.elementNameProvider = elementNameProvider;
        return this;
    }

    @Override
    public class_2561 formatValue(E value) {
        return elementNameProvider.apply(value);
    }

    @Override
    E parseValue(String text) {
        return Enum.valueOf(type, text);
    }
}
