/*
 * Hooks the return of BlockItem.getPlacementState so ServerPlaceHint.apply can swap the computed
 * state for another before the block is placed.
 */
package com.telrario.policy.server.mixin;

import com.telrario.policy.server.ServerPlaceHint;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link ServerPlaceHint} adjust the state a block item places. */
@Mixin(BlockItem.class)
public abstract class BlockItemPlaceHintMixin {

    @Inject(method = "getPlacementState", at = @At("RETURN"), cancellable = true)
    private void telrarioPolicy$placeHint(
            BlockPlaceContext ctx, CallbackInfoReturnable<BlockState> cir) {
        // Vanilla returns null here when placement is refused, and that value is still handed to
        // apply.
        BlockState placed = cir.getReturnValue();
        BlockState hinted = ServerPlaceHint.apply(ctx, placed);
        // Block states are shared canonical instances, so an identity check is enough to detect a
        // change.
        if (hinted != placed) {
            cir.setReturnValue(hinted);
        }
    }
}
