// Stand-in for Minecraft 1.21.9's KeyBinding (intermediary class_304); the host holds or releases it with method_23481.
package net.minecraft;

public class class_304 {
    public enum class_11900 { field_62556 }

    public final String id;
    private boolean pressed;
    private int timesPressed;

    public class_304(String id, class_3675.class_307 type, int code, class_11900 category) { this.id = id; }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1434() { return pressed; }

    /** Key down (one press counted) or up. */
    public void method_23481(boolean down) {
        if (down && !pressed) timesPressed++;
        pressed = down;
    }
}
