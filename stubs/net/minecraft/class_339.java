// Stand-in for Minecraft 1.21.9's ClickableWidget (intermediary class_339): position, label and the active flag.
package net.minecraft;

public abstract class class_339 {
    public boolean field_22763 = true;
    protected final int x, y;
    private class_2561 message;

    /**
     * Unlike Minecraft's ClickableWidget, this stub takes no width or height and keeps neither.
     */
    protected class_339(int x, int y, class_2561 message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public class_2561 method_25369() { return message; }

    public void method_25355(class_2561 message) { this.message = message; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27535(class_310.method_1551().field_1772, method_25369(), x, y, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
