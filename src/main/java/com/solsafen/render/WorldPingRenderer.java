/*
 * Draws on-screen markers for the pings that PingManager reports as alive. Each ping in the
 * player's current dimension is projected from world space to screen space through a
 * perspective-times-rotation matrix built here. It is then drawn as a panel with a skin face,
 * name, distance, health and an optional mine line. A preview block position, when set, is drawn
 * first as a cross with a coordinate label. Skin lookups go through reflection and a single-entry
 * cache kept in static fields and shared by every call.
 */
package com.solsafen.render;

import com.solsafen.config.SolsaFenConfig;
import com.solsafen.util.PingData;
import com.solsafen.util.PingManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.class_10799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_640;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldPingRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("solsafen");
    /**
     * Single-entry cache: it holds the last resolved texture and the name it belongs to. A lookup
     * for any other name overwrites both, so two different players in one frame are each resolved
     * again on every frame.
     */
    private static class_2960 cachedSkinId = null;
    private static String cachedSkinName = null;

    /**
     * The two-argument form never reads tickDelta, so passing 1.0f has no effect on what is drawn.
     */
    public static void render(class_332 context) {
        render(context, 1.0f);
    }

    public static void render(class_332 context, float tickDelta) {
        class_310 client = class_310.method_1551();
        // Both client fields checked here are dereferenced below, for the dimension and for the
        // local-player skin path.
        if (client.field_1724 == null || client.field_1687 == null) return;

        if (client.field_1690.field_1842) return; // F2 hides the HUD

        // The world id and each ping's stored dimension both pass through shortDimension and are
        // compared case-insensitively, so ids that map to the same display name count as one
        // dimension. Pings with a null dimension are dropped.
        String currentDim = shortDimension(client.field_1687.method_27983().method_29177().toString());
        List<PingData> pings = PingManager.getInstance().getAlivePings().stream()
            .filter(p -> p.dimension != null && shortDimension(p.dimension).equalsIgnoreCase(currentDim))
            .collect(Collectors.toList());

        class_2338 previewCheck = PingManager.getInstance().getPreviewPos();
        // Returns only when there is neither a ping nor a preview to draw.
        if (pings.isEmpty() && previewCheck == null) return;

        class_327 textRenderer = client.field_1772;
        int screenW = client.method_22683().method_4486();
        int screenH = client.method_22683().method_4502();

        class_4184 camera = client.field_1773.method_19418();
        double camX = camera.method_71156().field_1352;
        double camY = camera.method_71156().field_1351;
        double camZ = camera.method_71156().field_1350;

        // Build projection + view matrices using JOML
        // Pitch and yaw in radians
        float yawRad = (float) Math.toRadians(camera.method_19330());
        float pitchRad = (float) Math.toRadians(camera.method_19329());

        // Get FOV
        double fovDeg = client.field_1690.method_41808().method_41753();
        float fovRad = (float) Math.toRadians(fovDeg);
        float aspect = (float) screenW / screenH;

        // Projection: perspective(fovY, aspect, zNear, zFar)
        Matrix4f proj = new Matrix4f()
            .perspective(fovRad, aspect, 0.05f, 1000f);

        // View: rotate by pitch and yaw (Minecraft convention)
        Matrix4f view = new Matrix4f()
            .rotationX(pitchRad)
            .rotateY((float) Math.PI + yawRad);

        // Projection is applied after the view rotation. There is no translation because every
        // point is passed in already relative to the camera position read above.
        Matrix4f combined = new Matrix4f(proj).mul(view);


        // ---- Block preview marker ----
        class_2338 preview = PingManager.getInstance().getPreviewPos();
        if (preview != null) {
            renderPreview(context, client, combined, camX, camY, camZ, screenW, screenH, textRenderer);
        }

        // ---- Player pings ----
        for (PingData ping : pings) {
            // Adding 0.5 targets the block centre. Subtracting the camera position first keeps the
            // float values small even at large world coordinates.
            float rx = (float)(ping.position.method_10263() + 0.5 - camX);
            float ry = (float)(ping.position.method_10264() + 0.5 - camY);
            float rz = (float)(ping.position.method_10260() + 0.5 - camZ);

            // Project with actual matrices
            Vector4f clip = combined.transform(new Vector4f(rx, ry, rz, 1f));

            final int EDGE = 20;
            int sx, sy;

            // A w of zero or less means the point is at or behind the camera plane, where dividing
            // by w would mirror the result.
            if (clip.w <= 0) {
                // Behind camera: clamp to nearest edge
                float ndcX = clip.w < 0 ? -(clip.x / clip.w) : 0;
                // Within ±0.3 of centre the marker goes to the top middle instead of a corner.
                // Behind-camera markers always sit on the top row.
                if (Math.abs(ndcX) < 0.3f) sx = screenW / 2;
                else if (ndcX >= 0) sx = screenW - EDGE;
                else sx = EDGE;
                sy = EDGE;
            } else {
                float ndcX = clip.x / clip.w;
                // Negated because screen y grows downward while NDC y grows upward.
                float ndcY = -(clip.y / clip.w);
                // Maps NDC -1..1 onto 0..screen size. Example: ndcX 0.5 on an 854-wide screen
                // gives round(0.75 * 854) = 641.
                sx = Math.round((ndcX + 1f) / 2f * screenW);
                sy = Math.round((ndcY + 1f) / 2f * screenH);
                // Hard clamp to usable viewport
                sx = Math.max(EDGE, Math.min(screenW - EDGE, sx));
                sy = Math.max(EDGE, Math.min(screenH - EDGE, sy));
            }

            float age = ping.ageFraction();
            // Stays fully opaque until 80% of the lifetime, then fades linearly to zero over the
            // last 20%. Example: age 0.9 gives (int)(255 * 0.5) = 127.
            int alpha = age > 0.8f ? Math.max(0, (int)(255 * (1f - (age - 0.8f) / 0.2f))) : 255;
            // Nearly transparent pings are skipped entirely, panel and all.
            if (alpha <= 5) continue;

            // Horizontal distance only; the vertical offset ry is ignored. Below 1000 it shows
            // whole metres, otherwise kilometres with one decimal. Example: 1530 becomes "1.5km".
            double dist = Math.sqrt(rx * rx + rz * rz);
            String distStr = dist < 1000 ? String.format("%.0fm", dist) : String.format("%.1fkm", dist / 1000.0);

            SolsaFenConfig config = SolsaFenConfig.getInstance();
            int hpColor;
            // Health above 14 uses the full colour, above 7 up to 14 the half colour, and 7 or
            // less the low colour. Each configured colour is ORed under the fading alpha byte.
            if (ping.health > 14) hpColor = (alpha << 24) | config.getColorHpFull();
            else if (ping.health > 7) hpColor = (alpha << 24) | config.getColorHpHalf();
            else hpColor = (alpha << 24) | config.getColorHpLow();
            int nameColor = (alpha << 24) | config.getColorName();
            int distColor = (alpha << 24) | config.getColorDistance();

            String nameLine = ping.playerName;
            String distLine = distStr;
            String hpLine   = "♥ " + String.format("%.1f", ping.health);
            // Used only to measure the panel width. Distance and health are drawn as two separate
            // strings on the same row.
            String infoLine = distStr + "  ♥ " + String.format("%.1f", ping.health);

            // Draw as a combined HUD panel: [skin] [name / distance+health]
            float scale = SolsaFenConfig.getInstance().getTextScale();
            // Sizes scale with the configured text scale. Example: scale 1.5 gives a 36 px face
            // and 15 px lines.
            int faceSize = Math.round(24 * scale);
            int gap = 3;
            int textW = Math.round(Math.max(
                textRenderer.method_1727(nameLine),
                textRenderer.method_1727(infoLine)) * scale);
            int lineH = Math.round(10 * scale);
            int numLines = (ping.mineDisplay != null) ? 3 : 2;
            int lineSpacing = 1;
            // Text height is the line heights plus scaled spacing between lines. Example: scale 1
            // with three lines gives 3 * 10 + 2 = 32.
            int totalTextH = numLines * lineH + Math.round((numLines-1) * lineSpacing * scale);
            int totalH = Math.max(faceSize, totalTextH);
            int totalW = faceSize + gap + textW;

            // x,y = top-left of the whole panel
            int lx = Math.max(2, Math.min(screenW - totalW - 2, sx - totalW / 2));
            int ly = Math.max(4, Math.min(screenH - totalH - 4, sy - totalH / 2));

            int textX = lx + faceSize + gap;
            // The face is centred vertically when the text block is taller than the face.
            int faceLy = ly + (totalH - faceSize) / 2;

            // ── Skin face ────────────────────────────────────────────────────
            class_2960 skinTexture = getSkinTexture(client, ping.playerName);
            if (skinTexture != null) {
                // Drawn twice from the same 64x64 skin texture: first the 8x8 face region at
                // (8,8), then the overlay region at (40,8) on top of it.
                context.method_25302(class_10799.field_56883, skinTexture, lx, faceLy,
                    8f, 8f, faceSize, faceSize, 8, 8, 64, 64);
                context.method_25302(class_10799.field_56883, skinTexture, lx, faceLy,
                    40f, 8f, faceSize, faceSize, 8, 8, 64, 64);
            } else {
                // A grey placeholder square is drawn when no texture was found; it fades with the
                // ping.
                context.method_25294(lx, faceLy, lx + faceSize, faceLy + faceSize, (alpha << 24) | 0x888888);
            }

            // ── Text lines ────────────────────────────────────────────────
            int nameY = ly;
            int infoY = ly + lineH + Math.round(lineSpacing * scale);

            // Each text block pushes the matrix, moves to its origin and scales. The text is then
            // drawn at 0,0 in scaled units, and the pop restores state for the next block.
            context.method_51448().pushMatrix();
            context.method_51448().translate(textX, nameY);
            context.method_51448().scale(scale, scale);
            context.method_27535(textRenderer, class_2561.method_43470(nameLine), 0, 0, nameColor);
            context.method_51448().popMatrix();

            context.method_51448().pushMatrix();
            context.method_51448().translate(textX, infoY);
            context.method_51448().scale(scale, scale);
            context.method_27535(textRenderer, class_2561.method_43470(distLine), 0, 0, distColor);
            // Measured in unscaled units because it is used inside the scaled matrix. The two
            // trailing spaces separate distance from health.
            int distW = textRenderer.method_1727(distLine + "  ");
            context.method_27535(textRenderer, class_2561.method_43470(hpLine),
                distW, 0, hpColor);
            context.method_51448().popMatrix();

            // Mine info (3rd line)
            if (ping.mineDisplay != null) {
                // Placed two line heights plus 2 scaled pixels below the top, which matches the
                // spacing used in totalTextH.
                int mineY = ly + lineH * 2 + Math.round(2 * scale);
                // The mine colour's own alpha bits are masked off, so the ping's fade alpha
                // applies instead.
                int mineColor = (alpha << 24) | (ping.mineColor & 0xFFFFFF);
                context.method_51448().pushMatrix();
                context.method_51448().translate(textX, mineY);
                context.method_51448().scale(scale, scale);
                context.method_27535(textRenderer, class_2561.method_43470(ping.mineDisplay), 0, 0, mineColor);
                context.method_51448().popMatrix();
            }
        }
    }

    /** Draw a light beam going straight up from a screen-space point */
    private static void drawBeam(class_332 context, int anchorX, int anchorY,
                                  int screenH, int alpha, int rgb) {
        // The beam is split into 40 slices spanning 220 px above the anchor. Each slice fades
        // linearly with height and is drawn as three nested bands 28, 14 and 6 px wide.
        int beamHeight = 220;
        int slices = 40;
        for (int i = 0; i < slices; i++) {
            float t = (float) i / slices;
            int sliceY = anchorY - (int)(t * beamHeight);
            // The next boundary is computed independently for each slice, so integer rounding
            // leaves no gaps between adjacent slices.
            int sliceYNext = anchorY - (int)((i + 1f) / slices * beamHeight);
            float fade = 1f - t;
            // Outer soft glow
            int outerAlpha = (int)(alpha * 0.22f * fade);
            // Slices whose layer alpha would be 1 or less are not drawn.
            if (outerAlpha > 1)
                context.method_25294(anchorX - 14, sliceYNext, anchorX + 14, sliceY,
                    (outerAlpha << 24) | rgb);
            // Mid glow
            int midAlpha = (int)(alpha * 0.40f * fade);
            if (midAlpha > 1)
                context.method_25294(anchorX - 7, sliceYNext, anchorX + 7, sliceY,
                    (midAlpha << 24) | rgb);
            // Core
            int coreAlpha = (int)(alpha * 0.80f * fade);
            if (coreAlpha > 1)
                context.method_25294(anchorX - 3, sliceYNext, anchorX + 3, sliceY,
                    (coreAlpha << 24) | rgb);
        }
    }

    /** Subtle pulsing mist ring at the bottom of the beam */
    private static void drawMist(class_332 context, int anchorX, int anchorY,
                                  int alpha, int rgb) {
        // Several overlapping ellipses approximated with fill rects at varying widths
        int[] halfW = { 55, 38, 24,  13 };
        int[] halfH = { 10,  7,  5,   3 };
        // Four nested rectangles, from widest and faintest to narrowest and strongest.
        float[] baseAlphas = { 0.05f, 0.10f, 0.16f, 0.24f };
        for (int i = 0; i < halfW.length; i++) {
            // Pulse: alpha oscillates between 60%-100% of base
            float pulse = (float)(0.6 + 0.4 * Math.sin(
                System.currentTimeMillis() / 350.0 + i * 1.1));
            // Example: alpha 200, innermost layer, pulse 1.0 gives (int)(200 * 0.24) = 48.
            int mAlpha = (int)(alpha * baseAlphas[i] * pulse);
            if (mAlpha < 2) continue;
            context.method_25294(anchorX - halfW[i], anchorY - halfH[i],
                         anchorX + halfW[i], anchorY + halfH[i],
                (mAlpha << 24) | rgb);
        }
    }

    private static void renderPreview(class_332 context, class_310 client,
                                       Matrix4f combined,
                                       double camX, double camY, double camZ,
                                       int screenW, int screenH, class_327 textRenderer) {
        class_2338 preview = PingManager.getInstance().getPreviewPos();
        if (preview == null) return;
        // Re-read the camera position at draw time
        class_4184 cam = class_310.method_1551().field_1773.method_19418();
        double smoothCamX = cam.method_71156().field_1352;
        double smoothCamY = cam.method_71156().field_1351;
        double smoothCamZ = cam.method_71156().field_1350;
        float rx = (float)(preview.method_10263() + 0.5 - smoothCamX);
        float ry = (float)(preview.method_10264() + 0.5 - smoothCamY);
        float rz = (float)(preview.method_10260() + 0.5 - smoothCamZ);

        // Defaults to screen centre. The marker moves only when the point is in front of the
        // camera and inside the -1..1 NDC box, so an off-screen preview stays centred rather than
        // clamped to an edge.
        int sx = screenW / 2;
        int sy = screenH / 2;

        Vector4f clip = combined.transform(new Vector4f(rx, ry, rz, 1f));
        if (clip.w > 0) {
            float ndcX = clip.x / clip.w;
            float ndcY = -(clip.y / clip.w);
            if (ndcX >= -1f && ndcX <= 1f && ndcY >= -1f && ndcY <= 1f) {
                sx = Math.round((ndcX + 1f) / 2f * screenW);
                sy = Math.round((ndcY + 1f) / 2f * screenH);
            }
        }

        int alpha = 220;
        int color = (alpha << 24) | 0x00CCFF;

        // Cross marker
        float scale = SolsaFenConfig.getInstance().getTextScale();
        int size = Math.round(20 * scale);
        int half = size / 2;
        // Horizontal bar, vertical bar, then a 4x4 white square over their crossing.
        context.method_25294(sx - half, sy - 2, sx + half, sy + 2, color);
        context.method_25294(sx - 2, sy - half, sx + 2, sy + half, color);
        context.method_25294(sx - 2, sy - 2, sx + 2, sy + 2, (alpha << 24) | 0xFFFFFF);

        // Coordinate label
        String label = String.format("(%d, %d, %d)", preview.method_10263(), preview.method_10264(), preview.method_10260());
        int textColor = (alpha << 24) | 0xFFFFFF;
        int labelX = sx - textRenderer.method_1727(label) / 2;
        // The label is centred on the cross and placed 12 px above its top arm.
        int labelY = sy - half - 12;
        context.method_27535(textRenderer, class_2561.method_43470(label), labelX, labelY, textColor);
    }

    /**
     * Try multiple methods to get a player's skin texture Identifier.
     */
    private static class_2960 getSkinTexture(class_310 client, String playerName) {
        // Check cache first
        if (playerName.equals(cachedSkinName) && cachedSkinId != null) {
            // A cached id is reused only when it was stored for this exact name; failed lookups
            // are never cached.
            return cachedSkinId;
        }

        // Helper: apply a discovered id to the cache and return it
        Function<class_2960, class_2960> cache = (id) -> {
            cachedSkinId = id;
            cachedSkinName = playerName;
            return id;
        };

        // If this is the LOCAL PLAYER, use their skin directly
        if (client.field_1724 != null && client.field_1724.method_5477().getString().equals(playerName)) {
            try {
                Object textures = client.field_1724.getClass()
                    .getMethod("getSkinTextures").invoke(client.field_1724);
                if (textures != null) {
                    class_2960 id = extractIdentifier(textures);
                    if (id != null) return cache.apply(id);
                    // The order of getMethods is unspecified, so if several zero-argument methods
                    // return an identifier, which one is used isn't fixed.
                    for (Method m : textures.getClass().getMethods()) {
                        if (m.getParameterCount() == 0 && m.getReturnType() == class_2960.class) {
                            try { return cache.apply((class_2960) m.invoke(textures)); }
                            catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception ignored) {}

            // Lunar Client bridge fallback
            try {
                Object lunarTex = client.field_1724.getClass()
                    .getMethod("bridge$getLocationSkin").invoke(client.field_1724);
                if (lunarTex != null) {
                    class_2960 id = extractIdentifier(lunarTex);
                    if (id != null) return cache.apply(id);
                }
            } catch (Exception ignored2) {}
        }

        // Otherwise, look up in the player list
        if (client.method_1562() != null) {
            // Player-list entries are matched by exact, case-sensitive profile name. An exception
            // inside one entry only skips that entry.
            for (class_640 entry : client.method_1562().method_2880()) {

                try {
                    if (!playerName.equals(entry.method_2966().name())) continue;

                    // Try getSkinTextures() first
                    try {
                        Object textures = entry.getClass().getMethod("getSkinTextures").invoke(entry);
                        if (textures != null) {
                            // Returns the first non-null identifier from any zero-argument method
                            // on the textures object.
                            for (Method m : textures.getClass().getMethods()) {
                                if (m.getParameterCount() == 0 && m.getReturnType() == class_2960.class) {
                                    try {
                                        class_2960 id = (class_2960) m.invoke(textures);
                                        if (id != null) return cache.apply(id);
                                    } catch (Exception ignored) {}
                                }
                            }
                        }
                    } catch (Exception ignored) {}

                    // Try other entry methods
                    for (String mName : new String[]{
                        "getTextureLocation", "getSkinLocation",
                        "bridge$getLocationSkin", "getSkin", "getSkinTexture", "getTexture"
                    }) {
                        try {
                            Object result = entry.getClass().getMethod(mName).invoke(entry);
                            if (result instanceof class_2960 id) return cache.apply(id);
                            if (result != null) {
                                class_2960 id = extractIdentifier(result);
                                if (id != null) return cache.apply(id);
                            }
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            }
        }
        // Null when nothing matched. Because failures are not cached, the next frame retries every
        // strategy.
        return null;
    }

    /** Try to extract an Identifier from a texture wrapper object */
    private static class_2960 extractIdentifier(Object obj) {
        if (obj instanceof class_2960 id) return id;

        // Try common methods that might return an Identifier
        for (String m : new String[]{"getIdentifier", "toIdentifier", "getResourceLocation", "getPath", "getId", "identifier", "texture"}) {
            try {
                Object result = obj.getClass().getMethod(m).invoke(obj);
                if (result instanceof class_2960 id) return id;
            } catch (Exception ignored) {}
        }

        // Scan all zero-arg methods returning Identifier
        for (Method m : obj.getClass().getMethods()) {
            if (m.getParameterCount() == 0 && m.getReturnType() == class_2960.class) {
                // Returns the first method that invokes without throwing, even when its result is
                // null.
                try { return (class_2960) m.invoke(obj); }
                catch (Exception ignored) {}
            }
        }
        return null;
    }

    public static void renderHud(class_332 context, class_9779 tickCounter) {
        // tickCounter is ignored and the same fixed delta is passed on.
        render(context, 1.0f);
    }

    private static String shortDimension(String dim) {
        // Strip UUID suffix (format: path_XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX)
        String d = dim.replaceAll("_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", "").toLowerCase();
        if (d.contains("realm_lake"))             return "Lake Realm";
        if (d.contains("skyblock_world"))         return "Skyblock Island";
        // Each facility check comes before its shorter prefix, because for example
        // "adventure_ruins_facility" also contains "adventure_ruins".
        if (d.contains("adventure_ruins_facility")) return "Chain Facility";
        if (d.contains("adventure_ruins"))        return "Abandoned Ruins";
        if (d.contains("adventure_wasteland_facility")) return "Iron Facility";
        if (d.contains("adventure_wasteland"))    return "Lost Wasteland";
        if (d.contains("adventure_demonic_realm_facility")) return "Diamond Facility";
        if (d.contains("adventure_demonic_realm")) return "Demonic Realm";
        if (d.contains("adventure_abyss"))        return "Abyss";
        // This check runs before the raw "koth" fallback. Matching in render ignores case, so
        // "KoTH" and "KOTH" still compare equal.
        if (d.contains("koth_world"))             return "KoTH";
        if (d.contains("outpost_stone"))          return "Stone Outpost";
        if (d.contains("outpost_iron"))           return "Iron Outpost";
        if (d.contains("outpost_diamond"))        return "Diamond Outpost";
        if (d.contains("world_lms"))              return "LMS";
        if (d.contains("cell_plot_citizen"))      return "Citizen Plot";
        if (d.contains("cell_plot_merchant"))     return "Merchant Plot";
        if (d.contains("cell_plot_king"))         return "King Plot";
        // Fallbacks on the raw dimension id
        if (dim.contains("overworld"))            return "Overworld";
        if (dim.contains("the_nether"))           return "Nether";
        if (dim.contains("the_end"))              return "End";
        if (dim.contains("outpost_trainee"))      return "Outpost Trainee";
        if (dim.contains("outpost_hero"))         return "Outpost Hero";
        if (dim.contains("outpost_cosmonaut"))    return "Outpost Cosmonaut";
        if (dim.contains("koth"))                 return "KOTH";
        if (dim.contains("badlands"))             return "Badlands";
        // Otherwise returns everything after the first colon. Example: "minecraft:foo" becomes
        // "foo".
        return dim.contains(":") ? dim.substring(dim.indexOf(':') + 1) : dim;
    }
}
