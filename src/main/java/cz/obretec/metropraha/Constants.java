/*
 * Shared constants for the app's SQLite database: a logging tag, the schema version, the database
 * file name and its on-device directory, and the names of six tables and their columns. Code that
 * builds SQL or opens the database file can use these strings, so changing a value here changes
 * which schema or file that code expects.
 */
package cz.obretec.metropraha;

public class Constants {
	
	// Logcat tag
    public static final String LOG = "DatabaseHelper";

    // Database Version
    public static final int DATABASE_VERSION = 1;
 
    // Database Name
    public static final String DATABASE_NAME = "publictransport.sqlite";
    /**
     * Ends with a slash, so it can be joined to DATABASE_NAME with no extra separator. Unlike the
     * other constants it is not final, so it can be reassigned at run time.
     */
    public static String DB_PATH = "/data/data/cz.obretec.metropraha/databases/";
    
    // Table Names
    public static final String TABLE_ROUTES = "tabRoutes";
    public static final String TABLE_CALENDAR = "tabCalendar";
    public static final String TABLE_CALENDAR_DATES = "tabCalendarDates";
    public static final String TABLE_TRIPS = "tabTrips";
    public static final String TABLE_STOP_TIMES = "tabStopTimes";
    public static final String TABLE_STOPS = "tabStops";
    
    // Common column names
    public static final String KEY_ROUTE_ID = "route_id";

    
    // ROUTES Table - column names
  	public static final String KEY_ROUTE_SHORT_NAME = "route_short_name";
  	public static final String KEY_ROUTE_COLOR = "route_color";

  	// CALENDAR Table - column names
  	public static final String KEY_SERVICE_ID = "service_id";
  	public static final String KEY_START_DATE = "start_date";
  	public static final String KEY_END_DATE = "end_date";
  	/**
  	 * Seven weekday columns of the calendar table, one per day from Monday to Sunday.
  	 */
  	public static final String KEY_MONDAY = "monday";
  	public static final String KEY_TUESDAY = "tuesday";
  	public static final String KEY_WEDNESDAY = "wednesday";
  	public static final String KEY_THURSDAY = "thursday";
  	public static final String KEY_FRIDAY = "friday";
  	public static final String KEY_SATURDAY = "saturday";
  	public static final String KEY_SUNDAY = "sunday";
  	
  	// CALENDAR_DATES Table - column names
  	public static final String KEY_DATE = "date";
  	
  	// TRIPS Table - column names
  	public static final String KEY_TRIP_ID = "trip_id";
  	public static final String KEY_TRIP_HEADSIGN = "trip_headsign";
  	
  	// STOP_TIMES Table - column names
  	public static final String KEY_ARRIVAL_TIME = "arrival_time";
  	public static final String KEY_DEPARTURE_TIME = "departure_time";
  	/**
  	 * Stop id column of the stop-times table, the same name the stops table uses for its key.
  	 */
  	public static final String KEY_STOP_ID = "stop_id";
  	public static final String KEY_STOP_SEQUENCE = "stop_sequence";
  	
  	// STOPS Table - column names
  	public static final String KEY_STOP_NAME = "stop_name";




}
