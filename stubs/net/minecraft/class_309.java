// Stand-in for Minecraft 1.21.9's Keyboard (intermediary class_309): the clipboard is a field the host reads.
package net.minecraft;

public class class_309 {
    public String clipboard = "";

    public void method_1455(String text) { clipboard = text; }
}
