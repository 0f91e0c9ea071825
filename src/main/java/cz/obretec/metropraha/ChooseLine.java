/*
 * Screen that lists the lines from AppModel.lines, one button per line, through ChooseLineAdapter.
 * It rebuilds the adapter on each resume and tears down its drawables when destroyed.
 */
package cz.obretec.metropraha;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ListView;

public class ChooseLine extends ListActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.choose_line);	
		
	}
	
	@Override
	protected void onResume() {
		
	    super.onResume();
	    
	    // The adapter is created in onResume, so the list reflects AppModel.lines each time the
	    // screen comes back.
	    ListView listView = getListView();

	    // instantiate our CustomAdapter class
	    ChooseLineAdapter customAdapter =
	    		new ChooseLineAdapter(ChooseLine.this,AppModel.lines,listView);
	    listView.setAdapter(customAdapter);
	    
	}
	
	//opravim problem s loadovanim velkym obrazku - Overload Memory
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases drawable callbacks and child views before requesting garbage collection.
        AppModel.unbindDrawables(findViewById(R.id.chooseLine_view));
        System.gc();
    }
	
	

}
