// The example: plays Minecraft's part (the stand-ins in stubs/) around the mod for one short session and prints
// what the screen, the HUD and the chat drew. Run: mvn -q compile exec:exec@example
package example;

import com.solsafen.mixin.InGameHudMixin;
import com.solsafen.network.TeamClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3965;
import net.minecraft.class_4185;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import server.TeamServer;

public class Example {
    public static void main(String[] args) throws Exception {
        TeamServer server = new TeamServer(0);
        System.setProperty("solsafen.server", "localhost:" + server.getPort());

        // Steve in the overworld, looking south at a block 20 blocks away
        class_310 client = class_310.method_1551();
        client.session = new class_320("Steve");
        client.field_1724 = new class_746("Steve");
        client.field_1687 = new class_638(new class_2960("minecraft", "overworld"));
        client.field_1773.method_19418().pos = new class_243(460.5, 70, -149.5);
        client.field_1724.target = new class_3965(new class_2338(460, 64, -130));

        // What Fabric Loader does: start the entrypoints named in fabric.mod.json
        JsonObject entrypoints;
        try (Reader in = new InputStreamReader(Example.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        ((ModInitializer) entrypoint(entrypoints, "main")).onInitialize();
        ((ClientModInitializer) entrypoint(entrypoints, "client")).onInitializeClient();

        tickUntil(client, () -> TeamClient.getInstance().isConnected());
        key("key.solsafen.menu").method_23481(true);
        client.method_1574();
        key("key.solsafen.menu").method_23481(false);
        press(client, "Create Team");
        press(client, "Create");
        tickUntil(client, () -> TeamClient.getInstance().isInTeam());
        class_332 screen = new class_332();
        client.field_1755.method_25394(screen, 0, 0, 0);
        print("Screen", screen.lines.stream().filter(l -> l.startsWith("text")).toList());
        press(client, "✕");

        key("key.solsafen.ping").method_23481(true);
        tickUntil(client, () -> !client.field_1705.method_1743().messages.isEmpty());

        // What Mixin does: InGameHud's render ends in InGameHudMixin's handler
        class_332 hud = new class_332();
        Method handler = InGameHudMixin.class.getDeclaredMethod("onRenderTail", class_332.class, class_9779.class, CallbackInfo.class);
        handler.setAccessible(true);
        // Mixin would merge this handler into InGameHud and run it when render ends, but here it
        // is called directly on a separately built mixin object with a fresh CallbackInfo.
        handler.invoke(new InGameHudMixin(), hud, null, new CallbackInfo("method_1753", false));
        List<String> beam = hud.lines.stream().filter(l -> l.endsWith("#ffff0000")).toList();
        print("HUD", hud.lines.stream().filter(l -> !beam.contains(l)).toList());
        System.out.println("  beam: " + beam.size() + " red rows, the lowest " + beam.get(0));
        key("key.solsafen.ping").method_23481(false);
        client.method_1574();

        print("Chat", client.field_1705.method_1743().messages);
        print("Sounds", client.field_1724.sounds);
        server.close();
    }

    private static Object entrypoint(JsonObject entrypoints, String name) throws Exception {
        // Starts only the first class listed under the name, while Fabric Loader starts every
        // entry listed and also accepts object entries.
        return Class.forName(entrypoints.getAsJsonArray(name).get(0).getAsString()).getConstructor().newInstance();
    }

    private static class_304 key(String id) {
        return KeyBindingHelper.REGISTERED.stream().filter(k -> k.id.equals(id)).findFirst().orElseThrow();
    }

    private static void press(class_310 client, String label) {
        for (class_339 child : client.field_1755.method_25396()) {
            if (child instanceof class_4185 button && button.method_25369().getString().equals(label)) {
                button.method_25306();
                return;
            }
        }
        throw new IllegalStateException("no button " + label);
    }

    private static void tickUntil(class_310 client, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            client.method_1574();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) throw new IllegalStateException("timed out");
    }

    private static void print(String title, List<String> lines) {
        System.out.println(title + ":");
        lines.forEach(line -> System.out.println("  " + line));
    }
}
