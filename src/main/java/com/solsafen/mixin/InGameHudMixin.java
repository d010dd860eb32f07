/*
 * Adds the screen-space beam and ping overlays at the tail of class_329.method_1753, on every call
 * of that method.
 */
package com.solsafen.mixin;

import com.solsafen.render.BeamRenderer;
import com.solsafen.render.WorldPingRenderer;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public class InGameHudMixin {

    @Inject(method = "method_1753", at = @At("TAIL"))
    private void onRenderTail(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        // A fixed 1.0f is passed as tickDelta. The beams are drawn before WorldPingRenderer runs.
        BeamRenderer.render(context, 1.0f);
        WorldPingRenderer.render(context);
    }
}
