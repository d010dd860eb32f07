/*
 * Builds and draws a three-tab settings screen (team management, ping display options and a
 * friend-code whitelist), with a fixed sidebar and a content panel centered in the window. Widgets
 * are not updated in place: each state change sets a field such as activeTab, teamView, a section
 * flag or picker state, then calls rebuildWidgets, which discards every widget and has the active
 * tab's builder create them again from that state plus TeamClient and SolsaFenConfig. Drawing runs
 * each frame in method_25394, which paints backgrounds and text for the same state, lets the
 * superclass draw the widgets, then paints the color palette overlays on top. Layout offsets are
 * written out separately in the build, render and click methods, so moving an element means
 * editing each place that positions it. The constructor points TeamClient's update callback at
 * rebuildWidgets, so team changes pushed from outside refresh the screen.
 */
package com.solsafen.screen;

import com.solsafen.config.SolsaFenConfig;
import com.solsafen.network.TeamClient;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;

public class CosmicPingsScreen extends class_437 {

    /**
     * Horizontal layout: the sidebar sits directly left of the content panel, and TOTAL_W is used
     * only to center the pair horizontally.
     */
    private static final int SIDEBAR_W   = 120;
    private static final int PANEL_W      = 360;
    private static final int TOTAL_W      = SIDEBAR_W + PANEL_W;   // 480
    /**
     * PANEL_H only seeds currentPanelH; method_25426 and rebuildWidgets both overwrite it from the
     * 280-based formula, so 340 is not the height that ends up drawn.
     */
    private static final int PANEL_H      = 340;
    /**
     * Panel height used for the background, the bottom-anchored buttons and the chat palette
     * position; it is 280 plus 80 while the color section is open and plus 44 while the chat
     * section is open, e.g. 280 + 80 + 44 = 404 with both open.
     */
    private int currentPanelH = PANEL_H;

    /**
     * ARGB values with an opaque top byte, handed directly to the fill and text calls in
     * method_25394 and its helpers.
     */
    private static final int ORANGE       = 0xFFFFAA00;
    private static final int ORANGE2      = 0xFFFF8800;
    private static final int DARK         = 0xFF0A0A0A;
    private static final int PANEL        = 0xFF111111;
    private static final int SIDEBAR      = 0xFF0D0D0D;
    private static final int SIDEBAR_BTN_ACTIVE = 0xFF1C1C1C;
    private static final int GRAY         = 0xFF777777;
    private static final int GOLD         = 0xFFFFD700;
    /**
     * Vertical step between member rows; buildTeamInTeam places buttons and renderTeamMain places
     * names with the same step, which keeps each button level with its name.
     */
    private static final int ROW_H        = 22;
    /**
     * Size of the scroll window over the other members; scrollOffset is clamped to the member
     * count minus this, never below zero.
     */
    private static final int MAX_VISIBLE_MEMBERS = 8;

    // ── Tabs ───────────────────────────────────────────────────────────────────
    private enum Tab { TEAM, CONFIG, WHITELIST }
    /**
     * Chooses which builder rebuildWidgets calls and which header and content method_25394 draws;
     * only the three sidebar buttons change it.
     */
    private Tab      activeTab = Tab.TEAM;
    /**
     * Team, invite and whitelist state is read from this instance each time the screen builds or
     * draws, so the screen keeps no copy beyond per-call filtered lists.
     */
    private final TeamClient team = TeamClient.getInstance();

    // ── Team tab states ────────────────────────────────────────────────────────
    private enum TeamView { MAIN, CREATE_PASSWORD, INVITE_IGN, CONFIRM_LEAVE, PENDING_INVITE }
    /**
     * Sub-view inside the Team tab; rebuildWidgets can override it, moving PENDING_INVITE to MAIN
     * once the player is in a team and forcing PENDING_INVITE while teamless with an invite
     * waiting.
     */
    private TeamView teamView  = TeamView.MAIN;
    /**
     * Bottom-line message for the Team tab; set after an invite is sent or from a rejection
     * reason, and cleared only by declining an invite. It is never null, so callers test isEmpty
     * directly.
     */
    private String   statusMessage = "";
    /**
     * Index of the first non-self member shown; clamped both in buildTeamInTeam and in the scroll
     * handler.
     */
    private int      scrollOffset  = 0;

    // ── Config ─────────────────────────────────────────────────────────────────
    private final SolsaFenConfig cfg = SolsaFenConfig.getInstance();

    /**
     * Kept as fields so the picker branch of buildConfigTab can disable them after they are built.
     */
    private class_357 textScaleSlider, lifetimeSlider, holdTimeSlider, volumeSlider;
    private class_4185 colorToggle;
    /**
     * Open state of the ping color editor; toggling it changes currentPanelH by 80, so the whole
     * panel shifts vertically on the next rebuild.
     */
    private boolean colorSectionOpen = false;
    // Color picker state
    private String  editingColor    = null;
    /**
     * Top-left corner of the 96-pixel-square ping palette (six 14-pixel cells plus 1-pixel gaps is
     * 90, plus 6 for the border padding); buildPaletteButtons, drawColorPicker and mouseClicked
     * all derive cell positions from it, so they agree only while they share this origin.
     */
    private int     colorPickerX, colorPickerY;
    // Stored palette buttons so we can reliably disable/re-enable them
    private class_4185[] swatchButtons   = new class_4185[5];
    private class_4185   colorResetButton;
    /**
     * One button per PALETTE entry, created only on builds where a ping color is being edited.
     */
    private class_4185[] paletteButtons  = new class_4185[36];
    // Chat message styling state
    private class_4185 chatToggle;
    /**
     * Open state of the chat styling section; adds 44 to currentPanelH and shows the Coord Color
     * and Bold buttons.
     */
    private boolean      chatSectionOpen     = false;
    private class_4185 chatCoordBoldBtn;
    private class_4185 chatCoordColorBtn;
    /**
     * One button per PALETTE entry for the chat coordinate color, created only while
     * editingChatCoordColor is set.
     */
    private class_4185[] chatPaletteButtons = new class_4185[36];
    /**
     * True while the chat coordinate palette is open; mouseClicked checks it before the ping
     * picker, so this palette takes clicks first.
     */
    private boolean        editingChatCoordColor = false;
    /**
     * The Coord Color handler writes these, but buildChatPaletteButtons overwrites them on every
     * build while the palette is open, so drawing and hit tests use its centered, bottom-anchored
     * spot.
     */
    private int            chatPickerX, chatPickerY;
    /**
     * The labels double as keys: getColorValue and setColorValue switch on these exact strings and
     * index i positions the i-th swatch, so renaming one means renaming its switch cases too.
     */
    private static final String[] COLOR_NAMES = {"IGN","Distance","HP Full","HP Half","HP Low"};

    // Palette: 6 cols x 6 rows of preset colors
    private static final int[] PALETTE = {
        0xFFFFFF, 0xAAAAAA, 0x888888, 0x555555, 0x222222, 0x000000,
        0xFF5555, 0xFFAA00, 0xFFFF55, 0x55FF55, 0x55FFFF, 0x5555FF,
        0xFF0000, 0xFF6600, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF,
        0xAA0000, 0xAA4400, 0xAAAA00, 0x00AA00, 0x00AAAA, 0x0000AA,
        0x550000, 0x552200, 0x555500, 0x005500, 0x005555, 0x000055,
        0xFFCCCC, 0xFFDDAA, 0xFFFFCC, 0xCCFFCC, 0xCCFFFF, 0xCCCCFF
    };

    /**
     * Shared text field for whichever team sub-view needs one (password or username); null when
     * the current view has none, which the button handlers check before reading it.
     */
    private class_342 inputField;

    /**
     * Whether the player's own friend code is shown or masked on the Whitelist tab.
     */
    private boolean friendCodeVisible = false;
    private class_342 friendCodeInput;
    /**
     * First whitelist row shown; the list shows six rows at a time.
     */
    private int wlScrollOffset = 0;
    /**
     * Limits buildWhitelistTab to one whitelist request per visit to the tab: each sidebar button
     * clears it, while rebuilds from within the tab leave it set.
     */
    private boolean wlListRequested = false;

    /**
     * panelLeft is computed only in method_25426, while rebuildWidgets recomputes panelTop and
     * sideLeft because the height can change. For a width of 854, panelLeft is 427 - 240 + 120 =
     * 307 and sideLeft is 187.
     */
    private int panelLeft, panelTop, sideLeft;

