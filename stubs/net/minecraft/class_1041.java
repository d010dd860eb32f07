// Stand-in for Minecraft 1.21.9's Window (intermediary class_1041): the scaled size, set by the host.
package net.minecraft;

public class class_1041 {
    public int scaledWidth = 640, scaledHeight = 360;

    public int method_4486() { return scaledWidth; }
    public int method_4502() { return scaledHeight; }
}
