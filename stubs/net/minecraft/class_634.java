// Stand-in for Minecraft 1.21.9's ClientPlayNetworkHandler (intermediary class_634): the player list, filled by the host.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;

public class class_634 {
    public final Collection<class_640> players = new ArrayList<>();

    public Collection<class_640> method_2880() { return players; }
}
