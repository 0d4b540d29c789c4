/*
 * Packs a z9 record's unid and its SyncType into the UUID the station keeps for the record, and
 * reads the unid back. The most significant half holds a fixed tag and the type, the least
 * significant half the unid; a UUID of another shape, or of another type, unpacks to -1.
 */
package z9.open.niagara.identity;

import java.util.UUID;

/** The station ids of records that were synced from z9. */
public final class SyncId {

    /** Upper 32 bits of every sync id ("Z9SY"). */
    private static final long TAG = 0x5A395359L << 32;

    private SyncId() {}

    /** The station id for the record of {@code type} with {@code unid}. */
    public static UUID pack(int unid, SyncType type) {
        return new UUID(TAG | type.ordinal(), unid);
    }

    /** The unid packed in {@code id} as a sync id of {@code type}, or -1 for any other UUID. */
    public static int unpackUnid(UUID id, SyncType type) {
        long unid = id.getLeastSignificantBits();
        if (id.getMostSignificantBits() != (TAG | type.ordinal()) || unid < 0 || unid > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) unid;
    }
}
