// Stand-in for Minecraft's BlockStateParser (the game is not rebuilt): reads "ns:path[k=v,...]{snbt}" into a block state.
package net.minecraft.commands.arguments.blocks;

import java.util.HashSet;
import java.util.Set;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private BlockStateParser() {}

    /** A parsed state and its block entity data (null when none was given). */
    public record BlockResult(BlockState blockState, CompoundTag nbt) {}

    /** Parses a block id with optional properties and, when allowed, trailing SNBT; anything unknown throws. */
    public static BlockResult parseForBlock(HolderLookup<Block> lookup, String text, boolean allowNbt)
            throws CommandSyntaxException {
        int[] pos = {0};
        // Takes upper-case letters and '+' into the id, where Minecraft's id reader stops at them;
        // whether such an id then fails is left to Identifier.tryParse.
        String name = read(text, pos, ":/");
        Identifier id = Identifier.tryParse(name);
        if (id == null) throw new CommandSyntaxException("Invalid block id '" + name + "'", text, 0);
        Block block = lookup.get(id)
                .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'", text, 0));
        BlockState state = block.defaultBlockState();
        if (at(text, pos, '[')) {
            pos[0]++;
            Set<Property<?>> seen = new HashSet<>();
            skipWhitespace(text, pos);
            if (at(text, pos, ']')) pos[0]++;
            else while (true) {
                skipWhitespace(text, pos);
                int keyAt = pos[0];
                String key = read(text, pos, "");
                Property<?> property = null;
                for (Property<?> p : state.getProperties()) if (p.getName().equals(key)) property = p;
                if (property == null)
                    throw new CommandSyntaxException("Block " + id + " has no property '" + key + "'", text, keyAt);
                if (!seen.add(property))
                    throw new CommandSyntaxException("Property '" + key + "' given twice", text, keyAt);
                skipWhitespace(text, pos);
                expect(text, pos, '=');
                skipWhitespace(text, pos);
                int valueAt = pos[0];
                String value = read(text, pos, "");
                BlockState next = with(state, property, value);
                if (next == null)
                    throw new CommandSyntaxException("Property '" + key + "' of " + id + " can't be '" + value + "'", text, valueAt);
                state = next;
                skipWhitespace(text, pos);
                if (at(text, pos, ',')) pos[0]++;
                else {
                    expect(text, pos, ']');
                    break;
                }
            }
        }
        CompoundTag nbt = null;
        if (at(text, pos, '{')) {
            if (!allowNbt) throw new CommandSyntaxException("Block data isn't allowed here", text, pos[0]);
            nbt = TagParser.parseCompoundFully(text.substring(pos[0]));
            pos[0] = text.length();
        }
        if (pos[0] < text.length()) throw new CommandSyntaxException("Unexpected trailing text", text, pos[0]);
        // Minecraft's BlockResult also carries the map of the properties given explicitly; this
        // record holds only the state and the data.
        return new BlockResult(state, nbt);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) {
        return p.getValue(value).map(v -> state.setValue(p, v)).orElse(null);
    }

    /** Reads a run of [A-Za-z0-9_.+-] and the extra characters. */
    private static String read(String text, int[] pos, String extra) {
        int start = pos[0];
        while (pos[0] < text.length()) {
            char c = text.charAt(pos[0]);
            if (!(Character.isLetterOrDigit(c) && c < 128 || "_.+-".indexOf(c) >= 0 || extra.indexOf(c) >= 0)) break;
            pos[0]++;
        }
        return text.substring(start, pos[0]);
    }

    private static boolean at(String text, int[] pos, char c) { return pos[0] < text.length() && text.charAt(pos[0]) == c; }

    private static void skipWhitespace(String text, int[] pos) {
        while (pos[0] < text.length() && Character.isWhitespace(text.charAt(pos[0]))) pos[0]++;
    }

    private static void expect(String text, int[] pos, char c) throws CommandSyntaxException {
        if (!at(text, pos, c)) throw new CommandSyntaxException("Expected '" + c + "'", text, pos[0]);
        pos[0]++;
    }
}
