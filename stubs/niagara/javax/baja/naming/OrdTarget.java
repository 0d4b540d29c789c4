/*
 * Stand-in for the station host's resolved ord: the component it reached.
 */
package javax.baja.naming;

import javax.baja.sys.BComponent;

public final class OrdTarget {

    private final BComponent target;

    OrdTarget(BComponent target) { this.target = target; }

    public BComponent get() { return target; }
}
