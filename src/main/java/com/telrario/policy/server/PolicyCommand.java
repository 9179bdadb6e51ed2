/*
 * Registers a gamemaster-only command tree and a second root that redirects into it, then turns
 * each subcommand into a read or a write of the policy held by PolicyServer. Reads format lines
 * through AdminText and send them only to the caller. Writes resolve a spec through Catalog into
 * one or more references and apply each to the live policy. They then go through changed, which
 * saves the file and rebroadcasts before reporting. Executors return 1 on success and 0 only when
 * a mod, feature or limit name matches nothing.
 */
package com.telrario.policy.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.telrario.policy.common.AdminText;
import com.telrario.policy.common.Catalog;
import com.telrario.policy.common.ModRules;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /vspolicy} — the same rules as the chest, for a terminal: read them all, change one, save and
 * reach the running clients. {@code /voxelsproutpolicy} is the other way in. The hint after
 * {@code limit} comes out of the catalog.
 */
public final class PolicyCommand {

    private PolicyCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // The permission check sits on the root alone, since no child carries its own requirement.
        // Feature and limit specs use string(), so a spec may be quoted, while a mod id is a
        // single word. The value argument is integer(0), so negative numbers are rejected before
        // setLimit runs. Message text is greedy, so it takes the rest of the line, spaces
        // included.
        LiteralCommandNode<CommandSourceStack> root = d.register(Commands.literal("vspolicy")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))

                // open the chest; from a terminal, print the summary
                .executes(c -> openOrSummary(c.getSource()))
                .then(Commands.literal("menu").executes(c -> openOrSummary(c.getSource())))

                // the summary, or one mod's rules
                .then(Commands.literal("status")
                        .executes(c -> summary(c.getSource()))
                        .then(Commands.argument("mod", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        Catalog.ALL.stream().map(ModRules::modId), b))
                                .executes(c -> status(c.getSource(),
                                        StringArgumentType.getString(c, "mod")))))

                // what players may do
                .then(Commands.literal("enable").then(featureArg()
                        .executes(c -> setFeature(c, true))))
                .then(Commands.literal("disable").then(featureArg()
                        .executes(c -> setFeature(c, false))))

                // what the toggles can't say
                .then(Commands.literal("limit")
                        .then(Commands.argument("limit", StringArgumentType.string())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        Catalog.limitSuggestions(), b))
                                .then(Commands.argument("value", IntegerArgumentType.integer(0))
                                        .executes(c -> setLimit(c,
                                                StringArgumentType.getString(c, "limit"),
                                                IntegerArgumentType.getInteger(c, "value"))))))

                // the note
                .then(Commands.literal("message")
                        .then(Commands.literal("set")
                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                        .executes(c -> setMessage(c,
                                                StringArgumentType.getString(c, "text")))))
                        .then(Commands.literal("clear").executes(c -> setMessage(c, ""))))

                // after editing the file by hand
                .then(Commands.literal("reload").executes(c -> reload(c.getSource()))));

        // Brigadier checks requirements only on the children it parses, not on the redirect target
        // itself, so the alias needs its own requires to stay gamemaster-only. It also needs its
        // own executes, because a bare alias has no child to run.
        d.register(Commands.literal("voxelsproutpolicy")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> openOrSummary(c.getSource()))
                .redirect(root));
    }

    /**
     * Shared by enable and disable so both offer the same completions from the catalog.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> featureArg() {
        return Commands.argument("feature", StringArgumentType.string())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(Catalog.featureSuggestions(), b));
    }

    private static int openOrSummary(CommandSourceStack source) {
        // Only a player entity opens the chest; the console and command blocks fail this test and
        // get the text summary instead.
        if (source.getEntity() instanceof ServerPlayer player) {
            PolicyChest.open(player, null);
            return 1;
        }
        return summary(source);
    }

    // --- read ---------------------------------------------------------------------------------

    private static int summary(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        // The online count plus a per-mod count of players whose client can receive that mod's
        // channel, i.e. who run it.
        int online = server.getPlayerList().getPlayerCount();
        for (AdminText.Line line : AdminText.summary(PolicyServer.policy(), online,
                mod -> PolicyServer.running(server, mod))) {
            // false keeps reads private to the caller rather than echoing them to other operators
            // and the log.
            source.sendSuccess(() -> Texts.line(line), false);
        }
        return 1;
    }

    private static int status(CommandSourceStack source, String modId) {
        ModRules mod = Catalog.mod(modId);
        // Catalog.mod gives null for an id it doesn't know, which ends the command with result 0.
        if (mod == null) {
            source.sendFailure(Component.literal(AdminText.unknownMod(modId)));
            return 0;
        }
        for (AdminText.Line line : AdminText.status(PolicyServer.policy(), mod)) {
            source.sendSuccess(() -> Texts.line(line), false);
        }
        return 1;
    }

    // --- write --------------------------------------------------------------------------------

    private static int setFeature(CommandContext<CommandSourceStack> c, boolean allowed) {
        String spec = StringArgumentType.getString(c, "feature");
        // One spec can resolve to several references; each is set in turn, and an empty list means
        // no match at all.
        List<Catalog.FeatureRef> refs = Catalog.features(spec);
        if (refs.isEmpty()) {
            c.getSource().sendFailure(Component.literal(AdminText.unknownFeature(spec)));
            return 0;
        }
        for (Catalog.FeatureRef r : refs) {
            // This only changes the policy in memory; nothing reaches disk or clients until
            // changed runs below.
            PolicyServer.policy().setAllowed(r.mod(), r.feature(), allowed);
        }
        return changed(c.getSource(), AdminText.featureChanged(refs, allowed));
    }

    private static int setLimit(CommandContext<CommandSourceStack> c, String spec, int value) {
        List<Catalog.LimitRef> refs = Catalog.limits(spec);
        if (refs.isEmpty()) {
            c.getSource().sendFailure(Component.literal(AdminText.unknownLimit(spec)));
            return 0;
        }
        for (Catalog.LimitRef r : refs) {
            // value is already at least 0 because of the argument's bound.
            PolicyServer.policy().setLimit(r.mod(), r.limit(), value);
        }
        return changed(c.getSource(), AdminText.limitChanged(refs, value));
    }

    private static int setMessage(CommandContext<CommandSourceStack> c, String text) {
        PolicyServer.policy().setMessage(text);
        // isBlank means text of only spaces is reported as cleared even though it is stored as
        // given.
        return changed(c.getSource(), text.isBlank() ? "Note cleared." : "Note set.");
    }

    /** Save and push, then say what changed and who it reached. */
    private static int changed(CommandSourceStack source, String what) {
        // sent is the number of online players who got at least one mod's rules, as counted by
        // broadcast.
        int sent = PolicyServer.saveAndBroadcast(source.getServer());
        // true echoes the change to other operators and the log, unlike the reads above.
        source.sendSuccess(() -> Component.literal(what + " ").withStyle(ChatFormatting.WHITE)
                .append(Component.literal(AdminText.sent(sent)).withStyle(ChatFormatting.GRAY)), true);
        return 1;
    }

    private static int reload(CommandSourceStack source) {
        // The in-memory policy is replaced by whatever the file now holds; a file that won't parse
        // loads as everything allowed, and that is what gets broadcast.
        int sent = PolicyServer.reload(source.getServer());
        // Only the file name is shown, not its full path.
        source.sendSuccess(() -> Component.literal("Reloaded "
                        + PolicyServer.store().file().getFileName() + ". ")
                .append(Component.literal(AdminText.sent(sent)).withStyle(ChatFormatting.GRAY)), true);
        return 1;
    }
}
