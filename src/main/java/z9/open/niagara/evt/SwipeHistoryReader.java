/*
 * Pulls badge swipe entries out of the local station's swipe history and turns each one into a
 * SwipeRecordDef. readSince finds the history service and the station, then opens a connection
 * through openConnection. It runs a time query from the requested start and copies every matching
 * record into a list. The cursor and the connection are closed in finally blocks, and any failure
 * logs a warning and returns the partial list instead of throwing.
 */
package z9.open.niagara.evt;

import com.tridiumx.entsec.access.history.BBadgeSwipeRecord;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SwipeHistoryReader
{
  private static final Logger log = LoggerFactory.getLogger(SwipeHistoryReader.class);

  /** Name of the badge swipe history on this station. */
  static final String HISTORY_NAME = "BadgeSwipeRecord";

  /**
   * Reads badge swipe records whose {@code timestamp} is {@code >= sinceMillis},
   * or every record if {@code sinceMillis == Long.MIN_VALUE}. An unavailable
   * history service / missing history / read error degrades to {@code warn}
   * and whatever was read so far.
   */
  public List<SwipeRecordDef> readSince(long sinceMillis)
  {
    // The list is created before any lookup, so early returns and the catch path all hand back
    // this same, possibly partial, list, and callers never receive null.
    List<SwipeRecordDef> out = new ArrayList<SwipeRecordDef>();

    BHistoryService historyService = (BHistoryService) Sys.getService(BHistoryService.TYPE);
    if (historyService == null || Sys.getStation() == null)
    {
      log.warn("history service / station unavailable -- cannot read the swipe history");
      return out;
    }

    // The id pairs the local station name with HISTORY_NAME, so only this station's history is
    // read.
    BHistoryId id = BHistoryId.make(Sys.getStation().getStationName(), HISTORY_NAME);
    HistorySpaceConnection conn = null;
    try
    {
      conn = openConnection(historyService);
      if (!conn.exists(id))
      {
        log.warn("swipe history {} does not exist on this station -- no access events to tail", id);
        return out;
      }
      BIHistory hist = conn.getHistory(id);

      // Long.MIN_VALUE selects BAbsTime.NULL as the start; any other value, for example 1000,
      // becomes a start time of 1000 ms, and BAbsTime.NULL is passed as the end bound.
      BAbsTime from = (sinceMillis == Long.MIN_VALUE) ? BAbsTime.NULL : BAbsTime.make(sinceMillis);
      BITable<BHistoryRecord> table = conn.timeQuery(hist, from, BAbsTime.NULL);
      TableCursor<BHistoryRecord> cur = table.cursor();
      try
      {
        while (cur.next())
        {
          BHistoryRecord r = cur.get();
          if (!(r instanceof BBadgeSwipeRecord))
          {
            // A foreign record type in this history -- skip it and keep
            // reading the rest.
            continue;
          }
          long t = r.getTimestamp().getMillis();
          BBadgeSwipeRecord swipe = (BBadgeSwipeRecord) r;
          // A null activity maps to -1, which is the value SwipeRecordDef uses for an absent
          // activity.
          int act = (swipe.getActivity() == null) ? -1 : swipe.getActivity().getOrdinal();
          BUuid pid = swipe.getPersonId();
          // Both a null id and BUuid.NULL become an empty string, so consumers test a single value
          // for a missing person.
          String pidStr = (pid == null || pid.equals(BUuid.NULL)) ? "" : pid.toString();
          out.add(new SwipeRecordDef(t, swipe.getGranted(), act,
            swipe.getReader(), swipe.getBadge(), pidStr));
        }
      }
      finally
      {
        // A failure while closing the cursor is swallowed, so records already collected are still
        // returned.
        try { cur.close(); } catch (Exception ignore) { }
      }
    }
    catch (Throwable t)
    {
      // Throwable is caught rather than Exception, so even errors end in this warning and the
      // partial list.
      log.warn("error reading the swipe history (returning {} record(s) read so far)", out.size(), t);
    }
    finally
    {
      if (conn != null)
      {
        // conn stays null when openConnection threw, so it is closed only if it was opened.
        try { conn.close(); } catch (Exception ignore) { }
      }
    }
    return out;
  }

  /**
   * Opens a history space connection by invoking {@code getDatabase()} and
   * {@code getConnection(Context)} reflectively.
   */
  private static HistorySpaceConnection openConnection(BHistoryService hs) throws Exception
  {
    // Both methods are looked up at run time, so a missing method throws a reflective exception,
    // which readSince's catch turns into a warning.
    Object db = BHistoryService.class.getMethod("getDatabase").invoke(hs);
    java.lang.reflect.Method gc = db.getClass().getMethod("getConnection", Context.class);
    // A null Context is passed, and the returned object is cast, so a different type would throw
    // ClassCastException.
    return (HistorySpaceConnection) gc.invoke(db, (Object) null);
  }
}