    /**
     * Screen restored by the close button.
     */
    private final class_437 parent;

    /**
     * Row pitch of the config tab; slider placement in buildConfigTab and the label bands in
     * renderConfigContent step by the same 36 so each slider lands inside its band.
     */
    private static final int ROW_H_CFG = 36;
    /**
     * Width and height of the config sliders and toggles, centered on the panel at wx = center -
     * 110.
     */
    private static final int W_W = 220;
    private static final int W_H = 16;

    /**
     * Replaces whatever update callback TeamClient held with this screen's rebuildWidgets, so
     * pushed team changes rebuild these widgets.
     */
    public CosmicPingsScreen(class_437 parent) {
        super(class_2561.method_43470("CosmicPings"));
        this.parent = parent;
        // Register live refresh so team updates rebuild the UI
        TeamClient.getInstance().setOnUpdate(this::rebuildWidgets);
    }

    /**
     * Computes layout for the current window size, then builds the widgets; panelLeft is derived
     * only here, so any change in window width reaches the layout only when this runs.
     */
    @Override
    protected void method_25426() {
        // Same formula as in rebuildWidgets; computing it here lets panelTop below use the right
        // height for the first build.
        currentPanelH = 280 + (colorSectionOpen ? 80 : 0) + (chatSectionOpen ? 44 : 0);
        // Half the window width minus half the combined width gives the sidebar's left edge;
        // adding SIDEBAR_W moves to the panel's left edge.
        panelLeft  = this.field_22789 / 2 - TOTAL_W / 2 + SIDEBAR_W;
        panelTop   = this.field_22790 / 2 - currentPanelH / 2;
        sideLeft   = panelLeft - SIDEBAR_W;
        // If there's a pending invite on open, go straight to pending view
        if (team.getPendingInviteCode() != null && !team.isInTeam()) {
            teamView = TeamView.PENDING_INVITE;
        }
        rebuildWidgets();
    }

