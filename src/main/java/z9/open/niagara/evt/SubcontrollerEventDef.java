/*
 * Immutable record of one subcontroller event: the subcontroller's Niagara id and display name,
 * the event code and the time in epoch millis, all set once by the constructor.
 */
package z9.open.niagara.evt;

import z9.spcore.proto.SpCoreProtoEnums;

/** Value object for a subcontroller event -- its event code plus the subcontroller's identity. */
public final class SubcontrollerEventDef {
    private final String niagaraId;
    private final String name;
    private final SpCoreProtoEnums.EvtCode evtCode;
    private final long timeMillis;

    public SubcontrollerEventDef(String niagaraId, String name, SpCoreProtoEnums.EvtCode evtCode, long timeMillis) {
        this.niagaraId = niagaraId;
        this.name = name;
        this.evtCode = evtCode;
        this.timeMillis = timeMillis;
    }

    public String getNiagaraId() { return niagaraId; }
    public String getName() { return name; }
    public SpCoreProtoEnums.EvtCode getEvtCode() { return evtCode; }
    public long getTimeMillis() { return timeMillis; }

    @Override
    public String toString() {
        // Shows only the code and the Niagara id; the name and the time are left out.
        return "SubcontrollerEventDef{" + evtCode + " sub=" + niagaraId + '}';
    }
}
