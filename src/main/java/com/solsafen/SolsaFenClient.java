/*
 * Registers two key bindings at client start and then works at the end of every client tick. On
 * each tick it opens the CosmicPings screen for the menu key, keeps the shared TeamClient
 * connected for the current server key, and runs hold-to-ping. The last two steps need field_1724
 * and field_1687 to be set. The connect runs on a daemon thread, so a slow team server cannot
 * stall the tick. Releasing the ping key resets pingHeldSince and pingSent, so each hold sends at
 * most one ping.
 */
package com.solsafen;

import com.solsafen.config.SolsaFenConfig;
import com.solsafen.network.TeamClient;
import com.solsafen.screen.CosmicPingsScreen;
import com.solsafen.util.PingManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_239;
import net.minecraft.class_2338;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_746;

public class SolsaFenClient implements ClientModInitializer {

    private static final int  KEY_O = 79;                  // GLFW_KEY_O
    private static final int  KEY_G = 71;                  // GLFW_KEY_G
    /**
     * Minimum gap between connect attempts, measured from lastConnectAttempt: an attempt at 5000
     * ms allows the next one at 15000 ms or later.
     */
    private static final long RECONNECT_INTERVAL_MS = 10_000;

    private class_304 menuKey;
    private class_304 pingKey;

    private String connectedServerKey = null;
    private long   lastConnectAttempt = 0;
    private long   pingHeldSince = -1;   // -1 = ping key up
    private boolean pingSent = false;

    @Override
    public void onInitializeClient() {
        menuKey = KeyBindingHelper.registerKeyBinding(new class_304("key.solsafen.menu",
                class_3675.class_307.field_1668, KEY_O, class_304.class_11900.field_62556));
        pingKey = KeyBindingHelper.registerKeyBinding(new class_304("key.solsafen.ping",
                class_3675.class_307.field_1668, KEY_G, class_304.class_11900.field_62556));
        ClientTickEvents.END_CLIENT_TICK.register(this::onEndTick);
    }

    private void onEndTick(class_310 client) {
        // Handled before the null check below, so the menu opens even while field_1724 or
        // field_1687 is null.
        while (menuKey.method_1436()) {
            client.method_1507(new CosmicPingsScreen(client.field_1755));
        }
        if (client.field_1724 == null || client.field_1687 == null) return;

        // Keep the team connection up for the server we are on
        TeamClient team = TeamClient.getInstance();
        // Without a method_1558 value every world shares the key "singleplayer", which is also the
        // key the team code is saved under.
        String serverKey = client.method_1558() != null ? client.method_1558().field_3761 : "singleplayer";
        long now = System.currentTimeMillis();
        if ((!team.isConnected() || !serverKey.equals(connectedServerKey))
                && now - lastConnectAttempt >= RECONNECT_INTERVAL_MS) {
            // Both fields are set before the thread starts. The following ticks therefore count
            // the attempt as made and start no second connect while this one waits out its 3000 ms
            // timeout.
            lastConnectAttempt = now;
            connectedServerKey = serverKey;
            // The connect may wait for its timeout: never on the client thread
            Thread connector = new Thread(() -> team.connect(serverKey), "CosmicPings-Connect");
            connector.setDaemon(true);
            connector.start();
        }

        // Hold to ping: preview the looked-at block, send once held long enough
        if (!pingKey.method_1434()) {
            pingHeldSince = -1;
            pingSent = false;
            PingManager.getInstance().clearPreview();
            return;
        }
        // The timer starts on the first held tick and keeps running even on ticks whose hit is not
        // of kind field_1332.
        if (pingHeldSince < 0) pingHeldSince = now;
        class_746 player = client.field_1724;
        class_239 hit = player.method_5745(256, 1, false);
        // Any other hit kind keeps the previous preview position and sends nothing this tick.
        if (hit.method_17783() != class_239.class_240.field_1332) return;
        class_2338 pos = ((class_3965) hit).method_17777();
        PingManager.getInstance().setPreviewPos(pos);
        // With a hold time of 100 ms, a hold started at 1000 sends on the first tick at 1100 or
        // later, and pingSent blocks repeats until release.
        if (!pingSent && now - pingHeldSince >= SolsaFenConfig.getInstance().getHoldTimeMs()) {
            pingSent = true;
            // Nothing is added to PingManager here: the sender's own ping appears only when the
            // server's "ping" message comes back through TeamClient.handle.
            team.sendPing(pos, player.method_6032(), player.method_5735().method_15434(),
                    client.field_1687.method_27983().method_29177().toString());
        }
    }
}
