// Example host: plays the game's part so the mod can be started here. It opens a GLFW window,
// loads the mod from its fabric.mod.json as Fabric Loader would, plays Sodium's options page, then
// renders frames as Minecraft's renderer does, calling the mod where its mixins hook in. Arguments:
// frames=N, and id=value for any option on the page (an option id's path, such as enabled=true).
package fr.velrolia.example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.LockSupport;

import fr.velrolia.client.render.FrameBlendController;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_10868;
import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class ExampleHost {
    /**
     * Size of the main colour texture and of the requested window. The window's framebuffer can
     * differ in pixels, so the blit below scales from this size to the queried one.
     */
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    /**
     * The game's frame limiter; it waits after the swap, outside the frame the mod measures.
     */
    private static final long REAL_FRAME_NANOS = 1_000_000_000L / 60L;

    private ExampleHost() {
    }

    /**
     * Steps run in a fixed order: window and context, the main framebuffer, the mod's entrypoints,
     * the options from the arguments, the frame loop, then the stopping event while the context
     * still exists.
     */
    public static void main(String[] args) throws Exception {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start: is there an X server?");
        }
        // Requests a 3.2 core, forward-compatible context, so only core-profile GL calls are
        // available.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Example host", 0L, 0L);
        GLFW.glfwMakeContextCurrent(handle);
        // Loads GL function pointers for the context just made current; every GL call below
        // depends on it.
        GL.createCapabilities();
        int[] framebufferWidth = new int[1];
        int[] framebufferHeight = new int[1];
        // The framebuffer size in pixels is read once, so a later resize does not change the blit
        // target.
        GLFW.glfwGetFramebufferSize(handle, framebufferWidth, framebufferHeight);

        // The game's main framebuffer, whose colour attachment is a real GL texture.
        int colorTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
        // Allocates RGBA8 storage without initial data (a 0L pointer), so its contents are
        // undefined until the first fill.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, WIDTH, HEIGHT, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, 0L);
        int mainFramebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, colorTexture, 0);
        // Wraps the colour texture, the window handle and the framebuffer size in the game's
        // types, which the mod reads through class_310.
        class_310 client = new class_310(
                new class_276(WIDTH, HEIGHT, new class_10868(colorTexture)),
                new class_1041(handle, framebufferWidth[0], framebufferHeight[0]));
        client.field_1687 = new Object();
        client.field_1724 = new Object();

        // Loading the mod as Fabric Loader does: its entrypoints, named in fabric.mod.json.
        JsonObject mod = readJson("/fabric.mod.json");
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        // Client entrypoints run first. In VelroLiaClientTest, onInitializeClient loads the config
        // file, so the page built next starts from the saved values.
        for (var name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) newInstance(name.getAsString())).onInitializeClient();
        }
        ConfigBuilder sodium = new ConfigBuilder();
        // Every config entrypoint registers into this one ConfigBuilder, which both the argument
        // loop and printPage then read.
        for (var name : entrypoints.getAsJsonArray("sodium:config_api_user")) {
            ((ConfigEntryPoint) newInstance(name.getAsString())).registerConfigLate(sodium);
        }

        // Sodium's page: each id=value is set through the option's binding, then applied.
        int frames = 300;
        for (String argument : args) {
            // Splits at the first '=' only, so a value may contain '='. For example,
            // max_total_fps=140 gives the path max_total_fps and the text 140.
            String[] pair = argument.split("=", 2);
            if (pair[0].equals("frames")) {
                frames = Integer.parseInt(pair[1]);
                continue;
            }
            // The id is the mod id from fabric.mod.json plus the argument's path. An unknown path
            // or a missing value stops start-up with the exception below.
            OptionBuilder<?, ?> option = sodium.getOption(
                    class_2960.method_60655(mod.get("id").getAsString(), pair[0]));
            if (option == null || pair.length < 2) {
                throw new IllegalArgumentException("Not an option=value argument: " + argument);
            }
            // The text is set first and apply then stores it. Per VelroLiaSodiumConfigBuilderTest,
            // applying 135 to max_total_fps saves 140.
            option.setValueFromText(pair[1]);
            option.apply();
        }
        // Printed after the arguments, so the page shows the values they set.
        printPage(sodium);

        // The game's render loop, with the mod's calls where its mixins hook in.
        int realFrames = 0;
        long secondStartedAt = System.nanoTime();
        // Stops after the requested number of frames or when the window is asked to close,
        // whichever comes first.
        for (int frame = 0; frame < frames && !GLFW.glfwWindowShouldClose(handle); frame++) {
            long frameStartedAt = System.nanoTime();
            FrameBlendController.beginRealFrame(true);
            // Binds both the read and draw targets. The previous frame's blit left the draw target
            // on the default framebuffer, so without this the fills would miss the captured
            // texture.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFramebuffer);
            fill(0, 0, WIDTH, HEIGHT, 0.47F, 0.65F, 1.0F);
            // An 80-pixel square moving 6 pixels a frame, wrapped to stay inside the width. Frame
            // 200 puts it at 1200 % 774 = 426.
            fill(frame * 6 % (WIDTH - 80), 160, 80, 80, 0.45F, 0.3F, 0.15F);
            // Drawing before this call is captured as the world. The rectangle drawn next falls
            // between this capture and the pre-HUD one, and the top strip comes after both.
            FrameBlendController.captureWorldBeforeHandAndHud();
            fill(WIDTH - 180, 0, 120, 140, 0.85F, 0.65F, 0.5F);
            FrameBlendController.capturePreHudFrame();
            fill(WIDTH / 2 - 180, 8, 360, 40, 0.2F, 0.2F, 0.2F);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            // Copies the whole main image to the window, stretched to the framebuffer size with
            // nearest sampling.
            GL30.glBlitFramebuffer(0, 0, WIDTH, HEIGHT, 0, 0, framebufferWidth[0],
                    framebufferHeight[0], GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // RenderSystem.flipFrame's buffer swap, which the mod's swap mixin redirects.
            FrameBlendController.swap(client.method_22683().method_4490());
            GLFW.glfwPollEvents();

            realFrames++;
            long now = System.nanoTime();
            // The check runs once per frame, so a report comes on the first frame at least one
            // second after the previous report.
            if (now - secondStartedAt >= 1_000_000_000L) {
                // Passes the loop iterations of that span to the client; the mod's generated
                // frames are not in this count. The print strips each section sign with the
                // character after it, so §3[Bamboo Renderer]§r : 61 fps TOTAL prints as [Bamboo
                // Renderer] : 61 fps TOTAL.
                client.setCurrentFps(realFrames);
                realFrames = 0;
                secondStartedAt = now;
                // The debug screen's FPS entry, without its colour codes.
                System.out.println("F3: " + FrameBlendController.getDebugHudLine()
                        .replaceAll("\u00a7.", "") + " (Minecraft " + client.method_47599()
                        + " fps)");
            }
            // Waits until one period after the frame began. When the frame took longer, the
            // argument is negative and parkNanos returns at once, so there is no catching up.
            LockSupport.parkNanos(frameStartedAt + REAL_FRAME_NANOS - System.nanoTime());
        }

        // Fired before the window is destroyed, while the GL context still exists.
        // FrameBlendControllerTest shows this event deleting the mod's GL programs.
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }

    /**
     * Any failure to find, build or access the class propagates out of main as a
     * ReflectiveOperationException.
     */
    private static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * Reads a resource from the classpath root as UTF-8 and requires its top level to be a JSON
     * object.
     */
    private static JsonObject readJson(String resource) throws IOException {
        try (Reader reader = new InputStreamReader(ExampleHost.class.getResourceAsStream(resource),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Prints the page as Sodium shows it, in the language file of the mod's asset namespace.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void printPage(ConfigBuilder sodium) throws IOException {
        // The language file is found through the namespace of each mod's icon id, so the icon and
        // the translations must share that namespace.
        for (ModOptionsBuilder mod : sodium.getModOptions()) {
            JsonObject language = readJson(
                    "/assets/" + mod.getIcon().namespace() + "/lang/en_us.json");
            System.out.println(mod.getName() + " " + mod.getVersion());
            for (OptionPageBuilder page : mod.getPages()) {
                for (OptionGroupBuilder group : page.getGroups()) {
                    System.out.println("  " + translate(language, page.getName()) + " / "
                            + translate(language, group.getName()));
                    for (OptionBuilder option : group.getOptions()) {
                        Object value = option.getValue();
                        // A null label prints the raw value instead. For max_total_fps at 120, the
                        // label is the translated value key with 120 as its argument.
                        class_2561 label = option.formatValue(value);
                        System.out.println("    " + translate(language, option.getName()) + ": "
                                + (label == null ? value : translate(language, label))
                                + (option.isEnabled() ? "" : " (disabled)"));
                    }
                }
            }
        }
    }

    private static String translate(JsonObject language, class_2561 text) {
        // A key missing from the language file becomes the pattern itself, so it still prints,
        // with its arguments formatted into any placeholders.
        String pattern = language.has(text.getKey()) ? language.get(text.getKey()).getAsString()
                : text.getKey();
        return String.format(pattern, text.getArgs().toArray());
    }

    /**
     * Draws by a scissored clear of the bound framebuffer.
     */
    private static void fill(int x, int y, int width, int height, float red, float green,
            float blue) {
        // GL's scissor origin is the bottom-left corner, so y counts up from the bottom. The test
        // is switched off again because it would also limit later clears and the blit.
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x, y, width, height);
        GL11.glClearColor(red, green, blue, 1.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }
}
