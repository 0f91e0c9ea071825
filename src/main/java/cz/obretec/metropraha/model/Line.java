/*
 * Mutable holder for one line: its id, short name, display colour and its routes.
 */
package cz.obretec.metropraha.model;

import java.util.List;

public class Line {

    String line_id;
    String line_short_name;
    String line_color;
    List<Route> arrayList_routes;

    public Line() {
    }

    /**
     * Arguments are stored as passed, so a colour given here skips the mapping and '#' prefix that
     * setLineColor applies.
     */
    public Line(String line_id, String line_short_name, String line_color, List<Route> arrayList_routes) {

        this.line_id = line_id;
        this.line_short_name = line_short_name;
        this.line_color = line_color;
        this.arrayList_routes = arrayList_routes;
    }

    public void setLineId(String line_id) {
        this.line_id = line_id;
    }

    public void setLineShortName(String line_short_name) {
        this.line_short_name = line_short_name;
    }

    // Some raw line colors are replaced by app-specific shades; others get a '#' prefix
    public void setLineColor(String line_color) {
        // For example "0000FF" becomes "#0000FF" and "408000" becomes "#669900"; a null argument
        // throws NullPointerException at the first equals call.
        if (line_color.equals("408000")) {
            this.line_color = "#669900";
        } else if (line_color.equals("FFFF00")) {
            this.line_color = "#e3a809";
        } else if (line_color.equals("FF0000")) {
            this.line_color = "#bc1212";
        } else {
            this.line_color = "#" + line_color;
        }
    }

    /**
     * Keeps the caller's list reference rather than copying it.
     */
    public void setArrayListRoutes(List<Route> arrayList_routes) {
        this.arrayList_routes = arrayList_routes;
    }

    public String getLineId() {
        return line_id;
    }

    public String getLineShortName() {
        return line_short_name;
    }

    public String getLineColor() {
        return line_color;}

    public List<Route> getArrayListRoutes() {
        return arrayList_routes;
    }
}
