// Stand-in for Sodium's ConfigBuilder. It records the options and pages that a mod builds, so that
// a host can do what Sodium's page does with them, and it is the state that enabled providers read.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.minecraft.class_2960;

public final class ConfigBuilder implements ConfigState {
    private final Map<class_2960, OptionBuilder<?, ?>> options = new HashMap<>();
    private final List<ModOptionsBuilder> modOptions = new ArrayList<>();

    public OptionGroupBuilder createOptionGroup() {
        return new OptionGroupBuilder();
    }

    public OptionPageBuilder createOptionPage() {
        return new OptionPageBuilder();
    }

    public BooleanOptionBuilder createBooleanOption(class_2960 id) {
        return track(new BooleanOptionBuilder(id, this));
    }

    public <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(class_2960 id, Class<E> type) {
        return track(new EnumOptionBuilder<>(id, this, type));
    }

    public IntegerOptionBuilder createIntegerOption(class_2960 id) {
        return track(new IntegerOptionBuilder(id, this));
    }

    /**
     * The new builder starts without a name or version; Sodium's fills them from the calling mod's
     * metadata.
     */
    public ModOptionsBuilder registerOwnModOptions() {
        ModOptionsBuilder mod = new ModOptionsBuilder();
        modOptions.add(mod);
        return mod;
    }

    public List<ModOptionsBuilder> getModOptions() {
        return modOptions;
    }

    public OptionBuilder<?, ?> getOption(class_2960 id) {
        return options.get(id);
    }

    @Override
    public <E extends Enum<E>> E readEnumOption(class_2960 id, Class<E> type) {
        return type.cast(options.get(id).getValue());
    }

    private <T extends OptionBuilder<?, ?>> T track(T option) {
        options.put(option.getId(), option);
        return option;
    }
}
