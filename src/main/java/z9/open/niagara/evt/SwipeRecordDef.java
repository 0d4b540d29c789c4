/*
 * Immutable carrier that SwipeHistoryReader fills once per history record; every field is final
 * and set only by the constructor, so an instance never changes after it is built.
 */
package z9.open.niagara.evt;

/**
 * Plain data holder for one badge-swipe record read out of the swipe
 * history -- see {@link SwipeHistoryReader}. No Niagara imports here.
 *
 * <p>Fields:
 * <ul>
 *   <li>{@code timeMillis} -- time of the swipe in milliseconds.</li>
 *   <li>{@code granted} -- boolean verdict.</li>
 *   <li>{@code activityOrdinal} -- activity ordinal, or -1 if none.</li>
 *   <li>{@code readerId}, {@code badge}, {@code personId} -- swipe attribution.</li>
 * </ul>
 */
public final class SwipeRecordDef
{
  private final long    timeMillis;
  private final boolean granted;
  /**
   * Holds -1 when the source record had no activity, otherwise that activity's ordinal.
   */
  private final int     activityOrdinal;
  private final String  readerId;
  private final String  badge;
  /**
   * When built by SwipeHistoryReader this is an empty string, never null, if the record carried no
   * person id.
   */
  private final String  personId;

  /**
   * Values are stored exactly as given, with no checks, so readerId or badge may be null.
   */
  public SwipeRecordDef(long timeMillis, boolean granted, int activityOrdinal,
                        String readerId, String badge, String personId)
  {
    this.timeMillis       = timeMillis;
    this.granted          = granted;
    this.activityOrdinal  = activityOrdinal;
    this.readerId         = readerId;
    this.badge            = badge;
    this.personId         = personId;
  }

  public long    getTimeMillis()      { return timeMillis; }
  public boolean isGranted()          { return granted; }
  public int     getActivityOrdinal() { return activityOrdinal; }
  public String  getReaderId()        { return readerId; }
  public String  getBadge()           { return badge; }
  public String  getPersonId()        { return personId; }

  @Override
  public String toString()
  {
    // String concatenation prints a null as "null", while a missing person from the reader shows
    // as "personId=" followed directly by the closing brace.
    return "SwipeRecordDef{t=" + timeMillis + " granted=" + granted
      + " act=" + activityOrdinal + " reader=" + readerId + " badge=" + badge
      + " personId=" + personId + "}";
  }
}
