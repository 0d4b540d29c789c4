/*
 * Stand-in for the station host's call context; the stand-in needs none of its contents.
 */
package javax.baja.sys;

public interface Context {
}
