/*
 * Holds one ping: a player's name, a class_2338 position, health, facing, dimension, channel and a
 * display string with colour, plus its creation time, and reports its age against the ping
 * lifetime from SolsaFenConfig.
 */
package com.solsafen.util;

import com.solsafen.config.SolsaFenConfig;

import java.util.UUID;

import net.minecraft.class_2338;

public class PingData {

    public enum Channel {
        GANG,
        TRUCE
    }

    public final UUID id;
    public final String playerName;
    public final class_2338 position;
    public final float health;
    public final String facing;
    public final String dimension;
    public final Channel channel;
    public final long createdAt;
    public final String mineDisplay;
    public final int mineColor;

    public PingData(UUID id, String playerName, class_2338 position, float health,
                    String facing, String dimension, Channel channel, String mineDisplay, int mineColor) {
        this.id = id;
        this.playerName = playerName;
        this.position = position;
        this.health = health;
        this.facing = facing;
        this.dimension = dimension;
        this.channel = channel;
        this.mineDisplay = mineDisplay;
        this.mineColor = mineColor;
        // The timestamp is taken here, so a ping's lifetime counts from when this object is built.
        this.createdAt = System.currentTimeMillis();
    }

    public boolean isAlive() {
        return System.currentTimeMillis() - createdAt < SolsaFenConfig.getInstance().getPingLifetimeMs();
    }

    /**
     * Returns 0 at creation and 1 at the end of the lifetime; with a 10000 ms lifetime, a ping
     * 2500 ms old gives 0.25. It is not clamped, so it goes above 1 after expiry.
     */
    public float ageFraction() {
        return (float)(System.currentTimeMillis() - createdAt) / SolsaFenConfig.getInstance().getPingLifetimeMs();
    }
}
