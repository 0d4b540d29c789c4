/*
 * Walks stored template records to build a Wiegand codec for a credential template, and to pick
 * which stored data formats can hold a given card. resolve follows the chain link by link and
 * hands the final data format to extract. extract reads one BinaryFormat's element list in a
 * single pass, collecting the credential and facility placements, the parities and an optional
 * pinned facility. fittingFormats runs extract over every stored format, keeps those that fits
 * accepts, and merges duplicates. The only state is the store given at construction, which is only
 * read here.
 */
package z9.open.niagara.store;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import z9.open.niagara.access.WiegandFormatDef;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/** Resolves a Wiegand codec from the stored template tree
 *  (credential template → card-PIN template → data layout →
 *  ext basic data layout → data format → BinaryFormat). It also decides which
 *  stored formats can represent a card given its number and facility code.
 *
 *  <p>A BinaryFormat is a flat list of {@code BinaryElement} records, each with
 *  a {@code start} (bit offset) and {@code len} (bit count), within a frame of
 *  {@code min_bits}. FIELD elements name the field they hold (credential number,
 *  facility code, …) and may carry a fixed {@code static_value}; PARITY elements
 *  describe their covered source span, polarity and optional mask. */
final class CardFormatResolver {
    /**
     * Source of every template, layout and format record; these methods only read from it.
     */
    private final Z9LocalStore store;

    CardFormatResolver(Z9LocalStore store) { this.store = store; }

    /** The wiegand codec for a credential template, or null if the unid is 0,
     *  the chain is absent, or the format is not BINARY. */
    WiegandFormatDef resolve(int credTemplateUnid) {
        // A unid of 0 means no template, so no store lookup is made.
        if (credTemplateUnid == 0) return null;
        SpCoreProtoData.CredTemplate t = store.getCredTemplate(credTemplateUnid);
        // Every link must exist and carry its unid field; any gap returns null instead of
        // throwing.
        if (t == null || !t.hasCardPinTemplate() || !t.getCardPinTemplate().hasDataLayoutUnid()) return null;
        SpCoreProtoData.DataLayout l = store.getDataLayout(t.getCardPinTemplate().getDataLayoutUnid());
        if (l == null || !l.hasExtBasicDataLayout() || !l.getExtBasicDataLayout().hasDataFormatUnid()) return null;
        SpCoreProtoData.DataFormat f = store.getDataFormat(l.getExtBasicDataLayout().getDataFormatUnid());
        return (f == null) ? null : extract(f);
    }

    /** The card-PIN template's facilityCode, or null when unset. */
    Integer facilityCodeFor(int credTemplateUnid) {
        // As in resolve, 0 short-circuits before any lookup.
        if (credTemplateUnid == 0) return null;
        SpCoreProtoData.CredTemplate t = store.getCredTemplate(credTemplateUnid);
        if (t == null || !t.hasCardPinTemplate() || !t.getCardPinTemplate().hasFacilityCode()) return null;
        return t.getCardPinTemplate().getFacilityCode();
    }

    /** Whether the template is a GENERIC (any-layout) card template. */
    boolean isGeneric(int credTemplateUnid) {
        if (credTemplateUnid == 0) return false;
        SpCoreProtoData.CredTemplate t = store.getCredTemplate(credTemplateUnid);
        // A missing template or card-PIN template counts as not generic.
        return t != null && t.hasCardPinTemplate() && t.getCardPinTemplate().getAnyDataLayout();
    }

    /** The stored formats that can represent this card. Formats with the same
     *  structural layout and the same effective facility code are collapsed,
     *  keeping the one with the lowest unid. */
    List<FittingFormat> fittingFormats(String number, Integer facilityCode) {
        List<FittingFormat> out = new ArrayList<>();
        // Each candidate is compared against every kept entry, so cost grows with the number of
        // formats times the number kept.
        for (SpCoreProtoData.DataFormat f : store.allDataFormats()) {
            WiegandFormatDef def = extract(f);
            // Non-BINARY formats and formats the card cannot fit are dropped before deduplication.
            if (def == null || !fits(number, facilityCode, def)) continue;
            FittingFormat existing = null;
            for (FittingFormat seen : out) {
                boolean sameLayout = seen.def.structurallyMatches(def);
                // When the card has its own facility code, both sides get that same value, so only
                // layout decides; when it is null, the two formats' pinned facilities must match.
                boolean sameFacility = facilityEquals(effectiveFacility(facilityCode, seen.def),
                                                      effectiveFacility(facilityCode, def));
                if (sameLayout && sameFacility) { existing = seen; break; }
            }
            if (existing == null) {
                out.add(new FittingFormat(f.getUnid(), def));
            } else if (f.getUnid() < existing.unid) {
                // Replacing removes the kept entry and appends the new one, so order is not by
                // unid: if unid 7 is kept and then a matching unid 3 arrives, 7 is removed and 3
                // goes to the end.
                out.remove(existing); out.add(new FittingFormat(f.getUnid(), def));
            }
        }
        return out;
    }

    /**
     * Null-tolerant equality: two nulls are equal, and null never equals a value.
     */
    private static boolean facilityEquals(Integer a, Integer b) { return a == null ? b == null : a.equals(b); }

