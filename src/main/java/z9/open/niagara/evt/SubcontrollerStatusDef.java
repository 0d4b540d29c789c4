/*
 * Immutable reading of one subcontroller's connectivity: its Niagara id and display name, whether
 * it is online, and the time in epoch millis, all set once by the constructor.
 */
package z9.open.niagara.evt;

/** Value object for a subcontroller status reading. */
public final class SubcontrollerStatusDef {
    private final String niagaraId;
    private final String name;
    private final boolean online;
    private final long timeMillis;

    public SubcontrollerStatusDef(String niagaraId, String name, boolean online, long timeMillis) {
        this.niagaraId = niagaraId;
        this.name = name;
        this.online = online;
        this.timeMillis = timeMillis;
    }

    public String getNiagaraId() { return niagaraId; }
    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public long getTimeMillis() { return timeMillis; }

    @Override
    public String toString() {
        return "SubcontrollerStatusDef{" + (online ? "online" : "offline") + " sub=" + niagaraId + '}';
    }
}
