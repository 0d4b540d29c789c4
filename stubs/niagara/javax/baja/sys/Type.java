/*
 * Stand-in for the station host's type handle, used to find services and Orion records by class.
 */
package javax.baja.sys;

public final class Type {

    private final Class<?> cls;

    public Type(Class<?> cls) { this.cls = cls; }

    public boolean is(Object o) { return cls.isInstance(o); }
}
