// Stand-in for Minecraft 1.21.9's Identifier (intermediary class_2960).
package net.minecraft;

public record class_2960(String namespace, String path) {
    @Override public String toString() { return namespace + ":" + path; }
}
