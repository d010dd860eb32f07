// Stand-in for Minecraft 1.21.9's SoundEvent (intermediary class_3414): a name only, nothing is played.
package net.minecraft;

public record class_3414(String name) {
    @Override public String toString() { return name; }
}
