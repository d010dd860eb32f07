/*
 * Drives the mod through the shared TestHost helpers: CLIENT, MOD, TEAM, the team server at
 * SERVER, and Peer connections that act as other players. Tests tick the client until asynchronous
 * results show. They cover the menu key, a silent team server stalling neither the tick nor a
 * send, and hold-to-ping from preview to relayed ping. HUD colours, fading, dimension filtering
 * and beam widths are checked, as are ping replacement, muting and channels, config sliders,
 * colour and chat styling, and mine overrides. Only pings and lifetime are reset before each test,
 * so tests that change other settings set them back themselves.
 */
package com.solsafen;

import static com.solsafen.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solsafen.config.SolsaFenConfig;
import com.solsafen.mines.MineRegistry;
import com.solsafen.util.PingData;
import com.solsafen.util.PingManager;
import com.google.gson.JsonObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_304;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_3965;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client start, hold-to-ping, the HUD and the Config tab. */
class PingLoopTest {
    private static final String OVERWORLD = "minecraft:overworld";
    private final SolsaFenConfig cfg = SolsaFenConfig.getInstance();
    private final PingManager pings = PingManager.getInstance();

    @BeforeEach
    void clearPings() {
        // hudDrawsLivePingsOfThisDimension lowers the lifetime to 2 seconds, so every test starts
        // again from 10 with no pings.
        pings.clear();
        cfg.setPingLifetimeSeconds(10);
    }

    @Test
    void menuKeyOpensScreenAndCloseClosesIt() {
        login("Lou");
        openScreen();
        press("✕");
        assertNull(CLIENT.field_1755);
    }

