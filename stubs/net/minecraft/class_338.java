// Stand-in for Minecraft 1.21.9's ChatHud (intermediary class_338): each message is kept as a line, styles in brackets.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    public final List<String> messages = new ArrayList<>();

    public void method_1812(class_2561 message) { messages.add(message.toString()); }
}
