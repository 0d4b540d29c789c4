/*
 * Tests CardFormatResolver over a Z9LocalStore filled with protobuf data formats, data layouts and
 * credential templates. resolve() follows template to layout to binary format and builds a
 * WiegandFormatDef. fittingFormats() picks the stored formats that a card number and facility fit,
 * merging structurally equal layouts. WiegandFormatDef's own layout and number checks are tested
 * last, and the builders below assemble the field, parity and 26-bit elements.
 */
package z9.open.niagara.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import z9.open.niagara.access.WiegandFormatDef;
import z9.spcore.proto.SpCoreProtoData.BasicDataLayout;
import z9.spcore.proto.SpCoreProtoData.BinaryElement;
import z9.spcore.proto.SpCoreProtoData.BinaryFormat;
import z9.spcore.proto.SpCoreProtoData.CardPinTemplate;
import z9.spcore.proto.SpCoreProtoData.CredTemplate;
import z9.spcore.proto.SpCoreProtoData.DataFormat;
import z9.spcore.proto.SpCoreProtoData.DataLayout;
import z9.spcore.proto.SpCoreProtoData.FieldBinaryElement;
import z9.spcore.proto.SpCoreProtoData.ParityBinaryElement;
import z9.spcore.proto.SpCoreProtoElements.BigIntegerData;
import z9.spcore.proto.SpCoreProtoEnums.BinaryElementType;
import z9.spcore.proto.SpCoreProtoEnums.DataFormatField;
import z9.spcore.proto.SpCoreProtoEnums.DataFormatType;

public class CardFormatResolverTest {

    private final Z9LocalStore store = new Z9LocalStore();
    /**
     * The resolver reads the same store the helpers write into, so puts made in a test are visible
     * to it.
     */
    private final CardFormatResolver resolver = new CardFormatResolver(store);

    /**
     * Builds a FIELD element at start with length len. A positive pinned value becomes a one-byte
     * static value, which is how format 30 pins its facility.
     */
    private static BinaryElement field(DataFormatField f, int start, int len, int pinned) {
        FieldBinaryElement.Builder fe = FieldBinaryElement.newBuilder().setField(f);
        if (pinned > 0) fe.setStaticValue(BigIntegerData.newBuilder().setBytes(ByteString.copyFrom(new byte[] { (byte) pinned })));
        return BinaryElement.newBuilder().setType(BinaryElementType.BinaryElementType_FIELD)
                .setStart(start).setLen(len).setExtFieldBinaryElement(fe).build();
    }

    /** A parity bit; without {@code srcLen} it has no ext parity element. */
    private static BinaryElement parity(int position, boolean odd, int srcLen) {
        BinaryElement.Builder b = BinaryElement.newBuilder().setType(BinaryElementType.BinaryElementType_PARITY)
                .setStart(position).setLen(1);
        // The ext element covers srcLen bits from bit 1, with the given odd flag.
        if (srcLen > 0) b.setExtParityBinaryElement(ParityBinaryElement.newBuilder().setOdd(odd).setSrcStart(1).setSrcLen(srcLen));
        return b.build();
    }

    /**
     * Stores a BINARY data format with minBits as its width and the elements in the given order.
     */
    private void putFormat(int unid, int bits, BinaryElement... elements) {
        store.putDataFormat(DataFormat.newBuilder().setUnid(unid).setDataFormatType(DataFormatType.DataFormatType_BINARY)
                .setExtBinaryFormat(BinaryFormat.newBuilder().setMinBits(bits).addAllElements(Arrays.asList(elements))).build());
    }

    /** A 26-bit layout: facility 1/8, credential 9/16, two parity bits. */
    private void put26(int unid, boolean odd, int pinned) {
        // The trailing parity carries a 12-bit source only when odd; an even put26 leaves it bare,
        // which resolve reports as srcLen 0.
        putFormat(unid, 26, parity(0, false, 12), field(DataFormatField.DataFormatField_FACILITY_CODE, 1, 8, pinned),
                field(DataFormatField.DataFormatField_CRED_NUM, 9, 16, 0), parity(25, odd, odd ? 12 : 0));
    }

    private void putTemplate(int unid, CardPinTemplate.Builder pin) {
        store.putCredTemplate(CredTemplate.newBuilder().setUnid(unid).setCardPinTemplate(pin).build());
    }

