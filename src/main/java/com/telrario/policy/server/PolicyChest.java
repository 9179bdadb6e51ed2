/*
 * Shows the policy editor to a server player as a vanilla chest menu. A PolicyMenu.Page is built
 * from the current policy, either for one mod or as the directory, and its buttons become item
 * stacks at their slots. Each click is mapped to a PolicyMenu.Click and checked for gamemaster
 * permission. It then opens another page, reloads the policy, or applies a change, saves and
 * broadcasts it. After a reload or an applied change, the same menu is redrawn in place. The
 * page's row count selects a chest type with one to six rows.
 */
package com.telrario.policy.server;

import com.telrario.policy.common.AdminText;
import com.telrario.policy.common.ModRules;
import com.telrario.policy.common.PolicyMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/** The policy menu, drawn as a chest. */
public final class PolicyChest {

  /** Chest menu types by row count, one row first. */
  private static final List<MenuType<ChestMenu>> TYPES = List.of(
      MenuType.GENERIC_9x1, MenuType.GENERIC_9x2, MenuType.GENERIC_9x3, MenuType.GENERIC_9x4,
      MenuType.GENERIC_9x5, MenuType.GENERIC_9x6);

  private PolicyChest() {}

  /** Open the menu for one mod, or the whole directory when {@code mod} is null. */
  public static void open(ServerPlayer player, ModRules mod) {
    // The page is built once, before the menu provider runs, and the title comes from that same
    // page.
    PolicyMenu.Page page = page(player.level().getServer(), mod);
    player.openMenu(new SimpleMenuProvider(
        (id, inv, p) -> new Chest(id, inv, page, mod), Component.literal(page.title())));
  }

  /**
   * The directory page also gets a per-mod running check and the current online player count.
   */
  private static PolicyMenu.Page page(MinecraftServer server, ModRules mod) {
    if (mod != null) return PolicyMenu.mod(PolicyServer.policy(), mod);
    return PolicyMenu.home(PolicyServer.policy(),
        m -> PolicyServer.running(server, m), server.getPlayerList().getPlayerCount());
  }

  /**
   * Server-side menu that moves no items itself. Each click is routed to a button action.
   */
  private static final class Chest extends ChestMenu {
    private final SimpleContainer items;
    private final ModRules mod;
    /**
     * This field is not final because fill replaces it after each change, so slot lookups always
     * match what the player sees.
     */
    private PolicyMenu.Page page;

    Chest(int id, Inventory inventory, PolicyMenu.Page page, ModRules mod) {
      // The container holds rows times 9 slots, so 3 rows give 27. rows must be between 1 and 6,
      // or TYPES.get in the next constructor throws.
      this(id, inventory, page, mod, new SimpleContainer(page.rows() * 9));
    }

    private Chest(int id, Inventory inventory, PolicyMenu.Page page, ModRules mod, SimpleContainer items) {
      // TYPES is indexed from zero, so rows 3 selects GENERIC_9x3.
      super(TYPES.get(page.rows() - 1), id, inventory, items, page.rows());
      this.items = items;
      this.mod = mod;
      fill(page);
    }

    /** Draw a page and remember it, so clicks resolve against the page as drawn. */
    private void fill(PolicyMenu.Page page) {
      this.page = page;
      // Clearing first stops items from buttons that are no longer on the new page from lingering.
      items.clearContent();
      for (PolicyMenu.Button b : page.buttons()) {
        items.setItem(b.slot(), stack(b));
      }
    }

    @Override public void clicked(int slot, int button, ContainerInput input, Player player) {
      // The range check keeps out player-inventory slots, which come after rows times 9, and
      // negative slots such as clicks outside the window. super.clicked is never called, so no
      // item is moved.
      if (player instanceof ServerPlayer sp && slot >= 0 && slot < page.rows() * 9) {
        PolicyMenu.Button b = page.at(slot);
        if (b != null) press(sp, b, click(input, button));
      }
      // The menu is resynced after every click, even an ignored one, so any item movement the
      // client predicted is undone.
      sendAllDataToRemote();
    }

    /** Shift-clicking moves nothing. */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    private void press(ServerPlayer player, PolicyMenu.Button b, PolicyMenu.Click click) {
      MinecraftServer server = player.level().getServer();
      // Re-check the permission on every press.
      if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack())) {
        // A player who loses permission while the menu is open has it closed, and the press is not
        // carried out.
        player.closeContainer();
        return;
      }
      switch (b.action()) {
        // server.execute defers opening the new page until after this click handler has returned,
        // instead of opening it while this menu is still handling the click.
        case PolicyMenu.OpenMod open -> server.execute(() -> PolicyChest.open(player, open.mod()));
        case PolicyMenu.Back back -> server.execute(() -> PolicyChest.open(player, null));
        case PolicyMenu.Reload reload -> {
          // reload returns the number of players the policy was sent to, which is reported in the
          // chat line.
          int sent = PolicyServer.reload(server);
          tell(player, "Reloaded " + PolicyServer.store().file().getFileName() + ".", sent);
          fill(page(server, mod));
        }
        default -> {
          // apply changes the policy and returns a description, or null when nothing changed. On
          // null there is no save, broadcast, message or redraw.
          String what = PolicyMenu.apply(PolicyServer.policy(), b.action(), click);
          if (what == null) return;
          // The change is saved and then broadcast. The returned count is shown to the player and
          // the change is logged with the player's name.
          int sent = PolicyServer.saveAndBroadcast(server);
          tell(player, what, sent);
          PolicyServer.LOG.info(
              "TelraRio Policy: {} (by {} in the menu)", what, player.getName().getString());
          fill(page(server, mod));
        }
      }
    }

    /**
     * Sends the description in white, followed by AdminText's sent-count text in gray.
     */
    private static void tell(ServerPlayer player, String what, int sent) {
      player.sendSystemMessage(Component.literal(what + " ").withStyle(ChatFormatting.WHITE)
          .append(Component.literal(AdminText.sent(sent)).withStyle(ChatFormatting.GRAY)));
    }
  }

  /**
   * PICKUP with button 1 becomes RIGHT, and with button 0 becomes LEFT. QUICK_MOVE maps the same
   * way to the shift variants, and THROW becomes DROP.
   */
  private static PolicyMenu.Click click(ContainerInput input, int button) {
    // Button 1 is the right button; any other counts as left.
    return switch (input) {
      case PICKUP -> button == 1 ? PolicyMenu.Click.RIGHT : PolicyMenu.Click.LEFT;
      case QUICK_MOVE -> button == 1 ? PolicyMenu.Click.SHIFT_RIGHT : PolicyMenu.Click.SHIFT_LEFT;
      case THROW -> PolicyMenu.Click.DROP;
      default -> PolicyMenu.Click.OTHER;
    };
  }

  private static ItemStack stack(PolicyMenu.Button b) {
    // The item is looked up from the button's id string through the item registry.
    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(b.item())));
    // Custom names and lore are italic by default; turn that off.
    stack.set(DataComponents.CUSTOM_NAME,
        Texts.line(b.name()).withStyle(s -> s.withItalic(false)));
    List<Component> lore = new ArrayList<>();
    for (AdminText.Line l : b.lore()) lore.add(Texts.line(l).withStyle(s -> s.withItalic(false)));
    stack.set(DataComponents.LORE, new ItemLore(lore));
    // The glint override is set only for glowing buttons. Otherwise the item's default glint
    // applies.
    if (b.glow()) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
    return stack;
  }
}
