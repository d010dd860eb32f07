// Stand-in for Minecraft 1.21.9's TextRenderer (intermediary class_327): every glyph 6 pixels wide, formatting codes none.
package net.minecraft;

public class class_327 {
    public int method_1727(String text) { return text.replaceAll("§.", "").length() * 6; }

    public int method_27525(class_2561 text) { return method_1727(text.getString()); }
}
