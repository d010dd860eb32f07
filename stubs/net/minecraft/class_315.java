// Stand-in for Minecraft 1.21.9's GameOptions (intermediary class_315): F2 and the FOV.
package net.minecraft;

public class class_315 {
    public boolean field_1842;
    private final class_7172<Integer> fov = new class_7172<>(70);

    public class_7172<Integer> method_41808() { return fov; }
}
