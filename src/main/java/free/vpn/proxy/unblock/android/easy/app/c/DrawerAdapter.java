/*
 * Adapts a list of ValueHolder entries to rows of the drawer_list_item layout, showing each
 * entry's value in the menu_title text view. Recycled rows are reused, and each row's id is simply
 * its position.
 */
package free.vpn.proxy.unblock.android.easy.app.c;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import free.vpn.proxy.unblock.android.easy.app.R;
import free.vpn.proxy.unblock.android.easy.app.model.ValueHolder;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ValueHolder> items;

	public DrawerAdapter(Context context, ArrayList<ValueHolder> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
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
			// Inflating with a null root drops the layout's own root layout parameters, so the
			// list applies its defaults.
			view = inflater.inflate(R.layout.drawer_list_item, null);
		}

		// The text view is looked up again on every call, for fresh and recycled rows alike,
		// because no holder is kept in the row's tag.
		TextView item = (TextView) view.findViewById(R.id.menu_title);

		String value = items.get(position).getValue();
		item.setText(value);

		return view;
	}

}
