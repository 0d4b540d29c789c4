package z9.open.niagara.evt;

/** Callback target for parsed Niagara station events. Each method receives one
 *  already-parsed fact as a value object. */
public interface NiagaraEventListener {
    /** A door observed an access event. */
    void onAccessEvent(AccessEventDef event);

    /** A door's state changed. */
    void onDoorStateEvent(NiagaraEventDef event);

    /** A door's status changed. */
    void onDoorStatus(NiagaraStatusDef event);

    /** A subcontroller's status changed. */
    void onSubcontrollerStatus(SubcontrollerStatusDef event);

    /** A subcontroller connectivity edge fired. */
    void onSubcontrollerStateEvent(SubcontrollerEventDef event);
}
