package com.solsafen.mixin;

import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin; ping rendering is done by WorldPingRenderer from InGameHudMixin.
 */
@Mixin(class_761.class)
public class WorldRendererMixin {
}
