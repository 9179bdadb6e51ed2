// Stand-in for Minecraft's ServerPlayer (the game is not rebuilt): a connected player on the server.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private ServerLevel level;
    private BlockPos position = new BlockPos(0, 64, 0);
    private GameType gameMode;
    private int permission;
    private int menuId;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name, GameType gameMode, int permission) {
        super(uuid, name);
        this.server = server;
        this.level = level;
        this.gameMode = gameMode;
        this.permission = permission;
    }

    public ServerLevel level() { return level; }

    public void setLevel(ServerLevel level) { this.level = level; }

    public BlockPos blockPosition() { return position; }

    public void setPos(BlockPos position) { this.position = position; }

    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public GameType gameMode() { return gameMode; }

    public void setGameMode(GameType mode) { gameMode = mode; }

    /** The operator level: 0 for a player who isn't one, up to 4. */
    public void setPermissionLevel(int level) { permission = level; }

    public int getPermissionLevel() { return permission; }

    /** Opens the menu the provider makes, closing any other first. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        menuId = menuId % 100 + 1;
        // Unlike Minecraft, a null menu from the provider does not give an empty result here, and
        // no open-screen packet goes to the client.
        containerMenu = provider.createMenu(menuId, getInventory(), this);
        menuTitle = provider.getDisplayName();
        containerMenu.sendAllDataToRemote();
        return OptionalInt.of(menuId);
    }

    @Override public void closeContainer() {
        // Unlike Minecraft, nothing is sent to the client here, and the closed menu gets no
        // removal call.
        containerMenu = inventoryMenu;
        menuTitle = null;
    }

    public void sendSystemMessage(Component message) { connection.chat(message); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, server, permission, this::sendSystemMessage);
    }

    public boolean hasDisconnected() { return disconnected; }

    public void disconnect() { disconnected = true; }
}
