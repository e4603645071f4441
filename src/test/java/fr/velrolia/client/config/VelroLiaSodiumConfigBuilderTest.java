/*
 * Builds the mod's Sodium options page into a fresh ConfigBuilder before each test and checks it:
 * the option ids and their order, the value formatters, and the dependency of one option's enabled
 * state on another. It also checks that apply writes the config file and that every shown text key
 * exists in the language file. Options are found by the mod id plus a path, as ExampleHost does.
 */
package fr.velrolia.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.velrolia.client.VelroLiaClient;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.IntegerOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VelroLiaSodiumConfigBuilderTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own builder.
     */
    private final ConfigBuilder builder = new ConfigBuilder();

    @BeforeEach
    void buildPage() {
        // The mode is set before the page is built, so motion_blur_resolution starts disabled in
        // the test below.
        VelroLiaConfig.setFrameGenerationMode(FrameGenerationMode.SUPERPOSITION);
        new VelroLiaSodiumConfigBuilder().registerConfigLate(builder);
    }

    private OptionBuilder<?, ?> option(String path) {
        return builder.getOption(class_2960.method_60655(VelroLiaClient.MOD_ID, path));
    }

    @Test
    void pageListsTheSixOptionsUnderTheModsNameAndVersion() {
        ModOptionsBuilder mod = builder.getModOptions().get(0);
        assertEquals(1, builder.getModOptions().size());
        assertEquals(VelroLiaClient.MOD_NAME, mod.getName());
        assertEquals(VelroLiaClient.MOD_VERSION, mod.getVersion());
        // The order of these paths is the order the page shows.
        List<String> paths = mod.getPages().get(0).getGroups().get(0).getOptions().stream()
                .map(option -> option.getId().path()).toList();
        assertEquals(List.of("enabled", "frame_generation_mode", "motion_blur_resolution",
                "max_total_fps", "exclude_hud", "exclude_first_person_hand"), paths);
    }

    @Test
    void applyingTheFpsSliderSavesTheRoundedValue() throws IOException {
        IntegerOptionBuilder maxTotalFps = (IntegerOptionBuilder) option("max_total_fps");
        maxTotalFps.setValue(135);
        maxTotalFps.apply();
        // apply rounds 135 to 140, the same value that start-up gives a hand-edited 135 in
        // VelroLiaClientTest.
        assertEquals(140, maxTotalFps.getValue());
        String saved = Files.readString(Path.of("config", VelroLiaClient.MOD_ID + ".json"));
        assertEquals(140, JsonParser.parseString(saved).getAsJsonObject()
                .get("maxTotalFps").getAsInt());
    }

    @Test
    void motionBlurResolutionIsEnabledOnlyUnderMotionBlur() {
        assertFalse(option("motion_blur_resolution").isEnabled());
        // The enabled state follows the new mode at once, before any apply.
        option("frame_generation_mode").setValueFromText("MOTION_BLUR");
        assertTrue(option("motion_blur_resolution").isEnabled());
    }

    @Test
    void fpsFormatterLabelsTheTopStopUnlimited() {
        IntegerOptionBuilder maxTotalFps = (IntegerOptionBuilder) option("max_total_fps");
        // 250 is the slider's top stop and takes the unlimited key; any other value, such as 120,
        // takes the value key with the number as its one argument.
        assertEquals("bamboo_renderer.options.max_total_fps.unlimited",
                maxTotalFps.formatValue(250).getKey());
        class_2561 label = maxTotalFps.formatValue(120);
        assertEquals("bamboo_renderer.options.max_total_fps.value", label.getKey());
        assertEquals(List.of(120), label.getArgs());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyKeyOnThePageIsInTheLanguageFile() throws IOException {
        List<class_2561> texts = new ArrayList<>();
        for (OptionPageBuilder page : builder.getModOptions().get(0).getPages()) {
            texts.add(page.getName());
            for (OptionGroupBuilder group : page.getGroups()) {
                texts.add(group.getName());
                for (OptionBuilder option : group.getOptions()) {
                    texts.add(option.getName());
                    texts.add(option.getTooltip());
                }
            }
        }
        // Every enum constant is formatted, so a new mode or resolution needs its own key in the
        // language file.
        for (Enum<?> value : EnumSet.allOf(FrameGenerationMode.class)) {
            texts.add(((OptionBuilder) option("frame_generation_mode")).formatValue(value));
        }
        for (Enum<?> value : EnumSet.allOf(MotionBlurResolution.class)) {
            texts.add(((OptionBuilder) option("motion_blur_resolution")).formatValue(value));
        }
        IntegerOptionBuilder maxTotalFps = (IntegerOptionBuilder) option("max_total_fps");
        texts.add(maxTotalFps.formatValue(250));
        texts.add(maxTotalFps.formatValue(120));

        JsonObject language;
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream(
                "/assets/bamboo_renderer/lang/en_us.json"), StandardCharsets.UTF_8)) {
            language = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Fixes how many texts the page and formatters give, so adding an option or enum value
        // also means updating this count.
        assertEquals(22, texts.size());
        for (class_2561 text : texts) {
            // The key is passed as the message, so a failure names the missing key.
            assertTrue(language.has(text.getKey()), text.getKey());
        }
    }
}
