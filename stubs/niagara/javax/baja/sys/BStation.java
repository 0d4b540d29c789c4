/*
 * Stand-in for the station host's station: the root component, with the station's name. Its
 * direct children include the services that Sys.getService finds.
 */
package javax.baja.sys;

public class BStation extends BComponent {

    private final String stationName;

    public BStation(String stationName) { this.stationName = stationName; }

    public String getStationName() { return stationName; }
}
