/*
 * Checks the mod's loader metadata against the classes on the test classpath, and how
 * onInitializeClient treats the config file. Each start-up test first writes or deletes
 * config/<mod id>.json under the working directory. It then initializes the mod and reads back
 * what the file holds afterwards. The tests share that one file, which is why each sets it before
 * starting.
 */
package fr.velrolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.fabricmc.api.ClientModInitializer;

import org.junit.jupiter.api.Test;

class VelroLiaClientTest {
    private static final Path CONFIG = Path.of("config", VelroLiaClient.MOD_ID + ".json");
    /**
     * The file content that start-up leaves when the file is missing or unreadable.
     */
    private static final String DEFAULTS = """
            {"enabled": false, "frameGenerationMode": "SUPERPOSITION",
             "motionBlurResolution": "BALANCED", "maxTotalFps": 120, "excludeHud": true,
             "excludeFirstPersonHand": false}""";

    private static JsonObject readConfig() throws IOException {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

    /**
     * A null content deletes the file, testing start-up with no config at all.
     */
    private static JsonObject startWith(String fileContent) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        if (fileContent == null) {
            Files.deleteIfExists(CONFIG);
        } else {
            Files.writeString(CONFIG, fileContent);
        }
        new VelroLiaClient().onInitializeClient();
        return readConfig();
    }

    private static JsonObject resource(String name) throws IOException {
        try (Reader reader = new InputStreamReader(
                VelroLiaClientTest.class.getResourceAsStream(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @Test
    void loaderMetadataNamesTheEntrypointsAndEveryMixin() throws Exception {
        JsonObject mod = resource("/fabric.mod.json");
        assertEquals(VelroLiaClient.MOD_ID, mod.get("id").getAsString());
        assertEquals(VelroLiaClient.MOD_VERSION, mod.get("version").getAsString());
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        assertTrue(ClientModInitializer.class.isAssignableFrom(Class.forName(
                entrypoints.getAsJsonArray("client").get(0).getAsString())));
        assertTrue(ConfigEntryPoint.class.isAssignableFrom(Class.forName(
                entrypoints.getAsJsonArray("sodium:config_api_user").get(0).getAsString())));

        // Reads the first mixin config named in fabric.mod.json.
        JsonObject mixins = resource("/" + mod.getAsJsonArray("mixins").get(0).getAsString());
        String mixinPackage = mixins.get("package").getAsString();
        Set<String> listed = new HashSet<>();
        mixins.getAsJsonArray("client").forEach(name -> listed.add(name.getAsString()));
        // Walks the compiled mixin package and turns each file into its name relative to that
        // package. For example, client/FpsDebugEntryMixin.class becomes client.FpsDebugEntryMixin,
        // the form the config lists. Only files ending in Mixin.class count.
        Path mixinFolder = Path.of(VelroLiaClientTest.class.getResource(
                "/" + mixinPackage.replace('.', '/')).toURI());
        Set<String> present = new HashSet<>();
        try (Stream<Path> files = Files.walk(mixinFolder)) {
            files.filter(file -> file.toString().endsWith("Mixin.class")).forEach(file -> present.add(
                    mixinFolder.relativize(file).toString().replace('/', '.').replace(".class", "")));
        }
        // Set equality fails both on a mixin class not listed and on a listed name with no class.
        assertEquals(present, listed);
    }

    @Test
    void startUpWritesDefaultsWhenTheFileIsMissing() throws IOException {
        assertEquals(JsonParser.parseString(DEFAULTS), startWith(null));
    }

    @Test
    void startUpNormalizesAndFillsAHandEditedFile() throws IOException {
        // The expected result keeps the read values for enabled and the rounded FPS, and defaults
        // for everything else.
        JsonObject expected = JsonParser.parseString(DEFAULTS).getAsJsonObject();
        expected.addProperty("enabled", true);
        expected.addProperty("maxTotalFps", 140);
        // 135 rounds to 140, the unknown mode WARP falls back to SUPERPOSITION, and the three
        // missing keys are filled in.
        assertEquals(expected, startWith(
                "{\"maxTotalFps\": 135, \"frameGenerationMode\": \"WARP\", \"enabled\": true}"));
    }

    @Test
    void startUpFallsBackToDefaultsOverABrokenFile() throws IOException {
        // Truncated JSON gives the defaults rather than a start-up failure.
        assertEquals(JsonParser.parseString(DEFAULTS), startWith("{\"enabled\": tru"));
    }
}
