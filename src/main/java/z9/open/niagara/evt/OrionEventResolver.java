/*
 * Turns an entsec reader swipe, or a swipe history record, into an access event value for the
 * uploader. resolve reads the reader record to find its door assignment, while resolveFromRecord
 * takes the door fields already present in the history record; both then share buildEvent.
 * buildEvent derives the holder unid from the person id, reads the person's names, picks the
 * presented badge or else the first one, and takes the credential number, facility code and
 * credential unid from it. When no badge gives a credential number, it falls back to the raw card
 * text: a history display string is split into number and facility, while a raw read is decoded
 * against the station's Wiegand formats or reported as it is. A reader with no door assignment
 * yields null and no event.
 */
package z9.open.niagara.evt;

import com.tridium.orion.BRef;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.sql.PropertyValue;
import com.tridiumx.entsec.access.orion.BAccReaderRec;
import com.tridiumx.entsec.access.orion.BBadge;
import com.tridiumx.entsec.access.orion.BPerson;
import com.tridiumx.entsec.access.orion.BWiegandFormat;

import java.util.UUID;

import javax.baja.util.BUuid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;

/**
 * Resolution of an entsec swipe into an {@link AccessEventDef}. It maps the swiped entsec
 * reader back to its door and looks up the swiping person's swiped (or first) badge, which
 * carries the credential number, the facility code, and -- read from the badge's
 * {@code bDescription} marker -- the local credential unid. Missing lookups degrade to
 * empty/0 fields in the event.
 */
public final class OrionEventResolver {

    private static final Logger log = LoggerFactory.getLogger(OrionEventResolver.class);

    /**
     * Static methods only; the class is never instantiated.
     */
    private OrionEventResolver() {}

    /**
     * @param session            Orion session (read of the reader rec + person + badge)
     * @param activity           the swipe outcome
     * @param readerUuid         the swiped entsec BAccReaderRec
     * @param personUuid         the swiping person, or null when no person is associated
     * @param rawCard            the raw card read, used when no person badge supplies a credential
     * @param swipedBadgeId      the id of the specific badge presented at the reader, or empty;
     *                           when absent or unmatched the person's first badge is used
     * @param timeMillis         the swipe time, in epoch millis
     * @return the event, or {@code null} when the reader isn't mapped to a door
     */
    public static AccessEventDef resolve(OrionSession session, AccessActivity activity,
                                         BUuid readerUuid, BUuid personUuid,
                                         String rawCard, String swipedBadgeId, long timeMillis) {
        // Reader record -> its door assignment.
        BAccReaderRec rec = (BAccReaderRec) session.read(BAccReaderRec.ORION_TYPE, readerUuid);
        // A missing reader record and an empty assignment are both treated as an unmapped reader:
        // the swipe is logged and dropped.
        if (rec == null || rec.getAssignment() == null || rec.getAssignment().length() == 0) {
            log.info("swipe {} at reader {} dropped -- reader is not mapped to an uploaded door", activity, readerUuid);
            return null;
        }
        String assignment = rec.getAssignment();
        // The door id joins the station name and the assignment, for example station "S1" and
        // assignment "Door1" give "S1/Door1".
        String niagaraId = rec.getStationName() + "/" + assignment;
        // Passes rawCard with badgeIsDisplayString false, so a card with no badge is decoded as a
        // raw Wiegand read.
        return buildEvent(session, activity, niagaraId, assignment, personUuid, swipedBadgeId,
                rawCard, false, timeMillis);
    }

    /**
     * Resolution fed directly by a history record's fields, without the reader-record lookup
     * that {@link #resolve} does.
     *
     * @param activityOrdinal the Niagara reader-activity ordinal
     * @param niagaraId       the door's Niagara id, or null when not mapped
     * @param assignment      the reader's door assignment, or null when not mapped
     * @param badge           the history badge display string; the fallback credential
     *                        when the person has no badge
     */
    public static AccessEventDef resolveFromRecord(OrionSession session,
            int activityOrdinal, String niagaraId, String assignment,
            String badge, BUuid personUuid, long timeMillis) {
        // Both door fields must be present; an empty assignment counts as unmapped, as in resolve.
        if (niagaraId == null || assignment == null || assignment.length() == 0) {
            return null; // reader not mapped to a door
        }
        // The ordinal is mapped here, whereas resolve is given the activity already mapped.
        AccessActivity activity = AccessActivity.fromNiagaraOrdinal(activityOrdinal);
        // No specific badge id here: attribution takes the person's first badge.
        return buildEvent(session, activity, niagaraId, assignment, personUuid, "",
                badge, true, timeMillis);
    }

