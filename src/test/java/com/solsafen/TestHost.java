/*
 * Builds, once per test JVM, the environment the tests share: a team server on a free loopback
 * port, the client singleton given a world, camera position and player, and the mod's two
 * initializers, then waits until the team client reports a connection. Tests drive it by logging
 * in a name, forming a team with Peer sockets that speak the protocol directly, pressing
 * registered keys and screen buttons, and reading back the recorded screen and HUD output as text
 * lines. Every wait goes through tickUntil, which steps the client and fails after five seconds.
 * Peer fills a queue from its own reader thread, and await drains that queue by message type.
 */
package com.solsafen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsafen.mixin.InGameHudMixin;
import com.solsafen.network.TeamClient;
import com.solsafen.screen.CosmicPingsScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import server.TeamServer;

/** Minecraft's part for the tests: the client stand-in, the team server on loopback, and a second player. */
public final class TestHost {
    public static final class_310 CLIENT = class_310.method_1551();
    public static final TeamClient TEAM = TeamClient.getInstance();
    /**
     * Constructed in the static block below; a failure there surfaces as an IllegalStateException
     * during class initialization.
     */
    public static final TeamServer SERVER;
    public static final SolsaFenClient MOD = new SolsaFenClient();
    /**
     * Set only by the update callback that login installs; login's wait ends when it turns true.
     */
    private static boolean answered;

