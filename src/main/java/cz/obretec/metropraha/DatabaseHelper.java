/*
 * Keeps the app's timetable in a SQLite file copied from the APK assets into the app's databases
 * folder, and answers transit queries against it. createDataBase must run before openDataBase: it
 * copies the asset only when no openable file sits at Constants.DB_PATH, which the constructor
 * sets. The opened handle lives in the static AppModel.myDataBase, which every import and query
 * method reads and close() releases. updateDB replaces the tables from GTFS-style text files on
 * external storage. getLinesRoutesStops fills AppModel.lines with two routes per line, and
 * get3Times and get3nextTimesByArrayFavouriteStops find the next three departures at a stop,
 * adding previous-day trips past 24:00 and next-day trips when fewer than three remain today.
 */
package cz.obretec.metropraha;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import cz.obretec.metropraha.model.FavouriteStop;
import cz.obretec.metropraha.model.Line;
import cz.obretec.metropraha.model.Route;
import cz.obretec.metropraha.model.Stop;
import cz.obretec.metropraha.model.TimeStop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * SQLiteOpenHelper is used here mainly for getReadableDatabase and close; the connection every
 * query uses is the separately opened AppModel.myDataBase.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept only so copyDataBase can open the bundled asset.
     */
    private final Context myContext;

    /**
     * Constructor Takes and keeps a reference of the passed context in order to
     * access to the application assets and resources.
     * 
     * @param context
     */
    public DatabaseHelper(Context context) {

        // The same file name is used for the asset and for the paths in checkDataBase,
        // copyDataBase and openDataBase. onUpgrade is empty, so a change of
        // Constants.DATABASE_VERSION runs no migration of its own.
        super(context, "publictransport.sqlite", null, Constants.DATABASE_VERSION);
        
    	// DB_PATH is static and shared, and it is overwritten by every construction. It ends with
    	// "/", so callers append the bare file name. From API 17 it is taken from the app's
    	// dataDir; below that it is built from the package name.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            Constants.DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
         }
         else
         {
            Constants.DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
         }
    	
        this.myContext = context;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() {

    	boolean dbExist = checkDataBase();

        if (!dbExist) {            	

            // getReadableDatabase makes the helper create the databases directory and an empty
            // file at that path, so the FileOutputStream in copyDataBase has a folder to write
            // into. The copy then overwrites that file.
            this.getReadableDatabase();

            try {
                copyDataBase();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * 
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {

        SQLiteDatabase checkDB = null;

        try {
            String myPath = Constants.DB_PATH + "publictransport.sqlite";
            // Opening read-write doubles as an existence test. It throws SQLiteException when the
            // file is absent or not a usable database, which leaves checkDB null.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            // database doesn't exist yet.
        }

        // The handle is only a probe, so it is closed at once; callers get just the boolean.
        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     * 
     */
    private void copyDataBase() throws IOException {

        try {
            InputStream myInput = myContext.getAssets().open("publictransport.sqlite");

            String outFileName = Constants.DB_PATH + "publictransport.sqlite";

            OutputStream myOutput = new FileOutputStream(outFileName);

            // Copies in 1 KB chunks. read returns -1 at the end of the stream, which ends the
            // loop.
            byte[] buffer = new byte[1024];
            int length;

            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (Exception e) {

        }
    }

    public void openDataBase() throws SQLException {

        // Stores the handle in the static AppModel.myDataBase shared by every method here. Call
        // createDataBase first so the file exists; otherwise openDatabase throws SQLiteException,
        // which is a SQLException.
        AppModel.myDataBase = SQLiteDatabase.openDatabase(Constants.DB_PATH + "/publictransport.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {

        // The helper never opened AppModel.myDataBase itself, so that handle is closed explicitly
        // before the helper's own.
        if (AppModel.myDataBase != null)
            AppModel.myDataBase.close();

        super.close();
    }

    /**
     * Schema and data come from the copied asset file, so nothing is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Replaces every timetable table with rows read from text files in a data folder on external
     * storage. Everything runs in one transaction, so a failure anywhere also rolls back the
     * deletes and the old data stays. Returns false if any exception is thrown.
     */
    public boolean updateDB(){
    	
    	// AppModel.myDataBase must already be open through openDataBase.
    	AppModel.myDataBase.beginTransaction();

    	boolean updateOK = true;
    	
    	try
		{
    		File file_calendar = new File(Environment.getExternalStorageDirectory()+"/data/calendar.txt");
    		File file_calendar_dates = new File(Environment.getExternalStorageDirectory()+"/data/calendar_dates.txt");
			File file_routes = new File(Environment.getExternalStorageDirectory()+"/data/routes.txt");
			File file_stop_times = new File(Environment.getExternalStorageDirectory()+"/data/stop_times.txt");
			File file_stops = new File(Environment.getExternalStorageDirectory()+"/data/stops.txt");
			File file_trips = new File(Environment.getExternalStorageDirectory()+"/data/trips.txt");

			// Each table is emptied before its import, so running this again does not duplicate
			// rows. If a later step throws, these deletes are rolled back together with the
			// inserts.
			String strSQL = "DELETE FROM tabCalendar";
	    	AppModel.myDataBase.execSQL(strSQL);
	    	strSQL = "DELETE FROM tabRoutes";
	    	AppModel.myDataBase.execSQL(strSQL);
	    	strSQL = "DELETE FROM tabStopTimes";
	    	AppModel.myDataBase.execSQL(strSQL);
	    	strSQL = "DELETE FROM tabStops";
	    	AppModel.myDataBase.execSQL(strSQL);
	    	strSQL = "DELETE FROM tabTrips";
	    	AppModel.myDataBase.execSQL(strSQL);

			BufferedReader br_calendar = new BufferedReader(new FileReader(file_calendar));
	        String line;        
	        // The first line of each file is a header of column names and is skipped. Every
	        // remaining line goes to the matching insert method, which expects the fixed column
	        // order it hard-codes.
	        br_calendar.readLine();
	        while ((line = br_calendar.readLine()) != null) {      
	        	insertCalendarValues(line);
			}
	        br_calendar.close();
	        
	        BufferedReader br_routes = new BufferedReader(new FileReader(file_routes));      
	        br_routes.readLine();
	        while ((line = br_routes.readLine()) != null) {
	        	insertRoutesValues(line);
			}
	        br_routes.close();
	        
	        BufferedReader br_stop_times = new BufferedReader(new FileReader(file_stop_times));
	        br_stop_times.readLine();
	        while ((line = br_stop_times.readLine()) != null) {
	        	insertStopTimesValues(line);			
			}
	        br_stop_times.close();

	        BufferedReader br_stops = new BufferedReader(new FileReader(file_stops));
	        br_stops.readLine();
	        while ((line = br_stops.readLine()) != null) {
	        	insertStopsValues(line);
			}
	        br_stops.close();

	        BufferedReader br_trips = new BufferedReader(new FileReader(file_trips));
	        br_trips.readLine();
	        while ((line = br_trips.readLine()) != null) {
	        	insertTripsValues(line);
			}
	        br_trips.close();
	        
	        // Marks the transaction to commit at endTransaction. Anything thrown after this point,
	        // in the read-back below, sets updateOK to false, yet the import is still committed.
	        AppModel.myDataBase.setTransactionSuccessful();
	        // Test read through the imported calendar table
	        String [] allColumns = { "service_id", "start_date", "end_date"};
	        Cursor cursor_test = AppModel.myDataBase.query("tabCalendar", allColumns, null, null, null, null, null);
	        cursor_test.moveToFirst();
	        while(!cursor_test.isAfterLast()){
	        	cursor_test.moveToNext();
	        }
	        cursor_test.close();
		}
		catch ( Exception ex)
		{
			updateOK = false;
		}
		finally
		{
			// Runs on every path. It commits only if setTransactionSuccessful was reached;
			// otherwise it rolls back.
			AppModel.myDataBase.endTransaction();
		}
		
    	return updateOK;
    }
    
    /**
     * Quotes are removed everywhere, then the line is split on commas, so a quoted field that
     * contains a comma shifts every later column. split without a limit drops trailing empty
     * fields, so a line needs ten non-empty trailing values. With fewer, vals[9] throws and
     * updateDB returns false. insert returns the row id, or -1 on failure, narrowed to int.
     */
    public int insertCalendarValues(String line) {
        ContentValues values = new ContentValues();
        String[] vals = line.replace("\"", "").split(",");
        values.put("service_id", vals[0]);
        values.put("monday", vals[1]);
        values.put("tuesday", vals[2]);
        values.put("wednesday", vals[3]);
        values.put("thursday", vals[4]);
        values.put("friday", vals[5]);
        values.put("saturday", vals[6]);
        values.put("sunday", vals[7]);
        values.put("start_date", vals[8]);
        values.put("end_date", vals[9]);
        long insertId = AppModel.myDataBase.insert("tabCalendar", null, values);
        return (int)insertId;
    }
    
    /**
     * Needs six fields, with route_color last. For example, "R1,A,22,Long name,0," splits into
     * five elements because the empty trailing colour is dropped, so vals[5] throws and the whole
     * import is rolled back.
     */
    public int insertRoutesValues(String line) {
        ContentValues values = new ContentValues();
        String[] vals = line.replace("\"", "").split(",");
        values.put("route_id", vals[0]);
        values.put("agency_id", vals[1]);
        values.put("route_short_name", vals[2]);
        values.put("route_long_name", vals[3]);
        values.put("route_type", vals[4]);
        values.put("route_color", vals[5]);      
        long insertId = AppModel.myDataBase.insert("tabRoutes", null, values);
        return (int)insertId;
    }
    
    /**
     * Times are stored as text exactly as written, so a one-digit hour such as "7:05:00" stays
     * unpadded. The query methods pad it later.
     */
    public int insertStopTimesValues(String line) {
        ContentValues values = new ContentValues();
        String[] vals = line.replace("\"", "").split(",");
        values.put("trip_id", vals[0]);
        values.put("arrival_time", vals[1]);
        values.put("departure_time", vals[2]);
        values.put("stop_id", vals[3]);
        values.put("stop_sequence", vals[4]);    
        long insertId = AppModel.myDataBase.insert("tabStopTimes", null, values);
        return (int)insertId;
    }
    
    /**
     * Needs at least six fields; an empty parent_station at the end of the line is kept.
     */
    public int insertStopsValues(String line) {
        ContentValues values = new ContentValues();
        // The limit -1 keeps trailing empty fields. For example, "S1,Name,50.1,14.4,0," gives six
        // elements, with an empty sixth one, where split(",") would give five.
        String[] vals = line.replace("\"", "").split(",", -1);      
        values.put("stop_id", vals[0]);
        values.put("stop_name", vals[1]);
        values.put("stop_lat", vals[2]);
        values.put("stop_lon", vals[3]);
        values.put("location_type", vals[4]);
        values.put("parent_station", vals[5]);       
        long insertId = AppModel.myDataBase.insert("tabStops", null, values);
        return (int)insertId;
    }
    
    /**
     * Needs at least five fields in the order route, service, trip, headsign, shape; an empty
     * shape_id at the end of the line is kept.
     */
    public int insertTripsValues(String line) {
        ContentValues values = new ContentValues();
        String[] vals = line.replace("\"", "").split(",", -1);          
        values.put("route_id", vals[0]);
        values.put("service_id", vals[1]);
        values.put("trip_id", vals[2]);
        values.put("trip_headsign", vals[3]);
        values.put("shape_id", vals[4]);
        long insertId = AppModel.myDataBase.insert("tabTrips", null, values);
        return (int)insertId;
    }
    
    /**
     * Builds the Line list in three passes. One query picks a representative trip per headsign, a
     * second loads the ordered stops of those trips, and each line then keeps its two longest
     * trips as routes. Results are appended to AppModel.lines, which is not cleared here.
     */
    public void getLinesRoutesStops(){
    	
    	// Grouping by headsign gives one row per distinct headsign. With a lone MAX aggregate,
    	// SQLite takes the other plain columns from the row holding the largest stop_sequence, so
    	// each headsign is represented by its longest trip. Sorting by short name keeps a route's
    	// rows together, which the list-reset logic below relies on.
    	String selectQuery = "SELECT tr.route_id, tr.route_short_name, tr.route_color , tt.trip_headsign, tt.trip_id , MAX (st.stop_sequence) FROM tabTrips tt, tabRoutes tr , tabStopTimes st WHERE tr.route_id = tt.route_id AND tt.trip_id = st.trip_id GROUP BY tt.trip_headsign ORDER BY tr.route_short_name";
    	Cursor cursor = AppModel.myDataBase.rawQuery(selectQuery, null);
    	
    	// LinkedHashMap keeps lines in first-seen order, which is short-name order. When a
    	// route_id is seen again, put replaces the Line value but keeps its position.
    	LinkedHashMap<String ,Line> lines_auxiliar = new LinkedHashMap<String ,Line>();
    	HashMap<String,ArrayList<String>>  hmapLines_TripIds = new HashMap<String, ArrayList<String>>();
		ArrayList<String> array_tripIds_aux = new ArrayList<String>();
		HashMap<String, String> hmapTrips_Headsigns = new HashMap<String,String>();
		HashMap<String,ArrayList<String>> hmapLines_headsigns = new HashMap<String,ArrayList<String>>();
		ArrayList<String> array_headsigns_aux = new ArrayList<String>();
		
    	// The sentinel marks the first row, both for the list reset and for leaving out the OR
    	// separator. After that it holds the previous row's route_id.
    	String value_auxiliar = "firstIteration";
    	String auxi_condition = " AND ("; // Generate where clause to fill the hmapTrips_Stops (trip_id, stop_ids)
    	
    	if (cursor.moveToFirst()) {
    		do {
    			Line aux_line = new Line();
  		  		String route_id = cursor.getString(cursor.getColumnIndex("route_id"));
  		  		aux_line.setLineId(route_id);
  		  		aux_line.setLineShortName(cursor.getString(cursor.getColumnIndex("route_short_name")));
  		  		aux_line.setLineColor(cursor.getString(cursor.getColumnIndex("route_color")));
  		  		lines_auxiliar.put(route_id, aux_line);
  		  		String aux_tripId = cursor.getString(cursor.getColumnIndex("trip_id"));
  		  		String aux_headsign = cursor.getString(cursor.getColumnIndex("trip_headsign"));
  		  		hmapTrips_Headsigns.put(aux_tripId, aux_headsign);
  		  		
  		  		// New lists start whenever route_id differs from the previous row's, so
  		  		// consecutive rows of one route gather their trip ids and headsigns in shared
  		  		// lists. If a route reappears after another route, it gets fresh lists that
  		  		// replace its earlier ones in both maps.
  		  		if (!value_auxiliar.equals(route_id)){
  		  			array_tripIds_aux = new ArrayList<String>();
  		  			array_headsigns_aux = new ArrayList<String>();
  		  		}
  		  		array_tripIds_aux.add(aux_tripId);
  		  		array_headsigns_aux.add(aux_headsign);
  		  		hmapLines_TripIds.put(route_id, array_tripIds_aux);
  		  		hmapLines_headsigns.put(route_id, array_headsigns_aux);
        		       		  		
  		  		if (!value_auxiliar.equals("firstIteration")){
    		  		auxi_condition = auxi_condition + " OR ";
    			}
    			
    			// Trip ids are quoted by sqlEscapeString before being spliced in. After two rows
    			// the text is " AND (st.trip_id = 'T1' OR st.trip_id = 'T2'", and the closing
    			// parenthesis is added in the next query.
    			auxi_condition = auxi_condition + "st.trip_id = " + DatabaseUtils.sqlEscapeString(aux_tripId);
    			value_auxiliar = route_id;
    			
  		  	}while (cursor.moveToNext());
    	}
    	cursor.close();
    	
    	// Ordering by trip and then stop_sequence makes each trip's stops consecutive and in
    	// travel order, which the grouping below needs.
    	selectQuery = "SELECT st.trip_id, ts.stop_id,ts.stop_name FROM tabStopTimes st, tabStops ts WHERE ts.stop_id = st.stop_id " + auxi_condition + ") ORDER BY st.trip_id, st.stop_sequence";
    	cursor = AppModel.myDataBase.rawQuery(selectQuery, null);
    	
    	HashMap<String,ArrayList<Stop>>  hmapTrips_Stops = new HashMap<String, ArrayList<Stop>>();
    	ArrayList<Stop> array_stops_aux = new ArrayList<Stop>();
    	value_auxiliar = "firstIteration";
    	
    	if (cursor.moveToFirst()) {
    		do {
    			Stop aux_stop = new Stop();
    			aux_stop.setStopId(cursor.getString(cursor.getColumnIndex("stop_id")));
    			aux_stop.setStopName(cursor.getString(cursor.getColumnIndex("stop_name")));
    			String aux_tripId = cursor.getString(cursor.getColumnIndex("trip_id"));
    				
    			// Uses the same change-detection as above: a new stop list starts when trip_id
    			// changes.
    			if (!value_auxiliar.equals(aux_tripId)){
    				array_stops_aux = new ArrayList<Stop>();
  		  		}
    			array_stops_aux.add(aux_stop);
  		  		hmapTrips_Stops.put(aux_tripId, array_stops_aux);
    			value_auxiliar = aux_tripId;
    			
    		}while (cursor.moveToNext());
    	}
    	cursor.close();
 	   
    	// Pick the two longest trips of each line as its two routes
    	Set<Map.Entry<String, Line>> set_fill = lines_auxiliar.entrySet();
    	// route1 and route2 start as blank Routes and both are always added, so a line with one
    	// trip ends up with a blank second route.
    	for (Map.Entry<String, Line> entry : set_fill){
    		int max1 = 0;
    		int max2 = 0;
    		Route route1 = new Route();
    		Route route2 = new Route();
    		String id_line = entry.getKey();
    		
    		ArrayList<String> array_tripIds = hmapLines_TripIds.get(id_line);
    		ArrayList<String> array_headsigns = hmapLines_headsigns.get(id_line);
    		for (String id_rutaAux : array_tripIds){
    			ArrayList<Stop> array_stops = hmapTrips_Stops.get(id_rutaAux);
    			// A trip longer than the current maximum replaces route1, and the trip it replaces
    			// moves to route2, so route2 holds the second-longest trip.
    			if (array_stops.size()> max1){
    			   // The old route1 object moves to route2, keeping its stops and headsigns. For
    			   // example, trips of 12, 20 and 15 stops leave route1 at 20 and route2 at 15: 12
    			   // moves down when 20 arrives, and 15 then overwrites route2.
    			   max2 = max1;
    			   route2 = route1;
    			   route1 = new Route();
    			   max1 = array_stops.size();
    			   route1.setArrayListStops(AppModel.reviseStopId(array_stops));
    			   String terminalStation1 = hmapTrips_Headsigns.get(id_rutaAux);
    			   route1.setTerminalStation(terminalStation1);
    			   // Keeps each of the line's headsigns that matches a stop name in the second
    			   // half of this trip, from index size/2 on; a 10-stop trip checks indexes 5 to
    			   // 9. A headsign that matches two such stops is added twice.
    			   ArrayList<String> arrayList_headsigns_definitive = new ArrayList<String>();
    			   for (int y = 0 ; y<array_headsigns.size() ; y++){
    				   for (int j = array_stops.size()/2 ; j < array_stops.size() ; j++ ){
    					   if (array_stops.get(j).getStopName().equals(array_headsigns.get(y))){
    						   //Its a potential correct headsign
    						   arrayList_headsigns_definitive.add(array_headsigns.get(y)); 
    					   }
    				   }
    			   }
    			   route1.setArrayListHeadsigns(arrayList_headsigns_definitive);
    			}
    			else if (array_stops.size()> max2){
    				// Reached only when the trip is not longer than route1's. It overwrites the
    				// fields of the current route2 object in place.
    				max2 = array_stops.size();
    				route2.setArrayListStops(AppModel.reviseStopId(array_stops));
    				String terminalStation2 = hmapTrips_Headsigns.get(id_rutaAux);
    				route2.setTerminalStation(terminalStation2);
    				ArrayList<String> arrayList_headsigns_definitive = new ArrayList<String>();
    				for (int y = 0 ; y<array_headsigns.size() ; y++){
    				   for (int j = array_stops.size()/2 ; j < array_stops.size() ; j++ ){
    					   if (array_stops.get(j).getStopName().equals(array_headsigns.get(y))){
    						    //Its a potential correct headsign
    							arrayList_headsigns_definitive.add(array_headsigns.get(y));
    					   }
    				   }
    				}
    				   
    				route2.setArrayListHeadsigns(arrayList_headsigns_definitive);
    			}
    		}
    		ArrayList<Route> arrayRoutes =  new ArrayList<Route>();
    		arrayRoutes.add(route1);
    		arrayRoutes.add(route2);
    		// Each line gets exactly two routes and is appended to the shared AppModel.lines.
    		entry.getValue().setArrayListRoutes(arrayRoutes);
    		AppModel.lines.add(entry.getValue());
    	}
    }
    
    /**
     * Returns up to three upcoming TimeStops at the named stop for trips whose headsign is in the
     * list, or null if anything throws. ArrivalTime is milliseconds until arrival. DepartureTime
     * is milliseconds from arrival, or from now if the trip has already arrived, until departure.
     * Entries come in this order: previous-day trips after midnight, then today's, then the next
     * day's earliest.
     */
    public ArrayList<TimeStop> get3Times(String stop_name, ArrayList<String> arrayList_headsigns) {
    	
    	ArrayList<TimeStop> your3TimeStops = null;
    	
    	try
    	{
    		your3TimeStops = new ArrayList<TimeStop>();    	
    		// Indexes 0 to 2 hold today's, the previous day's and the next day's day value, and 3
    		// to 5 hold h, m and s. The day values are spliced in as tabCalendar column names, so
    		// they must be day columns that the calendar import fills.
    		String[] result = AppModel.getDayOfWeekAndCurrentTime();
    		String dayOfWeek = result[0];
    		String dayOfWeekBeforeWeb = result[1];
		String dayOfWeekAfterWeb = result[2];
    		String h = result[3];
    		String m = result[4];
		String s = result[5];
    		Date currentTime = AppModel.string2timeWeb(h + ":" + m + ":" + s);   
    		String aux_condition = " AND (";
    		ArrayList<String> aux_args = new ArrayList<String>();
    		Boolean first = true;
    		for (String headsign : arrayList_headsigns){
    			if(!first){
    				aux_condition = aux_condition + " OR ";
    			}else{
    				first = false;
    			}
    			// A headsign equal to the stop itself is bound as the literal "emptyWord", so
    			// trips ending at this stop do not match through that entry. With an empty list
    			// the group is " AND ( )", the query fails, and the catch returns null.
    			if (headsign.equals(stop_name)){headsign = "emptyWord";}
    			aux_condition = aux_condition + "tt.trip_headsign = ?";
    			aux_args.add(headsign);
    		}
    		aux_condition = aux_condition + " )";
    		// The stop name is bound last because its placeholder follows the headsign
    		// placeholders in every query below, so one args array serves all three queries.
    		aux_args.add(stop_name);
    		String[] aux_selectionArgs = aux_args.toArray(new String[aux_args.size()]);

    		// Pads one-digit hours so that text ordering and time() work: "7:05:00" has ':' as its
    		// second character and becomes "07:05:00", while "10:05:00" is left as is.
    		String auxHoursCondition = ",(SELECT CASE WHEN SUBSTR(arrival_time,2,1) = ':' THEN '0' || " +
    				"arrival_time ELSE arrival_time END ) AS arrival, " +
    		"(SELECT CASE WHEN SUBSTR(departure_time,2,1) = ':' THEN '0' || " +
    				"departure_time ELSE departure_time END) AS departure";
		
    		// time(departure) after now keeps trips that are still to arrive or are standing at
    		// the stop. ORDER BY arrival with LIMIT 0,3 keeps the earliest three.
    		String selectQuery = "SELECT trip_headsign" + auxHoursCondition + " FROM tabCalendar tc, tabStopTimes st, tabTrips tt, tabStops ts  WHERE tc." + dayOfWeek + " = '1'" + getCalendarRangeWhereClause() + " AND tc.service_id = tt.service_id AND tt.trip_id = st.trip_id AND ts.stop_id = st.stop_id" + aux_condition + " AND ts.stop_name = ? AND time(departure) >time('now','localtime') ORDER BY arrival LIMIT 0,3";
    		Cursor cursor = AppModel.myDataBase.rawQuery(selectQuery, aux_selectionArgs);
    		ArrayList<TimeStop> currentDayTimeStops = new ArrayList<TimeStop>();
    		if (cursor .moveToFirst()) {
    			do {
    				String auxArrivalTime = cursor.getString(cursor.getColumnIndex("arrival"));
    				String auxDepartureTime = cursor.getString(cursor.getColumnIndex("departure"));    				
    				TimeStop ts = new TimeStop();
    				ts.setHeadsign(cursor.getString(cursor.getColumnIndex("trip_headsign")));
    				ts.setDateArrival(AppModel.string2timeWeb(auxArrivalTime));
    				ts.setDateDeparture(AppModel.string2timeWeb(auxDepartureTime));
    				// Example: now 10:00:30, arrival 10:00:00, departure 10:01:00 gives
    				// ArrivalTime 0 and DepartureTime 30000 ms. An arrival at 10:05:00 instead
    				// gives 270000 and 60000.
    				if (currentTime.before(ts.getDateArrival())){
    					ts.setArrivalTime(ts.getDateArrival().getTime()-currentTime.getTime());
    					ts.setDepartureTime(ts.getDateDeparture().getTime()-ts.getDateArrival().getTime());
    				}else{
    					ts.setArrivalTime(0L);
    					ts.setDepartureTime(ts.getDateDeparture().getTime()-currentTime.getTime());
    				}
    				currentDayTimeStops.add(ts);
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
		
    		//STEP 1: JUST AFTER MIDNIGHT, ALSO TAKE THE PREVIOUS DAY'S TRIPS RUNNING PAST 24:00
    		if (!currentDayTimeStops.isEmpty() && (currentTime.before(currentDayTimeStops.get(0).getDateArrival())) && (h.equals( "00"))){
    			// Runs only in hour 00, and only when today's first hit is still ahead. The
    			// previous day's service writes trips after midnight as 24:mm:ss, so the text
    			// range from '24:m:s' to '24:59:59' finds those later than now. Taking off one day
    			// (86400000 ms) measures them against the current time: at 00:05:00, a 24:10:00
    			// arrival gives 300000 ms.
    			selectQuery = "SELECT arrival_time, departure_time, trip_headsign FROM tabCalendar tc, tabStopTimes st, tabTrips tt, tabStops ts  WHERE tc." + dayOfWeekBeforeWeb + " = '1'" + getCalendarRangeWhereClause() + " AND tc.service_id = tt.service_id AND tt.trip_id = st.trip_id AND ts.stop_id = st.stop_id" + aux_condition + " AND ts.stop_name = ? AND st.arrival_time > '24:" + m +":" + s + "' AND st.arrival_time < '24:59:59' ORDER BY arrival_time ASC LIMIT 0,3";
    			cursor = AppModel.myDataBase.rawQuery(selectQuery, aux_selectionArgs);
    			if (cursor.moveToFirst()) {
    				do {	
    					if (your3TimeStops.size()<3){
	    					TimeStop ts = new TimeStop();
	    				
	    					ts.setDateArrival(AppModel.string2timeWeb(cursor.getString(cursor.getColumnIndex("arrival_time"))));
	    					ts.setDateDeparture(AppModel.string2timeWeb(cursor.getString(cursor.getColumnIndex("departure_time"))));
	    					ts.setArrivalTime(ts.getDateArrival().getTime()-currentTime.getTime()-86400000L);
	    					ts.setDepartureTime(ts.getDateDeparture().getTime()-ts.getDateArrival().getTime());
	    					ts.setHeadsign(cursor.getString(cursor.getColumnIndex("trip_headsign")));	
	    					your3TimeStops.add(ts);
    					}
    				} while (cursor.moveToNext());
    			}	
    			cursor.close();
    		}	
    	
    		//STEP 2: GET REST OF TIMES OF THE CURRENTDAY (If there is not 3 timeStops))
    		if (your3TimeStops.size()<3){
    			// Today's times are already limited to three by the query. This loop tops up from
    			// them in order and leaves by pushing i past the end once three are held.
    			for (int i = 0 ; i<currentDayTimeStops.size() ; i++){
    				your3TimeStops.add(currentDayTimeStops.get(i));
    				if (your3TimeStops.size()>=3){i = currentDayTimeStops.size()+1;}		
    			}
    		}		
    		//STEP 3: FILL UP WITH THE FIRST TIMES OF THE NEXT DAY
    		if (your3TimeStops.size()<3){ 
    			// The next day's service has no time filter, so it yields its earliest three.
    			// ArrivalTime adds a day: at 23:50:00, a next-day arrival at 05:00:00 gives 5h +
    			// 24h − 23h50m = 18600000 ms.
    			String selectQueryNextDay = "SELECT trip_headsign" + auxHoursCondition + " FROM tabCalendar tc, tabStopTimes st, tabTrips tt, tabStops ts  WHERE tc." + dayOfWeekAfterWeb + " = '1'" + getCalendarRangeWhereClause() + " AND tc.service_id = tt.service_id AND tt.trip_id = st.trip_id AND ts.stop_id = st.stop_id" + aux_condition + " AND ts.stop_name = ? ORDER BY arrival LIMIT 0,3";
    			Cursor cursorNextDay = AppModel.myDataBase.rawQuery(selectQueryNextDay, aux_selectionArgs);
    			ArrayList<TimeStop> nextDayTimeStops = new ArrayList<TimeStop>();
    			if (cursorNextDay.moveToFirst()) {
    				do {
    					if (your3TimeStops.size()<3){
	    					String auxArrivalTime = cursorNextDay.getString(cursorNextDay.getColumnIndex("arrival"));
	    					String auxDepartureTime = cursorNextDay.getString(cursorNextDay.getColumnIndex("departure"));
	    					TimeStop ts = new TimeStop();
	    					ts.setHeadsign(cursorNextDay.getString(cursorNextDay.getColumnIndex("trip_headsign")));
	    					ts.setDateArrival(AppModel.string2timeWeb(auxArrivalTime));
	    					ts.setDateDeparture(AppModel.string2timeWeb(auxDepartureTime));
	    					ts.setArrivalTime(ts.getDateArrival().getTime()+86400000L-currentTime.getTime());
	    					ts.setDepartureTime(ts.getDateDeparture().getTime()-ts.getDateArrival().getTime());
	    					your3TimeStops.add(ts);    			
    					}
    				} while (cursorNextDay.moveToNext());
    			}
    			cursorNextDay.close();
    		}
    	}catch (Exception e){
    		// Any exception (no open handle, an SQL error, a parse failure) returns null rather
    		// than a partial list, so callers must check for null.
    		your3TimeStops = null;
    	}
    	return your3TimeStops;
    }
    
    /**
     * Runs the same three-step search as get3Times for many favourite stops at once, with today's
     * times fetched in one combined query. Each stop's own list is cleared, filled in place, and
     * the same list object is returned, or null if anything throws.
     */
    public ArrayList<FavouriteStop> get3nextTimesByArrayFavouriteStops(ArrayList<FavouriteStop> array_favourite_stops){
    	try
     {
     	String[] result = AppModel.getDayOfWeekAndCurrentTime();
    	
     	String dayOfWeek = result[0];
     	String dayOfWeekBeforeWeb = result[1];
		String dayOfWeekAfterWeb = result[2];
     	String h = result[3];
     	String m = result[4];
		String s = result[5];
     	
     	Date currentTime = AppModel.string2timeWeb(h + ":" + m + ":" + s); 
    		
     	//STEP 1: Clear the times of each favourite stop and build the where clause for all of them
     	String aux_condition = " AND (";  
     	Boolean primero = true;
     	ArrayList<String> aux_args = new ArrayList<String>();
		for (int x = 0; x < array_favourite_stops.size() ; x++){
			// Clearing first means each list holds only this call's results, since addNewTimeStop
			// appends.
			array_favourite_stops.get(x).setArray3nextTimes(new ArrayList<TimeStop>());
   			FavouriteStop fs = array_favourite_stops.get(x);
   			Boolean first = true;
   			String stopName = fs.getStopName();
			ArrayList<String> headsigns = fs.getArrayListHeadsigns();
			// Example: stops with headsigns (h1, h2) and (h3) produce " AND (((tt.trip_headsign =
			// ? OR tt.trip_headsign = ?) AND ts.stop_name = ?) OR (( tt.trip_headsign = ?) AND
			// ts.stop_name = ?) )" with args h1, h2, stop1, h3, stop2 in that order.
			if (!primero){
				aux_condition = aux_condition + " OR (( ";
			}else{
				primero = false;
				aux_condition = aux_condition + "((";
			}
			
			for (String headsign : headsigns){
				if(!first){
					aux_condition = aux_condition + " OR ";
				}else{
					first = false;
				}
				if (headsign.equals(stopName)){headsign = "emptyWord";}
				aux_condition = aux_condition + "tt.trip_headsign = ?";
				aux_args.add(headsign);
			}
			aux_condition = aux_condition + ") AND ts.stop_name = ?)";
			aux_args.add(stopName);
   		}
		aux_condition = aux_condition + " )";
	
     	
		//Query for selecting all times of the current day for all the stops
     	String selectQuery = "SELECT arrival_time, departure_time, trip_headsign, stop_name FROM tabCalendar tc, tabStopTimes st, tabTrips tt, tabStops ts  WHERE tc." + dayOfWeek + " = '1'" + getCalendarRangeWhereClause() + " AND tc.service_id = tt.service_id AND tt.trip_id = st.trip_id AND ts.stop_id = st.stop_id" + aux_condition + " ORDER BY ts.stop_name, tt.trip_headsign, arrival_time ASC";
     	Cursor cursor = AppModel.myDataBase.rawQuery(selectQuery, aux_args.toArray(new String[aux_args.size()]));
    	
     	//The times are ordered as text, so they are sorted again per stop below
     	//Collect the times of each stop into its own FavouriteStop
     	ArrayList<FavouriteStop> array_favourite_stops_aux = new ArrayList<FavouriteStop>();
    	// Fresh FavouriteStops at matching indexes collect all of today's times. The originals
    	// later receive only the chosen ones.
    	for (int x = 0; x < array_favourite_stops.size() ; x++){
    		FavouriteStop fs = new FavouriteStop(array_favourite_stops.get(x).getStopName(),array_favourite_stops.get(x).getDirection());
    		array_favourite_stops_aux.add(fs);
    	}
     	
    	if (cursor .moveToFirst()) {
     		do {
     			String auxArrivalTime = cursor.getString(cursor.getColumnIndex("arrival_time"));
				String auxDepartureTime = cursor.getString(cursor.getColumnIndex("departure_time"));
	   			String auxStopName = cursor.getString(cursor.getColumnIndex("stop_name"));
	   			String auxHeadsign = cursor.getString(cursor.getColumnIndex("trip_headsign"));
		      		// Pads one-digit hours, so "7:05:00" becomes "07:05:00" before parsing, the
		      		// same form the SQL in get3Times produces.
		      		if (auxArrivalTime.indexOf(":")==1){auxArrivalTime = "0" + auxArrivalTime;}
	   					if (auxDepartureTime.indexOf(":")==1){auxDepartureTime = "0" + auxDepartureTime;}
	  					TimeStop ts = new TimeStop();
	  					ts.setDateArrival(AppModel.string2timeWeb(auxArrivalTime));
	  					ts.setDateDeparture(AppModel.string2timeWeb(auxDepartureTime));
	  					ts.setHeadsign(cursor.getString(cursor.getColumnIndex("trip_headsign")));
	  					// A row goes to every favourite with that stop name that lists its
	  					// headsign. Duplicated stops therefore share the same TimeStop object.
	  					for (int x = 0; x < array_favourite_stops.size() ; x++){
	  						if (array_favourite_stops.get(x).getStopName().equals(auxStopName)){
	  							for (String headsign : array_favourite_stops.get(x).getArrayListHeadsigns()){
	  								if (headsign.equals(auxHeadsign)){
	  									 array_favourite_stops_aux.get(x).addNewTimeStop(ts);	   		
	  								}
	  							}
	  						}
	  					}	
     		} while (cursor.moveToNext());
     	}
     	cursor.close();
    	
     	//Step 2: Sort the times of each stop by arrival and pick the next three, using the previous and next day when needed
     	for (int x = 0; x < array_favourite_stops.size() ; x++){
     		ArrayList<TimeStop> arrayTimes = array_favourite_stops_aux.get(x).getArray3nextTimes();
     		// Re-sorted with AppModel's comparator because SQL ordered the unpadded text.
     		Collections.sort(arrayTimes, new AppModel.ArrivalTimeComparator());
     		array_favourite_stops_aux.get(x).setArray3nextTimes(arrayTimes);
     		//Just after midnight, also take the previous day's trips running past 24:00
     		if (!array_favourite_stops_aux.get(x).getArray3nextTimes().isEmpty() && (currentTime.before(array_favourite_stops_aux.get(x).getArray3nextTimes().get(0).getDateArrival())) && (h.equals( "00"))){
    			
     			String aux_condition_before_web = " AND (";
     			ArrayList<String> args_before_web = new ArrayList<String>();
     			Boolean first = true;
	   			for (String headsign : array_favourite_stops.get(x).getArrayListHeadsigns()){
	   				if(!first){
	   					aux_condition_before_web = aux_condition_before_web + " OR ";
	   				}else{
	   					first = false;
	   				}
	   				if (headsign.equals(array_favourite_stops.get(x).getStopName())){headsign = "emptyWord";}
	   				aux_condition_before_web = aux_condition_before_web + "tt.trip_headsign = ?";
	   				args_before_web.add(headsign);
	   			}
    			aux_condition_before_web = aux_condition_before_web + " )";
    			
    			args_before_web.add(array_favourite_stops.get(x).getStopName());
    			selectQuery = "SELECT arrival_time, departure_time, trip_headsign FROM tabCalendar tc, tabStopTimes st, tabTrips tt, tabStops ts  WHERE tc." + dayOfWeekBeforeWeb + " = '1'" + getCalendarRangeWhereClause() + " AND tc.service_id = tt.service_id AND tt.trip_id = st.trip_id AND ts.stop_id = st.stop_id" + aux_condition_before_web + " AND ts.stop_name = ? AND st.arrival_time > '24:" + m +":" + s + "' AND st.arrival_time < '24:59:59' ORDER BY arrival_time ASC";
    			cursor = AppModel.myDataBase.rawQuery(selectQuery, args_before_web.toArray(new String[args_before_web.size()]));
    			if (cursor.moveToFirst()) {
    				do {	
    					if (array_favourite_stops.get(x).getArray3nextTimes().size()<3){
	    					TimeStop ts = new TimeStop();
	    				
	    					ts.setDateArrival(AppModel.string2timeWeb(cursor.getString(cursor.getColumnIndex("arrival_time"))));
	    					ts.setDateDeparture(AppModel.string2timeWeb(cursor.getString(cursor.getColumnIndex("departure_time"))));
	    					ts.setArrivalTime(ts.getDateArrival().getTime()-currentTime.getTime()-86400000L);
	    					ts.setDepartureTime(ts.getDateDeparture().getTime()-ts.getDateArrival().getTime());
	    					ts.setHeadsign(cursor.getString(cursor.getColumnIndex("trip_headsign")));	
	    					array_favourite_stops.get(x).addNewTimeStop(ts);
    					}
    				} while (cursor.moveToNext());
    			} 
    			cursor.close();
     		}
     		if (array_favourite_stops.get(x).getArray3nextTimes().size()<3){
    		
     			// Copies, in sorted order, only times whose arrival is still ahead of now into new
     			// TimeStops with the remaining milliseconds. Times that have already arrived are
     			// skipped even when their departure is still to come. The loop stops at three by
     			// moving i past the end.
     			for (int i = 0 ; i<array_favourite_stops_aux.get(x).getArray3nextTimes().size() ; i++){
     				if (currentTime.before(array_favourite_stops_aux.get(x).getArray3nextTimes().get(i).getDateArrival())){
     					TimeStop ts = new TimeStop();
     					ts.setArrivalTime(array_favourite_stops_aux.get(x).getArray3nextTimes().get(i).getDateArrival().getTime()-currentTime.getTime());
     					ts.setDepartureTime(array_favourite_stops_aux.get(x).getArray3nextTimes().get(i).getDateDeparture().getTime()-array_favourite_stops_aux.get(x).getArray3nextTimes().get(i).getDateArrival().getTime());
     					ts.setDateArrival(array_favourite_stops_aux.get(x).getArray3nextTimes().get(i).getDateArrival());
     					ts.setDateDeparture(array_favourite_stops_aux.get(x).getArray3nextTimes().get(i).getDateDeparture());
     					ts.setHeadsign(array_favourite_stops_aux.get(x).getArray3nextTimes().get(i).getHeadsign());
     					array_favourite_stops.get(x).addNewTimeStop(ts);
     					if (array_favourite_stops.get(x).getArray3nextTimes().size()>=3){i = array_favourite_stops_aux.get(x).getArray3nextTimes().size()+1;}		
     				}
     			}		
     		}		
     		//STEP 3: Fill up with the first times of the next day
     		if (array_favourite_stops.get(x).getArray3nextTimes().size()<3){ 
     			// Next-day conditions are rebuilt per stop because the combined args cover every
     			// stop. All of the next day's times are fetched, padded, sorted, and then at most
     			// three are added while fewer than three are held, each with a day added as in
     			// get3Times.
     			String aux_condition_after_web = " AND (";
     			ArrayList<String> args_after_web = new ArrayList<String>();
     			Boolean first = true;
	   			for (String headsign : array_favourite_stops.get(x).getArrayListHeadsigns()){
	   				if(!first){
	   					aux_condition_after_web = aux_condition_after_web + " OR ";
	   				}else{
	   					first = false;
	   				}
	   				if (headsign.equals(array_favourite_stops.get(x).getStopName())){headsign = "emptyWord";}
	   				aux_condition_after_web = aux_condition_after_web + "tt.trip_headsign = ?";
	   				args_after_web.add(headsign);
	   			}
	   			aux_condition_after_web = aux_condition_after_web + " )";
	   			args_after_web.add(array_favourite_stops.get(x).getStopName());
	   			selectQuery = "SELECT arrival_time, departure_time, trip_headsign FROM tabCalendar tc, tabStopTimes st, tabTrips tt, tabStops ts  WHERE tc." + dayOfWeekAfterWeb + " = '1'" + getCalendarRangeWhereClause() + " AND tc.service_id = tt.service_id AND tt.trip_id = st.trip_id AND ts.stop_id = st.stop_id" + aux_condition_after_web + " AND ts.stop_name = ? ORDER BY arrival_time ASC";
	   			
	   			cursor = AppModel.myDataBase.rawQuery(selectQuery, args_after_web.toArray(new String[args_after_web.size()]));
    			ArrayList<TimeStop> nextDayTimeStops = new ArrayList<TimeStop>();
    			if (cursor.moveToFirst()) {
    				do {
    					String auxArrivalTime = cursor.getString(cursor.getColumnIndex("arrival_time"));
    					String auxDepartureTime = cursor.getString(cursor.getColumnIndex("departure_time"));
    			      		if (auxArrivalTime.indexOf(":")==1){auxArrivalTime = "0" + auxArrivalTime;}
    		   					if (auxDepartureTime.indexOf(":")==1){auxDepartureTime = "0" + auxDepartureTime;}
    		   					TimeStop t = new TimeStop(); 
    		   					t.setDateArrival(AppModel.string2timeWeb(auxArrivalTime));
    		   					t.setDateDeparture(AppModel.string2timeWeb(auxDepartureTime));
    		   					t.setHeadsign(cursor.getString(cursor.getColumnIndex("trip_headsign")));	
    		   					nextDayTimeStops.add(t);
    		   				} while (cursor.moveToNext());
    		   			}
    		   			cursor.close();
    			
    			Collections.sort(nextDayTimeStops, new AppModel.ArrivalTimeComparator());
    			
    			for (int y = 0 ; y<3 && y<nextDayTimeStops.size() ; y++){
    				if (array_favourite_stops.get(x).getArray3nextTimes().size()<3){
    					TimeStop ts = new TimeStop();
    					ts.setArrivalTime(nextDayTimeStops.get(y).getDateArrival().getTime()+86400000L-currentTime.getTime());
    					ts.setDepartureTime(nextDayTimeStops.get(y).getDateDeparture().getTime()-nextDayTimeStops.get(y).getDateArrival().getTime());
    					ts.setDateArrival(nextDayTimeStops.get(y).getDateArrival());
    					ts.setDateDeparture(nextDayTimeStops.get(y).getDateDeparture());
    					ts.setHeadsign(nextDayTimeStops.get(y).getHeadsign());
    					array_favourite_stops.get(x).addNewTimeStop(ts);
    				}		
    			}
     		}
     	}
     }catch (Exception e){
     	// Any exception discards the results and returns null, even though the lists passed in may
     	// already have been cleared and partly refilled.
     	array_favourite_stops = null;	
     }
     return array_favourite_stops;
    	
    }
    
    /**
     * The result is appended right after the day-of-week test in every timetable query, so any
     * non-empty value must begin with " AND ". Only services valid today (start_date and end_date
     * are yyyyMMdd, the form SQLite gives today in) count.
     */
    private String getCalendarRangeWhereClause() {
    	return " AND tc.start_date <= strftime('%Y%m%d','now','localtime') AND tc.end_date >= strftime('%Y%m%d','now','localtime')";
    }


    public String getLastDataDay() {
        // end_date is yyyyMMdd text, so sorting it as text descending puts the latest date first.
        // LIMIT 1 means the loop reads at most one row, and the method returns "" when tabCalendar
        // is empty.
        String selectQuery = "SELECT end_date FROM tabCalendar tc  ORDER BY tc.end_date DESC LIMIT 1";
        Cursor cursor = AppModel.myDataBase.rawQuery(selectQuery, null);
        String date_end = "";
        if (cursor.moveToFirst()) {
            do {
                date_end = cursor.getString(cursor.getColumnIndex("end_date"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return date_end;
    }

}
