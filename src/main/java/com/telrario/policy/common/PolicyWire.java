package com.telrario.policy.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The policy message: one versioned blob naming what is allowed, the limits, and the
 * attribution message.
 *
 * <p>Two layouts behind the one version byte: the generic one, and a fixed one for the
 * buildprint mod.</p>
 */
public final class PolicyWire {
    /** The generic policy layout. */
    public static final int VERSION = 1;
    /** The buildprint layout, which adds the paste limit at the end. */
    public static final int BUILDPRINT_VERSION = 2;

    private PolicyWire() {
    }

    /**
     * Encodes the policy for one mod.  Every feature is written whether it is allowed or not.
     */
    public static byte[] encode(ModRules mod, Policy policy) {
        // Only the buildprint mod uses the fixed layout. Decode makes the same choice by mod, so
        // both sides must agree on which mod this is, or everything after the features is misread.
        return mod == Catalog.BUILDPRINT ? encodeBuildprint(policy) : encodeGeneric(mod, policy);
    }

    private static byte[] encodeGeneric(ModRules mod, Policy policy) {
        return Bytes.write(out -> {
            out.writeByte(VERSION);
            out.writeShort(mod.features().size());
            for (ModRules.Feature f : mod.features()) {
                out.writeUTF(f.id());
                out.writeBoolean(policy.allows(mod, f));
            }
            out.writeShort(mod.limits().size());
            for (ModRules.Limit l : mod.limits()) {
                out.writeUTF(l.id());
                out.writeInt(policy.limit(mod, l));
            }
            out.writeUTF(policy.message());
        });
    }

    /** Features, then speed and range as shorts, the message, and the paste limit. */
    static byte[] encodeBuildprint(Policy policy) {
        ModRules bp = Catalog.BUILDPRINT;
        return Bytes.write(out -> {
            out.writeByte(BUILDPRINT_VERSION);
            out.writeShort(bp.features().size());
            for (ModRules.Feature f : bp.features()) {
                out.writeUTF(f.id());
                out.writeBoolean(policy.allows(bp, f));
            }
            // Speed and range are sent as 16-bit shorts and read back unsigned (0 to 65535), so
            // only the low 16 bits arrive. For example, 70000 would be read as 4464.
            out.writeShort(policy.limit(bp, bp.limit("printer_speed")));
            out.writeShort(policy.limit(bp, bp.limit("printer_range")));
            out.writeUTF(policy.message());
            // The paste limit goes last so that the fields before it sit where a version 1
            // buildprint payload has them. Decode reads it only when the version byte is at least
            // 2.
            out.writeInt(policy.limit(bp, bp.limit("paste_max")));
        });
    }

    /**
     * Decodes a payload into the given mod's rules.  Names the mod does not know are skipped,
     * so a newer server's extra feature never breaks an older client; a version below 1 is
     * refused.
     */
    public static Policy decode(ModRules mod, byte[] data) throws IOException {
        Policy policy = new Policy();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int version = in.readUnsignedByte();
            // Only versions below 1 are refused. A higher version is read with this same layout.
            if (version < VERSION)
                throw new IOException("unsupported policy version " + version);

            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                ModRules.Feature f = mod.feature(in.readUTF());
                boolean allowed = in.readBoolean();
                // An unknown name's value is still read, so the stream stays lined up with the
                // next entry.
                if (f != null)
                    policy.setAllowed(mod, f, allowed);
            }
            if (mod == Catalog.BUILDPRINT) {
                policy.setLimit(mod, mod.limit("printer_speed"), in.readUnsignedShort());
                policy.setLimit(mod, mod.limit("printer_range"), in.readUnsignedShort());
                policy.setMessage(in.readUTF());
                // An older buildprint payload ends after the message, so the paste limit is left
                // unset here.
                if (version >= BUILDPRINT_VERSION)
                    policy.setLimit(mod, mod.limit("paste_max"), in.readInt());
            } else {
                int limits = in.readUnsignedShort();
                for (int i = 0; i < limits; i++) {
                    // As with features, the value of an unknown limit is consumed even though it
                    // is dropped.
                    ModRules.Limit l = mod.limit(in.readUTF());
                    int value = in.readInt();
                    if (l != null)
                        policy.setLimit(mod, l, value);
                }
                policy.setMessage(in.readUTF());
            }
        } catch (EOFException e) {
            // The readers throw EOFException when the payload ends early; this turns it into an
            // IOException that says so.
            throw new IOException("truncated policy message", e);
        }
        return policy;
    }
}
