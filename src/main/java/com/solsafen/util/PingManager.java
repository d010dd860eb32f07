/*
 * Keeps the current pings and an optional preview position in one shared instance. addPing
 * replaces a player's earlier ping and any ping with the same id. getAlivePings drops expired
 * pings before it returns a copy, so expired pings leave the list only when it is called. clear
 * empties both the list and the preview.
 */
package com.solsafen.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.class_2338;

public class PingManager {

    private static final PingManager INSTANCE = new PingManager();

    private final List<PingData> pings = new ArrayList<>();
    private class_2338 previewPos = null;

    private static final int MAX_PINGS_PER_PLAYER = 1;

    public static PingManager getInstance() {
        return INSTANCE;
    }

    public void addPing(PingData ping) {

        // Remove the oldest ping from the same player
        List<PingData> playerPings = pings.stream()
                .filter(p -> p.playerName.equals(ping.playerName))
                .sorted(Comparator.comparingLong(p -> p.createdAt))
                .collect(Collectors.toList());

        // With a limit of 1, a ping this player name already has is removed, the oldest first.
        // Only one entry is removed per call.
        if (playerPings.size() >= MAX_PINGS_PER_PLAYER) {
            pings.remove(playerPings.get(0));
        }

        // Remove any ping with the same ID
        pings.removeIf(p -> p.id.equals(ping.id));

        pings.add(ping);
    }

    public List<PingData> getAlivePings() {
        pings.removeIf(p -> !p.isAlive());
        // Callers get a snapshot that later adds or removals do not change.
        return new ArrayList<>(pings);
    }

    public void setPreviewPos(class_2338 pos) {
        this.previewPos = pos;
    }

    public class_2338 getPreviewPos() {
        return previewPos;
    }

    public void clearPreview() {
        this.previewPos = null;
    }

    public void clear() {
        pings.clear();
        previewPos = null;
    }
}
