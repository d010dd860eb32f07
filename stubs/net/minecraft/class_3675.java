// Stand-in for Minecraft 1.21.9's InputUtil (intermediary class_3675): the key type.
package net.minecraft;

public class class_3675 {
    public enum class_307 { field_1668 }
}
