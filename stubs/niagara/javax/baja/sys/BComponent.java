/*
 * Stand-in for the station host's component: a parent and named children, enough to build a
 * station tree in memory that ords resolve through.
 */
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

public class BComponent {

    private BComponent parent;
    private final Map<String, BComponent> children = new LinkedHashMap<String, BComponent>();

    public BComponent getParent() { return parent; }

    /** Adds {@code child} under {@code name} and returns it. */
    public <T extends BComponent> T add(String name, T child) {
        ((BComponent) child).parent = this;
        children.put(name, child);
        return child;
    }

    /** The child named {@code name}, or null. */
    public BComponent get(String name) { return children.get(name); }

    public Iterable<BComponent> getChildren() { return children.values(); }
}
