// Stand-in for Minecraft 1.21.9's MutableText (intermediary class_5250): toString() shows a styled part as [#rrggbb bold]text[/].
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String content;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content) { this.content = content; }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(content);
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    /**
     * Minecraft's MutableText prints its content, siblings and style in another form, while this
     * one marks only the styled runs.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(style.equals(class_2583.field_24360) ? content : "[" + style + "]" + content + "[/]");
        siblings.forEach(out::append);
        return out.toString();
    }
}
