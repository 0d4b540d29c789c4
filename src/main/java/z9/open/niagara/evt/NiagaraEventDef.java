/*
 * Immutable record of one door event: the door's Niagara id and display name, the event code and
 * the time in epoch millis, all set once by the constructor.
 */
package z9.open.niagara.evt;

import z9.spcore.proto.SpCoreProtoEnums;

/** Value object for a door event -- its event code plus the door's identity. */
public final class NiagaraEventDef {
    private final String doorNiagaraId;
    private final String doorName;
    private final SpCoreProtoEnums.EvtCode evtCode;
    private final long timeMillis;

    public NiagaraEventDef(String doorNiagaraId, String doorName, SpCoreProtoEnums.EvtCode evtCode, long timeMillis) {
        this.doorNiagaraId = doorNiagaraId;
        this.doorName = doorName;
        this.evtCode = evtCode;
        this.timeMillis = timeMillis;
    }

    public String getDoorNiagaraId() { return doorNiagaraId; }
    public String getDoorName() { return doorName; }
    public SpCoreProtoEnums.EvtCode getEvtCode() { return evtCode; }
    public long getTimeMillis() { return timeMillis; }

    @Override
    public String toString() {
        return "NiagaraEventDef{" + evtCode + " door=" + doorNiagaraId + '}';
    }
}
