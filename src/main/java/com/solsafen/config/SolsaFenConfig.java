/*
 * Keeps the mod's user settings in one lazily loaded singleton backed by a pretty-printed JSON
 * file in the game's config directory. The first getter or setter call runs ensureLoaded(), which
 * reads the file through the Data mirror class, clamps numeric values into range and falls back to
 * defaults for zero colors and absent maps; a missing file is written out with defaults. Setters
 * load first, clamp where a range applies, then rewrite the whole file via save(). Device and
 * friend IDs live apart from the JSON, in files under the user's home directory, with the config
 * used only when that file access throws.
 */
package com.solsafen.config;

import com.solsafen.SolsaFen;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

public class SolsaFenConfig {

    // ── Singleton ─────────────────────────────────────────────────────────

    private static final SolsaFenConfig INSTANCE = new SolsaFenConfig();

    /**
     * INSTANCE is built when the class loads, but its constructor reads nothing; disk I/O waits
     * for the first accessor call.
     */
    public static SolsaFenConfig getInstance() {
        return INSTANCE;
    }

    // ── Config file path ──────────────────────────────────────────────────

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Cached once resolved, so the directory is created and the path logged only on the first
     * call.
     */
    private Path resolvedConfigPath = null;

    private Path getConfigPath() {
        if (resolvedConfigPath != null) return resolvedConfigPath;
        try {
            Path dir = FabricLoader.getInstance().getGameDir().resolve("config");
            Files.createDirectories(dir);
            resolvedConfigPath = dir.resolve("solsafen.json");
            SolsaFen.LOGGER.info("[Minecoin] Config file: {}", resolvedConfigPath.toAbsolutePath());
        } catch (Exception e) {
            // Any exception while resolving or creating the config directory leaves a bare file
            // name, resolved against the process working directory.
            resolvedConfigPath = Paths.get("solsafen.json");
            SolsaFen.LOGGER.warn("[Minecoin] Fallback config path: {}", resolvedConfigPath.toAbsolutePath());
        }
        return resolvedConfigPath;
    }

    // ── State ─────────────────────────────────────────────────────────────

    // Text size multiplier: 0.5 = tiny, 1.0 = default, 2.0 = large
    private float textScale = 1.0f;

    // Seconds before a ping fades and disappears: 10 = 10 seconds
    private int pingLifetimeSeconds = 10;

    private boolean returnToAllChat = true;

    private float pingSoundVolume = 1.0f; // clamped to 0.0f .. 3.0f
    private int   holdTimeMs = 350;       // hold duration in ms, clamped to 100 .. 1000

    private float beamWidth = 1.0f;

    /**
     * Used only as the fallback ID when the home-directory device file can't be read or written;
     * it is persisted in the JSON.
     */
    private String deviceId = null;

    /**
     * Data has no field for this ID, so it lasts only for the life of the process.
     */
    private String friendId = null;

    // Mine location overrides: key → [x, z]
    private Map<String, int[]> mineOverrides = new HashMap<>();

    // Saved team codes per server: key = server key → team code string
    private Map<String, String> savedTeamCodes = new HashMap<>();

    // Friend label colors (RGB integers)
    private int colorName    = 0xFFFFFF; // name text
    private int colorDistance= 0xFFFFFF; // distance text
    private int colorHpFull  =  0x55FF55; // HP color, high
    private int colorHpHalf  =  0xFFFF55; // HP color, medium
    private int colorHpLow   =  0xFF5555; // HP color, low
    private int colorLocation=  0xAAAAAA; // location text

    // Chat coordinate display settings
    private int     chatCoordColor  = 0xAAAAAA; // color of coordinates in chat
    private boolean chatCoordBold   = false;    // whether that text is bold

    // ── Lifetime ──────────────────────────────────────────────────────────

    private SolsaFenConfig() { /* settings loaded lazily via ensureLoaded() */ }

    /**
     * Set before load() runs, so a load that fails or finds no file is not retried; the in-memory
     * defaults stay for the session.
     */
    private boolean loaded = false;

    private void ensureLoaded() {
        if (!loaded) {
            loaded = true;
            load();
        }
    }

    // ── Text scale ────────────────────────────────────────────────────────

    public float getTextScale() { ensureLoaded(); return textScale; }

    /**
     * Loading first matters: without it, a value set before any get would be overwritten by the
     * lazy load a later getter triggers. Example: setTextScale(5) stores 3.0, setTextScale(0.2)
     * stores 0.5.
     */
    public void setTextScale(float v) {
        ensureLoaded();
        textScale = Math.max(0.5f, Math.min(3.0f, v));
        save();
    }

