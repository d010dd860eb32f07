/*
 * Draws a vertical column above each live ping by projecting world points to screen pixels. For
 * each frame it builds a JOML view-projection from the camera's pitch, yaw and field of view and
 * samples SEG+1 points up the column. It then fills one-pixel rows between each pair of
 * neighbouring projected points. The pings come from PingManager and the width from
 * SolsaFenConfig.
 */
package com.solsafen.render;

import com.solsafen.config.SolsaFenConfig;
import com.solsafen.util.PingData;
import com.solsafen.util.PingManager;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Renders ping beams as screen-space columns by projecting a vertical
 * line above each ping position onto the HUD.
 * Beam width is configurable via SolsaFenConfig.
 */
public class BeamRenderer {

    /**
     * Beam height above the ping's block Y. With SEG at 128, each sample step is 2 blocks.
     */
    private static final int BEAM_BLOCKS = 256;

    public static void render(class_332 context, float tickDelta) {
        class_310 client = class_310.method_1551();
        // Returns early when field_1724 or field_1687 is null, and just below when field_1842 is
        // set.
        if (client.field_1724 == null || client.field_1687 == null) return;

        if (client.field_1690.field_1842) return;

        List<PingData> pings = PingManager.getInstance().getAlivePings();
        if (pings.isEmpty()) return;

        int screenW = client.method_22683().method_4486();
        int screenH = client.method_22683().method_4502();

        class_4184 camera = client.field_1773.method_19418();
        double camX = camera.method_71156().field_1352;
        double camY = camera.method_71156().field_1351;
        double camZ = camera.method_71156().field_1350;

        float yawRad   = (float) Math.toRadians(camera.method_19330());
        float pitchRad = (float) Math.toRadians(camera.method_19329());
        float fovRad   = (float) Math.toRadians(client.field_1690.method_41808().method_41753());
        float aspect   = (float) screenW / screenH;
        // The far plane at 2000 lets beam points up to 2000 blocks away still project.
        Matrix4f proj = new Matrix4f().perspective(
            fovRad, aspect, 0.05f, 2000.0f);

        // There is no translation because world points are made camera-relative (the cam values
        // are subtracted) before they are transformed.
        Matrix4f view = new Matrix4f()
            .rotationX(pitchRad)
            .rotateY((float) Math.PI + yawRad);

        Matrix4f vp = new Matrix4f(proj).mul(view);
        int beamColor = 0xFFFF0000;

        for (PingData ping : pings) {
            if (ping.position == null) continue;
            float frac = ping.ageFraction();
            // Pings past 95% of their lifetime get no beam.
            if (frac > 0.95f) continue;

            // The +0.5 centres the beam on the block in X and Z. Y starts at the block's bottom
            // face.
            double bx = ping.position.method_10263() + 0.5 - camX;
            double by = ping.position.method_10264() - camY;
            double bz = ping.position.method_10260() + 0.5 - camZ;

            float widthMult = SolsaFenConfig.getInstance().getBeamWidth();
            // The half-width in pixels: a multiplier of 1.0 gives 5, and 0.2 gives round(1)=1,
            // which is raised to the floor of 2.
            int hw = Math.max(2, Math.round(5f * widthMult));

            int SEG = 128;
            int[] sx = new int[SEG + 1];
            int[] sy = new int[SEG + 1];
            boolean[] valid = new boolean[SEG + 1];

            for (int i = 0; i <= SEG; i++) {
                float t  = (float) i / SEG;
                float wy = (float) (by + t * BEAM_BLOCKS);
                Vector4f clip = vp.transform(
                    new Vector4f((float) bx, wy, (float) bz, 1f));
                // Only points with clip w above 0.05 are projected; the rest take the branch
                // below.
                if (clip.w > 0.05f) {
                    float nx = clip.x / clip.w;
                    // The Y axis is negated because screen rows grow downward. The ±2.5 NDC bound
                    // keeps points a little past the edges, so segments that cross an edge still
                    // draw. For example, nx = 0 maps to screenW/2.
                    float ny = -clip.y / clip.w;
                    valid[i] = nx > -2.5f && nx < 2.5f;
                    sx[i] = Math.round((nx + 1f) / 2f * screenW);
                    sy[i] = Math.round((ny + 1f) / 2f * screenH);
                } else {
                    // Point is behind the camera: reuse the previous column and push it off-screen
                    valid[i] = i > 0 && valid[i - 1];
                    sx[i]    = i > 0 ? sx[i - 1] : screenW / 2;
                    // A y of -10 makes such a point the top of the segment below it, so that
                    // segment is clamped and drawn up to row 0.
                    sy[i]    = -10;
                }
            }

            for (int i = 0; i < SEG; i++) {
                if (!valid[i] || !valid[i + 1]) continue;
                int x0 = sx[i], y0 = sy[i];
                int x1 = sx[i + 1], y1 = sy[i + 1];
                // Draws only segments whose upper sample lies higher on screen, and skips any
                // segment wholly below or wholly above the screen.
                if (y0 <= y1 || y1 > screenH || y0 < 0) continue;

                int yTop    = Math.max(0, y1);
                int yBottom = Math.min(screenH, y0);

                for (int py = yTop; py <= yBottom; py++) {
                    // t runs from 0 at row y0 to 1 at row y1, which gives a linear interpolation
                    // of x.
                    float t = (y0 == y1) ? 0f : (float)(y0 - py) / (y0 - y1);
                    int cx = Math.round(x0 + (x1 - x0) * t);
                    // Each row gets a rectangle 2*hw wide and 1 pixel tall, centred on cx.
                    context.method_25294(cx - hw, py, cx + hw, py + 1, beamColor);
                }
            }
        }
    }
}