    static {
        try {
            // Port 0 lets the operating system choose a free port, which getPort reads back.
            SERVER = new TeamServer(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The solsafen.server property is set before either initializer runs and before the first
        // connection is awaited.
        useServer(SERVER.getPort());
        CLIENT.field_1687 = new class_638(new class_2960("minecraft", "overworld"));
        CLIENT.field_1773.method_19418().pos = new class_243(460.5, 70, -149.5);   // 20 blocks north of 460, 64, -130, facing south
        CLIENT.field_1724 = new class_746("Player");
        new SolsaFen().onInitialize();
        MOD.onInitializeClient();
        tickUntil(TEAM::isConnected);   // the client start's own first connect, done before any test's
    }

    public static void useServer(int port) { System.setProperty("solsafen.server", "localhost:" + port); }

    /** The mod's player joins as this name and waits for the server's answer to hello. */
    public static void login(String name) {
        CLIENT.method_1507(null);
        CLIENT.session = new class_320(name);
        CLIENT.field_1724 = new class_746(name);
        // Cleared before connecting so that an update from an earlier login cannot end this wait
        // early.
        answered = false;
        TEAM.setOnUpdate(() -> answered = true);
        TEAM.connect("singleplayer");
        tickUntil(() -> answered);
    }

    /** The mod's player creates a team and each peer joins it. */
    public static void teamWith(Peer... peers) {
        TEAM.createTeam(null);
        tickUntil(TEAM::isInTeam);
        for (Peer peer : peers) {
            TEAM.invitePlayer(peer.name);
            // Each peer takes the code from the invite it receives, answers with an accept
            // carrying that code, then waits for its team message.
            peer.send("{\"type\":\"accept\",\"code\":\"" + peer.await("invite").get("code").getAsString() + "\"}");
            peer.await("team");
        }
        // Counts the mod's own player too: with two peers the wait ends at three members.
        tickUntil(() -> TEAM.getMembers().size() == peers.length + 1);
    }

    public static void tickUntil(BooleanSupplier done) {
        // Five-second limit; once it passes, assertTrue fails the test with "timed out".
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            // Each round calls method_1574 on the client and then sleeps 5 ms, giving the server
            // and socket threads time to answer.
            CLIENT.method_1574();
            sleep(5);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class_304 key(String id) {
        // Returns the first key whose id matches; an unregistered id throws
        // NoSuchElementException.
        return KeyBindingHelper.REGISTERED.stream().filter(k -> k.id.equals(id)).findFirst().orElseThrow();
    }

    public static void openScreen() {
        // Down, then up, around a single method_1574 call: the key stub counts one press on down,
        // so that step sees one press.
        key("key.solsafen.menu").method_23481(true);
        CLIENT.method_1574();
        key("key.solsafen.menu").method_23481(false);
        assertInstanceOf(CosmicPingsScreen.class, CLIENT.field_1755);
    }

    /** The open screen's buttons whose label, without formatting codes, is this. */
    public static List<class_4185> buttons(String label) {
        // Compares labels after removing each § and the character after it, then trimming, so
        // "§aCreate " matches "Create".
        return CLIENT.field_1755.method_25396().stream()
                .filter(w -> w instanceof class_4185 && w.method_25369().getString().replaceAll("§.", "").trim().equals(label))
                .map(w -> (class_4185) w).toList();
    }

    /**
     * Presses the first match; with no match, get(0) throws IndexOutOfBoundsException.
     */
    public static void press(String label) { buttons(label).get(0).method_25306(); }

    public static class_342 field() {
        return (class_342) CLIENT.field_1755.method_25396().stream().filter(w -> w instanceof class_342).findFirst().orElseThrow();
    }

    public static String screenText() {
        class_332 context = new class_332();
        // Renders the open screen into a recording context with the mouse at 0,0 and delta 0, then
        // joins the recorded lines with newlines.
        CLIENT.field_1755.method_25394(context, 0, 0, 0);
        return String.join("\n", context.lines);
    }

    /** The HUD as Mixin draws it: InGameHud's render ends in InGameHudMixin's handler. */
    public static List<String> hud() throws Exception {
        class_332 context = new class_332();
        // The handler is reached through reflection and setAccessible, then invoked on a fresh
        // InGameHudMixin with no tick counter, so its drawing lands in this context's lines.
        Method handler = InGameHudMixin.class.getDeclaredMethod("onRenderTail", class_332.class, class_9779.class, CallbackInfo.class);
        handler.setAccessible(true);
        handler.invoke(new InGameHudMixin(), context, null, new CallbackInfo("method_1753", false));
        return context.lines;
    }

    /** A second player: a raw connection speaking the team protocol. */
    public static final class Peer implements AutoCloseable {
        public final String name;
        private final Socket socket;
        private final PrintWriter out;
        private final BlockingQueue<JsonObject> inbox = new LinkedBlockingQueue<>();

        public Peer(String name) throws Exception {
            this.name = name;
            socket = new Socket("localhost", SERVER.getPort());
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    // Expects one JSON object per line; when the socket closes or a line fails to
                    // parse, the loop ends and the thread exits quietly.
                    for (String line; (line = in.readLine()) != null; ) inbox.add(JsonParser.parseString(line).getAsJsonObject());
                } catch (Exception ignored) {
                    // closed
                }
            });
            // Daemon, so an open peer does not keep the JVM running.
            reader.setDaemon(true);
            reader.start();
            // deviceId and friendId are derived from the name; the constructor returns only after
            // the server's first team message.
            send("{\"type\":\"hello\",\"username\":\"" + name + "\",\"deviceId\":\"" + name + "-device\",\"friendId\":\"" + name + "-friend\"}");
            await("team");
        }

        public void send(String json) { out.println(json); }

        public void ping(int x, float health, String dimension) {
            // Only x, health and dimension vary; every ping has y 64, z -130 and facing south.
            send("{\"type\":\"ping\",\"x\":" + x + ",\"y\":64,\"z\":-130,\"health\":" + health
                    + ",\"facing\":\"south\",\"dimension\":\"" + dimension + "\"}");
        }

        /** The next message of this type; those before it are passed over. */
        public JsonObject await(String type) {
            try {
                // Each poll waits up to five seconds; messages of other types are dropped, so a
                // later await cannot see them.
                for (JsonObject msg; (msg = inbox.poll(5, TimeUnit.SECONDS)) != null; ) {
                    if (msg.get("type").getAsString().equals(type)) return msg;
                }
            } catch (InterruptedException ignored) {
                // fall through
            }
            // Reached when a poll times out or the thread is interrupted.
            throw new AssertionError(name + " got no " + type);
        }

        @Override
        public void close() throws Exception { socket.close(); }
    }
}
