// Stand-in for Minecraft 1.21.9's InGameHud (intermediary class_329): vanilla HUD drawing is not rebuilt; the chat records its lines.
package net.minecraft;

public class class_329 {
    private final class_338 chat = new class_338();

    public void method_1753(class_332 context, class_9779 tickCounter) {
    }

    public class_338 method_1743() { return chat; }
}
