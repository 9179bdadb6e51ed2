/*
 * Serves take requests, which move items out of a shulker box carried in the player's inventory,
 * and put requests, which move a stack into one. receive and receivePut decode the message, run
 * take or put, and send exactly one reply, even for a malformed message, which is refused under
 * request id 0. Both paths share the per-player tick map, so a take and a put in the same tick
 * collide. Each path checks in a fixed order: rate, slots and ids, policy, open menu, box. It then
 * copies the box into a 27-slot list, turns the stacks into cells for the shared planner, applies
 * the returned parts to the real stacks, writes the box back and syncs the inventory menu.
 */
package com.telrario.policy.server;

import com.telrario.policy.common.Catalog;
import com.telrario.policy.common.PutPlan;
import com.telrario.policy.common.PutWire;
import com.telrario.policy.common.TakePlan;
import com.telrario.policy.common.TakeWire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/**
 * The server end of taking items out of, and putting items into, a shulker box
 * carried in the player's inventory. The decisions are the shared {@link TakePlan}
 * and {@link PutPlan}; this class holds the policy and menu gates and reads and
 * writes the real inventories.
 */
public final class ServerTake {
    /** Last request tick per player: a second request in the same tick is refused. */
    private static final Map<UUID, Integer> LAST = new HashMap<>();

    private ServerTake() {}

    public static void receive(ServerPlayer player, byte[] data) {
        TakeWire.Request request;
        try {
            request = TakeWire.decodeRequest(data);
        } catch (IOException e) {
            PolicyServer.LOG.warn("TelraRio Policy: ignoring a malformed take message from {}: {}",
                    player.getName().getString(), e.getMessage());
            reply(player, TakeWire.Reply.refused(0, TakeWire.Result.BAD)); // so the client isn't left waiting
            return;
        }
        // Every request that decodes gets a reply, whether refused or taken.
        reply(player, take(player, request));
    }

    public static void forget(UUID player) { LAST.remove(player); }

