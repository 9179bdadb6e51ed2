package com.telrario.policy.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * When a player takes items out of a box, the server decides exactly how many move and where
 * they go.
 */
public final class TakePlan {
    /** One slot as the server sees it: item id, stack key, count and stack limit. */
    public record Cell(String item, Object key, int count, int max) {
    }

    /** One slot's worth of the taking. */
    public record Part(int index, int amount) {
    }

    public record Plan(TakeWire.Result result, List<Part> parts, int target, int moved) {
        static Plan refused(TakeWire.Result result) {
            return new Plan(result, List.of(), -1, 0);
        }
    }

    private TakePlan() {
    }

    /**
     * Picks the box stacks to take {@code item} from and the inventory slot they go to, never
     * {@code boxSlot} itself.
     */
    public static Plan plan(List<Cell> box, List<Cell> inventory, int boxSlot, String item, int count) {
        int first = -1;
        for (int i = 0; i < box.size(); i++) {
            Cell c = box.get(i);
            // The first box slot holding the item by id fixes the kind. Its key then decides which
            // other box stacks count as the same.
            if (c != null && c.count() > 0 && c.item().equals(item)) {
                first = i;
                break;
            }
        }
        if (first < 0)
            return Plan.refused(TakeWire.Result.NOT_INSIDE);

        Cell kind = box.get(first);

        // A stack that already carries this item, with room, takes it before any empty slot.
        int target = -1;
        int room = 0;
        // Only inventory slots 0 to 35 are searched. boxSlot is skipped so the box's own slot
        // never becomes the target.
        for (int i = 0; i < Math.min(36, inventory.size()); i++) {
            Cell c = inventory.get(i);
            if (i == boxSlot || c == null || c.count() <= 0
                    || !Objects.equals(c.key(), kind.key())
                    || c.count() >= c.max())
                continue;
            target = i;
            room = c.max() - c.count();
            break;
        }
        // Empty slots 9 to 35 are tried before 0 to 8.
        if (target < 0)
            target = empty(inventory, boxSlot, 9, 36);
        if (target < 0)
            target = empty(inventory, boxSlot, 0, 9);
        if (target < 0)
            return Plan.refused(TakeWire.Result.NO_ROOM);

        // An empty target can hold a full stack of this kind.
        if (room == 0)
            room = kind.max();

        // The amount is limited by the count, the stack max and the room. For example, count 20
        // with 4 room left in a stack of 60/64 gives 4. It is never below 1.
        int want = Math.max(1, Math.min(Math.min(count, kind.max()), room));

        List<Part> parts = new ArrayList<>();
        int moved = 0;
        // Matching stacks from first onward are drained in order. moved ends below want when the
        // box holds fewer.
        for (int i = first; i < box.size() && moved < want; i++) {
            Cell c = box.get(i);
            if (c == null || c.count() <= 0 || !Objects.equals(c.key(), kind.key()))
                continue;
            int n = Math.min(c.count(), want - moved);
            parts.add(new Part(i, n));
            moved += n;
        }
        return new Plan(TakeWire.Result.TAKEN, List.copyOf(parts), target, moved);
    }

    private static int empty(List<Cell> inventory, int boxSlot, int from, int to) {
        for (int i = from; i < Math.min(to, inventory.size()); i++) {
            Cell c = inventory.get(i);
            // A null slot or a count of zero or less counts as empty.
            if (i != boxSlot && (c == null || c.count() <= 0))
                return i;
        }
        return -1;
    }
}