    private String unids(List<CardFormatResolver.FittingFormat> formats) {
        StringBuilder sb = new StringBuilder();
        for (CardFormatResolver.FittingFormat f : formats) sb.append(f.unid).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void resolveFollowsTheTemplateChainToTheBinaryFormat() {
        put26(10, false, 0);
        // Layout 2 points at format 10, and template 1 points at layout 2 and adds facility 17.
        store.putDataLayout(DataLayout.newBuilder().setUnid(2)
                .setExtBasicDataLayout(BasicDataLayout.newBuilder().setDataFormatUnid(10)).build());
        putTemplate(1, CardPinTemplate.newBuilder().setDataLayoutUnid(2).setFacilityCode(17));
        putTemplate(3, CardPinTemplate.newBuilder().setDataLayoutUnid(4));
        putTemplate(5, CardPinTemplate.newBuilder().setAnyDataLayout(true));

        // Template 1 resolves through layout 2 to format 10's 26-bit layout.
        WiegandFormatDef def = resolver.resolve(1);
        assertEquals("WiegandFormatDef{bits=26, cred=9/16, fac=1/8, parity=2}", def.toString());
        assertEquals(12, def.getParities().get(0).getSrcLen());
        assertEquals(25, def.getParities().get(1).getPosition());
        assertEquals(0, def.getParities().get(1).getSrcLen());
        // The facility code comes from the template, not the format.
        assertEquals(Integer.valueOf(17), resolver.facilityCodeFor(1));

        // A missing layout, a template without one, and no template at all.
        assertNull(resolver.resolve(3));
        assertNull(resolver.resolve(5));
        assertNull(resolver.resolve(0));
        assertNull(resolver.facilityCodeFor(3));
        // Template 5 accepts any layout, so it resolves to nothing yet counts as generic; template
        // 1 and the missing 99 are not generic.
        assertTrue(resolver.isGeneric(5));
        assertFalse(resolver.isGeneric(1));
        assertFalse(resolver.isGeneric(99));
    }

    @Test
    public void fittingFormatsMergeSameLayoutsAndApplyTheFacilityRules() {
        put26(10, false, 0);
        put26(5, true, 0);      // differs only in its parities
        putFormat(20, 34, field(DataFormatField.DataFormatField_CRED_NUM, 1, 32, 0));
        put26(30, false, 17);   // pins facility 17

        // The card's facility makes 30 one with 10 and 5; the lowest unid stays; 20 has no facility.
        assertEquals("5", unids(resolver.fittingFormats("40000", 17)));
        // Without one, only a facility-less field or a pinned facility fits.
        List<CardFormatResolver.FittingFormat> noFacility = resolver.fittingFormats("40000", null);
        // Formats 10 and 5 need a facility, so they drop out; 20 has no facility field and 30 pins
        // 17.
        assertEquals("20 30", unids(noFacility));
        assertEquals(Integer.valueOf(17), noFacility.get(1).def.getPinnedFacility());
        // 65536 overflows the 16-bit credential field of 30 (max 65535), so only the 32-bit field
        // of 20 holds it.
        assertEquals("20", unids(resolver.fittingFormats("65536", null)));
        // Facility 256 exceeds the 8-bit facility field (max 255) and differs from 30's pinned 17,
        // and 20 has no facility field at all, so nothing fits.
        assertEquals("", unids(resolver.fittingFormats("40000", 256)));
    }

    @Test
    public void wiegandChecksCompareLayoutsAndCardNumbers() {
        // The arguments are bits, credential start and length, facility start and length, and
        // parity count, as the toString in the first test shows.
        WiegandFormatDef plain = new WiegandFormatDef(26, 9, 16, 1, 8, 2);
        WiegandFormatDef pinned = new WiegandFormatDef(26, 9, 16, 1, 8, 2,
                Arrays.asList(new WiegandFormatDef.Parity(0, true, 1, 12, null)), 17);
        WiegandFormatDef wide = new WiegandFormatDef(34, 1, 32, 0, 0, 0);
        // Structural matching ignores the parity list and the pinned facility, while wide's
        // different fields fail it.
        assertTrue(plain.structurallyMatches(pinned));
        assertFalse(plain.structurallyMatches(wide));
        assertFalse(plain.structurallyMatches(null));
        // indexOfMatch gives the position of the structurally equal entry, here plain at index 1;
        // a null format finds none.
        assertEquals(1, WiegandFormatDef.indexOfMatch(pinned, Arrays.asList(wide, plain)));
        assertEquals(-1, WiegandFormatDef.indexOfMatch(null, Arrays.asList(wide, plain)));

        // 65535 is the largest 16-bit value; a sign, a leading space or empty text fails.
        assertTrue(WiegandFormatDef.credentialFits("65535", 16));
        assertFalse(WiegandFormatDef.credentialFits("65536", 16));
        assertFalse(WiegandFormatDef.credentialFits("-1", 16));
        assertFalse(WiegandFormatDef.credentialFits(" 5", 16));
        assertFalse(WiegandFormatDef.credentialFits("", 16));
    }
}
