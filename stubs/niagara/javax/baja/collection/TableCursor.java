/*
 * Stand-in for the station host's table cursor: next moves to the following row, get returns it.
 */
package javax.baja.collection;

import java.util.Iterator;
import java.util.List;

public class TableCursor<T> {

    private final Iterator<T> it;
    private T current;

    public TableCursor(List<T> rows) { this.it = rows.iterator(); }

    public boolean next() {
        current = it.hasNext() ? it.next() : null;
        return current != null;
    }

    public T get() { return current; }

    public void close() {}
}
