// Stand-in for Sodium's OptionImpact: how much an option costs, shown beside it on the page.
package net.caffeinemc.mods.sodium.api.config.option;

public enum OptionImpact {
    LOW,
    MEDIUM,
    HIGH
}
