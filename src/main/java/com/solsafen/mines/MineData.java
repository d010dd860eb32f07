package com.solsafen.mines;

public class MineData {
    public final String name;   // e.g. "Spawn"
    public final String emoji;  // e.g. "🍰"
    public final int    x;      // world X
    public final int    z;      // world Z
    public final int    color;  // RGB display colour

    public MineData(String name, String emoji, int x, int z, int color) {
        this.name  = name;
        this.emoji = emoji;
        this.x     = x;
        this.z     = z;
        this.color = color;
    }

    /** 2D (X-Z) block distance from a given position. */
    public double distanceTo(int px, int pz) {
        // Height is ignored. For example, a mine at (0, 0) and a position at (3, 4) give 5.0.
        double dx = px - x;
        double dz = pz - z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    public String display() {
        return emoji + " " + name;
    }
}
