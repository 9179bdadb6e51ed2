// Stand-in for Minecraft's TagParser (the game is not rebuilt): a small SNBT reader for one compound.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    /** Reads text that is exactly one compound (surrounding whitespace allowed). */
    public static CompoundTag parseCompoundFully(String snbt) throws CommandSyntaxException {
        TagParser p = new TagParser(snbt);
        p.skipWhitespace();
        if (!p.at('{')) throw p.error("Expected '{'");
        CompoundTag tag = p.compound();
        p.skipWhitespace();
        if (p.pos < snbt.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWhitespace();
        if (accept('}')) return tag;
        while (true) {
            skipWhitespace();
            String key = at('"') || at('\'') ? quoted() : word();
            if (key.isEmpty()) throw error("Expected key");
            skipWhitespace();
            expect(':');
            tag.put(key, value());
            skipWhitespace();
            if (accept(',')) continue;
            expect('}');
            return tag;
        }
    }

    /**
     * Typed arrays such as [I;1,2] are not read here, unlike the game's parser, because the ';'
     * after the type letter fails the closing-bracket check.
     */
    private List<Object> list() throws CommandSyntaxException {
        expect('[');
        List<Object> list = new ArrayList<>();
        skipWhitespace();
        if (accept(']')) return list;
        while (true) {
            list.add(value());
            skipWhitespace();
            if (accept(',')) continue;
            expect(']');
            return list;
        }
    }

    private Object value() throws CommandSyntaxException {
        skipWhitespace();
        if (at('{')) return compound();
        if (at('[')) return list();
        if (at('"') || at('\'')) return quoted();
        int start = pos;
        String word = word();
        if (word.isEmpty()) throw error("Expected value");
        try {
            return literal(word);
        } catch (NumberFormatException e) {
            pos = start;
            throw error("Number out of range");
        }
    }

    /** true/false as bytes, numbers by suffix, anything else as a string. */
    private static Object literal(String w) {
        if (w.equals("true")) return (byte) 1;
        if (w.equals("false")) return (byte) 0;
        if (w.matches("[-+]?[0-9]+[bBsSlL]?")) {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String digits = Character.isDigit(last) ? w : w.substring(0, w.length() - 1);
            return switch (last) {
                case 'b' -> Byte.parseByte(digits);
                case 's' -> Short.parseShort(digits);
                case 'l' -> Long.parseLong(digits);
                default -> Integer.parseInt(digits);
            };
        }
        if (w.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?[fFdD]?")) {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            if (last == 'f') return Float.parseFloat(w.substring(0, w.length() - 1));
            return Double.parseDouble(last == 'd' ? w.substring(0, w.length() - 1) : w);
        }
        return w;
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == quote) return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (pos >= text.length()) break;
            char e = text.charAt(pos++);
            switch (e) {
                case '\\', '"', '\'' -> out.append(e);
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                default -> {
                    pos--;
                    throw error("Invalid escape \\" + e);
                }
            }
        }
        throw error("Unclosed quoted string");
    }

    private String word() {
        int start = pos;
        while (pos < text.length() && isWordChar(text.charAt(pos))) pos++;
        return text.substring(start, pos);
    }

    private static boolean isWordChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '+' || c == '-';
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean at(char c) { return pos < text.length() && text.charAt(pos) == c; }

    private boolean accept(char c) {
        if (!at(c)) return false;
        pos++;
        return true;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!accept(c)) throw error("Expected '" + c + "'");
    }

    private CommandSyntaxException error(String message) { return new CommandSyntaxException(message, text, pos); }
}
