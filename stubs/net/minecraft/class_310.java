// Stand-in for Minecraft 1.21.9's MinecraftClient (intermediary class_310): only what CosmicPings calls; the host sets the fields.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    public final class_309 field_1774 = new class_309();
    public class_437 field_1755;
    public final class_329 field_1705 = new class_329();

    public final class_1041 window = new class_1041();
    public final class_634 networkHandler = new class_634();
    public class_320 session = new class_320("Player");
    public class_642 currentServerEntry;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static class_310 method_1551() { return INSTANCE; }

    public class_1041 method_22683() { return window; }
    public class_634 method_1562() { return networkHandler; }
    public class_320 method_1548() { return session; }
    public class_642 method_1558() { return currentServerEntry; }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public void execute(Runnable task) { tasks.add(task); }

    /** One client tick: the queued tasks, then END_CLIENT_TICK. */
    public void method_1574() {
        // Unlike Minecraft's tick, which also advances the world, input and screens, a tick here
        // only runs the queued tasks and then END_CLIENT_TICK.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
