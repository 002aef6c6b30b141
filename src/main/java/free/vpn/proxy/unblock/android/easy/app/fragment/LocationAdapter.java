/*
 * Binds Location entries to location_list_item rows, setting country_icon from the flag resource
 * id and location_title from the name. Recycled rows are reused, and a row's id is its position,
 * which LocationFragment maps to a location id.
 */
package free.vpn.proxy.unblock.android.easy.app.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import free.vpn.proxy.unblock.android.easy.app.R;

import java.util.ArrayList;

class LocationAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Location> locations;

	public LocationAdapter(Context context, ArrayList<Location> locations) {
		this.context = context;
		this.locations = locations;
	}

	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public Object getItem(int position) {
		return locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) // if it's not recycled, initialize some attributes
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null root drops the layout's own root layout parameters.
			view = inflater.inflate(R.layout.location_list_item, null);
		}

		ImageView countryIcon = (ImageView) view.findViewById(R.id.country_icon);
		TextView locationTitle = (TextView) view
				.findViewById(R.id.location_title);

		// A resource id of 0, as for the Auto entry or a missing flag, leaves the icon empty and
		// clears any flag left on a recycled row.
		countryIcon.setImageResource(locations.get(position).getFlagResId());

		locationTitle.setText(locations.get(position).getName());

		return view;
	}

}
