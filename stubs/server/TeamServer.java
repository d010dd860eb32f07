// Replacement for the CosmicPings team server (teams, invites, friend codes, ping relay): in memory, on loopback,
// one JSON message per line. Alone: mvn -q compile exec:java -Dexec.mainClass=server.TeamServer -Dexec.args=25599
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class TeamServer implements Closeable {
    private static final Gson GSON = new Gson();
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static class Team {
        final String code, password;
        final Map<String, Member> members = new LinkedHashMap<>();   // user name -> member

        Team(String code, String password) {
            this.code = code;
            this.password = password;
        }
    }

    private static class Member {
        String role;
        final String deviceId;

        Member(String role, String deviceId) {
            this.role = role;
            this.deviceId = deviceId;
        }
    }

    private record MemberView(String username, String role, boolean online) {}
    private record WhitelistView(String friendId, String username) {}

    private static class Conn {
        final PrintWriter out;
        String username, deviceId, friendId;
        Team team;

        Conn(Socket socket) throws IOException {
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        void send(JsonObject msg) { out.println(GSON.toJson(msg)); }
    }

    private final ServerSocket serverSocket;
    private final Random random = new Random();
    private final Map<String, Conn> online = new HashMap<>();                      // user name -> connection
    private final Map<String, Team> teams = new HashMap<>();                       // team code -> team
    private final Map<String, String> invites = new HashMap<>();                   // user name -> team code
    private final Map<String, String> friendCodes = new HashMap<>();               // friend code -> friendId
    private final Map<String, String> names = new HashMap<>();                     // friendId -> user name
    private final Map<String, Map<String, String>> whitelists = new HashMap<>();   // friendId -> friendId -> user name

    public TeamServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "TeamServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() { return serverSocket.getLocalPort(); }

    @Override
    public void close() throws IOException { serverSocket.close(); }

    public static void main(String[] args) throws Exception {
        TeamServer server = new TeamServer(args.length > 0 ? Integer.parseInt(args[0]) : 25599);
        System.out.println("CosmicPings team server on localhost:" + server.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread reader = new Thread(() -> serve(socket), "TeamServer-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Conn conn = null;
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            conn = new Conn(socket);
            for (String line; (line = in.readLine()) != null; ) {
                JsonObject msg = JsonParser.parseString(line).getAsJsonObject();
                synchronized (this) { handle(conn, msg); }
            }
        } catch (Exception ignored) {
            // connection gone
        }
        synchronized (this) {
            if (conn != null && conn.username != null && online.remove(conn.username, conn) && conn.team != null) broadcast(conn.team);
        }
    }

    private void handle(Conn c, JsonObject m) {
        String type = str(m, "type");
        if ("hello".equals(type)) {
            hello(c, m);
            return;
        }
        if (c.username == null) return;
        String role = c.team == null ? null : c.team.members.get(c.username).role;
        boolean manager = "owner".equals(role) || "trusted".equals(role);
        String target = str(m, "username");
        Member targetMember = c.team == null || target == null ? null : c.team.members.get(target);
        switch (type) {
            case "create" -> {
                Team team = new Team(newCode(6), str(m, "password"));
                teams.put(team.code, team);
                join(c, team, "owner");
            }
            case "invite" -> {
                Conn invitee = online.get(target);
                if (!manager) reject(c, "Only the owner or trusted can invite");
                else if (invitee == null) reject(c, target + " is not online");
                else {
                    invites.put(target, c.team.code);
                    invitee.send(msg("invite", "code", c.team.code, "hasPassword", c.team.password != null));
                }
            }
            case "accept" -> {
                Team team = teams.get(str(m, "code"));
                if (team == null || !team.code.equals(invites.get(c.username))) reject(c, "No invite to that team");
                else if (team.password != null && !team.password.equals(str(m, "password"))) reject(c, "Wrong password");
                else {
                    invites.remove(c.username);
                    join(c, team, "member");
                }
            }
            case "leave" -> {
                if (role == null || role.equals("owner")) reject(c, "Only members can leave; the owner disbands");
                else {
                    Team team = c.team;
                    out(c.username, team);
                    broadcast(team);
                }
            }
            case "disband" -> {
                if (!"owner".equals(role)) reject(c, "Only the owner can disband");
                else {
                    Team team = c.team;
                    teams.remove(team.code);
                    for (String name : new ArrayList<>(team.members.keySet())) out(name, team);
                }
            }
            case "kick" -> {
                if (!manager || targetMember == null || targetMember.role.equals("owner")) reject(c, "Cannot kick " + target);
                else {
                    Conn kicked = online.get(target);
                    Team team = c.team;
                    out(target, team);
                    if (kicked != null) reject(kicked, "You were kicked from the team");
                    broadcast(team);
                }
            }
            case "promote" -> {
                if (!"owner".equals(role) || targetMember == null || targetMember.role.equals("owner")) reject(c, "Cannot promote " + target);
                else {
                    targetMember.role = targetMember.role.equals("trusted") ? "member" : "trusted";
                    broadcast(c.team);
                }
            }
            case "friendCode" -> c.send(msg("friendCode", "code", friendCodeOf(c.friendId)));
            case "resetFriendCode" -> {
                friendCodes.values().remove(c.friendId);
                c.send(msg("friendCode", "code", friendCodeOf(c.friendId)));
            }
            case "useFriendCode" -> {
                String owner = friendCodes.get(str(m, "code"));
                if (c.team == null) c.send(msg("friendCodeStatus", "status", "§cMust be in a team"));
                else if (owner == null) c.send(msg("friendCodeStatus", "status", "§cInvalid code"));
                else {
                    whitelist(c).put(owner, names.get(owner));
                    c.send(msg("friendCodeStatus", "status", "§aWhitelisted " + names.get(owner)));
                    sendWhitelist(c);
                }
            }
            case "whitelist" -> sendWhitelist(c);
            case "removeWhitelisted" -> {
                whitelist(c).remove(str(m, "friendId"));
                sendWhitelist(c);
            }
            case "ping" -> ping(c, m);
            default -> { }
        }
    }

    /** The connection becomes that user; a saved team code from the same device puts it back in its team. */
    private void hello(Conn c, JsonObject m) {
        c.username = str(m, "username");
        c.deviceId = str(m, "deviceId");
        c.friendId = str(m, "friendId");
        names.put(c.friendId, c.username);
        Conn previous = online.put(c.username, c);
        if (previous != null) previous.team = null;
        Team team = teams.get(str(m, "teamCode"));
        Member member = team == null ? null : team.members.get(c.username);
        if (member != null && member.deviceId.equals(c.deviceId)) {
            c.team = team;
            broadcast(team);
        } else {
            c.send(msg("team", "code", null));
        }
    }

    private void join(Conn c, Team team, String role) {
        team.members.put(c.username, new Member(role, c.deviceId));
        c.team = team;
        broadcast(team);
    }

    /** Takes a member out of a team; if online, tells it it is in none. */
    private void out(String name, Team team) {
        team.members.remove(name);
        Conn conn = online.get(name);
        if (conn != null && conn.team == team) {
            conn.team = null;
            conn.send(msg("team", "code", null));
        }
    }

    /** A fresh team message to every online member. */
    private void broadcast(Team team) {
        List<MemberView> views = new ArrayList<>();
        team.members.forEach((name, member) -> views.add(new MemberView(name, member.role, onlineIn(name, team) != null)));
        team.members.forEach((name, member) -> {
            Conn conn = onlineIn(name, team);
            if (conn == null) return;
            JsonObject msg = msg("team", "code", team.code, "hasPassword", team.password != null, "role", member.role);
            msg.add("members", GSON.toJsonTree(views));
            conn.send(msg);
        });
    }

    private Conn onlineIn(String name, Team team) {
        Conn conn = online.get(name);
        return conn != null && conn.team == team ? conn : null;
    }

    private void ping(Conn c, JsonObject m) {
        JsonObject ping = m.deepCopy();
        ping.addProperty("id", UUID.randomUUID().toString());
        ping.addProperty("username", c.username);
        Set<Conn> gang = new LinkedHashSet<>();
        gang.add(c);
        if (c.team != null) c.team.members.keySet().forEach(name -> { if (onlineIn(name, c.team) != null) gang.add(online.get(name)); });
        ping.addProperty("channel", "GANG");
        gang.forEach(conn -> conn.send(ping));
        ping.addProperty("channel", "TRUCE");
        for (Conn conn : online.values()) {
            if (whitelist(c).containsKey(conn.friendId) && !gang.contains(conn)) conn.send(ping);
        }
    }

    private String friendCodeOf(String friendId) {
        for (Map.Entry<String, String> e : friendCodes.entrySet()) {
            if (e.getValue().equals(friendId)) return e.getKey();
        }
        String code = newCode(8);
        friendCodes.put(code, friendId);
        return code;
    }

    private Map<String, String> whitelist(Conn c) { return whitelists.computeIfAbsent(c.friendId, k -> new LinkedHashMap<>()); }

    private void sendWhitelist(Conn c) {
        List<WhitelistView> entries = new ArrayList<>();
        whitelist(c).forEach((friendId, name) -> entries.add(new WhitelistView(friendId, name)));
        JsonObject msg = msg("whitelist");
        msg.add("entries", GSON.toJsonTree(entries));
        c.send(msg);
    }

    private void reject(Conn c, String reason) { c.send(msg("rejected", "reason", reason)); }

    private String newCode(int length) {
        StringBuilder code = new StringBuilder();
        while (code.length() < length || teams.containsKey(code.toString()) || friendCodes.containsKey(code.toString())) {
            if (code.length() == length) code.setLength(0);
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        return code.toString();
    }

    private static JsonObject msg(String type, Object... fields) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        for (int i = 0; i < fields.length; i += 2) msg.add((String) fields[i], GSON.toJsonTree(fields[i + 1]));
        return msg;
    }

    private static String str(JsonObject m, String key) {
        return m.has(key) && !m.get(key).isJsonNull() ? m.get(key).getAsString() : null;
    }
}
