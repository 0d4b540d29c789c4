/*
 * Checks the DoorCommander that a StationConnector exposes by reading back what its commands leave
 * on the fixture's front and back doors: the timed override on the door, and the threat mode and
 * schedule override on its record. Door paths such as S1/Front select the door. A mode either sets
 * an override owned by z9flex, clears it, or only changes threat state. Doors that are unknown or
 * lack a strike are refused with an IllegalStateException before anything is written.
 */
package z9.open.niagara.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.tridiumx.accessDriver.BTimedOverride;
import com.tridiumx.accessDriver.enums.BOverrideEnum;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import z9.open.niagara.StandInStation;
import z9.open.niagara.StationConnector;

public class OrionDoorCommanderTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private StandInStation s;
    private DoorCommander commander;

    @Before
    public void setUp() throws Exception {
        s = new StandInStation();
        commander = new StationConnector(1, tmp.getRoot()).getDoorCommander();
    }

    /**
     * Every override the commander writes is expected to carry owner z9flex and an open time in
     * milliseconds.
     */
    private void assertOverride(BOverrideEnum type, long openMillis) {
        BTimedOverride o = s.front.getOverride();
        assertEquals(type, o.getOverrideType());
        assertEquals(openMillis, o.getDoorOpenTime().getMillis());
        assertEquals("z9flex", o.getOwner());
    }

    @Test
    public void momentaryUnlockPicksTheGivenTimeOrTheAccessUnlockTime() throws Exception {
        // Five seconds becomes a pickTime override of 5000 ms.
        commander.momentaryUnlock("S1/Front", 5);
        assertOverride(BOverrideEnum.pickTime, 5000);
        // Zero seconds falls back to the door's access unlock time and sets no open time.
        commander.momentaryUnlock("S1/Front", 0);
        assertEquals(BOverrideEnum.useAccessUnlockTime, s.front.getOverride().getOverrideType());
        assertNull(s.front.getOverride().getDoorOpenTime());
    }

    @Test
    public void everyDoorModeSetsItsOverrideAndThreatState() throws Exception {
        // 365L keeps the product in long: 365 × 86,400,000 = 31,536,000,000 ms, beyond int's
        // 2,147,483,647.
        long year = 365L * 86400000L;
        commander.setDoorMode("S1/Front", DoorModeCommand.NO_ACCESS);
        assertEquals("NO_ACCESS", s.frontRec.getThreatMode());
        commander.setDoorMode("S1/Front", DoorModeCommand.HELD_UNLOCKED);
        assertOverride(BOverrideEnum.pickTime, year);
        assertEquals("NORMAL", s.frontRec.getThreatMode());
        commander.setDoorMode("S1/Front", DoorModeCommand.LOCKDOWN);
        assertEquals("LOCKDOWN", s.frontRec.getThreatMode());
        // Asserting access control removes the override and, unlike plain ACCESS_CONTROLLED, turns
        // the schedule override on.
        commander.setDoorMode("S1/Front", DoorModeCommand.ACCESS_CONTROLLED_ASSERT);
        assertNull(s.front.getOverride());
        assertEquals("NORMAL", s.frontRec.getThreatMode());
        assertEquals(true, s.frontRec.getScheduleOverride());
        commander.setDoorMode("S1/Front", DoorModeCommand.HELD_LOCKED);
        assertOverride(BOverrideEnum.pickLockTime, year);
        commander.setDoorMode("S1/Front", DoorModeCommand.ACCESS_CONTROLLED);
        assertNull(s.front.getOverride());
        assertEquals(false, s.frontRec.getScheduleOverride());
    }

    @Test
    public void unknownDoorsAndDoorsWithoutStrikeAreRefusedBeforeAnyChange() throws Exception {
        assertRefused("S1/Side", DoorModeCommand.LOCKDOWN, "no live door");
        assertRefused("S1/Side", null, "no live door");
        assertRefused("S1/Back", DoorModeCommand.HELD_LOCKED, "has no strike");
        assertRefused("S1/Back", null, "has no strike");
        // Back still has no override, so the strike check runs before any override is written.
        assertNull(s.back.getOverride());
        // Threat modes need no strike.
        commander.setDoorMode("S1/Back", DoorModeCommand.LOCKDOWN);
        assertEquals("LOCKDOWN", s.backRec.getThreatMode());
    }

    /** A null mode asks for a momentary unlock. */
    private void assertRefused(String door, DoorModeCommand mode, String why) throws Exception {
        try {
            // A refusal must be an IllegalStateException. fail() throws an AssertionError, which
            // this catch lets through, and any other exception propagates as well.
            if (mode == null) commander.momentaryUnlock(door, 5);
            else commander.setDoorMode(door, mode);
            fail("expected a refusal for " + door);
        } catch (IllegalStateException e) {
            assertEquals(true, e.getMessage().contains(why));
        }
    }
}
