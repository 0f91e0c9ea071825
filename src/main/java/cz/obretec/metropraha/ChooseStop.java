/*
 * Screen that lists the stops of the selected line's first route in the line's colour through
 * ChooseStopAdapter. It rebuilds the adapter on every resume and releases its drawables when
 * destroyed.
 */
package cz.obretec.metropraha;

import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class ChooseStop  extends ListActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.choose_stop);	
	   
	    
	}
	
	@Override
	protected void onResume() {
	    super.onResume();

	    RelativeLayout layout =  (RelativeLayout)findViewById(R.id.chooseStop_layout);
		layout.setBackgroundColor(Color.parseColor(AppModel.selectedLine.getLineColor()));
	    
	    ListView listView = getListView();
	    
	    // The list gets the line colour as well, so it matches the layout behind it.
	    listView.setBackgroundColor(Color.parseColor(AppModel.selectedLine.getLineColor()));
	    
	    // instantiate custom adapter
	    ChooseStopAdapter customAdapter =
				new ChooseStopAdapter(ChooseStop.this,AppModel.selectedLine.getArrayListRoutes().get(0).getArrayListStops());
	    listView.setAdapter(customAdapter);
	    
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases drawable callbacks and child views before requesting garbage collection.
        AppModel.unbindDrawables(findViewById(R.id.chooseStop_layout));
        System.gc();
    }
   
}
