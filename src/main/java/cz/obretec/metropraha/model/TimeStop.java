/*
 * Mutable holder for one scheduled arrival and departure with its headsign, kept both as Long
 * values and as Date objects.
 */
package cz.obretec.metropraha.model;

import java.util.Date;

public class TimeStop {

    /**
     * Boxed Long, so a time may be null; unboxing a null from the getters into a long throws
     * NullPointerException.
     */
    Long arrival_time;
    Long departure_time;
    String headsign;
    /**
     * The Date fields are set independently of the Long times; nothing here converts one into the
     * other.
     */
    Date date_departure;
    Date date_arrival;

    public TimeStop() {
    }

    /**
     * Leaves both Date fields null.
     */
    public TimeStop(Long arrival_time, Long departure_time, String headsign) {

        this.arrival_time = arrival_time;
        this.departure_time = departure_time;
        this.headsign = headsign;
    }

    public void setArrivalTime(Long arrival_time) {
        this.arrival_time = arrival_time;
    }

    public void setDepartureTime(Long departure_time) {
        this.departure_time = departure_time;
    }

    public void setHeadsign (String headsign) {
        this.headsign = headsign;
    }

    public void setDateArrival(Date date_arrival) {
        this.date_arrival = date_arrival;
    }

    public void setDateDeparture(Date date_departure) {
        this.date_departure = date_departure;
    }

    public Long getDepartureTime() {
        return departure_time;
    }

    public Long getArrivalTime() {
        return arrival_time;
    }

    public String getHeadsign() {
        return headsign;
    }

    public Date getDateArrival() {
        return date_arrival;
    }

    public Date getDateDeparture() {
        return date_departure;
    }
}
