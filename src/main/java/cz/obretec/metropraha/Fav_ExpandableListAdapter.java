/*
 * Feeds an ExpandableListView with favourite stops as group rows and each stop's upcoming
 * departures as child rows. Child lists are found in a map keyed by the group's stop id, so every
 * header stop id needs an entry there. A group row shows the stop name, its direction, an arrow
 * matching the list view's expansion state, and a delete button that passes the position and stop
 * back to MainActivity. A child row shows a mm:ss countdown styled by its position, and switches
 * to departure time with dark text once arrival is under a second away.
 */
package cz.obretec.metropraha;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.obretec.metropraha.model.FavouriteStop;
import cz.obretec.metropraha.model.TimeStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class Fav_ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	public ArrayList<FavouriteStop> _listDataHeader; // favourite stops (group headers)
	// departure times keyed by stop id
	public HashMap<String, ArrayList<TimeStop>> _listDataChild;
	/**
	 * Read in getGroupView to choose which arrow shows, so it must be the same list view this
	 * adapter is attached to.
	 */
	public ExpandableListView _expListView;
	/**
	 * Reassigned on every getGroupView call, so it holds only the most recently bound header's
	 * button.
	 */
	Button deleteBT;

	public Fav_ExpandableListAdapter(Context context, ArrayList<FavouriteStop> listDataHeader,
			HashMap<String, ArrayList<TimeStop>> listChildData, ExpandableListView expListView) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
		this._expListView = expListView;
	}

	@Override
	public TimeStop getChild(int groupPosition, int childPosition) {
		// Lookup goes group position, then FavouriteStop, then stop id, then time list. A stop id
		// missing from the map gives null, and the second get then throws NullPointerException.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition).getStopId())
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		// Recycled rows keep their old views, so every attribute set below must be set on every
		// call or stale state would show.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.fav_list_item, null);
		}
		String FORMAT = "%02d:%02d";
		// Treated as milliseconds remaining, not a clock time: 125000 is displayed as 02:05.
		Long millisUntilFinished = getChild(groupPosition, childPosition).getArrivalTime();
		
		TextView timeListTV, destinationTV, terminalStationTV, inStationTV, clockTV;
		RelativeLayout item_layout = (RelativeLayout) convertView.findViewById(R.id.layout_list_item);
		// Color.parseColor throws IllegalArgumentException when the stop's colour string is not a
		// format it accepts, such as #RRGGBB.
		item_layout.setBackgroundColor(Color.parseColor(this._listDataHeader.get(groupPosition).getLineColor()));

		timeListTV = (TextView) convertView.findViewById(R.id.timeListTextView);
		destinationTV = (TextView) convertView.findViewById(R.id.destinationTextView);
		terminalStationTV = (TextView) convertView.findViewById(R.id.terminalStation_TextView);
		inStationTV = (TextView) convertView.findViewById(R.id.inStationTextView);
		clockTV = (TextView) convertView.findViewById(R.id.clockTextView);

		// Set custom font
		clockTV.setFocusable(false);
		clockTV.setTypeface(AppModel.font);
		clockTV.setTextColor(Color.parseColor("#FFFFFF"));
		// Hidden first because a recycled row may still show it from a previous child; the
		// in-station branch below shows it again.
		inStationTV.setVisibility(View.INVISIBLE);
		
		// A headsign that differs from the favourite's stored direction means this trip ends
		// somewhere else, so its terminal is shown.
		Boolean sameHeadsign = getChild(groupPosition, childPosition).getHeadsign().equals(this._listDataHeader.get(groupPosition).getDirection());
		if(!sameHeadsign) {
			// Set terminal station
			terminalStationTV.setText(getChild(groupPosition, childPosition).getHeadsign());
			terminalStationTV.setVisibility(View.VISIBLE);
			destinationTV.setVisibility(View.VISIBLE);
		} else {
			terminalStationTV.setVisibility(View.INVISIBLE);
			destinationTV.setVisibility(View.INVISIBLE);
		}
		
		// The first departure is the largest and fully opaque, the second is at half alpha, and
		// every later one is faint at 0.2.
		if (childPosition == 0) {
			timeListTV.setTextSize(33);
			clockTV.setTextSize(42);
			clockTV.setAlpha(1f);
		} else if (childPosition == 1) {
			timeListTV.setTextSize(27);
			clockTV.setTextSize(33);
			clockTV.setAlpha(0.5f);
		} else {
			timeListTV.setTextSize(27);
			clockTV.setTextSize(33);
			clockTV.setAlpha(0.2f);
		}

		// Display text for in station vehicle
		if (millisUntilFinished >= 1000) { // vehicle is riding
			inStationTV.setVisibility(View.INVISIBLE);
			timeListTV.setTextColor(Color.parseColor("#FFFFFF"));
		} else { // in station
			millisUntilFinished = getChild(groupPosition, childPosition).getDepartureTime();
			timeListTV.setTextColor(Color.parseColor("#000000"));

			clockTV.setTextColor(Color.parseColor("#000000"));
			if(sameHeadsign) {
				inStationTV.setVisibility(View.VISIBLE);
			} else {
				// alternate between "in station" and terminal station text
				if(millisUntilFinished % 2000 == 0) {
					terminalStationTV.setVisibility(View.INVISIBLE);
					destinationTV.setVisibility(View.INVISIBLE);
					inStationTV.setVisibility(View.VISIBLE);
				} else {
					inStationTV.setVisibility(View.INVISIBLE);
					terminalStationTV.setVisibility(View.VISIBLE);
					destinationTV.setVisibility(View.VISIBLE);
				}
			}
		}

		// Minutes are the whole minutes and seconds the remainder: 125000 ms gives 2 minutes and
		// 125 - 120 = 5 seconds, printed as 02:05. A value of 100 minutes or more prints with
		// three digits.
		timeListTV.setText(""
				+ String.format(FORMAT,
						TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
						TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
								- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
										.toMinutes(millisUntilFinished))));

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		 
		// This uses the same stop-id map lookup as getChild, so it needs the same entry to be
		// present.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition).getStopId()).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they shift when a favourite is removed; hasStableIds returns
		// false to match.
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final FavouriteStop fav_stop = this._listDataHeader.get(groupPosition);
		String headerTitle = fav_stop.getStopName();
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.fav_list_group, null);
		}

		// Stop name
		TextView lblListHeader_stopName = (TextView) convertView.findViewById(R.id.lblListHeader_stopName);
		lblListHeader_stopName.setTextColor(Color.parseColor(fav_stop.getLineColor()));
		lblListHeader_stopName.setText(headerTitle);

		// Direction
		TextView lblListHeader_direction = (TextView) convertView.findViewById(R.id.lblListHeader_direction);
		lblListHeader_direction.setText(this._context.getString(R.string.direction) +": "+fav_stop.getDirection());
		
		// Icon
		TextView angle_right_TV = (TextView) convertView.findViewById(R.id.angle_right_textView);
		angle_right_TV.setFocusable(false);
		angle_right_TV.setTypeface(AppModel.font);
		angle_right_TV.setTextSize(33);
		angle_right_TV.setTextColor(Color.parseColor(fav_stop.getLineColor()));
		TextView angle_down_TV = (TextView) convertView.findViewById(R.id.angle_down_textView);
		angle_down_TV.setFocusable(false);
		angle_down_TV.setTypeface(AppModel.font);
		angle_down_TV.setTextSize(33);
		angle_down_TV.setTextColor(Color.parseColor(fav_stop.getLineColor()));
		
		// Exactly one of the two arrow glyphs is visible: down when the group is expanded, right
		// when it is collapsed.
		if (_expListView.isGroupExpanded(groupPosition) == true) {
			angle_right_TV.setVisibility(View.INVISIBLE);
			angle_down_TV.setVisibility(View.VISIBLE);
		} else {
			angle_down_TV.setVisibility(View.INVISIBLE);
			angle_right_TV.setVisibility(View.VISIBLE);
		}
		
		// Delete button
		deleteBT = (Button) convertView.findViewById(R.id.deleteButton);
		deleteBT.setFocusable(false);
		deleteBT.setTypeface(AppModel.font);
		deleteBT.setTextSize(33);
		deleteBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The context must be a MainActivity or this cast throws ClassCastException. The
            	// position and stop used are the ones captured when this header was bound.
            	MainActivity fav_expandableListMain = (MainActivity) _context;
    			fav_expandableListMain.removeFavouriteStop(groupPosition, fav_stop);
            }
        });

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
