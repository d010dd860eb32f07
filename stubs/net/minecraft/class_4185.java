// Stand-in for Minecraft 1.21.9's ButtonWidget (intermediary class_4185) and its builder; the host presses it with method_25306().
package net.minecraft;

public class class_4185 extends class_339 {
    public interface class_4241 { void onPress(class_4185 button); }

    private final class_4241 onPress;

    private class_4185(int x, int y, class_2561 message, class_4241 onPress) {
        super(x, y, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    public void method_25306() { onPress.onPress(this); }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y;

        private class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * Width and height are dropped here, unlike Minecraft's builder, which sizes the button
         * with them.
         */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_4185 method_46431() { return new class_4185(x, y, message, onPress); }
    }
}
