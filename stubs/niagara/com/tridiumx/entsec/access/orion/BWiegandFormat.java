/*
 * Stand-in for the station host's Wiegand format record: the frame's bit length and where the
 * facility and credential fields sit. getUnknownBadgeInfo decodes a raw read, given as a string
 * of 0/1 bits, against the formats in a session.
 */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;

import java.math.BigInteger;

import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BWiegandFormat extends BOrionObject {

    public static final Type ORION_TYPE = new Type(BWiegandFormat.class);

    private final int bitLength;
    private final int facilityStart;
    private final int facilityLength;
    private final int credentialStart;
    private final int credentialLength;

    public BWiegandFormat(int bitLength, int facilityStart, int facilityLength,
                          int credentialStart, int credentialLength) {
        super(BUuid.make());
        this.bitLength = bitLength;
        this.facilityStart = facilityStart;
        this.facilityLength = facilityLength;
        this.credentialStart = credentialStart;
        this.credentialLength = credentialLength;
    }

    /**
     * The badge a raw read decodes to under the first format of its bit length, with that format
     * bound; a read that fits no format gives a badge with no credential and an unbound format.
     */
    public static BBadge[] getUnknownBadgeInfo(String rawRead, OrionSession session) {
        OrionCursor c = session.scan(ORION_TYPE);
        try {
            while (c.next()) {
                BWiegandFormat f = (BWiegandFormat) c.get();
                if (rawRead.matches("[01]+") && rawRead.length() == f.bitLength) {
                    return new BBadge[] { new BBadge(BRef.NULL, "",
                            field(rawRead, f.credentialStart, f.credentialLength),
                            field(rawRead, f.facilityStart, f.facilityLength), "", BRef.make(f)) };
                }
            }
        } finally {
            c.close();
        }
        return new BBadge[] { new BBadge(BRef.NULL, "", null, null, "", BRef.NULL) };
    }

    private static String field(String bits, int start, int len) {
        return len == 0 ? "" : new BigInteger(bits.substring(start, start + len), 2).toString();
    }
}
