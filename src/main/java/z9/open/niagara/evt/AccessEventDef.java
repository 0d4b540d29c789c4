/*
 * Immutable value holding one access attempt at a door: what happened, which credential and
 * cardholder were involved, and when. The constructor stores every argument as given without
 * checks, and isGranted derives the outcome from the activity.
 */
package z9.open.niagara.evt;

/**
 * One access event (a single badge pass / access attempt) at a door.
 */
public final class AccessEventDef {

    private final AccessActivity activity;   // what happened
    private final String doorNiagaraId;      // door id, "Station/Assignment"
    private final String doorName;            // door name
    private final int    credUnid;           // credential id
    private final String credNum;             // card number
    private final int    facilityCode;       // facility code of the credential
    private final int    holderUnid;         // cardholder id
    private final String holderFirst;         // cardholder first name
    private final String holderLast;          // cardholder last name
    private final long   timeMillis;          // event time in millis

    /**
     * Nulls are accepted for every object argument, and the getters return them unchanged.
     */
    public AccessEventDef(AccessActivity activity, String doorNiagaraId, String doorName,
                          int credUnid, String credNum, int facilityCode,
                          int holderUnid, String holderFirst, String holderLast, long timeMillis) {
        this.activity      = activity;
        this.doorNiagaraId = doorNiagaraId;
        this.doorName      = doorName;
        this.credUnid      = credUnid;
        this.credNum       = credNum;
        this.facilityCode  = facilityCode;
        this.holderUnid    = holderUnid;
        this.holderFirst   = holderFirst;
        this.holderLast    = holderLast;
        this.timeMillis    = timeMillis;
    }

    public AccessActivity getActivity()      { return activity; }
    /**
     * A null activity counts as not granted; otherwise the answer comes from
     * AccessActivity.isGrant.
     */
    public boolean     isGranted()           { return activity != null && activity.isGrant(); }
    public String      getDoorNiagaraId()    { return doorNiagaraId; }
    public String      getDoorName()         { return doorName; }
    public int         getCredUnid()         { return credUnid; }
    public String      getCredNum()          { return credNum; }
    public int         getFacilityCode()    { return facilityCode; }
    public int         getHolderUnid()       { return holderUnid; }
    public String      getHolderFirst()      { return holderFirst; }
    public String      getHolderLast()       { return holderLast; }
    public long        getTimeMillis()       { return timeMillis; }

    @Override
    public String toString() {
        // Omits the door name, facility code and time; null names or a null activity print as the
        // text null.
        return "AccessEventDef{" + activity + " door=" + doorNiagaraId
                + " cred=" + credUnid + "/" + credNum
                + " holder=" + holderUnid + " " + holderFirst + " " + holderLast + "}";
    }
}
