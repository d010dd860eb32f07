/*
 * Keeps one shared, name-keyed table of mine positions and finds the mine nearest to a point. The
 * constructor fills the table in two passes: first the built-in defaults, each with any saved
 * coordinate override applied, then every override that has no default. setMine changes the table
 * in memory and writes the new coordinates to config, so a later construction reads them back.
 * getClosest scans every entry, and getAllMines exposes the entries read-only in insertion order.
 */
package com.solsafen.mines;

import com.solsafen.SolsaFen;
import com.solsafen.config.SolsaFenConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the mine coordinates.
 * Pre-loaded with defaults; coordinates can be overridden from config or via setMine.
 */
public class MineRegistry {

    /**
     * Created eagerly when the class loads, so SolsaFenConfig.getInstance() must already be usable
     * at that point.
     */
    private static final MineRegistry INSTANCE = new MineRegistry();
    public static MineRegistry getInstance() { return INSTANCE; }

    /**
     * Keys are lower-cased names. Iteration follows insertion order: defaults, then override-only
     * mines, then mines first added through setMine.
     */
    private final Map<String, MineData> mines = new LinkedHashMap<>();

    private MineRegistry() {
        // Defaults must go in first, so that the putIfAbsent pass below adds only override keys
        // with no default. A saved "quarry" entry becomes "Quarry" with the pin emoji and grey
        // colour.
        loadDefaults();
        // Mines added via setMine have no default: read them back from their overrides
        SolsaFenConfig.getInstance().getMineOverrides().forEach((key, coords) ->
                mines.putIfAbsent(key, new MineData(capitalize(key), "📍", coords[0], coords[1], 0xAAAAAA)));
    }

    // ── Default Mine Layout ────────────────────────────────────────────────

    private void loadDefaults() {
        registerDefault("Spawn",           "🍰", -1374,  -660,  0xFFAA00);
        registerDefault("Coal",            "⚫",  -1147,  -250,  0x555555);
        registerDefault("Iron",            "⚪", -1296,   338,  0xD8C8B8);
        registerDefault("Lapis",           "📘",  -574,   366,  0x2255CC);
        registerDefault("Redstone",        "🔴",  -310,  -470,  0xFF2222);
        registerDefault("Gold",            "🟡",   458,  -132,  0xFFD700);
        registerDefault("Diamond",         "💎",  1349,   571,  0x44EEFF);
        registerDefault("Emerald",         "🟢",  1351,  -679,  0x11DD55);
        registerDefault("Badlands: Chain", "⚫",  1189,   -13,  0x555555);
        registerDefault("Badlands: Gold",  "🟡",   748,   -17,  0xFFD700);
        registerDefault("Badlands: Iron",  "⚪",   748,   403,  0xD8C8B8);
        registerDefault("Badlands: Diamond","💎", 1188,   403,  0x44EEFF);
    }

    private void registerDefault(String name, String emoji, int x, int z, int color) {
        // "Badlands: Gold" becomes "badlands: gold", the same form setMine saves under, so the
        // override lookup below finds it.
        String key = name.toLowerCase();
        // Check if a config override exists
        Map<String, int[]> overrides = SolsaFenConfig.getInstance().getMineOverrides();
        // An override replaces only x (coords[0]) and z (coords[1]); the name, emoji and colour
        // keep their defaults.
        if (overrides.containsKey(key)) {
            int[] coords = overrides.get(key);
            mines.put(key, new MineData(name, emoji, coords[0], coords[1], color));
        } else {
            mines.put(key, new MineData(name, emoji, x, z, color));
        }
    }

    // ── Mutation ───────────────────────────────────────────────────────────

    /** Sets or updates a mine's coordinates. Persists the change to config. */
    public void setMine(String name, int x, int z) {
        // The lookup ignores case, so setMine("COAL", ...) updates the "coal" entry and keeps its
        // display name "Coal".
        String key = name.toLowerCase();
        MineData existing = mines.get(key);
        String emoji = (existing != null) ? existing.emoji : "📍";
        String displayName = (existing != null) ? existing.name : capitalize(name);
        int color = (existing != null) ? existing.color : 0xAAAAAA;
        // MineData fields are final, so the entry is replaced rather than edited.
        mines.put(key, new MineData(displayName, emoji, x, z, color));
        SolsaFenConfig.getInstance().saveMineOverride(key, x, z);
        SolsaFen.LOGGER.info("[Minecoin] Mine '{}' set to {}, {}", displayName, x, z);
    }

    // ── Queries ────────────────────────────────────────────────────────────

    /** Returns the closest MineData to the given world position, or null if empty. */
    public MineData getClosest(int px, int pz) {
        MineData closest = null;
        // Stays null when the map is empty. The strict < below means that on a tie the entry
        // earlier in insertion order wins.
        double bestDist  = Double.MAX_VALUE;
        for (MineData mine : mines.values()) {
            double d = mine.distanceTo(px, pz);
            if (d < bestDist) {
                bestDist = d;
                closest  = mine;
            }
        }
        return closest;
    }

    public Collection<MineData> getAllMines() {
        // A live read-only view, so later setMine calls show through it.
        return Collections.unmodifiableCollection(mines.values());
    }

    /**
     * Only the first character changes: "iron mine" becomes "Iron mine". Null and empty strings
     * come back unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
