/*
 * Holds the app's shared state in static fields and offers static helpers used by the screens:
 * opening the database, keeping the data version and the favourite stops in SharedPreferences,
 * downloading an update zip and unpacking it, formatting the current day and time, and choosing
 * drawables by line letter. The screens pass the user's choices along through selectedLine,
 * selectedStopName, selectedRoute and selectedStop, so each screen relies on the one before it
 * having set them. downloadFile sets zipPath, which unpackZip then reads, so the download has to
 * run first.
 */
package cz.obretec.metropraha;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import cz.obretec.metropraha.model.FavouriteStop;
import cz.obretec.metropraha.model.Line;
import cz.obretec.metropraha.model.Route;
import cz.obretec.metropraha.model.Stop;
import cz.obretec.metropraha.model.TimeStop;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppModel extends Activity {
	
	public static final String PREFS_NAME = "METRO_APP";
	public static final String PREFS_SETTING = "METRO_APP_SETTINGS";
	public static final String FAVOURITES = "Stop_Favourite";

	public static int statusCode = -1;	

	/**
	 * ChooseRoute reads, reorders and saves this list, so it must be non-null before a route is
	 * chosen; getFavourites returns null when nothing has been saved yet.
	 */
	public static ArrayList<FavouriteStop> favouriteStopList;
	
	//Database
	public static DatabaseHelper myDbHelper;
	public static SQLiteDatabase myDataBase;

	//Web update a bp update
	public static String fileName = "";
	/**
	 * Stays -1 until loadBaseSettings runs, which falls back to 3 when no version has been stored.
	 */
	public static int dataVersion = -1;
	public static String message = "";
	/**
	 * Written by downloadFile and read by unpackZip; it is empty until a download has been
	 * attempted.
	 */
	public static String zipPath = "";
	
	/**
	 * lines feeds the ChooseLine list, and stops grows through reviseStopId, which appends every
	 * stop it processes.
	 */
	public static ArrayList<Line> lines = new ArrayList<Line>();
	public static ArrayList<Route> routes = new ArrayList<Route>();
	public static ArrayList<Stop> stops = new ArrayList<Stop>();
	
	public static Stop selectedStop;
	/**
	 * Start as empty objects; ChooseLineAdapter replaces selectedLine and ChooseRoute replaces
	 * selectedRoute when the user picks one.
	 */
	public static Route selectedRoute = new Route();
	public static Line selectedLine = new Line();

	public static Typeface font;
	public static String selectedStopName;
	public static Boolean initializer = false;
	
	public static Boolean showUpdateMessage = true;
	
		
	//nastavim promene po natahnuti db
	public static Boolean initializeDB(Activity context){

			// Any exception from creating or opening the database is swallowed and reported only
			// as false.
			try {
				myDbHelper = new DatabaseHelper(context);
				myDbHelper.createDataBase();
				myDbHelper.openDataBase();
			 
			}catch (Exception e){
				return false;
			}
			return true;

	}
		
	public static void loadBaseSettings(Context context){
		SharedPreferences settings = context.getSharedPreferences(PREFS_SETTING, Context.MODE_PRIVATE);			
		// Falls back to 3 when the settings file has no stored version.
		dataVersion = settings.getInt("dataVersion", 3);
	}
	
	public static void saveBaseSettings(Context context){

		SharedPreferences settings = context.getSharedPreferences(PREFS_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("dataVersion", dataVersion);	
		
		// commit writes synchronously, so the new version is on disk when this returns.
		editor.commit();
	}
	
	// stazeni souboru zip
	public static boolean downloadFile(){
		
		 boolean status = false;
	     try {
	         // fileName is appended to a fixed base address, so it must be set before this is
	         // called.
	         URL u = new URL("http://updates.example/files/"+fileName);
	         InputStream is = u.openStream();

	         DataInputStream dis = new DataInputStream(is);

	         byte[] buffer = new byte[1024];
	         int length;
	         // The zip always lands at <external storage>/data/db.zip, and zipPath records that
	         // location for unpackZip.
	         File root = android.os.Environment.getExternalStorageDirectory();
	         File dir = new File (root.getAbsolutePath() + "/data");
	         dir.mkdirs(); //create folders where write files
	         zipPath = Environment.getExternalStorageDirectory()+"/data/db.zip";
	         FileOutputStream fos = new FileOutputStream(new File(zipPath));
	                
	         // Copies in 1024-byte chunks until read returns 0 or -1.
	         while ((length = dis.read(buffer))>0) {
	           fos.write(buffer, 0, length);
	         }
	         fos.close();
	         dis.close();
	         status = true;

	     } catch (MalformedURLException mue){
	    	 status = false;

	     } catch (IOException ioe){
	    	 status = false;
	         
	     } catch (SecurityException se){
	    	 status = false;   
	           
	     }		     
	     // True only when the whole stream was copied and both streams closed; any URL, I/O or
	     // permission failure gives false.
	     return status;		
	}
	
	// odzipuju db
	public static boolean unpackZip(){
	    InputStream is;
	    ZipInputStream zis;
	    boolean status = false;
	    try 
	    {
	        String filename;
	        is = new FileInputStream(zipPath);
	        zis = new ZipInputStream(new BufferedInputStream(is));          
	        ZipEntry ze;
	        byte[] buffer = new byte[1024];
	        int count;         

	        // Each entry is written below <external storage>/data/, the same folder that holds the
	        // zip.
	        while ((ze = zis.getNextEntry()) != null) 
	        {
		         filename = ze.getName();
		         
		         // resolveZipEntry throws for an entry that leads outside the data folder, which
		         // ends the loop and makes the method return false.
		         File target = resolveZipEntry(new File(Environment.getExternalStorageDirectory()+"/data/"), filename);
		         
		         // Directory entries only create their folders; they have no bytes to copy.
		         if (ze.isDirectory()) {
		            File fmd = target;
		            fmd.mkdirs();
		            continue;
		         }

		         FileOutputStream fout = new FileOutputStream(target);

		         while ((count = zis.read(buffer)) != -1) 
		         {
		             fout.write(buffer, 0, count);
		         }             

		         fout.close();               
		         zis.closeEntry();
	        } 
	        zis.close();
	        // Reached only when every entry has been extracted and the stream closed.
	        status = true;
	     } 
	    catch(IOException e)
	    {
	        // Files extracted before the failure stay on disk.
	        e.printStackTrace();
	    }

	    return status;
	 }
	
	// cesta polozky zipu uvnitr cilove slozky
	private static File resolveZipEntry(File baseDir, String entryName) throws IOException {
		// Canonical paths resolve "..", so an entry such as "../x" resolves to the folder above
		// baseDir and fails the prefix check.
		File target = new File(baseDir, entryName);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is appended so that a sibling such as "/sdcard/data2" does not pass as
		// inside "/sdcard/data".
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry outside target directory: " + entryName);
		}
		return target;
	}
	
	// vrati strinform ve tvaru [0]dnešní den,[1]včerejší den,[2]zítřejší den,[3]hodiny,[4]minuty,[5]sekundy
	public static String[] getDayOfWeekAndCurrentTime(){
		
		Calendar calendar = Calendar.getInstance();
		String day_of_week = "";
		String previous_day_of_week = "";
		String next_day_of_week = "";
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		
		// Day names are lowercase English, and the previous and next days wrap around the week, so
		// Sunday gives saturday and monday.
		switch (day) {
			case Calendar.SUNDAY: 
				day_of_week = "sunday"; 
				previous_day_of_week = "saturday";
				next_day_of_week = "monday";
				break; 
			case Calendar.SATURDAY: 
				day_of_week = "saturday"; 
				previous_day_of_week = "friday";
				next_day_of_week = "sunday";
			break; 
			case Calendar.MONDAY: 
				day_of_week = "monday";
				previous_day_of_week = "sunday";
				next_day_of_week = "tuesday";
				break; 
			case Calendar.FRIDAY: 
				day_of_week = "friday"; 
				previous_day_of_week = "thursday";
				next_day_of_week = "saturday";
				break; 
			case Calendar.TUESDAY: 
				day_of_week = "tuesday";
				previous_day_of_week = "monday";
				next_day_of_week = "wednesday";
				break; 
			case Calendar.THURSDAY: 
				day_of_week = "thursday"; 
				previous_day_of_week = "wednesday";
				next_day_of_week = "friday";
				break; 
			case Calendar.WEDNESDAY: 
				day_of_week = "wednesday"; 
				previous_day_of_week = "tuesday";
				next_day_of_week = "thursday";
				break; 
		}
	
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(calendar.get(Calendar.MINUTE));
		String second = String.valueOf(calendar.get(Calendar.SECOND));
		
		
		// Pads single digits so every field has two characters: 7 becomes "07", while 12 stays
		// "12".
		if(hour.length() == 1) hour = "0"+hour;
		if(minute.length() == 1) minute = "0"+minute;
		if(second.length() == 1) second = "0"+second;
		
		String[] array_result = {day_of_week,previous_day_of_week,next_day_of_week,hour,minute,second};
		
		return array_result;

	  }
	
	public static Date string2timeWeb(String time)	{

		// Only a time of day is parsed, so the Date falls on the epoch day in the default time
		// zone.
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
		Date date = null;
		try {

			// A string that does not match gives null rather than an exception.
			date = timeFormatter.parse(time);
		} catch (Exception e) {
		}

		return date;
	}
	
	//ulozim oblibene zastavky do sharepreference
	public static void saveFavourites(Context context, List<FavouriteStop> favourites) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		editor = settings.edit();

		Gson gson = new Gson();
		// The whole list is stored as a single JSON array under FAVOURITES, replacing anything
		// saved before.
		String jsonFavourites = gson.toJson(favourites);

		editor.putString(FAVOURITES, jsonFavourites);

		editor.commit();
	}
	
	//nactu oblibene zastavky ze sharepreference
	public static ArrayList<FavouriteStop> getFavourites(Context context) {
		SharedPreferences settings;
		List<FavouriteStop> favourites = null;

		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// When nothing has been saved the method returns null, not an empty list.
		if (settings.contains(FAVOURITES)) {
			String jsonFavourites = settings.getString(FAVOURITES, null);
			Gson gson = new Gson();
			FavouriteStop[] favouriteItems = gson.fromJson(jsonFavourites,FavouriteStop[].class);
                            
			List<FavouriteStop> favouritesV1 = Arrays.asList(favouriteItems);
			// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
			// callers such as ChooseRoute add to and remove from the result.
			favourites = new ArrayList<FavouriteStop>(favouritesV1);

		} else{ return (ArrayList<FavouriteStop>) favourites;}
	
		return (ArrayList<FavouriteStop>) favourites;
	}
	
	/**
	 * Makes the last digit of every stop id equal to the rounded average of those digits. For
	 * example, ids ending 1, 1 and 2 sum to 4, and 4/3 + 0.5 = 1.83 truncates to 1, so the id
	 * ending in 2 is rewritten to end in 1.
	 */
	public static ArrayList<Stop> reviseStopId(ArrayList<Stop> input_stops){
		
		ArrayList<Stop> output_stops = new ArrayList<Stop>();
		
		float sum = 0;
		//vypocitam prumer konce ID zastavky
		for(Stop st : input_stops){
			
			// Only the final character of each id is read, so each id must end in a digit.
			sum += Float.valueOf(st.getStopId().substring(st.getStopId().length() -1));		
		}
		
		//nastavim preprogramu posledni cislo id dle prumeru
		int last_id_number = (int) ((sum/(input_stops.size())) + 0.5);
		
		//upravim dle id vsechny zastavku na zadane lince
		for(Stop st : input_stops){
			//kdyz se neco neshoduje tak oprav
			if(Integer.parseInt(st.getStopId().substring(st.getStopId().length() -1)) != last_id_number){
				// Keeps every character but the last and appends the average; the same Stop object
				// is changed in place.
				st.setStopId(st.getStopId().substring(0, st.getStopId().length() -1) + last_id_number);
			}
			output_stops.add(st);
			// Each processed stop is also appended to the shared stops list, so calling this twice
			// on the same stops adds them twice.
			AppModel.stops.add(st);
		}
		
		return output_stops;
	}
	
	//prirazeni barev obrazku s barevnou kolejky dle zadaneho identifikatoru z databaze u linky
	public static int getImage(String activity_name, String identifier){
		
		// Falls back to the loading image for an unknown screen name or a line letter other than
		// A, B or C.
		int resource_id = R.drawable.loading;

		if(activity_name.equals("ChooseLine")){
			
			if(identifier.equals("A")) resource_id = R.drawable.hp_a4;
			else if(identifier.equals("B")) resource_id = R.drawable.hp_b4;
			else if(identifier.equals("C")) resource_id = R.drawable.hp_c4;
			
		}else if (activity_name.equals("ChooseRoute")){
			
			if(identifier.equals("A")) resource_id = R.drawable.select_a;
			else if(identifier.equals("B")) resource_id = R.drawable.select_b;
			else if(identifier.equals("C")) resource_id = R.drawable.select_c;
			
		}else if (activity_name.equals("ChooseStop_start")){
			
			if(identifier.equals("A")) resource_id = R.drawable.dot_final_a;
			else if(identifier.equals("B")) resource_id = R.drawable.dot_final_b;
			else if(identifier.equals("C")) resource_id = R.drawable.dot_final_c;
		
		}else if (activity_name.equals("ChooseStop_end")){
			
			if(identifier.equals("A")) resource_id = R.drawable.dot_final_aa;
			else if(identifier.equals("B")) resource_id = R.drawable.dot_final_bb;
			else if(identifier.equals("C")) resource_id = R.drawable.dot_final_cc;
			
		}else if (activity_name.equals("ChooseStop_cross")){
		
			// For crossing stops the identifier is the full stop name, e.g. "Můstek - B"; each
			// crossing name maps to the colour of the other line met there.
			if(identifier.equals("Můstek - B") || identifier.equals("Muzeum - C")) resource_id = R.drawable.dot_green;
			if(identifier.equals("Můstek - A") || identifier.equals("Florenc - C")) resource_id = R.drawable.dot_yellow;
			if(identifier.equals("Muzeum - A") || identifier.equals("Florenc - B")) resource_id = R.drawable.dot_red;
			
		}
	
		return resource_id;
	}
	
	//odstranim vsechny zdroje, nutne pro uvolneni pameti proti memort lick
	public static void unbindDrawables(View view) {
		
	    // Walks the view tree depth first, detaching background drawables from their views and
	    // then emptying each group, so the screens call it from onDestroy.
	    try {
	    
	    	if (view.getBackground() != null) {
	            view.getBackground().setCallback(null);
	        }
			
	    	if (view instanceof ViewGroup) {
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	               unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            ((ViewGroup) view).removeAllViews();
	        }
	        
	    } catch (Exception e) {

	    	// Failures are logged and not rethrown, so teardown continues.
	    	Log.i("error", e.toString());
	    }
	}
	

	// porovnavani odjezdu 
	public static class ArrivalTimeComparator implements Comparator<TimeStop> {
	    /**
	     * Sorts stops by arrival time, earliest first.
	     */
	    @Override
	    public int compare(TimeStop left, TimeStop right) {
	        return left.getDateArrival().compareTo(right.getDateArrival());
	    }
	}
	
	/**
	 * Returns today's date as eight digits: year, month, day.
	 */
	public static String getActualDateWithFormat(){
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		return dateFormat.format(date);
	}

}
