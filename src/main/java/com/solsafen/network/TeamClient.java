/*
 * Holds the single team-server connection and mirrors the server's team, invite, friend-code and
 * whitelist state in fields the screens read. connect runs off the client thread: it clears most
 * mirrored state, sends a hello with the saved identifiers and this server key's saved team code,
 * then starts a daemon reader. The reader passes each parsed line to the client thread, where
 * handle applies it only if that socket is still the current one. Outgoing actions all go through
 * send, which writes nothing until connect has set the writer, and onUpdate runs after every
 * applied change.
 */
package com.solsafen.network;

import com.solsafen.SolsaFen;
import com.solsafen.config.SolsaFenConfig;
import com.solsafen.mines.MineData;
import com.solsafen.mines.MineRegistry;
import com.solsafen.util.PingData;
import com.solsafen.util.PingManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/**
 * Connection to the CosmicPings team server: teams, invites, friend codes and the ping relay.
 * One TCP socket, one JSON message per line; received messages are applied on the client thread.
 */
public class TeamClient {

    // ── Singleton ─────────────────────────────────────────────────────────

    private static final TeamClient INSTANCE = new TeamClient();

    public static TeamClient getInstance() {
        return INSTANCE;
    }

    private static final Gson GSON = new Gson();

    public static class MemberInfo {
        public String  username;
        public String  role;   // "owner", "trusted" or "member"
        public boolean online;
    }

    public static class WhitelistEntry {
        public String friendId;
        public String username;
    }

    /** Any server message; each type fills the fields it uses. */
    private static class Message {
        String type;
        String code;
        /**
         * Read for both "team" and "invite" messages; when the JSON omits it, it stays false.
         */
        boolean hasPassword;
        String role;
        List<MemberInfo> members;
        String reason;
        List<WhitelistEntry> entries;
        String status;
        String id;
        String username;
        /**
         * Read only for "ping" messages; Gson leaves fields absent from the JSON at their
         * defaults, so other types carry 0 here.
         */
        int x, y, z;
        float health;
        String facing;
        String dimension;
        String channel;
    }

    // ── State ─────────────────────────────────────────────────────────────

    private Socket socket = null;
    /**
     * Written in connect and read in send, both under helloLock; while it is null, send drops
     * every message.
     */
    private PrintWriter out = null;
    /**
     * Set true only once the writer exists and cleared at the start of each connect. The reader's
     * final step also clears it when its own socket ends.
     */
    private boolean connected = false;
    private String serverKey = null;
    private String teamUsername = null;

    private String teamCode = null;
    private boolean hasPassword = false;
    private String myRole = null;
    private List<MemberInfo> members = new ArrayList<>();
    /**
     * Cleared by a "team" message that has a code, by declineInvite or by connect. acceptInvite
     * sends whatever value is held at the time.
     */
    private String pendingInviteCode = null;
    private boolean pendingInviteHasPassword = false;
    /**
     * connect does not reset this, so a reason from an earlier connection stays until
     * clearRejectedReason.
     */
    private String rejectedReason = null;
    private String myFriendCode = null;
    private List<WhitelistEntry> whitelisted = new ArrayList<>();
    private String friendCodeStatus = null;

    /**
     * Usernames whose incoming pings receivePing drops. It is kept across reconnects because
     * connect never touches it.
     */
    private final Set<String> muted = new HashSet<>();
    private Runnable onUpdate = null;
    // A send waits for the hello on a new socket, never for a connect in progress
    private final Object helloLock = new Object();

    private TeamClient() {}

    // ── Connection ────────────────────────────────────────────────────────

