// Stand-in for Minecraft's BlockPlaceContext (the game is not rebuilt): who places a block where, against which face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Player player;
    private final Level level;
    private final BlockPos clickedPos;
    private final Direction clickedFace;

    /** clickedPos is where the block goes; clickedFace is the face that was clicked. */
    public BlockPlaceContext(Player player, Level level, BlockPos clickedPos, Direction clickedFace) {
        this.player = player;
        this.level = level;
        this.clickedPos = clickedPos;
        this.clickedFace = clickedFace;
    }

    public Player getPlayer() { return player; }

    public Level getLevel() { return level; }

    public BlockPos getClickedPos() { return clickedPos; }

    public Direction getClickedFace() { return clickedFace; }
}
