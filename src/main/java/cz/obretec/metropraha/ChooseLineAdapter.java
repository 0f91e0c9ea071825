/*
 * Adapter that shows one image button per line, with the buttons sharing the list's height
 * equally. Tapping a button stores the line in AppModel.selectedLine, opens ChooseStop and closes
 * this screen.
 */
package cz.obretec.metropraha;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import cz.obretec.metropraha.model.Line;

import java.util.List;

public class ChooseLineAdapter extends BaseAdapter {

	private List<Line> listArray;
	private Activity context;
	private ListView listView;

	public ChooseLineAdapter(Activity activity, List<Line> ListLines, ListView lv ) { //constructor

		listArray = ListLines;
		context=activity;
		listView = lv;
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
			rowView = inflater.inflate(R.layout.choose_single_line, viewGroup, false);
		}
			
		//getItem(int i) vrati linku ze seznamu listArray, seznam pridam do konstruktoru
		final Line line = listArray.get(i);
		
		// vyska tlacitka = vyska listView / pocet linek
		ImageButton chooseLineBT = (ImageButton) rowView.findViewById(R.id.choseLine_Button);
		
		// Divides the list height among the lines; for example, a 900-pixel list with 3 lines
		// gives each button 300 pixels. The divisor is AppModel.lines, not listArray, so both must
		// hold the same lines.
		chooseLineBT.getLayoutParams().height = listView.getHeight() / AppModel.lines.size();

		// dalsi tri radky proste scaluju obrazek  :)
		Bitmap bitmapImage=BitmapFactory.decodeResource(context.getResources(), AppModel.getImage("ChooseLine", line.getLineShortName()));
		// Scales the image to the button height plus 5 while keeping its aspect ratio: a 200×100
		// bitmap with a 300-pixel button becomes 610×305.
		int nwidth =(int)(bitmapImage.getWidth()*( (float)(chooseLineBT.getLayoutParams().height + 5) /bitmapImage.getHeight()));	
		Bitmap scaled = Bitmap.createScaledBitmap(bitmapImage, nwidth, (chooseLineBT.getLayoutParams().height + 5), true);	
		chooseLineBT.setImageBitmap(scaled);		

		final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.7F);
		chooseLineBT.setOnClickListener(new View.OnClickListener() {						
			public void onClick(View view) {	
				view.startAnimation(buttonClick);
				//nastavim zvolenou linku a prejdu do choose_stop activity
				AppModel.selectedLine = line;
				Intent i = new Intent(context, ChooseStop.class);
				context.startActivity(i);
				//zavru soucasnou activitu
				context.finish();
			}
		});

		return rowView;
	}
}
