/*
 * Holds the mod's settings in one static Data instance, stored as pretty-printed JSON in the
 * Fabric config directory. load() replaces that instance from disk, fills null enums and
 * normalizes the FPS cap, then save() rewrites the file through a temporary file. Every accessor
 * is synchronized on the class; setters change memory only, so save() must be called for a change
 * to reach disk.
 */
package fr.velrolia.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.velrolia.client.VelroLiaClient;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class VelroLiaConfig {
    public static final boolean DEFAULT_ENABLED = false;
    public static final FrameGenerationMode DEFAULT_FRAME_GENERATION_MODE =
            FrameGenerationMode.SUPERPOSITION;
    public static final MotionBlurResolution DEFAULT_MOTION_BLUR_RESOLUTION =
            MotionBlurResolution.BALANCED;
    public static final int MIN_MAX_TOTAL_FPS = 30;
    public static final int MAX_MAX_TOTAL_FPS = 240;
    /**
     * Sentinel 250 sits one 10-step past the 240 cap and stands for no limit.
     */
    public static final int UNLIMITED_MAX_TOTAL_FPS = MAX_MAX_TOTAL_FPS + 10;
    public static final int DEFAULT_MAX_TOTAL_FPS = 120;
    public static final boolean DEFAULT_EXCLUDE_HUD = true;
    public static final boolean DEFAULT_EXCLUDE_FIRST_PERSON_HAND = false;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve(VelroLiaClient.MOD_ID + ".json");
    private static Data data = new Data();

    private VelroLiaConfig() {
    }

    public static synchronized void load() {
        // With no regular file at the path, start from defaults and write them out.
        if (!Files.isRegularFile(CONFIG_PATH)) {
            data = new Data();
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            Data loaded = GSON.fromJson(reader, Data.class);
            // Gson returns null for an empty file, so defaults are used; an explicit JSON null
            // leaves an enum field null, hence the resets below.
            data = loaded == null ? new Data() : loaded;
            if (data.frameGenerationMode == null) {
                data.frameGenerationMode = DEFAULT_FRAME_GENERATION_MODE;
            }
            if (data.motionBlurResolution == null) {
                data.motionBlurResolution = DEFAULT_MOTION_BLUR_RESOLUTION;
            }
            // Brings hand-edited values onto the grid, e.g. 137 becomes 140 and 5 becomes 30.
            data.maxTotalFps = normalizeMaxTotalFps(data.maxTotalFps);
        } catch (Exception exception) {
            VelroLiaClient.LOGGER.warn("Could not load {}; defaults will be used", CONFIG_PATH,
                    exception);
            data = new Data();
        }

        // Rewrites the file so it holds the normalized values or the defaults.
        save();
    }

    public static synchronized void save() {
        // The temporary file sits beside the target, so the move below stays in one directory.
        Path temporaryPath = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");

        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(temporaryPath)) {
                GSON.toJson(data, writer);
            }
            try {
                // Swaps the new file in with one atomic rename; if the filesystem rejects that, a
                // plain replacing move is tried instead.
                Files.move(temporaryPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(temporaryPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Failures are only logged, and the in-memory settings stay as they are.
            VelroLiaClient.LOGGER.warn("Could not save {}", CONFIG_PATH, exception);
        }
    }

    public static synchronized boolean isEnabled() {
        return data.enabled;
    }

    public static synchronized void setEnabled(boolean enabled) {
        data.enabled = enabled;
    }

    public static synchronized FrameGenerationMode getFrameGenerationMode() {
        return data.frameGenerationMode == null ? DEFAULT_FRAME_GENERATION_MODE
                : data.frameGenerationMode;
    }

    public static synchronized void setFrameGenerationMode(FrameGenerationMode mode) {
        data.frameGenerationMode = mode == null ? DEFAULT_FRAME_GENERATION_MODE : mode;
    }

    public static synchronized MotionBlurResolution getMotionBlurResolution() {
        return data.motionBlurResolution == null ? DEFAULT_MOTION_BLUR_RESOLUTION
                : data.motionBlurResolution;
    }

    public static synchronized void setMotionBlurResolution(
            MotionBlurResolution motionBlurResolution) {
        data.motionBlurResolution = motionBlurResolution == null ? DEFAULT_MOTION_BLUR_RESOLUTION
                : motionBlurResolution;
    }

    public static synchronized int getMaxTotalFps() {
        // Normalized again on read, so the result is always 30 to 240 in steps of 10, or 250.
        return normalizeMaxTotalFps(data.maxTotalFps);
    }

    public static synchronized void setMaxTotalFps(int maxTotalFps) {
        data.maxTotalFps = normalizeMaxTotalFps(maxTotalFps);
    }

    public static synchronized boolean isHudExcluded() {
        return data.excludeHud;
    }

    public static synchronized void setHudExcluded(boolean excludeHud) {
        data.excludeHud = excludeHud;
    }

    public static synchronized boolean isFirstPersonHandExcluded() {
        return data.excludeFirstPersonHand;
    }

    public static synchronized void setFirstPersonHandExcluded(boolean excludeFirstPersonHand) {
        data.excludeFirstPersonHand = excludeFirstPersonHand;
    }

    /**
     * Anything at or above 250 means unlimited; otherwise clamp to 30..240 and round to the
     * nearest 10, halves up: 245 clamps to 240, 25 clamps to 30, 135 becomes 140.
     */
    private static int normalizeMaxTotalFps(int value) {
        if (value >= UNLIMITED_MAX_TOTAL_FPS) {
            return UNLIMITED_MAX_TOTAL_FPS;
        }

        int clamped = Math.max(MIN_MAX_TOTAL_FPS, Math.min(MAX_MAX_TOTAL_FPS, value));
        return Math.round(clamped / 10.0F) * 10;
    }

    @Environment(EnvType.CLIENT)
    private static final class Data {
        private boolean enabled = DEFAULT_ENABLED;
        private FrameGenerationMode frameGenerationMode = DEFAULT_FRAME_GENERATION_MODE;
        private MotionBlurResolution motionBlurResolution = DEFAULT_MOTION_BLUR_RESOLUTION;
        private int maxTotalFps = DEFAULT_MAX_TOTAL_FPS;
        private boolean excludeHud = DEFAULT_EXCLUDE_HUD;
        private boolean excludeFirstPersonHand = DEFAULT_EXCLUDE_FIRST_PERSON_HAND;
    }
}
