/*
 * Mutable holder for one saved stop: its id, name, direction, line colour, a list of upcoming
 * TimeStop entries and a list of headsigns. Setters and getters store and return the given
 * references directly, so a list read through a getter is the same object this holder keeps.
 */
package cz.obretec.metropraha.model;

import java.util.ArrayList;

public class FavouriteStop {

    String stop_id;
    String stop_name;
    String direction;
    String line_color;
    ArrayList<TimeStop> array_3next_TimeStops;
    ArrayList<String> arrayList_headsigns;

    public FavouriteStop() {
    }

    /**
     * Only this constructor creates the time list; the no-argument one leaves it null until
     * setArray3nextTimes is called, and neither creates the headsign list.
     */
    public FavouriteStop(String stop_name, String direction) {

        this.stop_name = stop_name;
        this.direction = direction;

        array_3next_TimeStops = new ArrayList<>();
    }

    public void setStopId(String stop_id) {
        this.stop_id = stop_id;
    }

    public void setStopName(String stop_name) {
        this.stop_name = stop_name;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setArray3nextTimes(ArrayList<TimeStop> array_3next_times) {
        this.array_3next_TimeStops = array_3next_times;
    }

    public void setArrayListHeadsigns(ArrayList<String> arrayList_headsigns) {
        this.arrayList_headsigns = arrayList_headsigns;
    }

    public void setLineColor(String route_color) {
        line_color = route_color;
    }

    /**
     * Appends with no size limit or duplicate check, and needs the time list to exist already.
     */
    public void addNewTimeStop (TimeStop new_time) {
        array_3next_TimeStops.add(new_time);
    }

    public String getStopId() {
        return stop_id;
    }

    public String getStopName() {
        return stop_name;
    }

    public String getDirection() {
        return direction;}

    public ArrayList<TimeStop> getArray3nextTimes() {
        return array_3next_TimeStops;
    }

    public ArrayList<String> getArrayListHeadsigns() {
        return arrayList_headsigns;
    }

    public String getLineColor() {
        return line_color;
    }
}