    private static TakeWire.Reply take(ServerPlayer player, TakeWire.Request r) {
        int id = r.request();
        int tick = player.level().getServer().getTickCount();
        // The tick is recorded before any other check, so a refused request still counts. A take
        // at tick 100 followed by a put at tick 100 refuses the put as BAD; the same put at tick
        // 101 goes through.
        Integer last = LAST.put(player.getUUID(), tick);
        if (last != null && last == tick) return TakeWire.Reply.refused(id, TakeWire.Result.BAD);
        if (!TakeWire.validSlot(r.slot())) return TakeWire.Reply.refused(id, TakeWire.Result.BAD);
        Identifier itemId = Identifier.tryParse(r.item());
        // tryParse gives null for malformed text, and containsKey rejects an id no registered item
        // has.
        if (itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId))
            return TakeWire.Reply.refused(id, TakeWire.Result.BAD);
        if (!PolicyServer.policy().allows(Catalog.BUILDPRINT, Catalog.BUILDPRINT_CARRIED_ITEMS))
            return TakeWire.Reply.refused(id, TakeWire.Result.OFF);
        // only with no other menu open, and never for spectators
        if (player.isSpectator() || player.containerMenu != player.inventoryMenu)
            return TakeWire.Reply.refused(id, TakeWire.Result.BUSY);
        Inventory inv = player.getInventory();
        ItemStack boxStack = inv.getItem(r.slot());
        if (!isShulkerBox(boxStack)) return TakeWire.Reply.refused(id, TakeWire.Result.NOT_A_BOX);
        // A box with no container component is treated as empty.
        ItemContainerContents contents = boxStack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        // The working list the plan is applied to; it is written back as the box's contents
        // afterwards.
        NonNullList<ItemStack> box = NonNullList.withSize(27, ItemStack.EMPTY);
        contents.copyInto(box);
        List<TakePlan.Cell> boxCells = new ArrayList<>(box.size());
        // cell turns an empty stack into null, so the planner sees empty cells as nulls.
        for (ItemStack s : box) boxCells.add(cell(s));
        List<TakePlan.Cell> invCells = new ArrayList<>(36);
        // Only inventory slots 0 to 35 go to the planner, so armour and offhand slots are never
        // chosen as a target.
        for (int i = 0; i < 36; i++) invCells.add(cell(inv.getItem(i)));
        TakePlan.Plan plan = TakePlan.plan(boxCells, invCells, r.slot(), itemId.toString(), r.count());
        // Any result other than TAKEN is sent back as the refusal reason, and nothing has been
        // changed by then.
        if (plan.result() != TakeWire.Result.TAKEN) return TakeWire.Reply.refused(id, plan.result());
        // apply: drain the box, write its contents back, and land the items in the target slot
        ItemStack moved = ItemStack.EMPTY;
        for (TakePlan.Part part : plan.parts()) {
            ItemStack from = box.get(part.index());
            // The moved stack takes its item and components from the first cell drained, starting
            // at count 0 and growing by each part: 10 from cell 3 and 5 from cell 7 give a stack
            // of 15.
            if (moved.isEmpty()) moved = from.copyWithCount(0);
            from.shrink(part.amount());
            moved.grow(part.amount());
            // Cells drained to nothing are set back to EMPTY.
            if (from.isEmpty()) box.set(part.index(), ItemStack.EMPTY);
        }
        // Setting a new container component is what stores the changed contents on the box item.
        boxStack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(box));
        ItemStack target = inv.getItem(plan.target());
        // An empty target slot receives the moved stack itself; an occupied one grows by the moved
        // count.
        if (target.isEmpty()) inv.setItem(plan.target(), moved);
        else target.grow(moved.getCount());
        // Sends the changed slots to the client.
        player.inventoryMenu.broadcastChanges();
        return new TakeWire.Reply(id, TakeWire.Result.TAKEN, plan.target(), plan.moved());
    }

    /** Put: take's mirror, moving a stack from an inventory slot into a carried box. */
    public static void receivePut(ServerPlayer player, byte[] data) {
        PutWire.Request request;
        try {
            request = PutWire.decode(data);
        } catch (IOException e) {
            PolicyServer.LOG.warn("TelraRio Policy: ignoring a malformed put message from {}: {}",
                    player.getName().getString(), e.getMessage());
            reply(player, TakeWire.Reply.refused(0, TakeWire.Result.BAD));
            return;
        }
        reply(player, put(player, request));
    }

    private static TakeWire.Reply put(ServerPlayer player, PutWire.Request r) {
        int id = r.request();
        int tick = player.level().getServer().getTickCount();
        Integer last = LAST.put(player.getUUID(), tick);
        if (last != null && last == tick) return TakeWire.Reply.refused(id, TakeWire.Result.BAD);
        // Both slots must be valid, and a stack cannot be put into the box it is.
        if (!TakeWire.validSlot(r.box()) || !PutWire.validFrom(r.from()) || r.box() == r.from())
            return TakeWire.Reply.refused(id, TakeWire.Result.BAD);
        if (!PolicyServer.policy().allows(Catalog.BUILDPRINT, Catalog.BUILDPRINT_CARRIED_ITEMS))
            return TakeWire.Reply.refused(id, TakeWire.Result.OFF);
        if (player.isSpectator() || player.containerMenu != player.inventoryMenu)
            return TakeWire.Reply.refused(id, TakeWire.Result.BUSY);
        Inventory inv = player.getInventory();
        ItemStack boxStack = inv.getItem(r.box());
        if (!isShulkerBox(boxStack)) return TakeWire.Reply.refused(id, TakeWire.Result.NOT_A_BOX);
        ItemStack stack = inv.getItem(r.from());
        // an empty slot or an item that can't go into a container is a bad request
        if (stack.isEmpty() || !stack.getItem().canFitInsideContainerItems())
            return TakeWire.Reply.refused(id, TakeWire.Result.BAD);
        ItemContainerContents contents = boxStack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        NonNullList<ItemStack> box = NonNullList.withSize(27, ItemStack.EMPTY);
        contents.copyInto(box);
        List<TakePlan.Cell> boxCells = new ArrayList<>(box.size());
        for (ItemStack s : box) boxCells.add(cell(s));
        // The planner gets the box cells, the source stack as a single cell, and the requested
        // count.
        PutPlan.Plan plan = PutPlan.plan(boxCells, cell(stack), r.count());
        if (plan.result() != TakeWire.Result.TAKEN) return TakeWire.Reply.refused(id, plan.result());
        for (PutPlan.Part part : plan.parts()) {
            ItemStack into = box.get(part.index());
            // An empty cell receives a new stack of the part's size copied from the source; an
            // occupied cell grows.
            if (into.isEmpty()) box.set(part.index(), stack.copyWithCount(part.amount()));
            else into.grow(part.amount());
        }
        // The source shrinks once by the plan's total after every part is applied, and its slot is
        // cleared if that empties it.
        stack.shrink(plan.moved());
        if (stack.isEmpty()) inv.setItem(r.from(), ItemStack.EMPTY);
        boxStack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(box));
        player.inventoryMenu.broadcastChanges();
        // For a put, the reply names the box slot as the target.
        return new TakeWire.Reply(id, TakeWire.Result.TAKEN, r.box(), plan.moved());
    }

    private static boolean isShulkerBox(ItemStack stack) {
        // Any block item whose block is a ShulkerBoxBlock counts, whatever its colour.
        return stack.getItem() instanceof BlockItem item && item.getBlock() instanceof ShulkerBoxBlock;
    }

    private static TakePlan.Cell cell(ItemStack s) {
        if (s.isEmpty()) return null;
        // A cell holds the item id, a count-blind comparison key, the count and the maximum stack
        // size.
        return new TakePlan.Cell(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(),
                new Same(s), s.getCount(), s.getMaxStackSize());
    }

    private static void reply(ServerPlayer player, TakeWire.Reply reply) {
        PolicyServer.Net net = PolicyServer.net();
        // The reply is skipped when the client cannot receive the status channel.
        if (net.canSend(player, TakePayloads.Status.TYPE))
            net.send(player, new TakePayloads.Status(TakeWire.encode(reply)));
    }

    /** A stack compared by item and components only, ignoring its count. */
    private record Same(ItemStack stack) {
        /**
         * Two stacks match when they have the same item and components, whatever their counts;
         * hashCode uses the same two things, so equal keys hash alike.
         */
        @Override public boolean equals(Object o) {
            return o instanceof Same s && ItemStack.isSameItemSameComponents(stack, s.stack);
        }
        @Override public int hashCode() { return ItemStack.hashItemAndComponents(stack); }
    }
}
