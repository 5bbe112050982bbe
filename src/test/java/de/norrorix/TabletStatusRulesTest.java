/*
 * Unit-tests the static TabletLocationService.evaluateAutoStatusTransition, which takes a
 * position, speed, current status, station point, mission id and mission point. It returns the
 * status that follows from them: 3 on leaving the station with a mission, 4 on arriving slowly at
 * the mission, 2 on returning to the station, and otherwise the current status. No Android runtime
 * is needed for this.
 */
package de.norrorix;

import static de.norrorix.TabletLocationService.evaluateAutoStatusTransition;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TabletStatusRulesTest {
    private static final double[] STATION = {52.6250, 10.0800};
    private static final double[] MISSION = {52.6400, 10.1000};
    /** 0.001 degrees of latitude, about 111 m. */
    private static final double STEP = 0.001;

    @Test
    public void leavingTheStationWithAMissionGivesThreeUnlessAlreadyUnderway() {
        // Two steps north, about 222 m from the station.
        double lat = STATION[0] + 2 * STEP;
        assertEquals(3, evaluateAutoStatusTransition(lat, STATION[1], 10f, 2, STATION, "m-1", MISSION));
        assertEquals(4, evaluateAutoStatusTransition(lat, STATION[1], 10f, 4, STATION, "m-1", MISSION));
        // Statuses 4 and 6 are kept, and a blank mission id counts as no mission.
        assertEquals(6, evaluateAutoStatusTransition(lat, STATION[1], 10f, 6, STATION, "m-1", MISSION));
        assertEquals(2, evaluateAutoStatusTransition(lat, STATION[1], 10f, 2, STATION, " ", MISSION));
    }

    @Test
    public void arrivingSlowlyAtTheMissionGivesFour() {
        assertEquals(4, evaluateAutoStatusTransition(MISSION[0], MISSION[1], 1.5f, 3, STATION, "m-1", MISSION));
        // A missing speed (NaN) counts as slow; 8 m/s does not.
        assertEquals(4, evaluateAutoStatusTransition(MISSION[0], MISSION[1], Float.NaN, 3, STATION, "m-1", MISSION));
        assertEquals(3, evaluateAutoStatusTransition(MISSION[0], MISSION[1], 8f, 3, STATION, "m-1", MISSION));
        // Without mission coordinates, no arrival can be detected.
        assertEquals(3, evaluateAutoStatusTransition(MISSION[0], MISSION[1], 1f, 3, STATION, "m-1", null));
    }

    @Test
    public void backAtTheStationGivesTwoExceptFromSixAndWithoutAStationNothingChanges() {
        assertEquals(2, evaluateAutoStatusTransition(STATION[0], STATION[1], 0f, 4, STATION, "m-1", MISSION));
        // Status 6 is never replaced at the station, and away from the station without a mission,
        // status 1 stays.
        assertEquals(6, evaluateAutoStatusTransition(STATION[0], STATION[1], 0f, 6, STATION, null, null));
        assertEquals(1, evaluateAutoStatusTransition(STATION[0] + 2 * STEP, STATION[1], 0f, 1, STATION, null, null));
        // Without station coordinates, the status stays unchanged.
        assertEquals(3, evaluateAutoStatusTransition(STATION[0], STATION[1], 0f, 3, null, "m-1", MISSION));
    }
}
