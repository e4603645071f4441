// Stand-in for Sodium's per-mod options builder: the mod's name, version, icon and pages.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;

public final class ModOptionsBuilder {
    private final List<OptionPageBuilder> pages = new ArrayList<>();
    private String name;
    private String version;
    private class_2960 icon;

    public ModOptionsBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ModOptionsBuilder setVersion(String version) {
        this.version = version;
        return this;
    }

    public ModOptionsBuilder setNonTintedIcon(class_2960 icon) {
        this.icon = icon;
        return this;
    }

    public ModOptionsBuilder addPage(OptionPageBuilder page) {
        pages.add(page);
        return this;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public class_2960 getIcon() {
        return icon;
    }

    public List<OptionPageBuilder> getPages() {
        return pages;
    }
}
