/*
 * Stand-in for the station host's history service: it holds the station's history database.
 */
package javax.baja.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

public class BHistoryService extends BComponent {

    public static final Type TYPE = new Type(BHistoryService.class);

    private final BHistoryDatabase database = new BHistoryDatabase();

    public BHistoryDatabase getDatabase() { return database; }
}
