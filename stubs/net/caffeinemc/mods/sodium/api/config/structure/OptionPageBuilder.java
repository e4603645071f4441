// Stand-in for Sodium's option page builder: a named list of option groups.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;

public final class OptionPageBuilder {
    private final List<OptionGroupBuilder> groups = new ArrayList<>();
    private class_2561 name;

    public OptionPageBuilder setName(class_2561 name) {
        this.name = name;
        return this;
    }

    public OptionPageBuilder addOptionGroup(OptionGroupBuilder group) {
        groups.add(group);
        return this;
    }

    public class_2561 getName() {
        return name;
    }

    public List<OptionGroupBuilder> getGroups() {
        return groups;
    }
}