    /** Shared tail: person + badge lookup, credential assembly, and event construction. */
    private static AccessEventDef buildEvent(OrionSession session, AccessActivity activity,
            String niagaraId, String assignment, BUuid personUuid,
            String swipedBadgeId, String rawBadge, boolean badgeIsDisplayString, long timeMillis) {
        // Person -> swiped BBadge -> credential number (+ facility), and the local credential
        // unid read back from the badge's bDescription marker (0 when absent).
        int credUnid = 0;
        // These defaults are what the event carries for anything a lookup cannot supply: 0 for
        // numbers and "" for text.
        int facilityCode = 0;
        int holderUnid = 0;
        String first = "";
        String last = "";
        String credNum = "";
        // Without a person there are no names and no holder unid, and only the raw badge text can
        // supply a credential.
        if (personUuid != null) {
            // The person id derives the holder unid.
            UUID pid = new UUID(personUuid.getMostSignificant(),
                    personUuid.getLeastSignificant());
            // Any negative result is clamped to 0, which the uploader treats as no holder unid.
            // The unid is set even when the person read below finds nothing.
            holderUnid = Math.max(0, SyncId.unpackUnid(pid, SyncType.CRED_HOLDER));
            BPerson person = (BPerson) session.read(BPerson.ORION_TYPE, personUuid);
            if (person == null) {
                log.info("swipe {} at '{}': person {} not found in Orion -- no credential attribution", activity, niagaraId, personUuid);
            } else {
                first = person.getFirstName();
                last = person.getLastName();
                // Match the swiped badge id against the person's badges; fall back to the first badge.
                BBadge badge = swipedBadgeOf(session, person, swipedBadgeId, activity, niagaraId);
                if (badge == null) {
                    log.info("swipe {} at '{}': person {} owns no badge in Orion -- no credential attribution", activity, niagaraId, personUuid);
                } else {
                    // A null credential becomes "", which lets the raw-badge fallback below run.
                    credNum = badge.getCredential() == null ? "" : badge.getCredential();
                    // A facility code that is missing or not numeric becomes 0.
                    facilityCode = parseIntSafe(badge.getFacilityCode());
                    credUnid = credUnidFromMarker(badge.getBDescription());
                }
            }
        }

        // No credential from a badge: fall back to the raw badge string -- either a history
        // display string (number + bracketed facility) or a raw read decoded against the
        // station's Wiegand formats, reported as-is when it decodes to nothing.
        if (credNum.isEmpty() && rawBadge != null && rawBadge.trim().length() > 0) {
            if (badgeIsDisplayString) {
                // Example: "12345 -Smith [17]" gives credential "12345" and facility 17.
                String[] cf = parseDisplayBadge(rawBadge);
                credNum = cf[0];
                facilityCode = parseIntSafe(cf[1]);
                log.debug("swipe {} at '{}': unknown card from history badge '{}' parsed to credential '{}' facility {}",
                        activity, niagaraId, rawBadge, credNum, facilityCode);
            } else {
                String raw = rawBadge.trim();
                // Trimmed first so surrounding whitespace does not affect the format match.
                BBadge decoded = decodeUnknownRead(session, raw);
                if (decoded != null) {
                    credNum = decoded.getCredential() == null ? "" : decoded.getCredential();
                    facilityCode = parseIntSafe(decoded.getFacilityCode());
                    log.debug("swipe {} at '{}': unknown card raw read '{}' decoded to credential '{}' facility {}",
                            activity, niagaraId, raw, credNum, facilityCode);
                }
                // Covers both a failed decode and a decoded badge with no credential; the trimmed
                // raw read becomes the credential, and the facility keeps any value the decode
                // gave.
                if (credNum.isEmpty()) {
                    credNum = raw;
                    log.debug("swipe {} at '{}': raw read '{}' matched no Wiegand format -- reporting the raw read", activity, niagaraId, raw);
                }
            }
        }

        // Build the event.
        return new AccessEventDef(activity, niagaraId, assignment, credUnid, credNum,
                facilityCode, holderUnid, first, last, timeMillis);
    }

