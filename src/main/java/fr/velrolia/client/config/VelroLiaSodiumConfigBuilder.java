/*
 * Registers the mod's settings with Sodium's options screen as one page holding one group of six
 * options. Each option pairs a key with translation keys for its name and tooltip, an impact
 * label, a binding given as setter then getter, and a default taken from VelroLiaConfig's
 * constants. registerConfigLate assembles the options into the group, the group into a page, and
 * the page into the mod's own entry with name, version and icon.
 */
package fr.velrolia.client.config;

import fr.velrolia.client.VelroLiaClient;

import java.util.EnumSet;
import java.util.Locale;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * Builds the Sodium options page. Each option reads and writes through the static accessors of
 * VelroLiaConfig, and its storage handler saves the file.
 */
@Environment(EnvType.CLIENT)
public final class VelroLiaSodiumConfigBuilder implements ConfigEntryPoint {
    /**
     * Underscore namespace for the icon texture, kept apart from the hyphenated MOD_ID that
     * namespaces the option keys.
     */
    private static final String ASSET_NAMESPACE = "bamboo_renderer";
    /**
     * Each option key is given to one option; FRAME_GENERATION_MODE is also read by the motion
     * blur option's enabled provider to look up the current mode.
     */
    private static final class_2960 ENABLED =
            class_2960.method_60655(VelroLiaClient.MOD_ID, "enabled");
    /**
     * Enum labels append the constant name lowercased with Locale.ROOT, so SUPERPOSITION uses
     * bamboo_renderer.options.frame_generation_mode.superposition; renaming a constant changes the
     * translation key it needs.
     */
    private static final class_2960 FRAME_GENERATION_MODE =
            class_2960.method_60655(VelroLiaClient.MOD_ID, "frame_generation_mode");
    /**
     * The resolution option is enabled only while the frame generation option reads MOTION_BLUR;
     * naming FRAME_GENERATION_MODE as its dependency ties the check to that option, and
     * setControlHiddenWhenDisabled(false) keeps the control shown while disabled.
     */
    private static final class_2960 MOTION_BLUR_RESOLUTION =
            class_2960.method_60655(VelroLiaClient.MOD_ID, "motion_blur_resolution");
    /**
     * The FPS slider runs from 30 to 250 in steps of 10, so its last notch is the unlimited
     * sentinel and the formatter shows the unlimited label there and a value label elsewhere; each
     * notch is already on VelroLiaConfig's grid, so setMaxTotalFps stores it unchanged.
     */
    private static final class_2960 MAX_TOTAL_FPS =
            class_2960.method_60655(VelroLiaClient.MOD_ID, "max_total_fps");
    /**
     * Both exclusion toggles are plain booleans with a LOW impact label; HUD exclusion defaults
     * on, hand exclusion off.
     */
    private static final class_2960 EXCLUDE_HUD =
            class_2960.method_60655(VelroLiaClient.MOD_ID, "exclude_hud");
    private static final class_2960 EXCLUDE_FIRST_PERSON_HAND =
            class_2960.method_60655(VelroLiaClient.MOD_ID, "exclude_first_person_hand");
    /**
     * Icon texture under ASSET_NAMESPACE, set as the entry's non-tinted icon.
     */
    private static final class_2960 REESE_OPTIONS_ICON =
            class_2960.method_60655(ASSET_NAMESPACE, "textures/gui/icon_reeses_sodium_options.png");

    /**
     * One handler instance is shared by every option, and each one saves through
     * VelroLiaConfig.save().
     */
    private final StorageEventHandler storageHandler = VelroLiaConfig::save;

