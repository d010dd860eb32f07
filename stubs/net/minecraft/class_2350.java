// Stand-in for Minecraft 1.21.9's Direction (intermediary class_2350): just its name.
package net.minecraft;

public class class_2350 {
    private final String name;

    public class_2350(String name) { this.name = name; }

    public String method_15434() { return name; }
}