    /**
     * Splits a history badge display string ({@code "<number> -<text> [<facility>]"})
     * into {@code {credNum, facility}}: the facility is the text inside the brackets that
     * follow {@code " ["}, the number is the text before {@code " -"} (or the bracket).
     * Missing parts are empty; returns {@code {"", ""}} for null.
     */
    static String[] parseDisplayBadge(String s) {
        if (s == null) return new String[]{"", ""};
        // Worked trace: "12345 -Smith [17]" has " [" at index 12 and ']' at 16, so the facility is
        // "17"; the number part "12345 -Smith" is cut at " -" to "12345".
        String t = s.trim();
        String fac = "";
        // facility is the bracketed text after " ["
        int lb = t.indexOf(" [");
        if (lb >= 0) {
            int rb = t.indexOf(']', lb);
            // Requires at least one character between the brackets, so "[]" leaves the facility
            // empty; the search for ']' starts at the bracket, so an earlier ']' is ignored.
            if (rb > lb + 2) {
                fac = t.substring(lb + 2, rb).trim();
            }
            // Cut even when no closing bracket follows, so "99 [7" still gives number "99" and an
            // empty facility.
            t = t.substring(0, lb); // drop the trailing bracketed block for the number parse
        }
        // number = text up to " -" or the end
        int dash = t.indexOf(" -");
        // With neither " -" nor " [", the whole trimmed text is the number, so "987" gives {"987",
        // ""}.
        if (dash >= 0) {
            t = t.substring(0, dash);
        }
        return new String[]{ t.trim(), fac };
    }

    /**
     * The badge presented at the reader, matched by {@code BBadge.badgeId} (case-insensitive).
     * Returns the matching badge, or, when no badge id was supplied or none of the person's
     * badges match, the first badge (logged when the person has several). Returns null only
     * when the person owns no badges.
     */
    private static BBadge swipedBadgeOf(OrionSession session, BPerson person,
                                        String swipedBadgeId, AccessActivity activity, String niagaraId) {
        // A null badge id is treated as empty, which matches no badge and so selects the first
        // one.
        String wanted = swipedBadgeId == null ? "" : swipedBadgeId.trim();
        BBadge firstBadge = null;
        int count = 0;
        // Selects only the badges whose owner reference points at this person.
        OrionCursor c = session.select(BBadge.ORION_TYPE,
                new PropertyValue(BBadge.owner, BRef.make(person)));
        try {
            while (c.next()) {
                BBadge b = (BBadge) c.get();
                count++;
                // "First" is the first badge the cursor returns; this code does not fix its order.
                if (firstBadge == null) firstBadge = b;
                if (wanted.length() > 0 && b.getBadgeId() != null
                        && wanted.equalsIgnoreCase(b.getBadgeId().trim())) {
                    log.debug("swipe {} at '{}': attributed to the entsec-matched badge id '{}' (credential '{}')",
                              activity, niagaraId, wanted, b.getCredential());
                    // Returning inside the try still runs the finally block, so the cursor is
                    // closed on every path.
                    return b;
                }
            }
        } finally {
            c.close();
        }
        // A person with exactly one badge takes it without a warning, even when the presented id
        // did not match it.
        if (firstBadge != null && count > 1) {
            log.warn("swipe {} at '{}': swiped badge id '{}' matched none of the person's {} badges "
                    + "-- attributing from the first badge (credential '{}'), which may be the wrong card",
                    activity, niagaraId, wanted, count, firstBadge.getCredential());
        }
        return firstBadge;
    }

    /**
     * Decode an unknown card's raw Wiegand read string into its BBadge using the station's own
     * Wiegand formats. Returns null on any decode failure or when no format matches.
     */
    private static BBadge decodeUnknownRead(OrionSession session, String rawRead) {
        try {
            // Only the first candidate is considered; any further ones are ignored.
            BBadge[] badges = BWiegandFormat.getUnknownBadgeInfo(rawRead, session);
            if (badges == null || badges.length == 0) return null;
            BBadge b = badges[0];
            // A match names a real format; no match leaves the format ref unbound.
            BRef fmt = b.getWiegandFormat();
            // An unbound format reference marks a non-match, so the caller falls back to the raw
            // read text.
            if (fmt == null || !fmt.isBound()) return null;
            return b;
        } catch (Throwable t) {
            log.warn("unknown-card raw read '{}' failed to decode against the station's Wiegand formats", rawRead, t);
            return null;
        }
    }

    /**
     * Trims, and returns 0 for null, non-numeric text and values outside the int range.
     */
    static int parseIntSafe(String s) {
        if (s == null) return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The local credential unid encoded in a badge's {@code bDescription}: {@code "z9flex:cred="}
     * followed by decimal digits. 0 when the field is null, not a marker, or has no parseable digits.
     */
    static int credUnidFromMarker(String bDescription) {
        String prefix = "z9flex:cred=";
        // The prefix must start the field; text anywhere else is not read.
        if (bDescription == null || !bDescription.startsWith(prefix)) return 0;
        int end = prefix.length();
        while (end < bDescription.length() && Character.isDigit(bDescription.charAt(end))) end++;
        // No digits after the prefix gives an empty string, which parseIntSafe turns into 0, as it
        // does for digits beyond the int range.
        return parseIntSafe(bDescription.substring(prefix.length(), end));
    }
}
