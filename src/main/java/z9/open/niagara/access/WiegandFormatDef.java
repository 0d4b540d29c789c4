/*
 * Describes where the credential and facility fields and parity bits sit in a Wiegand frame, and
 * offers two static checks against such layouts. A definition is immutable, and the constructors
 * chain down to the full one, which copies the parity list. structurallyMatches compares only the
 * bit length, both field layouts and the parity width, and indexOfMatch uses it to find the first
 * equal layout in a list. credentialFits tests a decimal card number against a field width without
 * needing any definition.
 */
package z9.open.niagara.access;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Wiegand card format: the frame's bit length, the credential and facility field
 * layouts, the parity width, the individual parity bits and an optional pinned
 * facility value.
 */
public final class WiegandFormatDef {

    /** Credential field width of the 26-bit HID format. */
    public static final int HID_26_CREDENTIAL_BITS = 16;

    /**
     * Total frame width in bits; the start and length fields below are stored as given, with no
     * range check against it.
     */
    private final int    bitLength;       // 26,34,...
    private final int    credentialStart;
    private final int    credentialLength;
    private final int    facilityStart;
    private final int    facilityLength;
    private final int    parityBits;

    /** One even/odd parity bit of the format. */
    public static final class Parity {
        /**
         * These values are stored as passed and only read back through getters; nothing in this
         * class interprets srcStart, srcLen or mask.
         */
        private final int     position;
        private final boolean odd;
        private final int     srcStart;
        private final int     srcLen;
        private final String  mask;

        public Parity(int position, boolean odd, int srcStart, int srcLen, String mask) {
            this.position = position;
            this.odd = odd;
            this.srcStart = srcStart;
            this.srcLen = srcLen;
            this.mask = mask;
        }

        public int     getPosition() { return position; }
        public boolean isOdd()       { return odd; }
        public int     getSrcStart() { return srcStart; }
        public int     getSrcLen()   { return srcLen; }
        public String  getMask()     { return mask; }
    }

    /**
     * Never null: the full constructor turns null into an empty list and wraps any other list in
     * an unmodifiable copy, so later changes to the caller's list do not show here.
     */
    private final List<Parity> parities;

    /** Facility value pinned to this format, or {@code null} when there is none. */
    private final Integer    pinnedFacility;

    /**
     * Delegates with an empty parity list and, through the next constructor, no pinned facility.
     */
    public WiegandFormatDef(int bitLength, int credentialStart, int credentialLength,
                            int facilityStart, int facilityLength, int parityBits) {
        this(bitLength, credentialStart, credentialLength, facilityStart, facilityLength,
             parityBits, Collections.emptyList());
    }

    public WiegandFormatDef(int bitLength, int credentialStart, int credentialLength,
                            int facilityStart, int facilityLength, int parityBits,
                            List<Parity> parities) {
        this(bitLength, credentialStart, credentialLength, facilityStart, facilityLength,
             parityBits, parities, null);
    }

    public WiegandFormatDef(int bitLength, int credentialStart, int credentialLength,
                            int facilityStart, int facilityLength, int parityBits,
                            List<Parity> parities, Integer pinnedFacility) {
        this.bitLength        = bitLength;
        this.credentialStart  = credentialStart;
        this.credentialLength = credentialLength;
        this.facilityStart    = facilityStart;
        this.facilityLength   = facilityLength;
        this.parityBits       = parityBits;
        // The list is copied before it is wrapped, so the stored list stays independent of the
        // caller's, and modifying what getParities returns throws UnsupportedOperationException.
        this.parities = parities == null
                ? Collections.<Parity>emptyList()
                : Collections.unmodifiableList(new ArrayList<Parity>(parities));
        this.pinnedFacility = pinnedFacility;
    }

    public int     getBitLength()        { return bitLength; }
    public int     getCredentialStart()  { return credentialStart; }
    public int     getCredentialLength() { return credentialLength; }
    public int     getFacilityStart()    { return facilityStart; }
    public int     getFacilityLength()   { return facilityLength; }
    public int     getParityBits()       { return parityBits; }
    public List<Parity> getParities()    { return parities; }
    public Integer getPinnedFacility()   { return pinnedFacility; }

    // ---- structural identity ---------------------------------------------------------

    /**
     * Structural equality: bit-length plus the credential/facility layout
     * (start/length for each field, and the parity width). The individual
     * {@linkplain #getParities() parity bits} and the {@link #getPinnedFacility() pinned
     * facility} are not compared.
     */
    public boolean structurallyMatches(WiegandFormatDef o) {
        // A null argument yields false rather than throwing, and two formats that differ only in
        // parities or pinned facility still match.
        return o != null
                && bitLength        == o.bitLength
                && credentialStart  == o.credentialStart
                && credentialLength == o.credentialLength
                && facilityStart    == o.facilityStart
                && facilityLength   == o.facilityLength
                && parityBits       == o.parityBits;
    }

    /** Index of the first structurally-matching format in {@code available}, or {@code -1}. */
    public static int indexOfMatch(WiegandFormatDef target, List<WiegandFormatDef> available) {
        // A null target returns -1 without touching available, which otherwise must be non-null; a
        // null element never matches because structurallyMatches returns false for it.
        if (target == null) return -1;
        for (int i = 0; i < available.size(); i++) {
            if (target.structurallyMatches(available.get(i))) return i;
        }
        return -1;
    }

    /**
     * True when {@code cardNumber} is a non-negative decimal integer whose value fits in
     * {@code credentialBits} bits.
     */
    public static boolean credentialFits(String cardNumber, int credentialBits) {
        if (cardNumber == null || cardNumber.isEmpty()) return false;
        BigInteger n;
        try {
            // BigInteger accepts an optional leading sign, so "+5" parses, while surrounding
            // spaces or a decimal point make it throw and the method return false.
            n = new BigInteger(cardNumber);
        } catch (NumberFormatException e) {
            return false;
        }
        // bitLength of a non-negative value is its minimal binary width: with 16 bits, "65535" has
        // bitLength 16 and fits, "65536" has 17 and fails, and "0" has 0 and fits any non-negative
        // width; negatives fail the signum test.
        return n.signum() >= 0 && n.bitLength() <= credentialBits;
    }

    @Override
    public String toString() {
        // The parity list is left out, and the pinned facility appears only when set.
        return "WiegandFormatDef{bits=" + bitLength + ", cred=" + credentialStart + "/"
                + credentialLength + ", fac=" + facilityStart + "/" + facilityLength
                + ", parity=" + parityBits
                + (pinnedFacility != null ? ", pinnedFacility=" + pinnedFacility : "") + "}";
    }
}
