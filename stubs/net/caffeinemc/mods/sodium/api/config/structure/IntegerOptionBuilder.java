// Stand-in for Sodium's integer (slider) option builder: values are labelled by the formatter.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.IntFunction;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

public final class IntegerOptionBuilder extends OptionBuilder<Integer, IntegerOptionBuilder> {
    private IntFunction<class_2561> valueFormatter;

    IntegerOptionBuilder(class_2960 id, ConfigState state) {
        super(id, state);
    }

    /**
     * Ignored here, so any integer is accepted; Sodium's slider is bounded and stepped by it.
     */
    public IntegerOptionBuilder setRange(int min, int max, int step) {
        return this;
    }

    public IntegerOptionBuilder setValueFormatter(IntFunction<class_2561> valueFormatter) {
        this.valueFormatter = valueFormatter;
        return this;
    }

    @Override
    public class_2561 formatValue(Integer value) {
        return valueFormatter.apply(value);
    }

    @Override
    Integer parseValue(String text) {
        return Integer.parseInt(text);
    }
}
