/*
 * Drives the carried-box requests end to end on a Fabric host. Each test starts with Ann in
 * survival holding a shulker box in slot 0 whose first two slots hold 60 and 30 stone. A request
 * goes out on TakeWire's or PutWire's channel, and the one reply decoded from the status channel
 * gives the result and counts. boxCounts() then reads the first three box slots back from the
 * item's CONTAINER component.
 */
package com.telrario.policy.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrario.policy.common.PutWire;
import com.telrario.policy.common.TakeWire;
import com.telrario.policy.common.TakeWire.Result;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Client;
import standin.Host;

/** Taking from and putting into a shulker box carried in slot 0. */
class CarriedBoxTest {
    @TempDir Path dir;
    private Host host;
    private Client ann;
    private Inventory inv;

    /**
     * Ann registers the status channel at join, so replies reach her; the box replaces whatever
     * slot 0 held.
     */
    @BeforeEach void start() throws Exception {
        host = Host.start(Host.Loader.FABRIC, dir);
        ann = host.join("Ann", 2, GameType.SURVIVAL, TakeWire.STATUS_CHANNEL);
        inv = ann.player().getInventory();
        inv.setItem(0, box(new ItemStack(Items.STONE, 60), new ItemStack(Items.STONE, 30)));
    }

    private static ItemStack box(ItemStack... stacks) {
        // A shulker box holds 27 slots; unused ones stay ItemStack.EMPTY.
        NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
        for (int i = 0; i < stacks.length; i++) items.set(i, stacks[i]);
        ItemStack box = new ItemStack(Items.SHULKER_BOX);
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        return box;
    }

    private List<Integer> boxCounts() {
        NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
        inv.getItem(0).get(DataComponents.CONTAINER).copyInto(items);
        // Only the first three box slots are compared, which covers both stone stacks and one
        // empty slot.
        return items.subList(0, 3).stream().map(ItemStack::getCount).toList();
    }

    /**
     * Every request carries id 7, so each reply must echo 7.
     */
    private TakeWire.Reply take(int slot, String item, int count) throws Exception {
        return send(TakeWire.CHANNEL, TakeWire.encode(new TakeWire.Request(7, slot, item, count)));
    }

    private TakeWire.Reply send(String channel, byte[] data) throws Exception {
        // One tick before each request, and the inbox cleared, so get(0) is this request's reply.
        // The reply is read with no tick after sending, so the server answers while handling the
        // message.
        host.tick(1);
        ann.clearInbox();
        ann.send(channel, data);
        return TakeWire.decodeReply(ann.received(TakeWire.STATUS_CHANNEL).get(0));
    }

    @Test void takeMovesItemsOutOfTheBoxIntoTheInventory() throws Exception {
        // 10 stone leave box slot 0 (60 to 50) into inventory slot 9, the first empty slot since
        // slots 1 to 8 are empty too.
        assertEquals(new TakeWire.Reply(7, Result.TAKEN, 9, 10), take(0, "minecraft:stone", 10));
        assertEquals(List.of(50, 30, 0), boxCounts());
        assertEquals(10, inv.getItem(9).getCount());
        // Asking for 99 moves only 54: slot 9 goes from 10 to a full 64. The box gives all 50 from
        // its first slot, then 4 from its second (30 to 26).
        assertEquals(new TakeWire.Reply(7, Result.TAKEN, 9, 54), take(0, "minecraft:stone", 99));
        assertEquals(List.of(0, 26, 0), boxCounts());
    }

    @Test void putTopsUpAMatchingStackFirst() throws Exception {
        inv.setItem(10, new ItemStack(Items.STONE, 20));
        // Putting 12 of slot 10's 20 stone first tops box slot 0 from 60 to 64 (4), then adds the
        // other 8 to slot 1 (30 to 38), leaving 8 in the inventory.
        assertEquals(new TakeWire.Reply(7, Result.TAKEN, 0, 12),
                send(PutWire.CHANNEL, PutWire.encode(new PutWire.Request(7, 0, 10, 12))));
        assertEquals(List.of(64, 38, 0), boxCounts());
        assertEquals(8, inv.getItem(10).getCount());
        inv.setItem(11, box());
        // Putting a shulker box into the box is answered BAD.
        assertEquals(Result.BAD, send(PutWire.CHANNEL, PutWire.encode(new PutWire.Request(7, 0, 11, 1))).result());
    }

    @Test void eachRefusalAnswersItsResult() throws Exception {
        inv.setItem(5, new ItemStack(Items.STONE, 1));
        assertEquals(Result.NOT_A_BOX, take(5, "minecraft:stone", 1).result());
        assertEquals(Result.NOT_INSIDE, take(0, "minecraft:bricks", 1).result());
        assertEquals(Result.BAD, take(0, "minecraft:nope", 1).result());
        // Slot 37 is answered BAD, while slot 5, holding plain stone, got NOT_A_BOX.
        assertEquals(Result.BAD, take(37, "minecraft:stone", 1).result());
        // Two bytes cannot be decoded, so the refusal carries id 0.
        assertEquals(TakeWire.Reply.refused(0, Result.BAD), send(TakeWire.CHANNEL, new byte[] {1, 2}));
        host.tick(1);
        ann.clearInbox();
        ann.send(TakeWire.CHANNEL, TakeWire.encode(new TakeWire.Request(1, 0, "minecraft:stone", 1)));
        ann.send(TakeWire.CHANNEL, TakeWire.encode(new TakeWire.Request(2, 0, "minecraft:stone", 1)));
        // Two requests sent in the same tick: the second, at index 1 of the inbox, is refused BAD.
        assertEquals(TakeWire.Reply.refused(2, Result.BAD), TakeWire.decodeReply(ann.received(TakeWire.STATUS_CHANNEL).get(1)));

        // With slots 1 to 35 full of arrows, taken stone has nowhere to go.
        for (int i = 1; i < 36; i++) inv.setItem(i, new ItemStack(Items.ARROW, 64));
        assertEquals(Result.NO_ROOM, take(0, "minecraft:stone", 1).result());
        ann.command("vspolicy");
        // With the screen opened by the vspolicy command, and then in spectator mode, take is
        // refused BUSY.
        assertEquals(Result.BUSY, take(0, "minecraft:stone", 1).result());
        ann.player().closeContainer();
        ann.player().setGameMode(GameType.SPECTATOR);
        assertEquals(Result.BUSY, take(0, "minecraft:stone", 1).result());
        host.console("vspolicy disable buildprint.carried_items");
        // With buildprint.carried_items disabled from the console, take is answered OFF.
        assertEquals(Result.OFF, take(0, "minecraft:stone", 1).result());
    }
}