    /**
     * Central refresh called by initialization, every button, the scroll and click handlers and
     * the TeamClient callback. It reconciles teamView with team state, consumes any rejection
     * reason, recomputes height-dependent layout, saves field text, discards all widgets, re-adds
     * the sidebar and close buttons, lets the active tab's builder add the rest, and finally
     * writes the saved text into the new fields.
     */
    private void rebuildWidgets() {
        // Captured before the reconciliation below so typed text is carried over only when the
        // view stays the same; this keeps a password typed in one view out of a field created for
        // another.
        TeamView shownView = teamView;
        // Auto-react to team state changes
        if (team.isInTeam() && teamView == TeamView.PENDING_INVITE) {
            teamView = TeamView.MAIN;
        } else if (!team.isInTeam() && team.getPendingInviteCode() != null) {
            teamView = TeamView.PENDING_INVITE;
        }
        // Surface any rejection reason
        String rejected = team.getRejectedReason();
        // Consumed once: clearing it in TeamClient keeps later rebuilds from showing the same
        // reason again, and it replaces any earlier statusMessage.
        if (rejected != null) {
            statusMessage = "§c" + rejected;
            team.clearRejectedReason();
        }
        // Recalculate panel size based on what's open
        currentPanelH = 280 + (colorSectionOpen ? 80 : 0) + (chatSectionOpen ? 44 : 0);
        // With a window height of 480 and both sections closed, panelTop = 240 - 140 = 100.
        panelTop = this.field_22790 / 2 - currentPanelH / 2;
        sideLeft = panelLeft - SIDEBAR_W;
        // Keep what is typed across the rebuild, unless the view changed under it
        String typed = inputField != null && teamView == shownView ? inputField.method_1882() : "";
        // Restored only if the new build creates friendCodeInput again, so leaving the Whitelist
        // tab drops the text: the field is null on the next rebuild.
        String typedCode = friendCodeInput != null ? friendCodeInput.method_1882() : "";
        // Runs before any widget is added back; the references are nulled next so the builders
        // start from null and the restore step only touches fields created in this build.
        method_37067();
        inputField = null;
        friendCodeInput = null;

        // ── Sidebar tabs ─────────────────────────────────────────────────────
        method_37063(class_4185.method_46430(class_2561.method_43470("  Team"), btn -> {
            activeTab = Tab.TEAM;
            // Clearing the flag makes the next Whitelist build request a fresh list.
            wlListRequested = false;
            rebuildWidgets();
        }).method_46434(sideLeft, panelTop + 56, SIDEBAR_W, 24).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("  Config"), btn -> {
            activeTab = Tab.CONFIG;
            wlListRequested = false;
            rebuildWidgets();
        }).method_46434(sideLeft, panelTop + 84, SIDEBAR_W, 24).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("  Whitelist"), btn -> {
            activeTab = Tab.WHITELIST;
            wlListRequested = false;
            rebuildWidgets();
        }).method_46434(sideLeft, panelTop + 112, SIDEBAR_W, 24).method_46431());

        // Close button
        method_37063(class_4185.method_46430(class_2561.method_43470("✕"),
                        btn -> class_310.method_1551().method_1507(parent))
                .method_46434(panelLeft + PANEL_W - 18, panelTop + 4, 14, 14).method_46431());

        // ── Tab content ───────────────────────────────────────────────────────
        if (activeTab == Tab.TEAM) {
            // Exactly one builder runs, so widgets of other tabs never coexist with this tab's
            // widgets.
            buildTeamTab();
        } else if (activeTab == Tab.CONFIG) {
            buildConfigTab();
        } else {
            buildWhitelistTab();
        }
        // Runs after the builder so the saved text lands in the freshly created field rather than
        // the discarded one.
        if (inputField != null) inputField.method_1852(typed);
        if (friendCodeInput != null) friendCodeInput.method_1852(typedCode);
    }

    // ── TEAM TAB ──────────────────────────────────────────────────────────────
    private void buildTeamTab() {
        // MAIN splits on membership; the other views are entered only through buttons or the
        // reconciliation in rebuildWidgets.
        switch (teamView) {
            case MAIN -> {
                if (!team.isInTeam()) buildTeamNoTeam();
                else buildTeamInTeam();
            }
            case CREATE_PASSWORD -> buildTeamCreatePassword();
            case INVITE_IGN      -> buildTeamInviteIGN();
            case CONFIRM_LEAVE   -> buildTeamConfirmLeave();
            case PENDING_INVITE  -> buildTeamPendingInvite();
        }
    }

    /**
     * A teamless player in MAIN gets a single button that opens the password step.
     */
    private void buildTeamNoTeam() {
        int cx = panelLeft + PANEL_W / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("Create Team"), btn -> {
            teamView = TeamView.CREATE_PASSWORD;
            rebuildWidgets();
        }).method_46434(cx - 90, panelTop + 160, 180, 20).method_46431());
    }

    /**
     * Builds the create step: an optional password field of up to 32 characters plus Create and
     * Back.
     */
    private void buildTeamCreatePassword() {
        int cx = panelLeft + PANEL_W / 2;
        inputField = new class_342(field_22793, cx - 90, panelTop + 155, 180, 20,
                class_2561.method_43470("Password"));
        inputField.method_1880(32);
        inputField.method_47404(class_2561.method_43470("Team password (optional)..."));
        method_37063(inputField);

        method_37063(class_4185.method_46430(class_2561.method_43470("Create"), btn -> {
            // An empty field sends null rather than an empty string, so no password is passed.
            team.createTeam(inputField != null && !inputField.method_1882().isEmpty()
                    ? inputField.method_1882() : null);
            // The view returns to MAIN right away; the team list appears once TeamClient's state
            // changes and a rebuild runs.
            teamView = TeamView.MAIN;
            rebuildWidgets();
        }).method_46434(cx - 90, panelTop + 183, 86, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), btn -> {
            teamView = TeamView.MAIN;
            rebuildWidgets();
        }).method_46434(cx + 4, panelTop + 183, 86, 20).method_46431());
    }

    /**
     * Builds the invite step with a username field capped at 16 characters.
     */
    private void buildTeamInviteIGN() {
        int cx = panelLeft + PANEL_W / 2;
        inputField = new class_342(field_22793, cx - 90, panelTop + 155, 180, 20,
                class_2561.method_43470("IGN"));
        inputField.method_1880(16);
        inputField.method_47404(class_2561.method_43470("Player username..."));
        method_37063(inputField);

        method_37063(class_4185.method_46430(class_2561.method_43470("Send Invite"), btn -> {
            // Blank input skips the request and just returns to MAIN; otherwise the trimmed text
            // is used for both the invite and the status line.
            if (inputField != null && !inputField.method_1882().isEmpty()) {
                team.invitePlayer(inputField.method_1882().trim());
                statusMessage = "Invite sent to " + inputField.method_1882().trim();
            }
            teamView = TeamView.MAIN;
            rebuildWidgets();
        }).method_46434(cx - 90, panelTop + 183, 118, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), btn -> {
            teamView = TeamView.MAIN;
            rebuildWidgets();
        }).method_46434(cx + 32, panelTop + 183, 58, 20).method_46431());
    }

    /**
     * Confirmation step: the first button disbands for an owner and leaves otherwise.
     */
    private void buildTeamConfirmLeave() {
        int cx = panelLeft + PANEL_W / 2;
        // Role is checked when the view is built, so the label and action stay fixed until the
        // next rebuild.
        boolean isOwner = "owner".equals(team.getMyRole());
        method_37063(class_4185.method_46430(class_2561.method_43470("§c" + (isOwner ? "Disband" : "Leave")), btn -> {
            if (isOwner) team.disbandTeam();
            else team.leaveTeam();
            teamView = TeamView.MAIN;
            rebuildWidgets();
        }).method_46434(cx - 95, panelTop + 185, 90, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), btn -> {
            teamView = TeamView.MAIN;
            rebuildWidgets();
        }).method_46434(cx + 5, panelTop + 185, 90, 20).method_46431());
    }

    /**
     * Shows a password field only when the invite needs one and moves the buttons from panelTop +
     * 170 down to + 198 to make room.
     */
    private void buildTeamPendingInvite() {
        int cx = panelLeft + PANEL_W / 2;
        if (team.pendingInviteHasPassword()) {
            inputField = new class_342(field_22793, cx - 90, panelTop + 170, 180, 20,
                    class_2561.method_43470("Password"));
            inputField.method_1880(32);
            inputField.method_47404(class_2561.method_43470("Enter team password..."));
            method_37063(inputField);
        }
        int btnY = panelTop + (team.pendingInviteHasPassword() ? 198 : 170);
        // Accept does not change teamView; the switch back to MAIN comes from rebuildWidgets once
        // isInTeam turns true. With no password field it sends null.
        method_37063(class_4185.method_46430(class_2561.method_43470("§aAccept"), btn ->
                team.acceptInvite(inputField != null ? inputField.method_1882() : null))
                .method_46434(cx - 93, btnY, 90, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("§cCancel"), btn -> {
            // Declining resets the view and clears statusMessage, so an old rejection reason is
            // not shown afterwards.
            team.declineInvite();
            teamView = TeamView.MAIN;
            statusMessage = "";
            rebuildWidgets();
        }).method_46434(cx + 3, btnY, 90, 20).method_46431());
    }

    /**
     * Builds per-member buttons for everyone but the player, inside the scroll window, plus Invite
     * and Leave/Disband at the panel bottom.
     */
    private void buildTeamInTeam() {
        List<TeamClient.MemberInfo> members = team.getMembers();
        // Owners and trusted members may kick and invite; only owners may trust or demote.
        boolean canManage = "owner".equals(team.getMyRole()) || "trusted".equals(team.getMyRole());
        boolean isOwner   = "owner".equals(team.getMyRole());
        // Filter out yourself — already shown at the top of the list
        List<TeamClient.MemberInfo> others = members.stream()
                .filter(m -> !m.username.equals(team.getTeamUsername()))
                .collect(Collectors.toList());
        // With 11 other members maxScroll is 11 - 8 = 3; clamping here keeps the window valid when
        // the list shrinks between rebuilds.
        int maxScroll = Math.max(0, others.size() - MAX_VISIBLE_MEMBERS);
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // Rows start one ROW_H below panelTop + 76 because renderTeamMain pins the player's own
        // row there.
        int rowY = panelTop + 76 + ROW_H;
        int visEnd = Math.min(others.size(), scrollOffset + MAX_VISIBLE_MEMBERS);
        for (int mi = scrollOffset; mi < visEnd; mi++) {
            TeamClient.MemberInfo m = others.get(mi);
            // Buttons are laid out leftward from this edge: Mute 46 wide at the edge, Kick 42 wide
            // ending 48 from it, Trust or Demote 50 wide ending 96 from it.
            int btnRight = panelLeft + PANEL_W - 12;
            boolean muted = team.isMuted(m.username);
            method_37063(class_4185.method_46430(
                    class_2561.method_43470(muted ? "§aUnmute" : "§7Mute"), btn -> {
                team.toggleMute(m.username);
                rebuildWidgets();
            }).method_46434(btnRight - 46, rowY, 46, 16).method_46431());

            // Kick button — shown for owners and trusted on non-owner members
            if (canManage && !"owner".equals(m.role)) {
                // The kick handler does not rebuild, so the row stays until a later rebuild.
                method_37063(class_4185.method_46430(class_2561.method_43470("§cKick"), btn ->
                        team.kick(m.username)
                ).method_46434(btnRight - 94, rowY, 42, 16).method_46431());
            }

            // The label follows the member's current role, and the same promote call backs both
            // the Trust and Demote labels.
            if (isOwner) {
                method_37063(class_4185.method_46430(
                        class_2561.method_43470("trusted".equals(m.role) ? "§eDemote" : "§aTrust"), btn ->
                        team.promote(m.username)
                ).method_46434(btnRight - 146, rowY, 50, 16).method_46431());
            }
            // Advances in step with the name rows drawn by renderTeamMain.
            rowY += ROW_H;
        }

        // Invite button — bottom left
        if (canManage) {
            method_37063(class_4185.method_46430(class_2561.method_43470("§eInvite Player"), btn -> {
                teamView = TeamView.INVITE_IGN;
                rebuildWidgets();
            }).method_46434(panelLeft + 10, panelTop + currentPanelH - 36, 120, 18).method_46431());
        }

        // Leave/Disband — bottom right
        method_37063(class_4185.method_46430(
                class_2561.method_43470(isOwner ? "§cDisband" : "§cLeave"), btn -> {
            // Leaving goes through the confirmation view rather than acting immediately.
            teamView = TeamView.CONFIRM_LEAVE;
            rebuildWidgets();
        }).method_46434(panelLeft + PANEL_W - 90, panelTop + currentPanelH - 36, 80, 18).method_46431());
    }

    // ── CONFIG TAB ────────────────────────────────────────────────────────────
    private void buildConfigTab() {
        // Builds four sliders in 36-pixel rows from panelTop + 36, then the collapsible ping color
        // and chat sections; each slider sits 18 pixels below its row top, under the label drawn
        // by renderConfigContent.
        int cx = panelLeft + PANEL_W / 2;
        int wx = cx - (W_W / 2);
        int row = panelTop + 36;

        // Scale spans 0.5 to 3.0: a stored 1.0 starts at (1.0 - 0.5) / 2.5 = 0.2, and 0.2 maps
        // back to 0.5 + 0.2 * 2.5 = 1.0.
        textScaleSlider = new class_357(wx, row + W_H + 2, W_W, W_H,
                class_2561.method_43470("Ping Text Size: " + String.format("%.1fx", cfg.getTextScale())),
                (cfg.getTextScale() - 0.5f) / 2.5f) {
            // Uses the same mapping as the setter below so the label always shows the value being
            // stored.
            protected void method_25346() {
                method_25355(class_2561.method_43470("Ping Text Size: " + String.format("%.1fx", 0.5f + (float) field_22753 * 2.5f)));
            }
            // The config is written on every change, not when the screen closes.
            protected void method_25344() { cfg.setTextScale(0.5f + (float) field_22753 * 2.5f); }
        };
        row += ROW_H_CFG;

        // Duration spans 1 to 60 seconds: 30 seconds starts at 29 / 59, about 0.4915, and 1 +
        // round(0.4915 * 59) gives back 30.
        lifetimeSlider = new class_357(wx, row + W_H + 2, W_W, W_H,
                class_2561.method_43470("Ping Duration: " + cfg.getPingLifetimeSeconds() + "s"),
                (cfg.getPingLifetimeSeconds() - 1) / 59.0) {
            protected void method_25346() {
                method_25355(class_2561.method_43470("Ping Duration: " + (1 + (int) Math.round(field_22753 * 59)) + "s"));
            }
            protected void method_25344() { cfg.setPingLifetimeSeconds(1 + (int) Math.round(field_22753 * 59)); }
        };
        row += ROW_H_CFG;

        // Hold time spans 100 to 1000 ms: 400 ms starts at 300 / 900, about 0.333, and 100 +
        // round(0.333 * 900) gives 400.
        holdTimeSlider = new class_357(wx, row + W_H + 2, W_W, W_H,
                class_2561.method_43470("Hold Time: " + cfg.getHoldTimeMs() + "ms"),
                (cfg.getHoldTimeMs() - 100) / 900.0) {
            protected void method_25346() {
                method_25355(class_2561.method_43470("Hold Time: " + (100 + (int) Math.round(field_22753 * 900)) + "ms"));
            }
            protected void method_25344() { cfg.setHoldTimeMs(100 + (int) Math.round(field_22753 * 900)); }
        };
        row += ROW_H_CFG;

        // Volume spans 0 to 3, labelled as 0 to 300 percent: a stored 1.0 starts at 1 / 3 and
        // shows 100%.
        volumeSlider = new class_357(wx, row + W_H + 2, W_W, W_H,
                class_2561.method_43470("Ping Volume: " + Math.round(cfg.getPingSoundVolume() * 100) + "%"),
                cfg.getPingSoundVolume() / 3.0) {
            protected void method_25346() {
                method_25355(class_2561.method_43470("Ping Volume: " + Math.round(field_22753 * 3 * 100) + "%"));
            }
            protected void method_25344() { cfg.setPingSoundVolume((float)(field_22753 * 3)); }
        };
        row += ROW_H_CFG;

        // Ping Colors section header (clickable to expand)
        colorToggle = class_4185.method_46430(
                class_2561.method_43470((colorSectionOpen ? "▼" : "▶") + " Ping Colors"), btn -> {
            // Clearing editingColor means reopening the section never starts with the palette
            // already open.
            colorSectionOpen = !colorSectionOpen;
            editingColor = null;
            rebuildWidgets();
        }).method_46434(wx, row + W_H + 2, W_W, W_H).method_46431();

        // Widgets are added only after all are created, in visual order from top to bottom.
        method_37063(textScaleSlider);
        method_37063(lifetimeSlider);
        method_37063(holdTimeSlider);
        method_37063(volumeSlider);
        method_37063(colorToggle);

        // Edit buttons for the 5 ping colors
        if (colorSectionOpen) {
            // The color section begins one row below the toggle; swatches sit 10 pixels into it.
            int colorRow = row + ROW_H_CFG;
            int swatchSize = 14;
            int btnW       = 44;
            int btnH       = 14;
            // Five columns of 68 pixels take 340 of the panel's 360, starting 10 from the left
            // edge.
            int colW       = 68;   // width of one color slot
            int startX     = panelLeft + 10;
            int sy         = colorRow + 10;

            for (int i = 0; i < 5; i++) {
                final int idx  = i;
                // Column 2 centers at panelLeft + 10 + 136 + 34 = panelLeft + 180, the panel's
                // midline.
                int swatchCx   = startX + i * colW + colW / 2;
                int editY      = sy + swatchSize + 8;
                int editX      = swatchCx - btnW / 2;

                // Clicking the Edit button of the color already being edited closes the palette;
                // any other opens it for that color.
                swatchButtons[i] = class_4185.method_46430(class_2561.method_43470("Edit"), btn -> {
                    if (COLOR_NAMES[idx].equals(editingColor)) {
                        editingColor = null;
                    } else {
                        editingColor = COLOR_NAMES[idx];
                        // 6 cells of 15 plus 6 pixels of padding gives 96 in each direction.
                        int pickerW = 6 * 15 + 6;
                        int pickerH = 6 * 15 + 6;
                        // Keeps the palette inside the window and no further left than panelLeft +
                        // 4. For column 0, swatchCx - 48 = panelLeft - 4, so the max pushes it to
                        // panelLeft + 4.
                        colorPickerX = Math.min(swatchCx - pickerW / 2, field_22789 - pickerW - 4);
                        colorPickerX = Math.max(panelLeft + 4, colorPickerX);
                        colorPickerY = editY - pickerH - 6;
                        // The palette goes above the button unless that would reach into the
                        // 36-pixel header, in which case it drops below the button.
                        if (colorPickerY < panelTop + 36) colorPickerY = editY + btnH + 4;
                    }
                    rebuildWidgets();
                }).method_46434(editX, editY, btnW, btnH).method_46431();
                method_37063(swatchButtons[i]);
            }

            // Reset colors button — at the bottom of the color section
            int colorSectionBottom = row + ROW_H_CFG + 62;
            // Reset restores the color defaults through the config, and the rebuild shows the new
            // swatch colors.
            colorResetButton = class_4185.method_46430(class_2561.method_43470("Reset Colors"), btn -> {
                cfg.resetColors(); rebuildWidgets();
            }).method_46434(cx - 50, colorSectionBottom, 100, 16).method_46431();
            method_37063(colorResetButton);

            // When picker is open, disable ALL buttons so only the palette is clickable
            if (editingColor != null) {
                // The same flag is cleared on every config widget built above, so while the
                // palette is open its cells are the only config buttons built here with it left
                // on.
                if (textScaleSlider != null) textScaleSlider.field_22763 = false;
                if (lifetimeSlider   != null) lifetimeSlider.field_22763   = false;
                if (holdTimeSlider   != null) holdTimeSlider.field_22763   = false;
                if (volumeSlider     != null) volumeSlider.field_22763     = false;
                if (colorToggle      != null) colorToggle.field_22763      = false;
                if (colorResetButton != null) colorResetButton.field_22763  = false;
                for (class_4185 b : swatchButtons) { if (b != null) b.field_22763 = false; }
                // Palette swatches (36 × 14px with 1px gap, 6 cols × 6 rows)
                buildPaletteButtons();
            }
        }

        // ── Chat Message section ──────────────────────────────────────────────
        int chatRow = row + ROW_H_CFG + (colorSectionOpen ? 80 : 0);
        // Placed below the color section, shifted 80 further down when it is open, matching the
        // extra height in currentPanelH.
        chatToggle = class_4185.method_46430(
                class_2561.method_43470((chatSectionOpen ? "▼" : "▶") + " Chat Message"), btn -> {
            // Closing or opening the section also closes the chat palette.
            chatSectionOpen = !chatSectionOpen;
            editingChatCoordColor = false;
            rebuildWidgets();
        }).method_46434(wx, chatRow + W_H + 2, W_W, W_H).method_46431();
        method_37063(chatToggle);

        if (chatSectionOpen) {
            // The two buttons sit one row below the toggle, each 108 wide with a 2-pixel gap from
            // the toggle's left edge.
            int cr = chatRow + ROW_H_CFG;
            int halfW = 108;

            // The position set here is replaced by buildChatPaletteButtons in the rebuild that
            // follows.
            chatCoordColorBtn = class_4185.method_46430(class_2561.method_43470("Coord Color"), btn -> {
                editingChatCoordColor = !editingChatCoordColor;
                chatPickerX = Math.max(panelLeft + 4, wx - 48);
                chatPickerY = cr + W_H + 4;
                rebuildWidgets();
            }).method_46434(wx, cr + W_H + 2, halfW, W_H).method_46431();
            method_37063(chatCoordColorBtn);

            // Bold state is read from the config for the label each build, so the label changes
            // only through the rebuild in its handler.
            chatCoordBoldBtn = class_4185.method_46430(
                    class_2561.method_43470("Bold: " + (cfg.isChatCoordBold() ? "ON" : "OFF")), btn -> {
                cfg.setChatCoordBold(!cfg.isChatCoordBold());
                rebuildWidgets();
            }).method_46434(wx + 110 + 2, cr + W_H + 2, halfW, W_H).method_46431();
            method_37063(chatCoordBoldBtn);
        }

        // Chat coord palette picker — disable all other buttons while open
        if (editingChatCoordColor) {
            // Disables the chat controls and the color toggle before the palette cells are added,
            // leaving the cells as the buttons to use.
            if (chatToggle      != null) chatToggle.field_22763      = false;
            if (colorToggle     != null) colorToggle.field_22763     = false;
            if (chatCoordColorBtn != null) chatCoordColorBtn.field_22763 = false;
            if (chatCoordBoldBtn  != null) chatCoordBoldBtn.field_22763  = false;
            buildChatPaletteButtons();
        }
    }

    /** 6×6 palette for chat coord color, anchored at the bottom of the panel. */
    private void buildChatPaletteButtons() {
        // Centers a 96-pixel palette on the panel and anchors it 4 above the bottom: x = panelLeft
        // + 180 - 48 = panelLeft + 132, y = panelTop + currentPanelH - 100.
        int cellSize = 14; int cols = 6; int rows = 6;
        chatPickerX = Math.max(panelLeft + 4, panelLeft + PANEL_W / 2 - (cols * (cellSize + 1) + 6) / 2);
        chatPickerY = panelTop + currentPanelH - (rows * (cellSize + 1) + 6) - 4;
        for (int i = 0; i < PALETTE.length; i++) {
            final int idx = i;
            int col = i % cols; int row = i / cols;
            int cellX = chatPickerX + 3 + col * (cellSize + 1);
            int cellY = chatPickerY + 3 + row * (cellSize + 1);
            // Cells have empty labels; drawChatColorPicker paints their colors on top after the
            // widgets are drawn.
            chatPaletteButtons[i] = class_4185.method_46430(class_2561.method_43470(""), btn -> {
                cfg.setChatCoordColor(PALETTE[idx]);
                editingChatCoordColor = false;
                rebuildWidgets();
            }).method_46434(cellX, cellY, cellSize, cellSize).method_46431();
            method_37063(chatPaletteButtons[i]);
        }
    }

    /** 6 cols × 6 rows of invisible buttons covering the popup palette area. */
    private void buildPaletteButtons() {
        // Lays a cell button over each palette square using the same origin and 15-pixel pitch as
        // drawColorPicker.
        int cellSize = 14; int cols = 6;
        for (int i = 0; i < PALETTE.length; i++) {
            final int idx  = i;
            int col  = i % cols;
            int row  = i / cols;
            // Index 7 is column 1, row 1, so its cell sits at colorPickerX + 18, colorPickerY +
            // 18.
            int cellX = colorPickerX + 3 + col * (cellSize + 1);
            int cellY = colorPickerY + 3 + row * (cellSize + 1);
            paletteButtons[i] = class_4185.method_46430(class_2561.method_43470(""), btn -> {
                // editingColor is read before being cleared, since it names which config color to
                // set.
                setColorValue(editingColor, PALETTE[idx]);
                editingColor = null;
                rebuildWidgets();
            }).method_46434(cellX, cellY, cellSize, cellSize).method_46431();
            method_37063(paletteButtons[i]);
        }
    }

    // ── RENDER ────────────────────────────────────────────────────────────────
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Draws in a fixed order: screen dim, border, accent, sidebar, active-tab highlight, panel
        // background, tab content, widgets via the superclass, then palette overlays, so each
        // later layer covers the earlier ones.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0x88000000);

        // Outer border
        ctx.method_25294(sideLeft - 1, panelTop - 1, panelLeft + PANEL_W + 1, panelTop + currentPanelH + 1, 0xFF000000);

        // Top orange accent
        ctx.method_25294(sideLeft, panelTop - 1, panelLeft + PANEL_W, panelTop, ORANGE);

        // Sidebar bg
        ctx.method_25294(sideLeft, panelTop, panelLeft, panelTop + currentPanelH, SIDEBAR);

        // Sidebar header
        ctx.method_25294(sideLeft, panelTop, panelLeft, panelTop + 52, PANEL);
        ctx.method_25294(sideLeft, panelTop + 51, panelLeft, panelTop + 52, 0xFF1A1A1A);
        ctx.method_27535(this.field_22793,
                class_2561.method_43470("§6§lCosmicPings"), sideLeft + 8, panelTop + 10, ORANGE);
        ctx.method_27535(this.field_22793,
                class_2561.method_43470("§7community.example/invite"), sideLeft + 8, panelTop + 22, 0xFF666666);

        // Sidebar buttons — draw orange accent on active tab
        int teamBtnY   = panelTop + 56;
        int configBtnY = panelTop + 84;
        int wlBtnY     = panelTop + 112;
        // Highlight offsets match the sidebar button positions in rebuildWidgets.
        if (activeTab == Tab.TEAM) {
            ctx.method_25294(sideLeft, teamBtnY, panelLeft, teamBtnY + 24, SIDEBAR_BTN_ACTIVE);
            ctx.method_25294(sideLeft, teamBtnY, sideLeft + 3, teamBtnY + 24, ORANGE);
        } else if (activeTab == Tab.CONFIG) {
            ctx.method_25294(sideLeft, configBtnY, panelLeft, configBtnY + 24, SIDEBAR_BTN_ACTIVE);
            ctx.method_25294(sideLeft, configBtnY, sideLeft + 3, configBtnY + 24, ORANGE);
        } else {
            ctx.method_25294(sideLeft, wlBtnY, panelLeft, wlBtnY + 24, SIDEBAR_BTN_ACTIVE);
            ctx.method_25294(sideLeft, wlBtnY, sideLeft + 3, wlBtnY + 24, ORANGE);
        }

        // Divider between sidebar and panel
        ctx.method_25294(panelLeft - 1, panelTop, panelLeft, panelTop + currentPanelH, 0xFF1E1E1E);

        // Main panel
        ctx.method_25294(panelLeft, panelTop, panelLeft + PANEL_W, panelTop + currentPanelH, DARK);
        // Header band 36 pixels tall with a 1-pixel divider along its lower edge.
        ctx.method_25294(panelLeft, panelTop, panelLeft + PANEL_W, panelTop + 36, PANEL);
        ctx.method_25294(panelLeft, panelTop + 35, panelLeft + PANEL_W, panelTop + 36, 0xFF1A1A1A);

        // Panel header
        if (activeTab == Tab.TEAM) {
            ctx.method_27535(this.field_22793, class_2561.method_43470("§lTeam"),
                    panelLeft + 12, panelTop + 12, ORANGE);
            // Connection text is right-aligned by measuring its width, leaving 24 pixels for the
            // close button.
            String connStr = team.isConnected() ? "§aOnline" : "§cOffline";
            ctx.method_27535(this.field_22793, class_2561.method_43470(connStr),
                    panelLeft + PANEL_W - this.field_22793.method_1727(connStr) - 24,
                    panelTop + 14, 0xFFFFFFFF);
            renderTeamContent(ctx, mx, my);
        } else if (activeTab == Tab.CONFIG) {
            ctx.method_27535(this.field_22793, class_2561.method_43470("§lConfig"),
                    panelLeft + 12, panelTop + 12, ORANGE);
            renderConfigContent(ctx, mx, my, delta);
        } else {
            ctx.method_27535(this.field_22793, class_2561.method_43470("§lWhitelist"),
                    panelLeft + 12, panelTop + 12, ORANGE);
            renderWhitelistContent(ctx, mx, my);
        }

        // Widgets are drawn here, so everything painted before appears beneath them.
        super.method_25394(ctx, mx, my, delta);

        // Chat coord color palette OVERLAY
        if (activeTab == Tab.CONFIG && editingChatCoordColor) {
            // Palette overlays are drawn after the widgets so their colored squares cover the
            // label-less cell buttons.
            drawChatColorPicker(ctx, mx, my);
        }

        // Color picker OVERLAY — drawn AFTER super.render() so it appears on top of all buttons
        if (activeTab == Tab.CONFIG && editingColor != null) {
            drawColorPicker(ctx, mx, my);
        }
    }

    /**
     * Draws the text for the current team sub-view, while the widgets come from the matching
     * builder.
     */
    private void renderTeamContent(class_332 ctx, int mx, int my) {
        switch (teamView) {
            case MAIN          -> renderTeamMain(ctx);
            case CREATE_PASSWORD -> {
                ctx.method_27535(this.field_22793, class_2561.method_43470("§lCreate Team"),
                        panelLeft + PANEL_W / 2 - 40, panelTop + 115, 0xFFFFFFFF);
                ctx.method_27535(this.field_22793, class_2561.method_43470("§7Set a team password (optional)"),
                        panelLeft + PANEL_W / 2 - 72, panelTop + 133, GRAY);
            }
            case INVITE_IGN -> {
                ctx.method_27535(this.field_22793, class_2561.method_43470("§lInvite Player"),
                        panelLeft + PANEL_W / 2 - 44, panelTop + 115, 0xFFFFFFFF);
                ctx.method_27535(this.field_22793, class_2561.method_43470("§7Enter their Minecraft username"),
                        panelLeft + PANEL_W / 2 - 74, panelTop + 133, GRAY);
            }
            case CONFIRM_LEAVE -> {
                boolean isOwner = "owner".equals(team.getMyRole());
                // The title is centered by measuring its width; the other titles use fixed
                // offsets.
                String title = "§l" + (isOwner ? "Disband Team?" : "Leave Team?");
                ctx.method_27535(this.field_22793, class_2561.method_43470(title),
                        panelLeft + PANEL_W / 2 - this.field_22793.method_1727(title) / 2,
                        panelTop + 145, 0xFFFFFFFF);
                ctx.method_27535(this.field_22793, class_2561.method_43470("§7Are you sure?"),
                        panelLeft + PANEL_W / 2 - 28, panelTop + 163, GRAY);
            }
            case PENDING_INVITE -> {
                ctx.method_27535(this.field_22793, class_2561.method_43470("§6§lTeam Invite!"),
                        panelLeft + PANEL_W / 2 - 44, panelTop + 115, GOLD);
                ctx.method_27535(this.field_22793, class_2561.method_43470("§7You have been invited to a team"),
                        panelLeft + PANEL_W / 2 - 76, panelTop + 133, GRAY);
                if (team.pendingInviteHasPassword()) {
                    ctx.method_27535(this.field_22793, class_2561.method_43470("§7This team requires a password"),
                            panelLeft + PANEL_W / 2 - 72, panelTop + 149, GRAY);
                }
                if (!statusMessage.isEmpty()) {
                    // In this view a non-empty status is drawn centered at panelTop + 230 and
                    // again on the bottom line below.
                    class_5250 msg = class_2561.method_43470(statusMessage);
                    ctx.method_27535(this.field_22793, msg,
                            panelLeft + PANEL_W / 2 - field_22793.method_27525(msg) / 2,
                            panelTop + 230, 0xFF5555);
                }
            }
        }
        // Status message
        if (!statusMessage.isEmpty()) {
            // The bottom line sits 16 above the panel's lower edge, centered by text width.
            ctx.method_27535(this.field_22793, class_2561.method_43470(statusMessage),
                    panelLeft + PANEL_W / 2 - this.field_22793.method_1727(statusMessage) / 2,
                    panelTop + currentPanelH - 16, GRAY);
        }
    }

    /**
     * Shows the team code and member list: the player's own row is pinned first, then the scroll
     * window over the others.
     */
    private void renderTeamMain(class_332 ctx) {
        if (!team.isInTeam()) {
            ctx.method_27535(this.field_22793, class_2561.method_43470("§7Not in a team"),
                    panelLeft + PANEL_W / 2 - 40, panelTop + 120, GRAY);
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470("§7Ask an owner or trusted user to invite you"),
                    panelLeft + PANEL_W / 2 - 100, panelTop + 136, GRAY);
            return;
        }

        // Code + members header
        String pwStr = team.hasPassword() ? " §7[🔒]" : "";
        // A lock marker is appended when the team has a password.
        ctx.method_27535(this.field_22793,
                class_2561.method_43470("Code: §e" + team.getTeamCode() + pwStr),
                panelLeft + 12, panelTop + 44, 0xFFFFFFFF);
        ctx.method_27535(this.field_22793, class_2561.method_43470("§7Members:"),
                panelLeft + 12, panelTop + 62, GRAY);

        // Scroll indicator
        List<TeamClient.MemberInfo> members = team.getMembers();
        // Rebuilt with the same filter as buildTeamInTeam so names line up with their buttons.
        List<TeamClient.MemberInfo> others = members.stream()
                .filter(m -> !m.username.equals(team.getTeamUsername()))
                .collect(Collectors.toList());
        // With 11 others and scrollOffset 3 the indicator reads 4-11/11.
        if (others.size() > MAX_VISIBLE_MEMBERS) {
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470("§7▲▼ " + (scrollOffset + 1) + "-" +
                            Math.min(others.size(), scrollOffset + MAX_VISIBLE_MEMBERS) +
                            "/" + others.size()),
                    panelLeft + PANEL_W - 70, panelTop + 62, GRAY);
        }

        // Render yourself pinned at top
        int rowY = panelTop + 76;
        // Only the first row whose name matches the player is drawn; break keeps any duplicate
        // out.
        for (TeamClient.MemberInfo m : members) {
            if (!m.username.equals(team.getTeamUsername())) continue;
            // Name color and role tag follow the role: owner, trusted, or neither.
            int nc = "owner".equals(m.role) ? GOLD : "trusted".equals(m.role) ? 0xFF55FFFF : 0xFFFFFFFF;
            String rt = "owner".equals(m.role) ? " §6[Owner]" : "trusted".equals(m.role) ? " §b[Trusted]" : "";
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470("§a● " + m.username + rt + " §7(you)"),
                    panelLeft + 12, rowY + 3, nc);
            rowY += ROW_H;
            break;
        }

        // Render others with scroll
        int visEnd = Math.min(others.size(), scrollOffset + MAX_VISIBLE_MEMBERS);
        for (int mi = scrollOffset; mi < visEnd; mi++) {
            TeamClient.MemberInfo m = others.get(mi);
            int nc = "owner".equals(m.role) ? GOLD : "trusted".equals(m.role) ? 0xFF55FFFF : 0xFFFFFFFF;
            String rt = "owner".equals(m.role) ? " §6[Owner]" : "trusted".equals(m.role) ? " §b[Trusted]" : "";
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470((m.online ? "§a● " : "§8● ") + m.username + rt),
                    panelLeft + 12, rowY + 3, nc);
            rowY += ROW_H;
        }
    }

    /**
     * Paints a 36-pixel band per config row with its label at 8 pixels into the band; the sliders
     * built 18 pixels into each row sit beneath these labels.
     */
    private void renderConfigContent(class_332 ctx, int mx, int my, float delta) {
        int cx = panelLeft + PANEL_W / 2;
        int row = panelTop + 36;

        // Draw section label boxes
        String[] labels = {"Ping Text Size", "Ping Duration", "Hold Time", "Ping Volume", "Ping Colors"};
        for (String label : labels) {
            // Subtle row background
            ctx.method_25294(panelLeft, row, panelLeft + PANEL_W, row + ROW_H_CFG, SIDEBAR);
            ctx.method_25294(panelLeft, row + ROW_H_CFG - 1, panelLeft + PANEL_W, row + ROW_H_CFG, 0xFF1A1A1A);
            // Orange left accent
            ctx.method_25294(panelLeft, row + 10, panelLeft + 3, row + ROW_H_CFG - 10, ORANGE);
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470("§6" + label),
                    panelLeft + 10, row + 8, ORANGE2);
            row += ROW_H_CFG;
        }

        // Color swatches with labels
        if (colorSectionOpen) {
            // The section background runs to 10 pixels above the panel bottom, under both swatches
            // and the reset button.
            ctx.method_25294(panelLeft, row, panelLeft + PANEL_W, panelTop + currentPanelH - 10, SIDEBAR);
            int colorRow = row + ROW_H_CFG;
            int swatchSize = 14;
            int btnW       = 44;
            int btnH       = 14;
            int colW       = 68;
            int startX     = panelLeft + 10;
            int sy         = colorRow + 10;
            for (int i = 0; i < 5; i++) {
                int swatchCx = startX + i * colW + colW / 2;
                int sx = swatchCx - swatchSize / 2;
                // Values come from the config each frame, so a palette pick or reset shows right
                // away.
                int rgb = getColorValue(COLOR_NAMES[i]);
                boolean editing = COLOR_NAMES[i].equals(editingColor);
                // Border is highlighted for the color being edited
                ctx.method_25294(sx - 1, sy - 1, sx + swatchSize + 1, sy + swatchSize + 1, editing ? ORANGE : 0xFF444444);
                // The color is masked to 24 bits and made opaque, whatever top byte the stored
                // value has.
                ctx.method_25294(sx, sy, sx + swatchSize, sy + swatchSize, 0xFF000000 | rgb & 0xFFFFFF);
                String label = COLOR_NAMES[i];
                int labelX = swatchCx - this.field_22793.method_1727(label) / 2;
                // Labels go under the Edit buttons: swatch, 8-pixel gap, 14-pixel button, 3-pixel
                // gap.
                ctx.method_27535(this.field_22793, class_2561.method_43470("§8" + label), labelX,
                        sy + swatchSize + 8 + btnH + 3, 0xFF888888);
            }
            // Dim the panel while the picker is open
            if (editingColor != null) {
                // Drawn before the superclass draws the widgets, so it darkens backgrounds and
                // text only; widgets and the palette overlay remain above it.
                ctx.method_25294(panelLeft, panelTop, panelLeft + PANEL_W, panelTop + currentPanelH, 0xAA000000);
            }
        }
        // (palette drawn as overlay after super.render() in render())
    }

    /** Renders the floating 6×6 color palette overlay on top of all other widgets. */
    private void drawChatColorPicker(class_332 ctx, int mx, int my) {
        // Draws the chat palette at chatPickerX and chatPickerY with a 1-pixel border,
        // highlighting the hovered cell with a 1-pixel white frame.
        int cellSize = 14; int cols = 6; int rows = 6;
        int pickerW  = cols * (cellSize + 1) + 6;
        int pickerH  = rows * (cellSize + 1) + 6;
        ctx.method_25294(chatPickerX - 1, chatPickerY - 1, chatPickerX + pickerW + 1, chatPickerY + pickerH + 1, ORANGE);
        ctx.method_25294(chatPickerX, chatPickerY, chatPickerX + pickerW, chatPickerY + pickerH, PANEL);
        for (int i = 0; i < PALETTE.length; i++) {
            int col = i % cols; int row = i / cols;
            int cellX = chatPickerX + 3 + col * (cellSize + 1);
            int cellY = chatPickerY + 3 + row * (cellSize + 1);
            // Hover uses half-open bounds, so the 1-pixel gap between cells highlights nothing.
            boolean hover = mx >= cellX && mx < cellX + cellSize && my >= cellY && my < cellY + cellSize;
            if (hover) ctx.method_25294(cellX - 1, cellY - 1, cellX + cellSize + 1, cellY + cellSize + 1, 0xFFFFFFFF);
            ctx.method_25294(cellX, cellY, cellX + cellSize, cellY + cellSize, 0xFF000000 | PALETTE[i]);
        }
    }

    /**
     * Same drawing as the chat palette, but anchored at the ping palette origin.
     */
    private void drawColorPicker(class_332 ctx, int mx, int my) {
        int cellSize = 14; int cols = 6; int rows = 6;
        int pickerW  = cols * (cellSize + 1) + 6;
        int pickerH  = rows * (cellSize + 1) + 6;
        ctx.method_25294(colorPickerX - 1, colorPickerY - 1,
                 colorPickerX + pickerW + 1, colorPickerY + pickerH + 1, ORANGE);
        ctx.method_25294(colorPickerX, colorPickerY,
                 colorPickerX + pickerW, colorPickerY + pickerH, PANEL);
        for (int i = 0; i < PALETTE.length; i++) {
            int col    = i % cols;
            int row    = i / cols;
            int cellX  = colorPickerX + 3 + col * (cellSize + 1);
            int cellY  = colorPickerY + 3 + row * (cellSize + 1);
            boolean hover = mx >= cellX && mx < cellX + cellSize && my >= cellY && my < cellY + cellSize;
            if (hover) ctx.method_25294(cellX - 1, cellY - 1, cellX + cellSize + 1, cellY + cellSize + 1, 0xFFFFFFFF);
            ctx.method_25294(cellX, cellY, cellX + cellSize, cellY + cellSize, 0xFF000000 | PALETTE[i]);
        }
    }

    /**
     * Handles palette clicks before anything else in this method: the chat palette first, then the
     * ping palette, and otherwise the Edit hit boxes. Handled clicks return true; the rest return
     * false.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        // Chat coord palette takes top priority
        if (activeTab == Tab.CONFIG && editingChatCoordColor) {
            // The palette box is 96 by 96, using the same cell math as drawChatColorPicker.
            int cellSize = 14; int cols = 6; int rows = 6;
            int pickerW = cols * (cellSize + 1) + 6;
            int pickerH = rows * (cellSize + 1) + 6;
            boolean inside = mx >= chatPickerX && mx < chatPickerX + pickerW &&
                             my >= chatPickerY && my < chatPickerY + pickerH;
            // A click outside closes the palette and is consumed so it triggers nothing under it.
            if (!inside) { editingChatCoordColor = false; rebuildWidgets(); return true; }
            for (int i = 0; i < PALETTE.length; i++) {
                int col = i % cols; int row = i / cols;
                int cellX = chatPickerX + 3 + col * (cellSize + 1);
                int cellY = chatPickerY + 3 + row * (cellSize + 1);
                // A hit sets the color directly here, in the same way as the cell buttons built by
                // buildChatPaletteButtons.
                if (mx >= cellX && mx < cellX + cellSize && my >= cellY && my < cellY + cellSize) {
                    cfg.setChatCoordColor(PALETTE[i]);
                    editingChatCoordColor = false;
                    rebuildWidgets();
                    return true;
                }
            }
            return true; // swallow click inside picker bg
        }
        // Only relevant while the color section is open on the Config tab.
        if (activeTab == Tab.CONFIG && colorSectionOpen) {
            if (editingColor != null) {
                // Picker is open — close it if the click lands outside the popup.
                int cellSize = 14; int cols = 6; int rows = 6;
                int pickerW = cols * (cellSize + 1) + 6;
                int pickerH = rows * (cellSize + 1) + 6;
                boolean inside = mx >= colorPickerX && mx < colorPickerX + pickerW &&
                                 my >= colorPickerY && my < colorPickerY + pickerH;
                // An outside click closes the ping palette and is consumed.
                if (!inside) { editingColor = null; rebuildWidgets(); return true; }
                return false; // inside picker popup → let buttons handle it
            }
            // No picker open — open the picker for a clicked Edit button.
            int row2 = panelTop + 44 + 180;
            int colorRow2 = row2 + ROW_H_CFG;
            int swatchSize2 = 14; int btnW2 = 44; int btnH2 = 14; int colW2 = 68;
            int startX2 = panelLeft + 10; int sy2 = colorRow2 + 10;
            for (int i = 0; i < 5; i++) {
                int cx2  = startX2 + i * colW2 + colW2 / 2;
                int editY = sy2 + swatchSize2 + 6;
                int editX = cx2 - btnW2 / 2;
                if (mx >= editX && mx < editX + btnW2 && my >= editY && my < editY + btnH2) {
                    if (COLOR_NAMES[i].equals(editingColor)) {
                        editingColor = null;
                    } else {
                        editingColor = COLOR_NAMES[i];
                        // 96 equals 6 * 15 + 6, the same palette size used when drawing.
                        int pickerW = 96; int pickerH = 96;
                        colorPickerX = Math.min(cx2 - pickerW / 2, field_22789 - pickerW - 4);
                        colorPickerX = Math.max(panelLeft + 4, colorPickerX);
                        colorPickerY = editY - pickerH - 6;
                        if (colorPickerY < panelTop + 36) colorPickerY = editY + btnH2 + 4;
                    }
                    rebuildWidgets();
                    return true;
                }
            }
        }
        // Anything not handled above reports false.
        return false;
    }

    /**
     * Vertical scroll moves the whitelist on that tab, or the member list in the Team tab's MAIN
     * view; elsewhere it passes to the superclass.
     */
    @Override
    public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
        if (activeTab == Tab.WHITELIST) {
            List<TeamClient.WhitelistEntry> wlList = team.getWhitelistedEntries();
            int maxScroll = Math.max(0, wlList.size() - 6);
            // A positive amount scrolls toward the top; the cast truncates, so amounts under 1
            // move nothing. With 10 entries maxScroll is 4.
            wlScrollOffset = Math.max(0, Math.min(maxScroll, wlScrollOffset - (int) vAmount));
            rebuildWidgets();
            return true;
        }
        // Member scrolling uses the same filtered list and limit as buildTeamInTeam.
        if (activeTab == Tab.TEAM && team.isInTeam() && teamView == TeamView.MAIN) {
            List<TeamClient.MemberInfo> others = team.getMembers().stream()
                    .filter(m -> !m.username.equals(team.getTeamUsername()))
                    .collect(Collectors.toList());
            int maxScroll = Math.max(0, others.size() - MAX_VISIBLE_MEMBERS);
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) vAmount));
            rebuildWidgets();
            return true;
        }
        return super.method_25401(mx, my, hAmount, vAmount);
    }

    /**
     * Builds the own-code controls on the left, one remove button per visible whitelist row, and
     * the code input with its Whitelist button on the right.
     */
    private void buildWhitelistTab() {
        int cx = panelLeft + PANEL_W / 2;

        // Left side — Reset + Show buttons
        method_37063(class_4185.method_46430(class_2561.method_43470("↺ Reset"), btn -> {
            // Resetting also hides the code, so the new value must be shown again deliberately.
            team.resetFriendCode();
            friendCodeVisible = false;
            rebuildWidgets();
        }).method_46434(panelLeft + 16, panelTop + 56, 60, 14).method_46431());

        method_37063(class_4185.method_46430(
                class_2561.method_43470(friendCodeVisible ? "§7[Hide]" : "§7[Show]"), btn -> {
            // Showing the code requests it only when none is known, and the display reads Loading
            // until it arrives.
            if (!friendCodeVisible && team.getMyFriendCode() == null) team.requestFriendCode();
            friendCodeVisible = !friendCodeVisible;
            rebuildWidgets();
        }).method_46434(panelLeft + 16, panelTop + 75, 56, 16).method_46431());

        if (friendCodeVisible && team.getMyFriendCode() != null) {
            // The copy button exists only while a code is shown, and reads the code at click time.
            method_37063(class_4185.method_46430(class_2561.method_43470("§7⧉ Copy"), btn ->
                    class_310.method_1551().field_1774.method_1455(team.getMyFriendCode())
            ).method_46434(panelLeft + 76, panelTop + 75, 52, 16).method_46431());
        }

        // Request updated whitelisted list when tab opens
        List<TeamClient.WhitelistEntry> wlList = team.getWhitelistedEntries();
        // Requested once per visit; the list drawn below is what TeamClient holds at the moment,
        // which may be the previous list.
        if (!wlListRequested) {
            wlListRequested = true;
            team.requestWhitelistedList();
        }
        // X remove buttons per row
        final int maxWlVisible = 6;
        // Rows are 14 pixels apart from panelTop + 138, matching the names drawn by
        // renderWhitelistContent.
        int wlStart = panelTop + 138;
        int wlVisEnd = Math.min(wlList.size(), wlScrollOffset + maxWlVisible);
        for (int i = wlScrollOffset; i < wlVisEnd; i++) {
            // The id is captured per row so each button removes its own entry even after the list
            // changes.
            final String fid = wlList.get(i).friendId;
            method_37063(class_4185.method_46430(class_2561.method_43470("§cX"), btn -> {
                team.removeWhitelisted(fid);
                // Stepping back one keeps the window from running past the shortened list.
                wlScrollOffset = Math.max(0, wlScrollOffset - 1);
                rebuildWidgets();
            }).method_46434(cx - 18, wlStart + (i - wlScrollOffset) * 14, 14, 12).method_46431());
        }

        // Right side — friend code input + whitelist button
        friendCodeInput = new class_342(field_22793, cx + 10, panelTop + 80, 130, 16,
                class_2561.method_43470("Friend code..."));
        // Input is capped at 24 characters.
        friendCodeInput.method_1880(24);
        friendCodeInput.method_47404(class_2561.method_43470("Paste friend code..."));
        method_37063(friendCodeInput);

        method_37063(class_4185.method_46430(class_2561.method_43470("Whitelist"), btn -> {
            if (friendCodeInput != null && !friendCodeInput.method_1882().isEmpty()) {
                // Codes are trimmed and uppercased before use, so pasted spaces or lowercase
                // letters still match.
                team.useFriendCode(friendCodeInput.method_1882().trim().toUpperCase());
                // Cleared before the rebuild so the saved typedCode is empty and the field comes
                // back blank.
                friendCodeInput.method_1852("");
                rebuildWidgets();
            }
        }).method_46434(cx + 10, panelTop + 102, 130, 16).method_46431());
    }

    /**
     * Draws the two-column Whitelist tab split at the panel center; buttons come from
     * buildWhitelistTab.
     */
    private void renderWhitelistContent(class_332 ctx, int mx, int my) {
        int cx = panelLeft + PANEL_W / 2;

        // Divider
        ctx.method_25294(cx, panelTop + 44, cx + 1, panelTop + currentPanelH - 10, 0xFF222222);

        // LEFT SIDE
        ctx.method_27535(this.field_22793, class_2561.method_43470("§6Your Code"),
                panelLeft + 16, panelTop + 44, ORANGE);

        // Big code display box — always visible
        int boxX = panelLeft + 16;
        int boxY = panelTop + 96;
        // The box fills the left column minus 16 pixels each side: 180 - 32 = 148 wide.
        int boxW = cx - panelLeft - 32;
        int boxH = 18;
        ctx.method_25294(boxX - 1, boxY - 1, boxX + boxW + 1, boxY + boxH + 1, 0xFF333333);
        ctx.method_25294(boxX, boxY, boxX + boxW, boxY + boxH, PANEL);
        // Three states: the code when shown and known, Loading when shown but unknown, and a
        // masked row when hidden.
        if (friendCodeVisible && team.getMyFriendCode() != null) {
            String code = team.getMyFriendCode();
            int textX = boxX + boxW / 2 - this.field_22793.method_1727(code) / 2;
            ctx.method_27535(this.field_22793, class_2561.method_43470("§e" + code), textX, boxY + 5, GOLD);
        } else if (friendCodeVisible) {
            ctx.method_27535(this.field_22793, class_2561.method_43470("§7Loading..."), boxX + 4, boxY + 5, GRAY);
        } else {
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470("§8●●●●●●●●●●●●"), boxX + 4, boxY + 5, GRAY);
        }

        // Team membership warning
        if (!team.isInTeam()) {
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470("§cMust be in a team"), panelLeft + 16, boxY + boxH + 4, 0xFFFF5555);
        }

        // Whitelisted list — compact with remove button
        ctx.method_27535(this.field_22793, class_2561.method_43470("§7Whitelisted:"),
                panelLeft + 16, panelTop + 124, GRAY);
        // Drawn from the same list and six-row window as the remove buttons so names and buttons
        // stay aligned.
        List<TeamClient.WhitelistEntry> wlList = team.getWhitelistedEntries();
        final int maxWlVisible = 6;
        if (wlList.isEmpty()) {
            ctx.method_27535(this.field_22793, class_2561.method_43470("§8None"),
                    panelLeft + 16, panelTop + 136, GRAY);
        } else {
            int wlStart = panelTop + 138;
            int wlVisEnd = Math.min(wlList.size(), wlScrollOffset + maxWlVisible);
            for (int i = wlScrollOffset; i < wlVisEnd; i++) {
                String name = wlList.get(i).username;
                ctx.method_27535(this.field_22793, class_2561.method_43470("§7" + name),
                        panelLeft + 16, wlStart + (i - wlScrollOffset) * 14 + 1, 0xFF999999);
            }
            // The scroll hint appears only when entries overflow the six visible rows.
            if (wlList.size() > maxWlVisible) {
                ctx.method_27535(this.field_22793,
                        class_2561.method_43470("§8▲▼ scroll"), panelLeft + 16,
                        wlStart + maxWlVisible * 14 + 2, GRAY);
            }
        }

        // RIGHT SIDE — "Use a Code" input
        ctx.method_27535(this.field_22793, class_2561.method_43470("§6Use a Code"),
                cx + 10, panelTop + 44, ORANGE);
        ctx.method_27535(this.field_22793, class_2561.method_43470("§7Paste a friend's code:"),
                cx + 10, panelTop + 68, GRAY);

        // Status
        String status = team.getFriendCodeStatus();
        // A null status draws nothing.
        if (status != null)
            ctx.method_27535(this.field_22793, class_2561.method_43470(status),
                    cx + 10, panelTop + 124, 0xFFFFFFFF);
    }

    /**
     * Maps a COLOR_NAMES label to its config color; an unknown name yields 0xFFFFFF.
     */
    private int getColorValue(String name) {
        return switch (name) {
            case "IGN"       -> cfg.getColorName();
            case "Distance"  -> cfg.getColorDistance();
            case "HP Full"   -> cfg.getColorHpFull();
            case "HP Half"   -> cfg.getColorHpHalf();
            case "HP Low"    -> cfg.getColorHpLow();
            default          -> 0xFFFFFF;
        };
    }

    /**
     * Writes a color for a COLOR_NAMES label; an unknown name changes nothing, and a null name
     * throws NullPointerException from the switch, which palette cells avoid since they are built
     * only while editingColor is set.
     */
    private void setColorValue(String name, int rgb) {
        switch (name) {
            case "IGN"      -> cfg.setColorName(rgb);
            case "Distance" -> cfg.setColorDistance(rgb);
            case "HP Full"  -> cfg.setColorHpFull(rgb);
            case "HP Half"  -> cfg.setColorHpHalf(rgb);
            case "HP Low"   -> cfg.setColorHpLow(rgb);
        }
    }

    @Override public boolean method_25421() { return false; }
}
