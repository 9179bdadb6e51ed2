// Stand-in for Minecraft's block update packet (the game is not rebuilt): one changed block, as a client receives it.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public record BlockUpdatePacket(BlockPos pos, BlockState state) implements Packet<Object> {
}
