/*
 * Mutable holder for one direction of a line: the terminal station name, its ordered stops and its
 * headsigns. Lists are stored and returned by reference, not copied.
 */
package cz.obretec.metropraha.model;

import java.util.ArrayList;

public class Route {

    String terminal_station;
    ArrayList<Stop> arrayList_stops;
    ArrayList<String> arrayList_headsigns;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public Route() {
    }

    /**
     * Keeps the given lists themselves, so later changes by the caller show through the getters.
     */
    public Route(String terminal_station, ArrayList<Stop> arrayList_stops, ArrayList<String> arrayList_headsigns) {

        this.terminal_station = terminal_station;
        this.arrayList_stops = arrayList_stops;
        this.arrayList_headsigns = arrayList_headsigns;
    }

    public void setTerminalStation(String terminal_station) {
        this.terminal_station = terminal_station;
    }

    public void setArrayListStops(ArrayList<Stop> arrayList_stops) {
        this.arrayList_stops = arrayList_stops;
    }

    public void setArrayListHeadsigns(ArrayList<String> arrayList_headsigns) {
        this.arrayList_headsigns = arrayList_headsigns;
    }

    public String getTerminalStation() {
        return terminal_station;
    }

    public ArrayList<Stop> getArrayListStops() {
        return arrayList_stops;
    }

    public ArrayList<String> getArrayListHeadsigns() {
        return arrayList_headsigns;
    }
}
