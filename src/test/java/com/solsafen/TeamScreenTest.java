/*
 * Exercises the Team and Whitelist tabs through screen buttons and text fields. Peer connections
 * act as owners, invitees and friends. Each test checks both TEAM state and the rendered screen
 * text. Covered are creating with and without a password, declined and password-checked invites,
 * owner trust, demote, kick and disband, rejoining through the saved team code, friend codes with
 * their status messages, and the offline label when nothing listens.
 */
package com.solsafen;

import static com.solsafen.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solsafen.config.SolsaFenConfig;
import com.solsafen.network.TeamClient;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The Team and Whitelist tabs against the team server. */
class TeamScreenTest {

    @Test
    void createTeamWithAndWithoutPassword() {
        login("Ann");
        openScreen();
        press("Create Team");
        field().method_1852("secret");
        press("Create");
        tickUntil(TEAM::isInTeam);
        String text = screenText();
        // The lock mark follows the code only for a team with a password; after the passwordless
        // create below, the code is followed directly by the closing quote.
        assertTrue(text.contains("Code: §e" + TEAM.getTeamCode() + " §7[🔒]\""), text);
        assertTrue(text.contains("§eInvite Player") && text.contains("§cDisband") && text.contains("§aOnline"), text);

        // The first Disband opens a confirmation and the second confirms it.
        press("Disband");
        assertTrue(screenText().contains("Disband Team?"));
        press("Disband");
        tickUntil(() -> !TEAM.isInTeam());
        press("Create Team");
        press("Create");
        tickUntil(TEAM::isInTeam);
        assertTrue(screenText().contains("Code: §e" + TEAM.getTeamCode() + "\""));
    }

    @Test
    void inviteCanBeDeclinedAndNeedsThePassword() throws Exception {
        login("Cat");
        openScreen();
        try (Peer owner = new Peer("Dan")) {
            owner.send("{\"type\":\"create\",\"password\":\"pw\"}");
            String code = owner.await("team").get("code").getAsString();
            String invite = "{\"type\":\"invite\",\"username\":\"Cat\"}";
            press("Create Team");
            field().method_1852("mine");
            owner.send(invite);
            tickUntil(() -> screenText().contains("Team Invite!"));
            // An invite arriving while the create form is open replaces it, and the typed text is
            // not carried over.
            assertEquals("", field().method_1882());
            press("Cancel");
            assertTrue(screenText().contains("Not in a team"));

            owner.send(invite);
            tickUntil(() -> screenText().contains("This team requires a password"));
            field().method_1852("nope");
            // A wrong password keeps both the typed text and the invite, because only a team
            // message with a code clears pendingInviteCode.
            press("Accept");
            tickUntil(() -> screenText().contains("§cWrong password"));
            assertEquals("nope", field().method_1882());
            assertTrue(screenText().contains("Team Invite!"));
            field().method_1852("pw");
            press("Accept");
            tickUntil(TEAM::isInTeam);
            assertEquals("member", TEAM.getMyRole());
            assertNull(TEAM.getPendingInviteCode());
            assertTrue(screenText().contains("Code: §e" + code));
        }
    }

    @Test
    void ownerTrustsDemotesKicksAndDisbands() throws Exception {
        login("Eve");
        openScreen();
        press("Create Team");
        press("Create");
        tickUntil(TEAM::isInTeam);
        try (Peer fay = new Peer("Fay"); Peer gus = new Peer("Gus")) {
            for (Peer peer : new Peer[] {fay, gus}) {
                press("Invite Player");
                field().method_1852(peer.name);
                press("Send Invite");
                // Each peer accepts with the code from its own invite and waits for its team
                // update before the next invite.
                peer.send("{\"type\":\"accept\",\"code\":\"" + peer.await("invite").get("code").getAsString() + "\"}");
                peer.await("team");
            }
            tickUntil(() -> TEAM.getMembers().size() == 3);

            press("Trust");
            tickUntil(() -> "trusted".equals(role("Fay")));
            press("Demote");
            tickUntil(() -> "member".equals(role("Fay")));

            // The second Kick button is the one for Gus, as the rejected message to gus shows.
            buttons("Kick").get(1).method_25306();
            assertEquals("You were kicked from the team", gus.await("rejected").get("reason").getAsString());
            tickUntil(() -> role("Gus") == null);

            press("Disband");
            press("Disband");
            tickUntil(() -> !TEAM.isInTeam());
            // Reads Fay's team updates until one arrives without a code, which is the disband
            // notice.
            while (fay.await("team").has("code")) { }
        }
    }

