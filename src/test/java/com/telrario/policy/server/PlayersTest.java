/*
 * Checks, on both Fabric and NeoForge, which plugin messages reach players' clients. A client
 * receives a channel's messages only when it registered that channel at join or announced it
 * later. The tests cover the policy and world-id messages, invite lists and invites, map-mod world
 * ids per dimension, and a fresh serving after a rejoin. Console commands change the policy
 * partway through, and each test checks what arrives before and after.
 */
package com.telrario.policy.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.policy.common.Catalog;
import com.telrario.policy.common.InviteWire;
import com.telrario.policy.common.MapModIds;
import com.telrario.policy.common.PolicyWire;
import com.telrario.policy.common.WorldWire;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import standin.Client;
import standin.Host;

/** What players' client mods receive, on both loaders. */
class PlayersTest {
    @TempDir Path dir;

    /**
     * The server writes this world id under the world folder; the expected wire bytes are rebuilt
     * from it after trimming.
     */
    private String worldId() throws Exception { return Files.readString(dir.resolve("world/telrario-world.txt")).trim(); }

    private static List<InviteWire.Player> lastList(Client c) throws Exception {
        List<byte[]> lists = c.received(InviteWire.LIST_CHANNEL);
        return InviteWire.decodeList(lists.get(lists.size() - 1));
    }

    @ParameterizedTest @EnumSource(Host.Loader.class)
    void rulesAndTheWorldIdReachTheClientsThatRegisteredThem(Host.Loader loader) throws Exception {
        Host host = Host.start(loader, dir);
        // Ann registers the policy and world channels at join; Bob registers none.
        Client ann = host.join("Ann", 0, GameType.SURVIVAL, "buildprint:policy", "telrario:world");
        Client bob = host.join("Bob", 0, GameType.SURVIVAL);
        host.tick(10);
        assertEquals(1, ann.received("buildprint:policy").size());
        assertTrue(PolicyWire.decode(Catalog.BUILDPRINT, ann.received("buildprint:policy").get(0))
                .allows(Catalog.BUILDPRINT, Catalog.BUILDPRINT_PASTE));
        assertArrayEquals(WorldWire.encode(new WorldWire.World(worldId(), "")), ann.received("telrario:world").get(0));
        // The disable command's reply counts 1 player, since only Ann listens on
        // buildprint:policy.
        assertEquals(List.of("Paste is now turned off in BuildPrint. Sent to 1 player."), host.console("vspolicy disable buildprint.paste"));
        assertFalse(PolicyWire.decode(Catalog.BUILDPRINT, ann.received("buildprint:policy").get(1))
                .allows(Catalog.BUILDPRINT, Catalog.BUILDPRINT_PASTE));
        assertTrue(bob.received("buildprint:policy").isEmpty() && bob.received("telrario:world").isEmpty());
        // Bob announces a channel after joining, and the next 10 ticks bring him exactly one
        // policy message on it.
        bob.announce("sorted:policy");
        host.tick(10);
        assertEquals(1, bob.received("sorted:policy").size());
    }

    @ParameterizedTest @EnumSource(Host.Loader.class)
    void listenersGetEachOtherAndInvitesPassTheGate(Host.Loader loader) throws Exception {
        Host host = Host.start(loader, dir);
        Client ann = host.join("Ann", 0, GameType.SURVIVAL, InviteWire.LIST_CHANNEL, InviteWire.INVITED_CHANNEL);
        Client bob = host.join("Bob", 0, GameType.SURVIVAL, InviteWire.LIST_CHANNEL, InviteWire.INVITED_CHANNEL);
        // Cid registers only the list channel. He appears in nobody's list, and Ann and Bob each
        // see only the other.
        host.join("Cid", 0, GameType.SURVIVAL, InviteWire.LIST_CHANNEL);
        host.tick(20);
        assertEquals(List.of(new InviteWire.Player(bob.player().getUUID(), "Bob")), lastList(ann));
        assertEquals(List.of(new InviteWire.Player(ann.player().getUUID(), "Ann")), lastList(bob));
        host.tick(40);
        // Forty more ticks with no change bring Ann no new list message.
        assertEquals(1, ann.received(InviteWire.LIST_CHANNEL).size());

        ann.send(InviteWire.CHANNEL, InviteWire.encode(new InviteWire.Invite(bob.player().getUUID(), "AB12", "My base")));
        ann.send(InviteWire.CHANNEL, InviteWire.encode(new InviteWire.Invite(bob.player().getUUID(), "CD34", "Again")));
        // Two invites sent back to back reach Bob only once, with the first one's code and
        // message.
        assertEquals(List.of(new InviteWire.Invited(ann.player().getUUID(), "Ann", "AB12", "My base")),
                bob.received(InviteWire.INVITED_CHANNEL).stream().map(PlayersTest::invited).toList());

        // Builds an invite by hand in InviteWire's layout: a byte of 1, two UUID longs, a code and
        // a 1500-character message. After 25 ticks Bob sends it, and it never reaches Ann.
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(big);
        out.writeByte(1);
        out.writeLong(ann.player().getUUID().getMostSignificantBits());
        out.writeLong(ann.player().getUUID().getLeastSignificantBits());
        out.writeUTF("EF56");
        out.writeUTF("x".repeat(1500));
        host.tick(25);
        bob.send(InviteWire.CHANNEL, big.toByteArray());
        assertTrue(ann.received(InviteWire.INVITED_CHANNEL).isEmpty());

        host.console("vspolicy disable buildprint.invites");
        host.tick(20);
        // Disabling invites sends Ann an empty list, and Bob's invite is no longer delivered.
        assertEquals(List.of(), lastList(ann));
        bob.send(InviteWire.CHANNEL, InviteWire.encode(new InviteWire.Invite(ann.player().getUUID(), "EF56", "")));
        assertTrue(ann.received(InviteWire.INVITED_CHANNEL).isEmpty());
    }

