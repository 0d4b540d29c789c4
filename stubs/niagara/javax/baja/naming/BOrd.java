/*
 * Stand-in for the station host's ord: a slot path such as "slot:/Doors/Front/reader" that
 * resolves child by child from a base component.
 */
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public final class BOrd {

    public static final BOrd DEFAULT = new BOrd("");

    private final String path;

    private BOrd(String path) { this.path = path; }

    public static BOrd make(String path) { return new BOrd(path); }

    /** The component at this path below {@code base}, or null when a name along it is missing. */
    public OrdTarget resolve(BComponent base, Context cx) {
        BComponent c = base;
        for (String name : path.replaceFirst("^slot:", "").split("/")) {
            if (c != null && name.length() > 0) c = c.get(name);
        }
        return c == null ? null : new OrdTarget(c);
    }

    @Override
    public boolean equals(Object o) { return o instanceof BOrd && ((BOrd) o).path.equals(path); }

    @Override
    public int hashCode() { return path.hashCode(); }
}