    @Test
    void savedTeamCodeRejoinsUntilTheMemberLeaves() throws Exception {
        SolsaFenConfig cfg = SolsaFenConfig.getInstance();
        try (Peer owner = new Peer("Hal")) {
            login("Ivy");
            owner.send("{\"type\":\"create\"}");
            String code = owner.await("team").get("code").getAsString();
            owner.send("{\"type\":\"invite\",\"username\":\"Ivy\"}");
            tickUntil(() -> TEAM.getPendingInviteCode() != null);
            TEAM.acceptInvite(null);
            tickUntil(TEAM::isInTeam);
            // The code is saved under "singleplayer", the key SolsaFenClient uses when there is no
            // method_1558 value.
            assertEquals(code, cfg.getSavedTeamCode("singleplayer"));
            assertTrue(Files.readString(Path.of("config/solsafen.json")).contains(code));

            // Logging in again sends the saved code in the hello, and the team is back without a
            // new invite.
            login("Ivy");
            assertEquals(code, TEAM.getTeamCode());

            openScreen();
            press("Leave");
            assertTrue(screenText().contains("Leave Team?"));
            press("Leave");
            tickUntil(() -> !TEAM.isInTeam());
            // Leaving brings a team message with no code, which removes the saved entry.
            assertNull(cfg.getSavedTeamCode("singleplayer"));
        }
    }

    @Test
    void whitelistTabFriendCodes() throws Exception {
        login("Jo");
        try (Peer kim = new Peer("Kim")) {
            openScreen();
            press("Whitelist");
            press("[Show]");
            tickUntil(() -> TEAM.getMyFriendCode() != null);
            String oldCode = TEAM.getMyFriendCode();
            assertTrue(screenText().contains("§e" + oldCode));
            press("⧉ Copy");
            assertEquals(oldCode, CLIENT.field_1774.clipboard);
            field().method_1852("ABC");
            CLIENT.field_1755.method_25401(0, 0, 0, -1);
            assertEquals("ABC", field().method_1882());
            press("↺ Reset");
            // After a reset, the old code no longer redeems, as Kim's "Invalid code" shows.
            tickUntil(() -> !oldCode.equals(TEAM.getMyFriendCode()));

            kim.send("{\"type\":\"create\"}");
            kim.send("{\"type\":\"useFriendCode\",\"code\":\"" + oldCode + "\"}");
            assertEquals("§cInvalid code", kim.await("friendCodeStatus").get("status").getAsString());
            kim.send("{\"type\":\"friendCode\"}");
            String kimCode = kim.await("friendCode").get("code").getAsString();

            // Redeeming needs the redeemer to be in a team and ignores letter case, so Kim's code
            // in lowercase still whitelists Kim.
            useCode(kimCode, "§cMust be in a team");
            TEAM.createTeam(null);
            tickUntil(TEAM::isInTeam);
            useCode("NOPE2345", "§cInvalid code");
            useCode(kimCode.toLowerCase(), "§aWhitelisted Kim");
            tickUntil(() -> screenText().contains("\"§7Kim\""));
            press("X");
            tickUntil(() -> screenText().contains("§8None"));
        }
    }

    @Test
    void teamTabSaysOfflineWithoutServer() throws Exception {
        int closedPort;
        // The port is bound and then freed when the try closes, so nothing listens there and
        // connect fails quickly into its logged warning.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        useServer(closedPort);
        try {
            TEAM.connect("singleplayer");
            openScreen();
            assertTrue(screenText().contains("§cOffline"));
        } finally {
            useServer(SERVER.getPort());
        }
    }

    private static void useCode(String code, String status) {
        field().method_1852(code);
        buttons("Whitelist").get(1).method_25306();
        tickUntil(() -> status.equals(TEAM.getFriendCodeStatus()));
        assertTrue(screenText().contains(status));
    }

    private static String role(String name) {
        return TEAM.getMembers().stream().filter(m -> m.username.equals(name)).map(m -> m.role).findFirst().orElse(null);
    }
}
