// Stand-in for Minecraft 1.21.9's SoundEvents (intermediary class_3417): the one sound CosmicPings plays.
package net.minecraft;

public class class_3417 {
    public static final class_3414 field_14627 = new class_3414("sound field_14627");
}
