// Stand-in for Minecraft 1.21.9's WorldRenderer (intermediary class_761): empty, the target of an empty mixin.
package net.minecraft;

public class class_761 {
}
