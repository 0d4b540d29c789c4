/*
 * Stand-in for the station host's badge record: its owner, badge id, credential number, facility
 * code, description and the Wiegand format it was decoded with.
 */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;

import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BBadge extends BOrionObject {

    public static final Type ORION_TYPE = new Type(BBadge.class);

    /** The owner property, a reference to the person. */
    public static final String owner = "owner";

    private final BRef ownerRef;
    private final String badgeId;
    private final String credential;
    private final String facilityCode;
    private final String bDescription;
    private final BRef wiegandFormat;

    public BBadge(BRef owner, String badgeId, String credential, String facilityCode,
                  String bDescription, BRef wiegandFormat) {
        super(BUuid.make());
        this.ownerRef = owner;
        this.badgeId = badgeId;
        this.credential = credential;
        this.facilityCode = facilityCode;
        this.bDescription = bDescription;
        this.wiegandFormat = wiegandFormat;
    }

    public BRef getOwner() { return ownerRef; }
    public String getBadgeId() { return badgeId; }
    public String getCredential() { return credential; }
    public String getFacilityCode() { return facilityCode; }
    public String getBDescription() { return bDescription; }
    public BRef getWiegandFormat() { return wiegandFormat; }
}
