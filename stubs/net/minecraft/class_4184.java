// Stand-in for Minecraft 1.21.9's Camera (intermediary class_4184): the host sets position, yaw and pitch.
package net.minecraft;

public class class_4184 {
    public class_243 pos = new class_243(0, 0, 0);
    public float yaw, pitch;

    public class_243 method_71156() { return pos; }
    public float method_19330() { return yaw; }
    public float method_19329() { return pitch; }
}
