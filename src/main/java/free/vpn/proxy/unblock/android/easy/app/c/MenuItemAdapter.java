/*
 * Binds MenuItem entries to rows of a caller-chosen layout, filling the item_text and item_image
 * views. A new row gets a ViewHolder stored as its tag, and a recycled row reads it back, so the
 * view lookups run once per row view rather than once per bind.
 */
package free.vpn.proxy.unblock.android.easy.app.c;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import free.vpn.proxy.unblock.android.easy.app.R;

import java.util.ArrayList;

public class MenuItemAdapter extends ArrayAdapter<MenuItem> {

	int layoutId;
	Context context;
	ArrayList<MenuItem> items = new ArrayList<MenuItem>();
    
	public MenuItemAdapter(Context context, int layoutId, ArrayList<MenuItem> items) {
		super(context, layoutId, items);
		this.layoutId = layoutId;
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		ViewHolder holder = null;

		// inflate the row only when necessary
		if (row == null) {
			// The context must be an Activity because its inflater is reached through a cast; any
			// other context fails here with a ClassCastException.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutId, parent, false);

			holder = new ViewHolder();
			holder.titleView = (TextView)row.findViewById(R.id.item_text);
			holder.iconView = (ImageView)row.findViewById(R.id.item_image);
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)row.getTag();
		}
		

		MenuItem currentItem = items.get(position);

		// A null title, as left by the icon-only MenuItem constructor, is shown as "Add".
		if(currentItem.getTitle() == null)
		  holder.titleView.setText("Add");
		else
			holder.titleView.setText(currentItem.getTitle());
		
		holder.iconView.setImageDrawable(currentItem.getIcon());
		// The item's id is kept on the holder, so it can be read from the row's tag.
		holder.id = currentItem.getId();

		
		return row;
	}

	static class ViewHolder
	{
		TextView titleView;
		ImageView iconView;
		String id;
	}
}