    @Test
    void tickGoesOnWhileTheTeamServerDoesNotAnswer() throws Exception {
        login("Zed");
        List<Socket> queued = new ArrayList<>();
        // The server never accepts. queued keeps every socket open so the backlog stays full, and
        // all are closed in finally.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With its backlog full, the port answers no further connect
            for (Socket socket; ; ) {
                queued.add(socket = new Socket());
                try {
                    socket.connect(silent.getLocalSocketAddress(), 200);
                } catch (SocketTimeoutException e) {
                    break;
                }
            }
            useServer(silent.getLocalPort());
            // As at the first tick in a world
            Field serverKey = SolsaFenClient.class.getDeclaredField("connectedServerKey");
            serverKey.setAccessible(true);
            // With a null key and a last attempt at 0, now minus 0 passes the 10000 ms gap, so the
            // next tick starts a connect.
            serverKey.set(MOD, null);
            Field lastTry = SolsaFenClient.class.getDeclaredField("lastConnectAttempt");
            lastTry.setAccessible(true);
            lastTry.setLong(MOD, 0);
            long start = System.currentTimeMillis();
            CLIENT.method_1574();
            // The connect can wait its full 3000 ms timeout; a tick under 1000 ms shows the wait
            // happened on the connector thread.
            assertTrue(System.currentTimeMillis() - start < 1000, "the tick waited for the connect");
            // connect clears connected at its start, so waiting for that makes sure the attempt is
            // under way before the send is timed.
            tickUntil(() -> !TEAM.isConnected());
            start = System.currentTimeMillis();
            // send only takes helloLock, which connect does not hold while waiting, and finds out
            // null, so it returns at once.
            TEAM.requestFriendCode();
            assertTrue(System.currentTimeMillis() - start < 1000, "the send waited for the connect");
        } finally {
            // Points the client back at the shared server so later tests connect normally.
            useServer(SERVER.getPort());
            for (Socket socket : queued) socket.close();
        }
    }

    @Test
    void holdingThePingKeyPingsTheTeam() throws Exception {
        try (Peer mate = new Peer("Mia")) {
            login("Ned");
            teamWith(mate);
            // With a 100 ms hold, the sleep(120) below is enough to pass it.
            cfg.setHoldTimeMs(100);
            class_304 pingKey = key("key.solsafen.ping");
            // A short press and release first: the release resets the timer, flag and preview, so
            // the second hold times from zero and sends the new target.
            CLIENT.field_1724.target = new class_3965(new class_2338(0, 64, 0));
            pingKey.method_23481(true);
            CLIENT.method_1574();
            pingKey.method_23481(false);
            CLIENT.method_1574();

            CLIENT.field_1724.target = new class_3965(new class_2338(460, 64, -130));
            pingKey.method_23481(true);
            CLIENT.method_1574();
            // The preview is drawn on the first held tick, before the hold time has passed.
            assertTrue(hud().stream().anyMatch(l -> l.startsWith("text \"(460, 64, -130)\"")));
            sleep(120);
            // The sender's own ping reaches PingManager only as the server's relay, so this wait
            // covers the round trip.
            tickUntil(() -> !pings.getAlivePings().isEmpty());
            pingKey.method_23481(false);
            CLIENT.method_1574();
            assertNull(pings.getPreviewPos());

            JsonObject received = mate.await("ping");
            assertEquals(460, received.get("x").getAsInt());
            assertEquals("Ned", received.get("username").getAsString());
            PingData own = pings.getAlivePings().get(0);
            assertEquals("🟡 Gold", own.mineDisplay);
            assertEquals(OVERWORLD, own.dimension);
        }
    }

    @Test
    void hudDrawsLivePingsOfThisDimension() throws Exception {
        // A 2-second lifetime lets the fade and expiry checks below finish quickly.
        cfg.setPingLifetimeSeconds(2);
        try (Peer mate = new Peer("Oli")) {
            login("Pam");
            teamWith(mate);
            List<String> hud = hudAfterPing(mate, 20f, OVERWORLD);
            assertTrue(drawn(hud, "text \"♥ 20.0\"", cfg.getColorHpFull()), hud.toString());
            assertTrue(drawn(hud, "text \"Oli\"", cfg.getColorName()));
            assertTrue(drawn(hud, "text \"20m\"", cfg.getColorDistance()));
            assertTrue(drawn(hud, "text \"🟡 Gold\"", 0xFFD700));
            assertTrue(drawn(hud, "fill", 0x888888));
            assertTrue(drawn(hudAfterPing(mate, 10f, OVERWORLD), "text \"♥ 10.0\"", cfg.getColorHpHalf()));
            assertTrue(drawn(hudAfterPing(mate, 3f, OVERWORLD), "text \"♥ 3.0\"", cfg.getColorHpLow()));

            // Setting field_1842 empties the HUD; it is reset at once so the later draws count.
            CLIENT.field_1690.field_1842 = true;
            assertTrue(hud().isEmpty());
            CLIENT.field_1690.field_1842 = false;

            long createdAt = pings.getAlivePings().get(0).createdAt;
            // At 1750 ms of a 2000 ms life, the name no longer ends in opaque white "#ffffffff";
            // past 2100 ms nothing is drawn.
            sleep(createdAt + 1750 - System.currentTimeMillis());
            String name = hud().stream().filter(l -> l.startsWith("text \"Oli\"")).findFirst().orElseThrow();
            assertFalse(name.endsWith("#ffffffff"), name);
            sleep(createdAt + 2100 - System.currentTimeMillis());
            assertTrue(hud().isEmpty());

            // A ping from a dimension other than OVERWORLD, where the pings above were drawn,
            // draws nothing of Oli.
            assertFalse(hudAfterPing(mate, 20f, "minecraft:the_nether").stream().anyMatch(l -> l.contains("Oli")));
        }
    }

    @Test
    void beamsAreRedColumnsAsWideAsConfigured() throws Exception {
        try (Peer mate = new Peer("Quin")) {
            login("Rae");
            teamWith(mate);
            cfg.setBeamWidth(2.0f);
            // A setting of 2.0 gives fills 20 wide and 0.1 gives 4 rather than 1; 1.0 is restored
            // for later tests.
            assertBeamWidth(hudAfterPing(mate, 20f, OVERWORLD), 20);
            cfg.setBeamWidth(0.1f);
            assertBeamWidth(hudAfterPing(mate, 20f, OVERWORLD), 4);
            cfg.setBeamWidth(1.0f);
        }
    }

    @Test
    void newPingReplacesTheSamePlayersOld() throws Exception {
        try (Peer mate = new Peer("Sid")) {
            login("Tia");
            teamWith(mate);
            mate.ping(100, 20f, OVERWORLD);
            tickUntil(() -> !pings.getAlivePings().isEmpty());
            mate.ping(200, 20f, OVERWORLD);
            // The second ping from the same player replaces the first, so exactly one entry
            // remains and its x is 200.
            tickUntil(() -> pings.getAlivePings().get(0).position.method_10263() == 200);
            assertEquals(1, pings.getAlivePings().size());
        }
    }

    @Test
    void mutedMatesAreDroppedAndChannelsFollowTheServer() throws Exception {
        try (Peer mate = new Peer("Uli"); Peer friend = new Peer("Val")) {
            login("Wes");
            teamWith(mate);
            TEAM.requestFriendCode();
            tickUntil(() -> TEAM.getMyFriendCode() != null);
            // Val makes a team and redeems Wes's friend code; waiting for "whitelist" ensures the
            // server has processed it before the pings.
            friend.send("{\"type\":\"create\"}");
            friend.send("{\"type\":\"useFriendCode\",\"code\":\"" + TEAM.getMyFriendCode() + "\"}");
            friend.await("whitelist");

            // The channel is taken from the relayed message: a team mate's ping arrives on GANG
            // and a whitelisted friend's on TRUCE.
            assertEquals(PingData.Channel.GANG, pingFrom(mate).channel);
            assertEquals(PingData.Channel.TRUCE, pingFrom(friend).channel);

            openScreen();
            press("Mute");
            assertTrue(TEAM.isMuted("Uli"));
            pings.clear();
            mate.ping(460, 20f, OVERWORLD);
            // Waiting for Uli's relay and then for Val's later ping to be applied means Uli's ping
            // has already arrived, so its absence comes from the mute, not from lag.
            mate.await("ping");
            pingFrom(friend);
            assertTrue(pings.getAlivePings().stream().noneMatch(p -> p.playerName.equals("Uli")));
        }
    }

    @Test
    void configSlidersSaveClampedValues() throws Exception {
        openScreen();
        press("Config");
        for (class_339 widget : CLIENT.field_1755.method_25396()) {
            if (!(widget instanceof class_357 slider)) continue;
            // Each slider is pushed to its top position and both hooks are called by reflection,
            // as a drag would.
            slider.field_22753 = 1.0;
            for (String hook : new String[] {"method_25346", "method_25344"}) {
                Method method = class_357.class.getDeclaredMethod(hook);
                method.setAccessible(true);
                method.invoke(slider);
            }
        }
        // An instance from the private constructor shows what was saved, not what the singleton
        // holds, so each value proves clamping to its maximum and persistence.
        Constructor<SolsaFenConfig> fresh = SolsaFenConfig.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        SolsaFenConfig loaded = fresh.newInstance();
        assertEquals(3.0f, loaded.getTextScale());
        assertEquals(60, loaded.getPingLifetimeSeconds());
        assertEquals(1000, loaded.getHoldTimeMs());
        assertEquals(3.0f, loaded.getPingSoundVolume());
        assertTrue(screenText().contains("Hold Time: 1000ms"));
        // Text scale and volume are restored for later tests; lifetime is restored by clearPings.
        cfg.setTextScale(1.0f);
        cfg.setPingSoundVolume(1.0f);
    }

    @Test
    void paletteColoursTheHudAndCoordinateStyleTheChat() throws Exception {
        try (Peer mate = new Peer("Xan")) {
            login("Yui");
            teamWith(mate);
            openScreen();
            press("Config");
            press("▶ Ping Colors");
            press("Edit");
            // The button at index 13 among those with an empty label is the palette entry that
            // sets 0xFF6600 here.
            buttons("").get(13).method_25306();
            assertEquals(0xFF6600, cfg.getColorName());
            assertTrue(drawn(hudAfterPing(mate, 20f, OVERWORLD), "text \"Xan\"", 0xFF6600));
            press("Reset Colors");
            assertEquals(0xFFFFFF, cfg.getColorName());

            press("▶ Chat Message");
            press("Coord Color");
            assertFalse(buttons("Coord Color").get(0).field_22763 || buttons("Bold: OFF").get(0).field_22763);
            buttons("").get(13).method_25306();
            press("Bold: OFF");
            hudAfterPing(mate, 20f, OVERWORLD);
            List<String> chat = CLIENT.field_1705.method_1743().messages;
            // The host records chat as markup: the name plain, the coordinates in the chosen
            // colour and bold.
            assertEquals("Xan pinged [#ff6600 bold]460, 64, -130[/]", chat.get(chat.size() - 1));
            assertEquals("sound field_14627 volume 1.0 pitch 1.0", CLIENT.field_1724.sounds.get(0));
            // Restores the coordinate style this test changed.
            cfg.setChatCoordColor(0xAAAAAA);
            cfg.setChatCoordBold(false);
        }
    }

    @Test
    void mineOverrideIsSavedAndAppliedOnLoad() throws Exception {
        // setMine writes the override under a lowercase key. Fresh registries load it, Gold at
        // 460, -130 is unaffected, and a name outside the known set such as Quarry shows with the
        // 📍 prefix.
        MineRegistry.getInstance().setMine("Coal", 5000, 5000);
        assertTrue(Files.readString(Path.of("config/solsafen.json")).contains("\"coal\""));
        Constructor<MineRegistry> fresh = MineRegistry.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        assertEquals("⚫ Coal", fresh.newInstance().getClosest(5010, 4990).display());
        assertEquals("🟡 Gold", fresh.newInstance().getClosest(460, -130).display());
        MineRegistry.getInstance().setMine("Quarry", 9000, 9000);
        assertEquals("📍 Quarry", fresh.newInstance().getClosest(9000, 9000).display());
    }

    /** A ping from this peer as the mod shows it. */
    private PingData pingFrom(Peer peer) {
        // Always pings 460, 64, -130 in OVERWORLD, the spot that maps to the Gold mine.
        peer.ping(460, 20f, OVERWORLD);
        tickUntil(() -> pings.getAlivePings().stream().anyMatch(p -> p.playerName.equals(peer.name)));
        return pings.getAlivePings().stream().filter(p -> p.playerName.equals(peer.name)).findFirst().orElseThrow();
    }

    private List<String> hudAfterPing(Peer peer, float health, String dimension) throws Exception {
        pings.clear();
        peer.ping(460, health, dimension);
        // Waits for the exact health and dimension, so a relay from an earlier call arriving after
        // clear cannot satisfy the wait.
        tickUntil(() -> pings.getAlivePings().stream().anyMatch(p -> p.health == health && p.dimension.equals(dimension)));
        return hud();
    }

    /** Drawn fully opaque in this colour. */
    private static boolean drawn(List<String> hud, String start, int rgb) {
        // An rgb of 0xFF6600 must end the line as "#ffff6600", i.e. alpha ff.
        return hud.stream().anyMatch(l -> l.startsWith(start) && l.endsWith(String.format("#ff%06x", rgb)));
    }

    private static void assertBeamWidth(List<String> hud, int width) {
        // Beam fills are the lines drawn in opaque red; each reads "fill x1,y1 x2,y2 …", so the
        // width is x2 minus x1.
        List<String> beam = hud.stream().filter(l -> l.startsWith("fill") && l.endsWith("#ffff0000")).toList();
        assertFalse(beam.isEmpty());
        for (String fill : beam) {
            String[] parts = fill.split(" ");
            int x1 = Integer.parseInt(parts[1].split(",")[0]);
            int x2 = Integer.parseInt(parts[2].split(",")[0]);
            assertEquals(width, x2 - x1, fill);
        }
    }
}