    // ── Ping lifetime ─────────────────────────────────────────────────────

    public int getPingLifetimeSeconds() { ensureLoaded(); return pingLifetimeSeconds; }

    public void setPingLifetimeSeconds(int s) {
        ensureLoaded();
        // Range is 1 to 60 seconds: 0 becomes 1, 90 becomes 60.
        pingLifetimeSeconds = Math.max(1, Math.min(60, s));
        save();
    }

    /** Ping lifetime in milliseconds. */
    public long getPingLifetimeMs() { return getPingLifetimeSeconds() * 1000L; }

    public float getPingSoundVolume() { ensureLoaded(); return pingSoundVolume; }
    
    public void setPingSoundVolume(float v) { 
        ensureLoaded(); 
        pingSoundVolume = Math.max(0.0f, Math.min(3.0f, v)); 
        save(); 
    }

    public boolean isReturnToAllChat() { ensureLoaded(); return returnToAllChat; }

    public void setReturnToAllChat(boolean v) {
        ensureLoaded();
        returnToAllChat = v;
        save();
    }

    // ── Load ──────────────────────────────────────────────────────────────

    private void load() {
        Path path = getConfigPath();
        // A missing file is created from the current values, which at this point are still the
        // field defaults.
        if (!Files.exists(path)) {
            SolsaFen.LOGGER.info("[Minecoin] No config found, writing defaults.");
            save();
            return;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            // Data has no no-argument constructor, so Gson builds it without running its field
            // initializers: a key absent from the file reads as 0, false or null. The clamps and
            // checks below turn those into usable values, e.g. a missing textScale of 0 becomes
            // 0.5, a missing pingLifetimeSeconds becomes 1, and a missing returnToAllChat reads as
            // false.
            Data data = GSON.fromJson(reader, Data.class);
            // An empty file parses to null, which leaves every default in place.
            if (data != null) {
                this.textScale           = Math.max(0.5f, Math.min(3.0f, data.textScale));
                this.pingLifetimeSeconds = Math.max(1, Math.min(60, data.pingLifetimeSeconds));
                this.returnToAllChat     = data.returnToAllChat;
                this.pingSoundVolume     = Math.max(0.0f, Math.min(3.0f, data.pingSoundVolume));
                this.holdTimeMs          = Math.max(100, Math.min(1000, data.holdTimeMs));
                this.beamWidth           = Math.max(0.1f, Math.min(3.0f, data.beamWidth));

                // The loaded maps replace the field maps outright, so later puts go into the
                // deserialized objects.
                if (data.savedTeamCodes != null) this.savedTeamCodes = data.savedTeamCodes;
                // An empty deviceId is skipped, leaving the field null so the fallback in
                // getDeviceId generates a fresh one.
                if (data.deviceId != null && !data.deviceId.isEmpty()) this.deviceId = data.deviceId;

                // Only override defaults when the saved value is non-zero
                this.colorName     = data.colorName     != 0 ? data.colorName     : 0xFFFFFF;
                this.colorDistance = data.colorDistance != 0 ? data.colorDistance : 0xFFFFFF;
                this.colorHpFull   = data.colorHpFull   != 0 ? data.colorHpFull   : 0x55FF55;
                this.colorHpHalf   = data.colorHpHalf   != 0 ? data.colorHpHalf   : 0xFFFF55;
                this.colorHpLow    = data.colorHpLow    != 0 ? data.colorHpLow    : 0xFF5555;
                this.colorLocation = data.colorLocation != 0 ? data.colorLocation : 0xAAAAAA;

                this.chatCoordColor = data.chatCoordColor != 0 ? data.chatCoordColor : 0xAAAAAA;
                this.chatCoordBold  = data.chatCoordBold;

                if (data.mineOverrides != null) {
                    this.mineOverrides = data.mineOverrides;
                }

                SolsaFen.LOGGER.info("[Minecoin] Config loaded — scale={} lifetime={}s mines={}", textScale, pingLifetimeSeconds, mineOverrides.size());
            }
        } catch (Exception e) {
            // Errors are only logged; because fields are assigned after parsing succeeds, an
            // unreadable or malformed file leaves the defaults in place.
            SolsaFen.LOGGER.warn("[Minecoin] Failed to load config: {}", e.getMessage());
        }
    }


    // ── Device and friend IDs ─────────────────────────────────────────────

