// Stand-in for Minecraft 1.21.9's Session (intermediary class_320): the user name.
package net.minecraft;

public record class_320(String username) {
    public String method_1676() { return username; }
}
