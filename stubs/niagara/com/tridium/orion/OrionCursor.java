/*
 * Stand-in for the station host's Orion cursor over the records a session query found.
 */
package com.tridium.orion;

import java.util.List;

import javax.baja.collection.TableCursor;

public class OrionCursor extends TableCursor<BOrionObject> {

    OrionCursor(List<BOrionObject> records) { super(records); }
}
