/*
 * Screen for choosing the direction of travel on AppModel.selectedLine from
 * AppModel.selectedStopName, using the line's first two routes. When the stop is the terminal of
 * one route, the other route is chosen straight away; otherwise two buttons show the terminals.
 * Choosing a route records the stop as the first favourite, saves the favourites and closes the
 * screen. Button and text sizes are set once the window has focus, when the layout height is
 * known.
 */
package cz.obretec.metropraha;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.obretec.metropraha.model.FavouriteStop;
import cz.obretec.metropraha.model.Route;
import cz.obretec.metropraha.model.Stop;

public class ChooseRoute extends Activity {
	
	Button headSign1BT;
	Button headSign2BT;
	TextView directionTV;
	TextView stopTV;
	RelativeLayout layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.choose_route);
	    
	    // The line is expected to have at least two routes, one for each direction.
	    final Route route1 = AppModel.selectedLine.getArrayListRoutes().get(0);
	    final Route route2 = AppModel.selectedLine.getArrayListRoutes().get(1);

	    // pokud se jedna o krajni zastavku se zadanym nazvem, ktera ma pouze jeden smer, odbocuju hned na zastavku
	    if(route1.getTerminalStation().equals(AppModel.selectedStopName)){setSelectedRouteProcess(route2);}
	    else if(route2.getTerminalStation().equals(AppModel.selectedStopName)){	setSelectedRouteProcess(route1);}
	    else{
		    layout = (RelativeLayout)findViewById(R.id.chooseRoute_layout);
		    // The line colour must be a string that Color.parseColor accepts, such as "#RRGGBB".
		    layout.setBackgroundColor(Color.parseColor(AppModel.selectedLine.getLineColor()));
		    	
		    stopTV = (TextView) findViewById(R.id.stopTextView);
		    stopTV.setText(AppModel.selectedStopName);
		    
		    directionTV = (TextView) findViewById(R.id.direction_TextView);
		    
		    headSign1BT = (Button) findViewById (R.id.headSignButton1);
		    headSign1BT.setText(route1.getTerminalStation());
		    headSign1BT.setBackgroundResource(AppModel.getImage("ChooseRoute",AppModel.selectedLine.getLineShortName()));

		    headSign2BT = (Button) findViewById (R.id.headSignButton2);
		    headSign2BT.setText(route2.getTerminalStation());
		    headSign2BT.setBackgroundResource(AppModel.getImage("ChooseRoute",AppModel.selectedLine.getLineShortName()));
		    
			//nastaveni efektu kliknuti tlacitek
			final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);

			headSign1BT.setOnClickListener(new View.OnClickListener() {						
				public void onClick(View view) {	
					view.startAnimation(buttonClick);
					setSelectedRouteProcess(route1);
				}
			});
			
			headSign2BT.setOnClickListener(new View.OnClickListener() {						
				public void onClick(View view) {//tlacitko 2					
					view.startAnimation(buttonClick);					
					setSelectedRouteProcess(route2);
				}
			});
		}
	}
	
	// setting route and save NEW favourite stop
	public void setSelectedRouteProcess (Route route_selected){
		
		// Finds the stop on the chosen route whose name matches selectedStopName; when several
		// match, the last one wins.
		AppModel.selectedRoute  = route_selected;
		for(Stop st : route_selected.getArrayListStops()){
	    	if(st.getStopName().equals(AppModel.selectedStopName)) AppModel.selectedStop = st;
	    }
		//ulozim do oblibeny
	    FavouriteStop fav = new FavouriteStop();
	    // selectedStop has to be set at this point, either by the loop above or by an earlier
	    // selection.
	    fav.setStopId(AppModel.selectedStop.getStopId());
		fav.setStopName(AppModel.selectedStop.getStopName());
		fav.setDirection(AppModel.selectedRoute.getTerminalStation());
		fav.setLineColor(AppModel.selectedLine.getLineColor());
		fav.setArrayListHeadsigns(AppModel.selectedRoute.getArrayListHeadsigns());
		
	    //kdyz existuje tak ho smazu
	    for (int i = 0; i < AppModel.favouriteStopList.size(); i++) {
	    	// A favourite with the same stop id is dropped so the stop appears only once after
	    	// being re-added.
	    	if(AppModel.favouriteStopList.get(i).getStopId().equals(AppModel.selectedStop.getStopId())) AppModel.favouriteStopList.remove(i);
		}
		//pridam na prni misto
		AppModel.favouriteStopList.add(0, fav);
		// ulozim zmenene oblibene
	    AppModel.saveFavourites(this, AppModel.favouriteStopList);
	    
	    //zavru tuhle activitu a jdu to tabulky zastavky
	    finish();
		
	}
	
	//opravim problem s loadovanim velkym obrazku - Overload Memory
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppModel.unbindDrawables(findViewById(R.id.chooseRoute_layout));
        System.gc();
    }
    
    @Override	//kdyz znam velikost obrazovky mohu id obrazky nastavit tu spravnou velikost
    public void  onWindowFocusChanged (boolean hasFocus){
    	
    	// Runs only after layout, when layout.getHeight() is real; in onCreate the height would
    	// still be 0.
    	super.onWindowFocusChanged(hasFocus);
     
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Margins scale with the screen: a 1200-pixel layout gives 30 pixels above and below the
		// stop name, and 20 around the direction text.
		buttonLayoutParams.setMargins(0, layout.getHeight()/40, 0, layout.getHeight()/40);
		buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		stopTV.setLayoutParams(buttonLayoutParams);
		
		RelativeLayout.LayoutParams buttonLayoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams2.setMargins(0, layout.getHeight()/60, 0, layout.getHeight()/60);
		buttonLayoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		buttonLayoutParams2.addRule(RelativeLayout.BELOW, headSign1BT.getId());
		directionTV.setLayoutParams(buttonLayoutParams2);
		
		
		// Both buttons are square, each a third of the layout height, e.g. 400×400 on a 1200-pixel
		// layout.
		int size_button = layout.getHeight()/3;
		headSign1BT.getLayoutParams().height = size_button;
		headSign1BT.getLayoutParams().width = size_button;
		
		headSign2BT.getLayoutParams().height = size_button;
		headSign2BT.getLayoutParams().width = size_button;		
    }
   
}
