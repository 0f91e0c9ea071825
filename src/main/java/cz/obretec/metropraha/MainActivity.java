/*
 * Shows the user's favourite stops as an expandable list of upcoming departure times and counts
 * those times down every second. onCreate sets up the shared AppModel state (database, favourites,
 * font) once per process, along with the list view. onResume rebuilds the group list and the
 * per-stop time map from AppModel.favouriteStopList, gives them to one Fav_ExpandableListAdapter,
 * warns when the timetable data is out of date and starts a one-second Timer; onPause cancels that
 * timer. The options menu leads either to a data download, gated by storage permissions and
 * connectivity, or to an about screen. removeFavouriteStop deletes a stop from both the displayed
 * lists and the saved favourites.
 */
package cz.obretec.metropraha;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import cz.obretec.metropraha.model.FavouriteStop;
import cz.obretec.metropraha.model.TimeStop;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    ExpandableListView expListView;
    /**
     * Groups shown by the adapter, in the same order as AppModel.favouriteStopList, because both
     * onResume and each timer tick build it by walking that list in order.
     */
    ArrayList<FavouriteStop> listDataHeader;
    RelativeLayout addFavourite_layout;

    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;
    private String[] storage_permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Created only once, on the first onResume or timer tick that finds it null; later refreshes
     * only swap its public data fields and call notifyDataSetChanged.
     */
    Fav_ExpandableListAdapter listAdapter=null;

    /**
     * Holds the previous tick's group list while listDataHeader is rebuilt from it.
     */
    ArrayList<FavouriteStop> aux_listDataHeader = new ArrayList<>();
    /**
     * Maps each favourite's stop id to its current departure list; this id is also the key
     * removeFavouriteStop uses.
     */
    HashMap<String, ArrayList<TimeStop>> listDataChild = new HashMap<>();
    ArrayList<TimeStop> aux_array3times;

    /**
     * Replaced with a new Timer on every onResume, which is why onPause must cancel it: otherwise
     * each resume would add another ticking timer.
     */
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppModel.loadBaseSettings(this);

        // vynucení zobrazení menu v přetečení i na zařízeních s hardwarovým tlačítkem menu
        try{
            // Any failure here, such as the field being absent on a given platform build, is
            // swallowed so that the activity still starts normally.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch(Exception ex) {}

        // inicializace databaze
        if(!AppModel.initializer)
        {
            // AppModel.initializer is static, so the database setup, the loading of lines, routes
            // and stops, and the reading of favourites run once per process and not on every
            // recreation of the activity.
            AppModel.initializer = AppModel.initializeDB(this);
            AppModel.myDbHelper.getLinesRoutesStops();
            AppModel.favouriteStopList = AppModel.getFavourites(this);
        }

        // With no saved favourites, an empty list is installed so that onResume can iterate it,
        // and ChooseLine is opened so the user can pick a first stop.
        if(AppModel.favouriteStopList==null)
        {
            AppModel.favouriteStopList=new ArrayList<FavouriteStop>();
            Intent i = new Intent(this, ChooseLine.class);
            startActivity(i);
        }

        // načtení fontu
        AppModel.font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        expListView = (ExpandableListView) findViewById(R.id.lvExp);
        expListView.setGroupIndicator(null);

        addFavourite_layout = (RelativeLayout) findViewById(R.id.addFavourite_layout);
        addFavourite_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives press feedback; onResume sets the background colour back when the user
                // returns from ChooseLine.
                addFavourite_layout.setBackgroundColor(Color.parseColor("#999999"));
                Intent i = new Intent(MainActivity.this, ChooseLine.class);
                startActivity(i);

            }
        });

        }


    @Override
    protected void onResume() {
        super.onResume();

        addFavourite_layout.setBackgroundColor(Color.parseColor("#e5e5e5"));

        // Fresh collections are built on each resume, so changes made in other screens, such as an
        // added favourite, show up here.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        for (FavouriteStop favStop : AppModel.favouriteStopList) {
            // Re-queries the next departures from the database for each stop, using its name and
            // its chosen headsigns.
            favStop.setArray3nextTimes(AppModel.myDbHelper.get3Times(favStop.getStopName(), favStop.getArrayListHeadsigns()));
            listDataHeader.add(favStop);
            listDataChild.put(favStop.getStopId(), favStop.getArray3nextTimes());

        }

        // On later resumes the existing adapter is kept and only its data references are replaced.
        if(listAdapter==null) {
            listAdapter = new Fav_ExpandableListAdapter(this, listDataHeader, listDataChild, expListView);
            expListView.setAdapter(listAdapter);

        }

        listAdapter._listDataChild = listDataChild;
        listAdapter._listDataHeader = listDataHeader;
        // The first favourite is expanded by default whenever at least one exists.
        if(listDataHeader.size()>0) expListView.expandGroup(0);
        listAdapter.notifyDataSetChanged();

        // zjistit zda jsou data zastaralá a zobrazit upozornění na aktualizaci

        String lastDBDay = AppModel.myDbHelper.getLastDataDay();
        // Both values are yyyyMMdd strings, so comparing them as numbers keeps date order, because
        // year, month and day run from the most to the least significant digits.
        String currDay = new SimpleDateFormat("yyyyMMdd").format(new Date());

        if(AppModel.showUpdateMessage && lastDBDay!="" && Long.valueOf(lastDBDay) < Long.valueOf(currDay)) {
            // The static flag is cleared before the dialog is shown, so later resumes don't warn
            // again while it stays false.
            AppModel.showUpdateMessage = false;
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.data_expired_title))
                    .setMessage(getString(R.string.data_expired))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            actualise();
                        }
                    })
                    .show();

        }

        // vytvoření a start timeru pro cyklickou aktualizaci odjezdů
        timer = new Timer ();
        // Starts with no delay and repeats every 1000 ms. The body is posted to the UI thread
        // because it replaces the adapter data and calls notifyDataSetChanged.
        timer.schedule(new TimerTask()
                       {
                           public void run()
                           {
                               runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {

                                       listDataChild = new HashMap<>();
                                       aux_listDataHeader = listDataHeader;
                                       listDataHeader = new ArrayList<>();

                                       // Example of one entry over successive ticks: arrival 2500
                                       // and departure 4000 become 1500/4000, then 500/4000. Once
                                       // arrival is below 1000, departure is counted down instead:
                                       // 500/3000, then 500/2000, and so on.
                                       for (FavouriteStop favSt : aux_listDataHeader) {

                                           // Each tick counts the departures down by 1000 ms; once
                                           // both the soonest one's arrival and departure values
                                           // are under 1000 the entry has run out, or there is none,
                                           // so the next times are queried again from the database
                                           // instead of decrementing further.
                                           if (favSt.getArray3nextTimes().isEmpty() || favSt.getArray3nextTimes().get(0).getArrivalTime() < 1000 && favSt.getArray3nextTimes().get(0).getDepartureTime() < 1000) {
                                               // bylo by vhodné načíst z cache!
                                               favSt.setArray3nextTimes(AppModel.myDbHelper.get3Times(favSt.getStopName(), favSt.getArrayListHeadsigns()));
                                           } else {
                                               aux_array3times = new ArrayList<>();

                                               for (int i = 0; i < favSt.getArray3nextTimes().size(); i++) {
                                                   // A new TimeStop is built for each entry instead of
                                                   // changing the old one in place; only the headsign
                                                   // is carried over unchanged.
                                                   TimeStop ts = new TimeStop();

                                                   if (favSt.getArray3nextTimes().get(i).getArrivalTime() >= 1000) {
                                                       ts.setArrivalTime(favSt.getArray3nextTimes().get(i).getArrivalTime() - 1000);
                                                       ts.setDepartureTime(favSt.getArray3nextTimes().get(i).getDepartureTime());
                                                   } else {
                                                       ts.setArrivalTime(favSt.getArray3nextTimes().get(i).getArrivalTime());
                                                       ts.setDepartureTime(favSt.getArray3nextTimes().get(i).getDepartureTime() - 1000);
                                                   }
                                                   ts.setHeadsign(favSt.getArray3nextTimes().get(i).getHeadsign());

                                                   aux_array3times.add(ts);

                                               }
                                               favSt.setArray3nextTimes(aux_array3times);
                                           }
                                           listDataHeader.add(favSt);
                                           listDataChild.put(favSt.getStopId(), favSt.getArray3nextTimes());
                                       }

                                       if (listAdapter == null) {
                                           listAdapter = new Fav_ExpandableListAdapter(MainActivity.this, listDataHeader, listDataChild, expListView);
                                           expListView.setAdapter(listAdapter);

                                           // The first group is expanded only when the adapter is
                                           // created here, so that each tick doesn't reopen a
                                           // group the user has collapsed.
                                           if(listDataHeader.size()>0) expListView.expandGroup(0);
                                       }

                                       // Only the child map is passed to the adapter on each tick;
                                       // the group list it received earlier keeps the same
                                       // FavouriteStop objects.
                                       listAdapter._listDataChild = listDataChild;
                                       listAdapter.notifyDataSetChanged();


                                   }
                               });
                           }
                       },
                0,
                1000);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // zrušení timeru
        timer.cancel(); timer.purge();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Menu items not handled here go to the superclass, so standard items keep their default
        // behaviour.
        switch (item.getItemId()) {
            case R.id.actualise:
                actualise();
                handled = true;
                break;
            case R.id.about:
                about();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void actualise() {

        // Storage permissions are requested at runtime only from Android M onward; older versions
        // grant them at install time and go straight to the download prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Permission is requested only when both storage permissions are missing; if either
            // one is granted, the download prompt is shown.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    // Requests both permissions at once whenever the system says a rationale isn't
                    // needed for at least one of them.
                    ActivityCompat.requestPermissions(this, storage_permissions, MY_PERMISSIONS_REQUEST_STORAGE);
                }
                else
                {
                    // When a rationale is wanted for both permissions, the explanation is shown
                    // first; pressing OK requests both again and re-enters this method.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage("Pro možnost aktualizace dat je nutno povolit přístup pro zápis.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this, storage_permissions, 0);
                                    actualise();
                                }
                            });
                            builder.show();

                        }

                    }
                    else
                    {
                        ActivityCompat.requestPermissions(this, storage_permissions, 0);
                    }
                }
            }
            else
            {
                // Asks for confirmation before downloading, because getData may start a network
                // transfer.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.download_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getData();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.download_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getData();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
        }

    /**
     * Starts the download only when Internet.isOnline reports a connection; otherwise it shows a
     * dialog that can't be cancelled and can only be dismissed with OK.
     */
    private void getData()
    {
        // DOWNLOAD DATA ASYNC TASK
        if(Internet.isOnline(MainActivity.this))
        {
            // GetNewDataAsyncTask receives this activity and is started without arguments.
            new GetNewDataAsyncTask(this).execute();
        }
        else
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(R.string.activate_internet).setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

            AlertDialog msgAlert = alertBuilder.create();
            msgAlert.show();
        }
    }

    private void about() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }


    /**
     * The same groupPosition index is removed from both listDataHeader and
     * AppModel.favouriteStopList, which relies on the two lists having the same order. The child
     * entry is removed by stop id instead.
     */
    public void removeFavouriteStop(final int groupPosition, final FavouriteStop favouriteStop)
    {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_delete)
                .setTitle(getString(R.string.remove) + " " + favouriteStop.getStopName() + "?")
                .setMessage(getString(R.string.are_you_sure))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listDataHeader.remove(groupPosition);
                        listAdapter._listDataHeader = listDataHeader;
                        listDataChild.remove(favouriteStop.getStopId());
                        listAdapter._listDataChild = listDataChild;

                        AppModel.favouriteStopList.remove(groupPosition);
                        // Saves the reduced favourites list so that the removal lasts beyond this
                        // process.
                        AppModel.saveFavourites(MainActivity.this, AppModel.favouriteStopList);
                        listAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void onBackPressed() {
        // Asks for confirmation before closing; the activity finishes only when the user answers
        // yes.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_delete)
                .setTitle(R.string.close_app)
                .setMessage(R.string.are_you_sure_to_close_app)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the drawables under the list's root layout, and then asks for a garbage
        // collection.
        AppModel.unbindDrawables(findViewById(R.id.fav_expandable_list_layout));
        System.gc();
    }
}
