// Stand-in for Sodium's option group builder: a named list of options.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;

public final class OptionGroupBuilder {
    private final List<OptionBuilder<?, ?>> options = new ArrayList<>();
    private class_2561 name;

    public OptionGroupBuilder setName(class_2561 name) {
        this.name = name;
        return this;
    }

    public OptionGroupBuilder addOption(OptionBuilder<?, ?> option) {
        options.add(option);
        return this;
    }

    public class_2561 getName() {
        return name;
    }

    public List<OptionBuilder<?, ?>> getOptions() {
        return options;
    }
}
