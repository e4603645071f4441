// Stand-in for the part that Sodium's option builders share. It keeps what the page needs: names,
// the binding, the storage handler and the enabled provider; a host reads and sets the value
// through the binding and applies it as Sodium's Apply button does.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

public abstract class OptionBuilder<V, B extends OptionBuilder<V, B>> {
    private final class_2960 id;
    private final ConfigState state;
    private class_2561 name;
    private class_2561 tooltip;
    private StorageEventHandler storageHandler;
    private Consumer<V> setter;
    private Supplier<V> getter;
    private Function<ConfigState, Boolean> enabledProvider = state -> true;

    OptionBuilder(class_2960 id, ConfigState state) {
        this.id = id;
        this.state = state;
    }

    public B setName(class_2561 name) {
        this.name = name;
        return self();
    }

    public B setTooltip(class_2561 tooltip) {
        this.tooltip = tooltip;
        return self();
    }

    public B setImpact(OptionImpact impact) {
        return self();
    }

    public B setStorageHandler(StorageEventHandler storageHandler) {
        this.storageHandler = storageHandler;
        return self();
    }

    public B setBinding(Consumer<V> setter, Supplier<V> getter) {
        this.setter = setter;
        this.getter = getter;
        return self();
    }

    public B setDefaultValue(V defaultValue) {
        return self();
    }

    public B setEnabledProvider(Function<ConfigState, Boolean> enabledProvider,
            class_2960... dependencies) {
        this.enabledProvider = enabledProvider;
        return self();
    }

    public B setControlHiddenWhenDisabled(boolean hidden) {
        return self();
    }

    public class_2960 getId() {
        return id;
    }

    public class_2561 getName() {
        return name;
    }

    public class_2561 getTooltip() {
        return tooltip;
    }

    public V getValue() {
        return getter.get();
    }

    public void setValue(V value) {
        setter.accept(value);
    }

    public void setValueFromText(String text) {
        setValue(parseValue(text));
    }

    /**
     * What Apply does after the values are set.
     */
    public void apply() {
        storageHandler.afterSave();
    }

    public boolean isEnabled() {
        return enabledProvider.apply(state);
    }

    /**
     * The value's label, or null where the page draws the control itself (a boolean toggle).
     */
    public class_2561 formatValue(V value) {
        return null;
    }

    abstract V parseValue(String text);

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }
}
