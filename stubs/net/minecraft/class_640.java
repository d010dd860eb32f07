// Stand-in for Minecraft 1.21.9's PlayerListEntry (intermediary class_640): its profile only, no skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public record class_640(GameProfile profile) {
    public GameProfile method_2966() { return profile; }
}
