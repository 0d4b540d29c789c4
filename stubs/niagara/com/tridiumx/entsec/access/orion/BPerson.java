/*
 * Stand-in for the station host's person record, read by its id.
 */
package com.tridiumx.entsec.access.orion;

import com.tridium.orion.BOrionObject;

import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * A person record with the given id and fixed first and last names.
 */
public class BPerson extends BOrionObject {

    public static final Type ORION_TYPE = new Type(BPerson.class);

    private final String firstName;
    private final String lastName;

    public BPerson(BUuid id, String firstName, String lastName) {
        super(id);
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
}
