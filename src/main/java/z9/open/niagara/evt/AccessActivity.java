/*
 * The outcome of a swipe, one value per reader activity of the station, with the Evt codes it
 * uploads as: a primary code with an optional sub code, and an optional secondary code that
 * EvtUploader sends as a second record. An activity without a code uploads nothing.
 */
package z9.open.niagara.evt;

import com.tridiumx.entsec.access.BReaderActivity;

import z9.spcore.proto.SpCoreProtoEnums.EvtCode;
import z9.spcore.proto.SpCoreProtoEnums.EvtSubCode;

/**
 * What a swipe at a reader came to, keyed by the station's reader activity ordinal.
 */
public enum AccessActivity {

    GRANTED(BReaderActivity.granted, true, EvtCode.EvtCode_DOOR_ACCESS_GRANTED, null, null),
    DENIED_UNKNOWN_CREDENTIAL(BReaderActivity.unknownCredential, false,
            EvtCode.EvtCode_DOOR_ACCESS_DENIED, EvtSubCode.EvtSubCode_UNKNOWN_CRED, null),
    GRANTED_DURESS(BReaderActivity.grantedDuress, true,
            EvtCode.EvtCode_DOOR_ACCESS_GRANTED, null, EvtCode.EvtCode_DOOR_DURESS),
    /** Any ordinal the station does not define; uploads nothing. */
    UNKNOWN(null, false, null, null, null);

    private final int niagaraOrdinal;
    private final boolean grant;
    private final EvtCode evtCode;
    private final EvtSubCode subCode;
    private final EvtCode secondaryCode;

    AccessActivity(BReaderActivity niagara, boolean grant, EvtCode evtCode, EvtSubCode subCode,
                   EvtCode secondaryCode) {
        this.niagaraOrdinal = niagara == null ? -1 : niagara.getOrdinal();
        this.grant = grant;
        this.evtCode = evtCode;
        this.subCode = subCode;
        this.secondaryCode = secondaryCode;
    }

    /** The activity for a station reader activity ordinal; {@link #UNKNOWN} for any other. */
    public static AccessActivity fromNiagaraOrdinal(int ordinal) {
        for (AccessActivity a : values()) {
            if (a.niagaraOrdinal == ordinal) return a;
        }
        return UNKNOWN;
    }

    public boolean isGrant() { return grant; }

    /** Whether the activity uploads an event. */
    public boolean emits() { return evtCode != null; }

    public EvtCode evtCode() { return evtCode; }

    /** The primary record's sub code, or null. */
    public EvtSubCode subCode() { return subCode; }

    /** The code of a second, code-only record, or null. */
    public EvtCode secondaryCode() { return secondaryCode; }
}
