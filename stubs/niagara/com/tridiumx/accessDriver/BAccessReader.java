/*
 * Stand-in for the station host's access reader, a child of its door.
 */
package com.tridiumx.accessDriver;

import javax.baja.sys.BComponent;

public class BAccessReader extends BComponent {
}
