// Stand-in for Minecraft 1.21.9's TextFieldWidget (intermediary class_342); the host types with method_1852(text).
package net.minecraft;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder = class_2561.method_43470("");

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, message);
    }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }
    public String method_1882() { return text; }
    public void method_1852(String text) { this.text = text.length() > maxLength ? text.substring(0, maxLength) : text; }

    /**
     * Returns the typed text or the placeholder, unlike Minecraft, which returns the widget's
     * message.
     */
    @Override
    public class_2561 method_25369() { return text.isEmpty() ? placeholder : class_2561.method_43470(text); }
}