    public String getDeviceId() {
        // The home-directory file is the primary source: an existing non-empty ID is returned
        // trimmed, otherwise a new random UUID is written there and returned. This path neither
        // loads nor writes the JSON config.
        Path deviceFile = Paths.get(
            System.getProperty("user.home"), ".cosmicpings", "device.id");
        try {
            if (Files.exists(deviceFile)) {
                String id = Files.readString(deviceFile).trim();
                if (!id.isEmpty()) return id;
            }
            // Generate and persist new device ID
            String newId = UUID.randomUUID().toString();
            Files.createDirectories(deviceFile.getParent());
            Files.writeString(deviceFile, newId);
            return newId;
        } catch (Exception e) {
            // Fallback to config-based ID
            ensureLoaded();
            // Reached only if reading, creating the directory or writing throws; the config ID is
            // generated once and saved, so it stays stable across sessions while the file stays
            // unusable.
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                save();
            }
            return deviceId;
        }
    }

    public String getFriendId() {
        // Same scheme as getDeviceId with its own file, so the two IDs are independent UUIDs.
        Path friendFile = Paths.get(
            System.getProperty("user.home"), ".cosmicpings", "friend.id");
        try {
            if (Files.exists(friendFile)) {
                String id = Files.readString(friendFile).trim();
                if (!id.isEmpty()) return id;
            }
            // Generate and persist new friend ID
            String newId = UUID.randomUUID().toString();
            Files.createDirectories(friendFile.getParent());
            Files.writeString(friendFile, newId);
            return newId;
        } catch (Exception e) {
            // Fallback to in-memory ID
            ensureLoaded();
            // Generated at most once per process; later calls that also fail return the same
            // value.
            if (friendId == null || friendId.isEmpty()) {
                friendId = UUID.randomUUID().toString();
                save();
            }
            return friendId;
        }
    }

    // ── Saved team codes ──────────────────────────────────────────────────

    /**
     * Returns the saved team code for the given server key, or null if none.
     */
    public String getSavedTeamCode(String serverKey) {
        ensureLoaded();
        return savedTeamCodes.get(serverKey);
    }

    /**
     * Saves a team code for the given server key and persists to disk.
     */
    public void setSavedTeamCode(String serverKey, String code) {
        ensureLoaded();
        // Overwrites any earlier code for this key; the whole file is rewritten, not just this
        // entry.
        savedTeamCodes.put(serverKey, code);
        save();
    }

    /**
     * Removes the saved team code for the given server key and persists to disk.
     */
    public void clearSavedTeamCode(String serverKey) {
        ensureLoaded();
        // Removing a key that isn't present still rewrites the file.
        savedTeamCodes.remove(serverKey);
        save();
    }

    // ── Beam width ────────────────────────────────────────────────────────

    public float getBeamWidth() { ensureLoaded(); return beamWidth; }

    public void setBeamWidth(float v) {
        ensureLoaded();
        // Range is 0.1 to 3.0, so the minimum is lower than the text scale's 0.5.
        beamWidth = Math.max(0.1f, Math.min(3.0f, v));
        save();
    }

    // ── Hold time ─────────────────────────────────────────────────────────

    /** Hold duration in milliseconds. */
    public int getHoldTimeMs() { ensureLoaded(); return holdTimeMs; }

    public void setHoldTimeMs(int v) {
        ensureLoaded();
        // setHoldTimeMs(50) stores 100 and setHoldTimeMs(2000) stores 1000.
        holdTimeMs = Math.max(100, Math.min(1000, v));
        save();
    }

    // ── Friend label colours ──────────────────────────────────────────────

    public int getColorName()     { ensureLoaded(); return colorName;     }
    public int getColorDistance() { ensureLoaded(); return colorDistance; }
    public int getColorHpFull()   { ensureLoaded(); return colorHpFull;   }
    public int getColorHpHalf()   { ensureLoaded(); return colorHpHalf;   }
    public int getColorHpLow()    { ensureLoaded(); return colorHpLow;    }
    public int getColorLocation() { ensureLoaded(); return colorLocation; }

    /**
     * Color setters store the int as given with no range check; a 0 saved here is replaced by the
     * default on the next load.
     */
    public void setColorName(int v)     { ensureLoaded(); colorName     = v; save(); }
    public void setColorDistance(int v) { ensureLoaded(); colorDistance = v; save(); }
    public void setColorHpFull(int v)   { ensureLoaded(); colorHpFull   = v; save(); }
    public void setColorHpHalf(int v)   { ensureLoaded(); colorHpHalf   = v; save(); }
    public void setColorHpLow(int v)    { ensureLoaded(); colorHpLow    = v; save(); }
    public void setColorLocation(int v) { ensureLoaded(); colorLocation = v; save(); }

    public int     getChatCoordColor()           { ensureLoaded(); return chatCoordColor; }
    public boolean isChatCoordBold()             { ensureLoaded(); return chatCoordBold;  }
    public void    setChatCoordColor(int v)      { ensureLoaded(); chatCoordColor = v; save(); }
    public void    setChatCoordBold(boolean v)   { ensureLoaded(); chatCoordBold  = v; save(); }

    /**
     * Restores five label colors to their defaults and saves; colorLocation and the chat
     * coordinate settings keep their current values.
     */
    public void resetColors() {
        ensureLoaded();
        colorName     = 0xFFFFFF;
        colorDistance = 0xFFFFFF;
        colorHpFull   = 0x55FF55;
        colorHpHalf   = 0xFFFF55;
        colorHpLow    = 0xFF5555;
        save();
    }

    // ── Mine coordinate overrides ─────────────────────────────────────────

    /** Returns mine coordinate overrides: key → [x, z]. */
    public Map<String, int[]> getMineOverrides() {
        // Returns the live map, not a copy: changes made through it reach disk only on the next
        // save().
        ensureLoaded();
        return mineOverrides;
    }

    /** Save a single location override and persist to disk. */
    public void saveMineOverride(String key, int x, int z) {
        ensureLoaded();
        // Each override is a new two-element array in x, z order; an existing key is replaced.
        mineOverrides.put(key, new int[]{x, z});
        save();
    }

    // ── Save ──────────────────────────────────────────────────────────────

    public void save() {
        Path path = getConfigPath();
        // The file is truncated and rewritten with every field, defaults included; a failure
        // partway is only logged.
        try (Writer writer = Files.newBufferedWriter(path)) {
            // The maps are passed as they are, so Gson serializes the same objects the config
            // holds.
            GSON.toJson(new Data(textScale, pingLifetimeSeconds, returnToAllChat, pingSoundVolume, holdTimeMs, beamWidth,
                    colorName, colorDistance, colorHpFull, colorHpHalf, colorHpLow, colorLocation,
                    chatCoordColor, chatCoordBold, mineOverrides, savedTeamCodes, deviceId), writer);
            SolsaFen.LOGGER.info("[Minecoin] Config saved — scale={} lifetime={}s", textScale, pingLifetimeSeconds);
        } catch (Exception e) {
            SolsaFen.LOGGER.warn("[Minecoin] Failed to save config: {}", e.getMessage());
        }
    }

    // ── Data class ────────────────────────────────────────────────────────

    private static class Data {
        /**
         * Field names here are the JSON keys; renaming one changes the file format and makes older
         * files load that setting as 0, false or null.
         */
        float textScale;
        int pingLifetimeSeconds;
        boolean returnToAllChat = true;
        float pingSoundVolume = 1.0f;
        int holdTimeMs = 350;
        float beamWidth = 1.0f;
        Map<String, String> savedTeamCodes = new HashMap<>();
        int colorName     = 0xFFFFFF;
        int colorDistance = 0xFFFFFF;
        int colorHpFull   = 0x55FF55;
        int colorHpHalf   = 0xFFFF55;
        int colorHpLow    = 0xFF5555;
        int colorLocation = 0xAAAAAA;
        Map<String, int[]> mineOverrides = new HashMap<>();
        int     chatCoordColor = 0xAAAAAA;
        boolean chatCoordBold  = false;
        String deviceId = null;

        /**
         * Used only by save(); when reading, Gson fills the fields directly instead of calling
         * this constructor.
         */
        Data(float textScale, int pingLifetimeSeconds, boolean returnToAllChat, float pingSoundVolume, int holdTimeMs, float beamWidth,
             int colorName, int colorDistance, int colorHpFull, int colorHpHalf, int colorHpLow, int colorLocation,
             int chatCoordColor, boolean chatCoordBold,
             Map<String, int[]> mineOverrides, Map<String, String> savedTeamCodes, String deviceId) {
            this.textScale           = textScale;
            this.pingLifetimeSeconds = pingLifetimeSeconds;
            this.returnToAllChat     = returnToAllChat;
            this.pingSoundVolume     = pingSoundVolume;
            this.holdTimeMs          = holdTimeMs;
            this.beamWidth           = beamWidth;
            this.colorName           = colorName;
            this.colorDistance       = colorDistance;
            this.colorHpFull         = colorHpFull;
            this.colorHpHalf         = colorHpHalf;
            this.colorHpLow          = colorHpLow;
            this.colorLocation       = colorLocation;
            this.chatCoordColor      = chatCoordColor;
            this.chatCoordBold       = chatCoordBold;
            this.mineOverrides       = mineOverrides;
            this.savedTeamCodes      = savedTeamCodes;
            this.deviceId            = deviceId;
        }
    }
}