    /**
     * Pairs a stored format's unid with the codec extracted from it.
     */
    static final class FittingFormat {
        final int unid; final WiegandFormatDef def;
        FittingFormat(int unid, WiegandFormatDef def) { this.unid = unid; this.def = def; }
    }

    /** Whether the card can be laid under the format: the credential number fits
     *  the credential field AND the effective facility code fits its field. A null
     *  effective facility fits only a 0-width field. */
    static boolean fits(String number, Integer facility, WiegandFormatDef def) {
        // Both checks must pass; the credential check is left to WiegandFormatDef.
        return WiegandFormatDef.credentialFits(number, def.getCredentialLength())
            && facilityFits(effectiveFacility(facility, def), def.getFacilityLength());
    }

    /** The facility code to use: the card's own facility code when set, otherwise
     *  the format's pinned facility (null if the format pins none). */
    static Integer effectiveFacility(Integer cardFacility, WiegandFormatDef def) {
        // The card's code wins even when the format pins another, so card 12 against a format
        // pinning 20 gives 12.
        return (cardFacility != null) ? cardFacility : def.getPinnedFacility();
    }

    private static boolean facilityFits(Integer facility, int facilityBits) {
        if (facility == null) return facilityBits == 0;     // unset SC needs SC off
        int f = facility;
        if (f < 0) return false;                            // negative isn't a representable code
        if (facilityBits <= 0) return f == 0;               // SC-off field holds only 0
        // bitLength gives the minimum width: 255 needs 8 bits and fits an 8-bit field, while 256
        // needs 9 and does not; 0 has bitLength 0 and fits any positive width.
        return BigInteger.valueOf(f).bitLength() <= facilityBits;
    }

    /** Extract the wiegand codec from a BinaryFormat's flat element list.
     *
     *  <ul>
     *  <li>{@code FIELD} elements with an ext field element give the placement of
     *      the credential number and the facility code, picked by their field enum.</li>
     *  <li>{@code PARITY} elements give the parity bit position ({@code start}) and,
     *      when the ext parity element is present, its source span, odd polarity and
     *      optional mask. Without it the parity is still counted with an empty span.</li>
     *  </ul>
     *
     *  <p>A FACILITY_CODE element with a non-empty {@code static_value} is a pinned
     *  facility; its value is read as an unsigned big-endian number and stored as the
     *  format's pinned facility. Returns null for formats that are not BINARY. */
    static WiegandFormatDef extract(SpCoreProtoData.DataFormat f) {
        SpCoreProtoEnums.DataFormatType dft = f.getDataFormatType();
        if (dft != SpCoreProtoEnums.DataFormatType.DataFormatType_BINARY || !f.hasExtBinaryFormat()) return null;
        SpCoreProtoData.BinaryFormat bf = f.getExtBinaryFormat();
        // These stay 0 when no matching field element appears, giving a zero-width field at offset
        // 0.
        int credStart = 0, credLen = 0, facStart = 0, facLen = 0;
        Integer pinnedFacility = null;
        List<WiegandFormatDef.Parity> parities = new ArrayList<>();
        for (SpCoreProtoData.BinaryElement el : bf.getElementsList()) {
            switch (el.getType()) {
                case BinaryElementType_FIELD: {
                    if (!el.hasExtFieldBinaryElement()) break;
                    SpCoreProtoData.FieldBinaryElement fe = el.getExtFieldBinaryElement();
                    switch (fe.getField()) {
                        case DataFormatField_CRED_NUM:
                            // If several CRED_NUM elements exist, the last one read wins.
                            credStart = el.getStart(); credLen = el.getLen();
                            break;
                        case DataFormatField_FACILITY_CODE:
                            facStart = el.getStart(); facLen = el.getLen();
                            // The static value only counts when it has at least one byte;
                            // otherwise the facility stays unpinned.
                            if (fe.hasStaticValue() && fe.getStaticValue().getBytes() != null
                                    && !fe.getStaticValue().getBytes().isEmpty()) {
                                // A fixed facility value: record it as the pinned facility.
                                pinnedFacility = new BigInteger(1,
                                    fe.getStaticValue().getBytes().toByteArray()).intValue();
                            }
                            break;
                        default: break;
                    }
                    break;
                }
                case BinaryElementType_PARITY: {
                    if (el.hasExtParityBinaryElement()) {
                        SpCoreProtoData.ParityBinaryElement p = el.getExtParityBinaryElement();
                        // The mask stays null when unset, so a missing mask is not confused with a
                        // default one.
                        parities.add(new WiegandFormatDef.Parity(el.getStart(), p.getOdd(),
                            p.getSrcStart(), p.getSrcLen(), p.hasMask() ? p.getMask() : null));
                    } else {
                        // No ext message: still count it, with an empty coverage span.
                        parities.add(new WiegandFormatDef.Parity(el.getStart(), false, 0, 0, null));
                    }
                    break;
                }
                default: break;  // other element types are ignored for the wiegand codec
            }
        }
        // The parity count is the list size, which includes parities that have no ext message.
        return new WiegandFormatDef(bf.getMinBits(), credStart, credLen,
            facStart, facLen, parities.size(), parities, pinnedFacility);
    }

}
