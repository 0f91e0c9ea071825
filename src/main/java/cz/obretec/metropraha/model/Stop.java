/*
 * Mutable holder for a stop's id and name, plus the ids of the route and line it belongs to.
 */
package cz.obretec.metropraha.model;

public class Stop {

    String stop_line_id;
    String stop_route_id;
    String stop_id;
    String stop_name;

    public Stop() {
    }

    /**
     * Sets only id and name; the route and line ids stay null until setStop_RouteId and
     * setStop_LineId are called.
     */
    public Stop (String stop_id, String stop_name) {
        this.stop_id = stop_id;
        this.stop_name = stop_name;
    }

    public void setStopId(String stop_id) {
        this.stop_id = stop_id;
    }

    public void setStopName(String stop_name) {
        this.stop_name = stop_name;
    }

    public void setStop_RouteId(String stop_route_id) {
        this.stop_route_id = stop_route_id;
    }

    public void setStop_LineId(String stop_line_id) {
        this.stop_line_id = stop_line_id;
    }

    public String getStopId() {
        return stop_id;
    }

    public String getStopName() {
        return stop_name;
    }

    public String getStop_RouteId() {
        return stop_route_id;
    }

    public String getStop_LineId() {
        return stop_line_id;
    }
}
