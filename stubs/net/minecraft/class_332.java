// Stand-in for Minecraft 1.21.9's DrawContext (intermediary class_332): draws nothing, records each call as a line
// ("fill x1,y1 x2,y2 #aarrggbb", "texture id x,y wxh", "text "..." x,y #aarrggbb"), positions through the matrix stack.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    public final List<String> lines = new ArrayList<>();
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    public Matrix3x2fStack method_51448() { return matrices; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        lines.add(String.format("fill %s %s #%08x", at(x1, y1), at(x2, y2), color));
    }

    public void method_25302(String pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        lines.add("texture " + texture + " " + at(x, y) + " " + width + "x" + height);
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        lines.add(String.format("text \"%s\" %s #%08x", text.getString(), at(x, y), color));
    }

    private String at(int x, int y) {
        Vector2f p = matrices.transformPosition(x, y, new Vector2f());
        return Math.round(p.x) + "," + Math.round(p.y);
    }
}
