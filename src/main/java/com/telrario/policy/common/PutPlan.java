package com.telrario.policy.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * When a player puts items into a box, the server decides exactly how many move and where they
 * go.
 */
public final class PutPlan {
    /** The outcome: the result, the slots to fill, and how many items move. */
    public record Plan(TakeWire.Result result, List<Part> parts, int moved) {
        static Plan refused(TakeWire.Result result) {
            return new Plan(result, List.of(), 0);
        }
    }

    /** One slot's worth of the putting. */
    public record Part(int index, int amount) {
    }

    private PutPlan() {
    }

    /**
     * It fills the same stack first and only opens an empty slot when there is no room left in
     * a matching stack.
     */
    public static Plan plan(List<TakePlan.Cell> box, TakePlan.Cell stack, int count) {
        // The plan never moves more than the source stack holds. A zero or negative count, or an
        // empty stack, is refused as BAD.
        int want = Math.min(count, stack.count());
        if (want <= 0)
            return Plan.refused(TakeWire.Result.BAD);

        List<Part> parts = new ArrayList<>();
        int moved = 0;

        // Topping up what is already in the box comes before spending a slot on more of it.
        for (int i = 0; i < box.size() && moved < want; i++) {
            TakePlan.Cell c = box.get(i);
            // Stacks match by key, not by item id, and only slots already holding items can be
            // topped up.
            if (c == null || c.count() <= 0 || !Objects.equals(c.key(), stack.key()))
                continue;
            // For example, a stack of 60 with a max of 64 and 10 wanted takes 4, leaving 6 for
            // later slots.
            int n = Math.min(c.max() - c.count(), want - moved);
            if (n > 0) {
                parts.add(new Part(i, n));
                moved += n;
            }
        }

        for (int i = 0; i < box.size() && moved < want; i++) {
            TakePlan.Cell c = box.get(i);
            if (c != null && c.count() > 0)
                continue;
            // Each empty slot takes at most one full stack of the incoming kind.
            int n = Math.min(stack.max(), want - moved);
            parts.add(new Part(i, n));
            moved += n;
        }

        // Nothing moves only when no matching stack had room and no empty slot exists.
        if (moved == 0)
            return Plan.refused(TakeWire.Result.NO_ROOM);
        return new Plan(TakeWire.Result.TAKEN, List.copyOf(parts), moved);
    }
}