    /** Connects to the server named by the solsafen.server setting and says hello for this server key. */
    public synchronized void connect(String serverKey) {
        // The synchronized method keeps two connector threads from interleaving. Closing the old
        // socket ends its reader, and because socket no longer equals that reader's socket, its
        // final disconnect step is ignored.
        if (socket != null) {
            try { socket.close(); } catch (Exception ignored) {}
        }
        socket = null;
        out = null;
        connected = false;
        this.serverKey = serverKey;
        teamCode = null;
        myRole = null;
        members = new ArrayList<>();
        pendingInviteCode = null;
        myFriendCode = null;
        whitelisted = new ArrayList<>();
        friendCodeStatus = null;

        SolsaFenConfig cfg = SolsaFenConfig.getInstance();
        teamUsername = class_310.method_1551().method_1548().method_1676();
        // The property is split on ':' before the try. A value without a port fails at address[1]
        // inside the try and is logged like an unreachable server.
        String[] address = System.getProperty("solsafen.server", "localhost:25599").split(":");
        try {
            Socket s = new Socket();
            // socket is assigned only after this succeeds, so a failed or timed-out attempt leaves
            // socket and out null and connected false.
            s.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 3000);
            socket = s;
            // Setting the writer and sending the hello under one lock means a concurrent send sees
            // either no writer or a writer whose hello is already flushed, so nothing reaches the
            // server before the hello.
            synchronized (helloLock) {
                out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                connected = true;
                // The saved team code for this server key goes with the hello, which is how a
                // fresh login is back in its team without a new invite.
                send("hello", "username", teamUsername, "deviceId", cfg.getDeviceId(),
                        "friendId", cfg.getFriendId(), "teamCode", cfg.getSavedTeamCode(serverKey));
            }
            // The reader gets the local socket rather than the field, so it can later tell whether
            // a newer connect has replaced it.
            Thread reader = new Thread(() -> readLoop(s), "CosmicPings-TeamClient");
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            SolsaFen.LOGGER.warn("[Minecoin] Team server {} unreachable: {}", String.join(":", address), e.getMessage());
        }
    }

    public boolean isConnected() { return connected; }

    /** The name this client said hello with. */
    public String getTeamUsername() { return teamUsername; }

    private void readLoop(Socket s) {
        class_310 client = class_310.method_1551();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Parsing happens on the reader thread and applying on the client thread. The
                // socket check discards lines that were still queued when a later connect swapped
                // sockets.
                Message msg = GSON.fromJson(line, Message.class);
                client.execute(() -> { if (socket == s) handle(msg); });
            }
        } catch (Exception ignored) {
            // socket closed
        }
        // Runs once the stream ends or fails. Only the current socket may clear connected and
        // notify, so a replaced connection cannot mark the new one offline.
        client.execute(() -> {
            if (socket != s) return;
            connected = false;
            if (onUpdate != null) onUpdate.run();
        });
    }

    /**
     * fields alternate name and value. Each value goes through Gson, and a null becomes JSON null,
     * which Gson's default settings leave out of the output, so createTeam(null) sends only the
     * type.
     */
    private void send(String type, Object... fields) {
        PrintWriter out;
        synchronized (helloLock) { out = this.out; }
        // With no writer the message is dropped, not queued, so actions taken while offline are
        // lost.
        if (out == null) return;
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        for (int i = 0; i < fields.length; i += 2) {
            msg.add((String) fields[i], GSON.toJsonTree(fields[i + 1]));
        }
        out.println(GSON.toJson(msg));
    }

    // ── Incoming ──────────────────────────────────────────────────────────

    private void handle(Message msg) {
        // Unknown types return before onUpdate, so only recognised messages cause a refresh.
        switch (msg.type) {
            case "team" -> {
                teamCode    = msg.code;
                hasPassword = msg.hasPassword;
                myRole      = msg.role;
                // A team message without members becomes an empty list rather than null.
                members     = msg.members != null ? msg.members : new ArrayList<>();
                // A non-null code means this client is now in a team, so the pending invite is
                // spent; a null code leaves any invite in place.
                if (teamCode != null) pendingInviteCode = null;
                // Team updates come with every member change; write the config only when the code changes
                SolsaFenConfig cfg = SolsaFenConfig.getInstance();
                if (!Objects.equals(teamCode, cfg.getSavedTeamCode(serverKey))) {
                    // If "ABC" is saved and null arrives, the entry is cleared; if nothing is
                    // saved and "ABC" arrives, it is saved; equal values write nothing.
                    if (teamCode != null) cfg.setSavedTeamCode(serverKey, teamCode);
                    else cfg.clearSavedTeamCode(serverKey);
                }
            }
            case "invite" -> {
                pendingInviteCode        = msg.code;
                pendingInviteHasPassword = msg.hasPassword;
            }
            case "rejected"         -> rejectedReason   = msg.reason;
            case "friendCode"       -> myFriendCode     = msg.code;
            case "whitelist"        -> whitelisted      = msg.entries;
            case "friendCodeStatus" -> friendCodeStatus = msg.status;
            case "ping"             -> receivePing(msg);
            default -> { return; }
        }
        if (onUpdate != null) onUpdate.run();
    }

    /** Shows a team mate's or friend's ping: HUD label with the nearest mine, sound and a chat line. */
    private void receivePing(Message msg) {
        // A muted sender is dropped before anything is stored, played or printed.
        if (isMuted(msg.username)) return;
        SolsaFenConfig cfg = SolsaFenConfig.getInstance();
        // The nearest mine is found by x and z only, and its display text and color are stored
        // with the ping for the HUD.
        MineData mine = MineRegistry.getInstance().getClosest(msg.x, msg.z);
        PingManager.getInstance().addPing(new PingData(UUID.fromString(msg.id), msg.username,
                new class_2338(msg.x, msg.y, msg.z), msg.health, msg.facing, msg.dimension,
                PingData.Channel.valueOf(msg.channel), mine.display(), mine.color));

        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            // The sound needs field_1724, but the chat line below is added either way.
            client.field_1724.method_5783(class_3417.field_14627, cfg.getPingSoundVolume(), 1.0f);
        }
        String coords = msg.x + ", " + msg.y + ", " + msg.z;
        // Only the coordinates carry the configured color and bold flag, e.g. "Xan pinged " plain
        // followed by "460, 64, -130" styled.
        client.field_1705.method_1743().method_1812(class_2561.method_43470(msg.username + " pinged ")
                .method_10852(class_2561.method_43470(coords).method_10862(class_2583.field_24360
                        .method_36139(cfg.getChatCoordColor()).method_10982(cfg.isChatCoordBold()))));
    }

    /** Runs after each change, on the client thread. */
    public void setOnUpdate(Runnable onUpdate) { this.onUpdate = onUpdate; }

    // ── Team ──────────────────────────────────────────────────────────────

    public boolean isInTeam()                  { return teamCode != null; }
    public String getTeamCode()                { return teamCode; }
    public boolean hasPassword()               { return hasPassword; }
    public String getMyRole()                  { return myRole; }
    public List<MemberInfo> getMembers()       { return members; }
    public String getPendingInviteCode()       { return pendingInviteCode; }
    public boolean pendingInviteHasPassword()  { return pendingInviteHasPassword; }
    public String getRejectedReason()          { return rejectedReason; }
    public void clearRejectedReason()          { rejectedReason = null; }

    /** Password may be null for an open team. */
    public void createTeam(String password)    { send("create", "password", password); }
    public void invitePlayer(String username)  { send("invite", "username", username); }
    /**
     * pendingInviteCode stays set until a team message with a code arrives, so after a wrong
     * password the same invite can be accepted again.
     */
    public void acceptInvite(String password)  { send("accept", "code", pendingInviteCode, "password", password); }
    public void leaveTeam()                    { send("leave"); }
    public void disbandTeam()                  { send("disband"); }
    public void kick(String username)          { send("kick", "username", username); }
    public void promote(String username)       { send("promote", "username", username); }

    /**
     * Purely local: nothing is sent to the server.
     */
    public void declineInvite() {
        pendingInviteCode = null;
        pendingInviteHasPassword = false;
    }

    public boolean isMuted(String username) { return muted.contains(username); }

    public void toggleMute(String username) {
        // remove returns false when the name was absent, so one call mutes and the next unmutes.
        // Muting is never sent to the server.
        if (!muted.remove(username)) muted.add(username);
    }

    // ── Friend codes and whitelist ────────────────────────────────────────

    public String getMyFriendCode()                     { return myFriendCode; }
    public String getFriendCodeStatus()                 { return friendCodeStatus; }
    public List<WhitelistEntry> getWhitelistedEntries() { return whitelisted; }

    public void requestFriendCode()                { send("friendCode"); }
    public void resetFriendCode()                  { send("resetFriendCode"); }
    public void useFriendCode(String code)         { send("useFriendCode", "code", code); }
    public void requestWhitelistedList()           { send("whitelist"); }
    public void removeWhitelisted(String friendId) { send("removeWhitelisted", "friendId", friendId); }

    // ── Pings ─────────────────────────────────────────────────────────────

    public void sendPing(class_2338 pos, float health, String facing, String dimension) {
        // Only position, health, facing and dimension go out; the username, id and channel seen on
        // received pings are not part of this message.
        send("ping", "x", pos.method_10263(), "y", pos.method_10264(), "z", pos.method_10260(),
                "health", health, "facing", facing, "dimension", dimension);
    }
}
