package fr.velrolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class VelroLiaClientTest {
    private static final Path CONFIG = Path.of("config", VelroLiaClient.MOD_ID + ".json");
    private static final String DEFAULTS = """
            {"enabled": false, "frameGenerationMode": "SUPERPOSITION",
             "motionBlurResolution": "BALANCED", "maxTotalFps": 120, "excludeHud": true,
             "excludeFirstPersonHand": false}""";

    private static JsonObject readConfig() throws IOException {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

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

    @Test
    void startUpWritesDefaultsWhenTheFileIsMissing() throws IOException {
        assertEquals(JsonParser.parseString(DEFAULTS), startWith(null));
    }

    @Test
    void startUpNormalizesAndFillsAHandEditedFile() throws IOException {
        JsonObject expected = JsonParser.parseString(DEFAULTS).getAsJsonObject();
        expected.addProperty("enabled", true);
        expected.addProperty("maxTotalFps", 140);
        assertEquals(expected, startWith(
                "{\"maxTotalFps\": 135, \"frameGenerationMode\": \"WARP\", \"enabled\": true}"));
    }

    @Test
    void startUpFallsBackToDefaultsOverABrokenFile() throws IOException {
        assertEquals(JsonParser.parseString(DEFAULTS), startWith("{\"enabled\": tru"));
    }
}
