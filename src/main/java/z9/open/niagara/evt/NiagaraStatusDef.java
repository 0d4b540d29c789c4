/*
 * Immutable reading of one door alarm's status: the door's Niagara id and display name, the event
 * codes of the alarm's onset and clear, whether the alarm is offnormal now, the times of its last
 * onset and last return to normal in epoch millis (AlarmTimeWatermark.NONE_MILLIS when none), and
 * its onset count, all set once by the constructor.
 */
package z9.open.niagara.evt;

import z9.spcore.proto.SpCoreProtoEnums;

/** Value object for a door alarm status reading. */
public final class NiagaraStatusDef {
    private final String doorNiagaraId;
    private final String doorName;
    private final SpCoreProtoEnums.EvtCode onsetCode;
    private final SpCoreProtoEnums.EvtCode clearCode;
    private final boolean offnormal;
    private final long alarmMillis;
    private final long normalMillis;
    private final int count;

    public NiagaraStatusDef(String doorNiagaraId, String doorName, SpCoreProtoEnums.EvtCode onsetCode,
                            SpCoreProtoEnums.EvtCode clearCode, boolean offnormal,
                            long alarmMillis, long normalMillis, int count) {
        this.doorNiagaraId = doorNiagaraId;
        this.doorName = doorName;
        this.onsetCode = onsetCode;
        this.clearCode = clearCode;
        this.offnormal = offnormal;
        this.alarmMillis = alarmMillis;
        this.normalMillis = normalMillis;
        this.count = count;
    }

    public String getDoorNiagaraId() { return doorNiagaraId; }
    public String getDoorName() { return doorName; }
    public SpCoreProtoEnums.EvtCode getOnsetCode() { return onsetCode; }
    public SpCoreProtoEnums.EvtCode getClearCode() { return clearCode; }
    public boolean isOffnormal() { return offnormal; }
    public long getAlarmMillis() { return alarmMillis; }
    public long getNormalMillis() { return normalMillis; }
    public int getCount() { return count; }

    @Override
    public String toString() {
        return "NiagaraStatusDef{" + onsetCode + (offnormal ? " offnormal" : " normal") + " door=" + doorNiagaraId + '}';
    }
}
