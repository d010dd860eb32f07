// Stand-in for Minecraft 1.21.9's SliderWidget (intermediary class_357); the host sets field_22753, then calls both hooks.
package net.minecraft;

public abstract class class_357 extends class_339 {
    public double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, message);
        field_22753 = value;
    }

    protected abstract void method_25346();
    protected abstract void method_25344();
}
