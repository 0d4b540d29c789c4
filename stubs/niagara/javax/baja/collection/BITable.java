/*
 * Stand-in for the station host's table: rows that a cursor walks in order.
 */
package javax.baja.collection;

import java.util.List;

public class BITable<T> {

    private final List<T> rows;

    public BITable(List<T> rows) { this.rows = rows; }

    public TableCursor<T> cursor() { return new TableCursor<T>(rows); }
}
