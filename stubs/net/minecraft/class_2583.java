// Stand-in for Minecraft 1.21.9's Style (intermediary class_2583): colour and bold only.
package net.minecraft;

public record class_2583(Integer color, Boolean bold) {
    public static final class_2583 field_24360 = new class_2583(null, null);

    public class_2583 method_36139(int rgb) { return new class_2583(rgb, bold); }
    public class_2583 method_10982(Boolean bold) { return new class_2583(color, bold); }

    @Override
    public String toString() {
        return (color == null ? "" : String.format("#%06x", color)) + (Boolean.TRUE.equals(bold) ? " bold" : "");
    }
}
