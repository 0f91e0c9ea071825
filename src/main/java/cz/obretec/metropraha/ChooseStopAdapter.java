package cz.obretec.metropraha;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cz.obretec.metropraha.model.Stop;

import java.util.List;

/**
 * Draws the route as a column of stops, with terminal, crossing and plain markers.
 */
public class ChooseStopAdapter extends BaseAdapter {

	private List<Stop> listArray;
	private Activity context;

	public ChooseStopAdapter(Activity activity, List<Stop> ListStops ) { //constructor

		listArray = ListStops;
		context = activity;
	}
	@Override //number of records
	public int getCount() {
		return listArray.size();
	}

	@Override
	public Object getItem(int i) {
		return listArray.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		
		View rowView = view;
		
		if (rowView == null) {
			
			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
			// nacti rowView jako view na layout list_view
			rowView = inflater.inflate(R.layout.choose_single_stop, viewGroup, false);
		}
		
		//getItem(int i) vrati zastavku ze seznamu listArray, seznam pridam do konstruktoru
		final Stop stop = listArray.get(i);
				
		TextView stationTV = (TextView) rowView.findViewById (R.id.stationTextView);
		ImageButton dot_IB = (ImageButton) rowView.findViewById (R.id.dot_ImageButton);
					
		//nastavim jmeno sloupku z modelu
		stationTV.setText(stop.getStopName());
		
		// Rows are recycled, so every branch sets both the caps state and the marker. In a
		// one-stop list this first branch wins.
		if(i == 0){ // pokud jde o nultou zastavku / pocatek trasy...
			stationTV.setAllCaps(true); //vetsim pismo
			 //nastavuju barvu kolejky s teckou pocatku trasy
			dot_IB.setBackgroundResource(AppModel.getImage("ChooseStop_start",AppModel.selectedLine.getLineShortName()));
			
		}else if(i == (listArray.size() - 1)){// pokud jde o posledni/ konecna trasy...
			stationTV.setAllCaps(true); //vetsim pismo
			 //nastavuju barvu kolejky s teckou konecne trasy
			dot_IB.setBackgroundResource(AppModel.getImage("ChooseStop_end",AppModel.selectedLine.getLineShortName()));
		
		}
		else{
			
			// A '-' as the third character from the end marks a crossing. In "Můstek - B" (length
			// 10) it sits at index 7. Names shorter than 3 characters throw here.
			if(stop.getStopName().substring(stop.getStopName().length() - 3, stop.getStopName().length() - 2).equals("-")){ //pokud jde o stanici krizeni...
				stationTV.setAllCaps(false); //vrati mala pismena
				dot_IB.setBackgroundResource(AppModel.getImage("ChooseStop_cross",stop.getStopName()));
				
			}else{ //pokud jde o obycejnou zastvku - bila...
				stationTV.setAllCaps(false); //vrati mala pismena
				dot_IB.setBackgroundResource(R.drawable.dot_white);
				
			}
		}	
		
		final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
		rowView.setOnClickListener(new View.OnClickListener() {						
			public void onClick(View view) {	
				view.startAnimation(buttonClick);
				//nastavim zvolenou zastavku a prejdu do choose_route activity
				AppModel.selectedStopName = stop.getStopName();
				Intent i = new Intent(context, ChooseRoute.class);
				context.startActivity(i);
				//zavru soucasnou activitu
				context.finish();
			}
		});
		        
		return rowView;
	}
}
