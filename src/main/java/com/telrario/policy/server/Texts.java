package com.telrario.policy.server;

import com.telrario.policy.common.AdminText;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Server-side colours for the text model in {@code common}. */
public final class Texts {

    private Texts() {
    }

    /** A {@link AdminText.Line} as a styled chat component - one colour per segment. */
    static MutableComponent line(AdminText.Line line) {
        MutableComponent out = Component.empty();
        for (AdminText.Segment s : line.segments()) {
            out.append(Component.literal(s.text()).withStyle(colour(s.tone())));
        }
        return out;
    }

    static ChatFormatting colour(AdminText.Tone tone) {
        // There is no default branch, so a new Tone constant needs its own case here. OFF and
        // ERROR share red.
        return switch (tone) {
            case TITLE -> ChatFormatting.GOLD;
            case TEXT -> ChatFormatting.WHITE;
            case ON -> ChatFormatting.GREEN;
            case OFF, ERROR -> ChatFormatting.RED;
            case DIM -> ChatFormatting.GRAY;
        };
    }
}
