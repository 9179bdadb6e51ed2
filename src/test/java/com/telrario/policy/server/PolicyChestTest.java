/*
 * Drives the policy chest as an operator player from the /vspolicy command onward: the main page,
 * the BuildPrint page, clicks in the player's own inventory, a reload after a hand edit, and a
 * click after losing operator rights. The helpers read what the open chest shows (an item, its
 * custom name, its lore lines), the saved rules file and the newest chat line. Most clicks are
 * checked three ways at once: the file on disk, the chat reply and the item redrawn in the slot.
 */
package com.telrario.policy.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Client;
import standin.Host;

/** The policy chest, as an operator clicks through it. */
class PolicyChestTest {
    @TempDir Path dir;

    /**
     * The cast only holds while a chest menu is open; once the menu closes, containerMenu is the
     * player's inventoryMenu.
     */
    private static ItemStack at(Client c, int slot) { return ((ChestMenu) c.player().containerMenu).getContainer().getItem(slot); }

    /**
     * get gives null for a slot with no custom name, so this throws on an unnamed item.
     */
    private static String name(Client c, int slot) { return at(c, slot).get(DataComponents.CUSTOM_NAME).getString(); }

    private static List<String> lore(Client c, int slot) {
        return at(c, slot).get(DataComponents.LORE).lines().stream().map(Component::getString).toList();
    }

    private String file() throws Exception { return Files.readString(dir.resolve("config/telrario-policy.json")); }

    /**
     * Throws when no chat line has arrived yet.
     */
    private static String last(Client c) { return c.chat().get(c.chat().size() - 1); }

    @Test void anOperatorChangesTheRulesThroughTheChest() throws Exception {
        Host host = Host.start(Host.Loader.FABRIC, dir);
        // Joining with the "buildprint:policy" channel is what makes the main page count this
        // player as running BuildPrint.
        Client op = host.join("Op", 2, GameType.CREATIVE, "buildprint:policy");
        op.player().getInventory().setItem(0, new ItemStack(Items.STONE, 5));
        op.command("vspolicy");
        assertEquals("TelraRio Policy", op.player().menuTitle.getString());
        assertEquals(List.of("BuildPrint", "Sorted", "Charted", "Note to players", "Reload"),
                List.of(name(op, 11), name(op, 13), name(op, 15), name(op, 21), name(op, 23)));
        assertEquals(List.of("Everything allowed", "1 of 1 online run BuildPrint", "Click to change"), lore(op, 11));

        // The BuildPrint page has 4 rows, so chest slots run 0 to 35 and the player's inventory
        // follows them.
        op.click(11, 0, ContainerInput.PICKUP);
        assertEquals("Policy: BuildPrint", op.player().menuTitle.getString());
        assertEquals(4, ((ChestMenu) op.player().containerMenu).getRowCount());
        // Slot 7 toggles paste; after the click it is redrawn as red concrete with a forced glint.
        op.click(7, 0, ContainerInput.PICKUP);
        assertTrue(file().contains("\"paste\": false"));
        assertEquals("Paste is now turned off in BuildPrint. Sent to 1 player.", last(op));
        assertSame(Items.RED_CONCRETE, at(op, 7).getItem());
        assertEquals(Boolean.TRUE, at(op, 7).get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));

        // Different click types on the same slot do different things: a shift-click (QUICK_MOVE)
        // caps printer speed at 10, and a drop (THROW) removes the cap.
        op.click(18, 0, ContainerInput.QUICK_MOVE);
        assertEquals("Printer speed in BuildPrint is capped at 10 blocks per tick. Sent to 1 player.", last(op));
        assertTrue(file().contains("\"printer_speed\": 10"));
        op.click(18, 0, ContainerInput.THROW);
        assertEquals("Printer speed in BuildPrint is no longer capped. Sent to 1 player.", last(op));

        // 4 * 9 + 27 = 63 is the first hotbar slot, which holds the 5 stone; clicking it must
        // neither pick the stone up nor change its count.
        op.click(4 * 9 + 27, 0, ContainerInput.PICKUP);
        assertEquals(5, op.player().getInventory().getItem(0).getCount());
        assertTrue(op.player().containerMenu.getCarried().isEmpty());

        // Slot 27 on the BuildPrint page returns to the main page.
        op.click(27, 0, ContainerInput.PICKUP);
        assertEquals("TelraRio Policy", op.player().menuTitle.getString());
        Files.writeString(dir.resolve("config/telrario-policy.json"), file().replace("\"message\": \"\"", "\"message\": \"Hello\""));
        // A right click (button 1) on Reload rereads the edited file, and the note slot's first
        // lore line then shows the new message.
        op.click(23, 1, ContainerInput.PICKUP);
        assertEquals("Reloaded telrario-policy.json. Sent to 1 player.", last(op));
        assertEquals("Hello", lore(op, 21).get(0));

        op.click(11, 0, ContainerInput.PICKUP);
        // Paste is off at this point, so a click that went through would reply with "allowed";
        // instead the menu closes and the file stays unchanged.
        op.player().setPermissionLevel(0);
        String before = file();
        op.click(7, 0, ContainerInput.PICKUP);
        assertSame(op.player().inventoryMenu, op.player().containerMenu);
        assertEquals(before, file());
        assertFalse(last(op).contains("allowed"));
    }
}
