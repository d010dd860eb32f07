// Stand-in for Minecraft 1.21.9's ClientPlayerEntity (intermediary class_746): the host sets name, health, facing and what the player looks at.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_746 {
    public final String name;
    public float health = 20f;
    public class_2350 facing = new class_2350("north");
    public class_239 target = new class_239(class_239.class_240.field_1333);
    public final List<String> sounds = new ArrayList<>();

    public class_746(String name) { this.name = name; }

    public class_2561 method_5477() { return class_2561.method_43470(name); }
    public float method_6032() { return health; }
    public class_2350 method_5735() { return facing; }
    public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) { return target; }

    public void method_5783(class_3414 sound, float volume, float pitch) {
        sounds.add(sound + " volume " + volume + " pitch " + pitch);
    }
}