    /**
     * Builds the whole page in one pass; the only state kept on the instance is the shared storage
     * handler.
     */
    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // Each enum option allows every constant of its enum through EnumSet.allOf, so a new
        // constant shows up with no change here but needs a translation key built the same way.
        var general = builder.createOptionGroup()
                .setName(class_2561.method_43471("bamboo_renderer.options.group.general"))
                .addOption(builder.createBooleanOption(ENABLED)
                        .setName(class_2561.method_43471("bamboo_renderer.options.enabled"))
                        .setTooltip(class_2561.method_43471("bamboo_renderer.options.enabled.tooltip"))
                        .setImpact(OptionImpact.HIGH).setStorageHandler(storageHandler)
                        .setBinding(VelroLiaConfig::setEnabled, VelroLiaConfig::isEnabled)
                        .setDefaultValue(VelroLiaConfig.DEFAULT_ENABLED))
                .addOption(builder.createEnumOption(FRAME_GENERATION_MODE,
                        FrameGenerationMode.class)
                        .setName(class_2561.method_43471("bamboo_renderer.options.frame_generation_mode"))
                        .setTooltip(class_2561.method_43471(
                                "bamboo_renderer.options.frame_generation_mode.tooltip"))
                        .setImpact(OptionImpact.HIGH).setStorageHandler(storageHandler)
                        .setBinding(VelroLiaConfig::setFrameGenerationMode,
                                VelroLiaConfig::getFrameGenerationMode)
                        .setDefaultValue(VelroLiaConfig.DEFAULT_FRAME_GENERATION_MODE)
                        .setAllowedValues(EnumSet.allOf(FrameGenerationMode.class))
                        .setElementNameProvider(mode -> class_2561.method_43471(
                                "bamboo_renderer.options.frame_generation_mode."
                                        + mode.name().toLowerCase(Locale.ROOT))))
                .addOption(builder.createEnumOption(MOTION_BLUR_RESOLUTION,
                        MotionBlurResolution.class)
                        .setName(class_2561.method_43471("bamboo_renderer.options.motion_blur_resolution"))
                        .setTooltip(class_2561.method_43471(
                                "bamboo_renderer.options.motion_blur_resolution.tooltip"))
                        .setImpact(OptionImpact.HIGH)
                        .setEnabledProvider(state -> state
                                        .readEnumOption(FRAME_GENERATION_MODE,
                                                FrameGenerationMode.class)
                                == FrameGenerationMode.MOTION_BLUR,
                                FRAME_GENERATION_MODE)
                        .setControlHiddenWhenDisabled(false)
                        .setStorageHandler(storageHandler)
                        .setBinding(VelroLiaConfig::setMotionBlurResolution,
                                VelroLiaConfig::getMotionBlurResolution)
                        .setDefaultValue(VelroLiaConfig.DEFAULT_MOTION_BLUR_RESOLUTION)
                        .setAllowedValues(EnumSet.allOf(MotionBlurResolution.class))
                        .setElementNameProvider(resolution -> class_2561.method_43471(
                                "bamboo_renderer.options.motion_blur_resolution."
                                        + resolution.name().toLowerCase(Locale.ROOT))))
                .addOption(builder.createIntegerOption(MAX_TOTAL_FPS)
                        .setName(class_2561.method_43471("bamboo_renderer.options.max_total_fps"))
                        .setTooltip(class_2561.method_43471("bamboo_renderer.options.max_total_fps.tooltip"))
                        .setImpact(OptionImpact.MEDIUM).setStorageHandler(storageHandler)
                        .setBinding(VelroLiaConfig::setMaxTotalFps,
                                VelroLiaConfig::getMaxTotalFps)
                        .setDefaultValue(VelroLiaConfig.DEFAULT_MAX_TOTAL_FPS)
                        .setRange(VelroLiaConfig.MIN_MAX_TOTAL_FPS,
                                VelroLiaConfig.UNLIMITED_MAX_TOTAL_FPS, 10)
                        .setValueFormatter(value -> value
                                >= VelroLiaConfig.UNLIMITED_MAX_TOTAL_FPS
                                ? class_2561.method_43471(
                                        "bamboo_renderer.options.max_total_fps.unlimited")
                                : class_2561.method_43469(
                                        "bamboo_renderer.options.max_total_fps.value", value)))
                .addOption(builder.createBooleanOption(EXCLUDE_HUD)
                        .setName(class_2561.method_43471("bamboo_renderer.options.exclude_hud"))
                        .setTooltip(class_2561.method_43471("bamboo_renderer.options.exclude_hud.tooltip"))
                        .setImpact(OptionImpact.LOW).setStorageHandler(storageHandler)
                        .setBinding(VelroLiaConfig::setHudExcluded,
                                VelroLiaConfig::isHudExcluded)
                        .setDefaultValue(VelroLiaConfig.DEFAULT_EXCLUDE_HUD))
                .addOption(builder.createBooleanOption(EXCLUDE_FIRST_PERSON_HAND)
                        .setName(class_2561.method_43471("bamboo_renderer.options.exclude_first_person_hand"))
                        .setTooltip(class_2561.method_43471(
                                "bamboo_renderer.options.exclude_first_person_hand.tooltip"))
                        .setImpact(OptionImpact.LOW).setStorageHandler(storageHandler)
                        .setBinding(VelroLiaConfig::setFirstPersonHandExcluded,
                                VelroLiaConfig::isFirstPersonHandExcluded)
                        .setDefaultValue(VelroLiaConfig.DEFAULT_EXCLUDE_FIRST_PERSON_HAND));

        // A single page holding just the general group, titled by bamboo_renderer.options.title.
        var page = builder.createOptionPage()
                .setName(class_2561.method_43471("bamboo_renderer.options.title"))
                .addOptionGroup(general);

        // Name and version come from the VelroLiaClient constants, so the options screen shows the
        // same text the startup log line prints.
        builder.registerOwnModOptions()
                .setName(VelroLiaClient.MOD_NAME)
                .setVersion(VelroLiaClient.MOD_VERSION)
                .setNonTintedIcon(REESE_OPTIONS_ICON)
                .addPage(page);
    }
}
