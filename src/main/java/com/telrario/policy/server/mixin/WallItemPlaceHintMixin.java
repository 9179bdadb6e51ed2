/*
 * StandingAndWallBlockItem overrides getPlacementState, so the BlockItem hook never sees its
 * result. This hook runs the same ServerPlaceHint step on that override's return value.
 */
package com.telrario.policy.server.mixin;

import com.telrario.policy.server.ServerPlaceHint;

import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Standing-and-wall items get the same placement hint as {@code BlockItem}. */
@Mixin(StandingAndWallBlockItem.class)
public abstract class WallItemPlaceHintMixin {

    @Inject(method = "getPlacementState", at = @At("RETURN"), cancellable = true)
    private void telrarioPolicy$placeHint(
            BlockPlaceContext ctx, CallbackInfoReturnable<BlockState> cir) {
        // A null here means the override chose no state, and it is still passed on to apply.
        BlockState placed = cir.getReturnValue();
        BlockState hinted = ServerPlaceHint.apply(ctx, placed);
        // The result is replaced only when apply returns a different state object.
        if (hinted != placed) {
            cir.setReturnValue(hinted);
        }
    }
}
