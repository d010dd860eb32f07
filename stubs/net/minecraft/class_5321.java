// Stand-in for Minecraft 1.21.9's RegistryKey (intermediary class_5321).
package net.minecraft;

public record class_5321(class_2960 value) {
    public class_2960 method_29177() { return value; }
}