    /**
     * Turns the checked IOException into an AssertionError so decodeInvited can be used inside a
     * stream map.
     */
    private static InviteWire.Invited invited(byte[] data) {
        try {
            return InviteWire.decodeInvited(data);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @ParameterizedTest @EnumSource(Host.Loader.class)
    void mapModsGetTheWorldIdPerDimension(Host.Loader loader) throws Exception {
        Host host = Host.start(loader, dir, "xaeroworldmap");
        Client ann = host.join("Ann", 0, GameType.SURVIVAL, MapModIds.XAERO_MINIMAP, MapModIds.XAERO_WORLDMAP, MapModIds.WORLD_INFO);
        // Expected ids are computed from the world id and a dimension name, so the overworld and
        // nether values differ.
        int overworld = MapModIds.id(worldId(), "minecraft:overworld");
        assertArrayEquals(MapModIds.xaero(overworld), ann.received(MapModIds.XAERO_MINIMAP).get(0));
        ann.changeDimension(Level.NETHER);
        // Reads the big-endian int in bytes 1 to 4 of the second minimap message, sent on entering
        // the nether.
        int nether = ByteBuffer.wrap(ann.received(MapModIds.XAERO_MINIMAP).get(1), 1, 4).getInt();
        assertEquals(MapModIds.id(worldId(), "minecraft:the_nether"), nether);
        assertNotEquals(overworld, nether);
        ann.respawn();
        assertArrayEquals(MapModIds.xaero(overworld), ann.received(MapModIds.XAERO_MINIMAP).get(2));
        // Respawning sends the overworld id again as the third message; nothing arrives on the
        // world-map channel.
        assertTrue(ann.received(MapModIds.XAERO_WORLDMAP).isEmpty());
        ann.send(MapModIds.WORLD_INFO, new byte[] {0, 0, 0, 42});
        // A four-byte question on the world-info channel is answered with the overworld id.
        assertArrayEquals(MapModIds.answer(new MapModIds.Question(0, true), overworld), ann.received(MapModIds.WORLD_INFO).get(0));

        // Turns map_mod_ids off in the JSON config and reloads it. After that, neither a respawn
        // nor a new question adds a message, so the counts stay at 3 and 1.
        Files.writeString(dir.resolve("config/telrario-policy.json"),
                Files.readString(dir.resolve("config/telrario-policy.json")).replace("\"map_mod_ids\": true", "\"map_mod_ids\": false"));
        host.console("vspolicy reload");
        ann.respawn();
        ann.send(MapModIds.WORLD_INFO, new byte[] {0, 0, 0, 42});
        assertEquals(3, ann.received(MapModIds.XAERO_MINIMAP).size());
        assertEquals(1, ann.received(MapModIds.WORLD_INFO).size());
    }

    @ParameterizedTest @EnumSource(Host.Loader.class)
    void aPlayerWhoRejoinsIsServedAfresh(Host.Loader loader) throws Exception {
        Host host = Host.start(loader, dir);
        Client ann = host.join("Ann", 0, GameType.SURVIVAL, "sorted:policy", InviteWire.LIST_CHANNEL, InviteWire.INVITED_CHANNEL);
        host.tick(20);
        ann.leave();
        Client again = host.join("Ann", 0, GameType.SURVIVAL, "sorted:policy", InviteWire.LIST_CHANNEL, InviteWire.INVITED_CHANNEL);
        // The rejoined client has the same UUID. After 20 ticks it holds one policy message and
        // one list message of its own, so state from the first session does not stop these being
        // sent again.
        assertEquals(ann.player().getUUID(), again.player().getUUID());
        host.tick(20);
        assertEquals(1, again.received("sorted:policy").size());
        assertEquals(1, again.received(InviteWire.LIST_CHANNEL).size());
    }
}
