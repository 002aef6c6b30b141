/*
 * Lets the user choose which installed apps go through the VPN by ticking one checkbox per app.
 * onCreate loads the saved package set from MyPrefs. onCreateView starts a background thread that
 * lists the apps holding the INTERNET permission, sorts them by label and swaps them into the
 * adapter on the UI thread. Each tick or untick updates the shared allowedPackages set and saves
 * it at once. A text filter narrows the shown rows by app label.
 */
package free.vpn.proxy.unblock.android.easy.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import free.vpn.proxy.unblock.android.easy.app.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class AppsFragment extends Fragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{

	/**
	 * Writes the whole set under mAllowedAppsVpn; when CONNECTED is true the same commit also sets
	 * DISCONNECT. commit is synchronous, so every checkbox change writes preferences on the UI
	 * thread.
	 */
	public void saveAllowedApps() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putStringSet("mAllowedAppsVpn", allowedPackages);
		
		if(prefs.getBoolean("CONNECTED", false))
			edit.putBoolean("DISCONNECT", true);
		
		edit.commit();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String pkgName = (String) buttonView.getTag();
		if (isChecked) {
			Log.d("openvpn", "adding to allowed apps" + pkgName);
			// The package comes from the tag that getView sets. This early return skips a save
			// when the set already matches, as happens when getView calls setChecked on a recycled
			// row, since that state is read from allowedPackages.
			if (allowedPackages.contains(pkgName))
				return;
			allowedPackages.add(pkgName);

		} else {
			Log.d("openvpn", "removing from allowed apps" + pkgName);
			if (!allowedPackages.contains(pkgName))
				return;
			allowedPackages.remove(pkgName);
		}
		saveAllowedApps();

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping anywhere on a row toggles its checkbox, which runs onCheckedChanged and saves.
		AppViewHolder vh = (AppViewHolder) view.getTag();

		vh.checkBox.toggle();
	}

	static class AppViewHolder {
		public View rootView;
		public TextView nameView;
		public ImageView iconView;
		public CompoundButton checkBox;
		public ApplicationInfo info;

		/**
		 * A null view means a new layout is inflated with a fresh holder stored in its tag;
		 * otherwise the holder already tagged on the recycled view is returned.
		 */
		public static AppViewHolder obtain(LayoutInflater inflater, View view,
				ViewGroup parent) {
			if (view == null) {
				// Initialize the ViewHolder and get references to the views
				View layout = inflater.inflate(
						R.layout.allowed_application_layout, parent, false);
				AppViewHolder holder = new AppViewHolder();
				holder.rootView = layout;
				holder.nameView = (TextView) layout
						.findViewById(R.id.app_name);
				holder.iconView = (ImageView) layout
						.findViewById(R.id.app_icon);
				holder.checkBox = (CompoundButton) layout
						.findViewById(R.id.app_selected);
				layout.setTag(holder);
				return holder;
			}

			return (AppViewHolder) view.getTag();
		}
	}

	class AppListAdapter extends BaseAdapter implements Filterable {
		/**
		 * filteredApps is what the list shows; it is the same vector as apps until a filter result
		 * replaces it.
		 */
		private Vector<ApplicationInfo> filteredApps;
		private Vector<ApplicationInfo> apps;
		private final LayoutInflater inflater;
		private final PackageManager packageManager;
		private AppFilter filter = new AppFilter();

		AppListAdapter(Context context) {
			this.packageManager = context.getPackageManager();

			inflater = LayoutInflater.from(context);
			apps = new Vector<ApplicationInfo>();
			filteredApps = apps;
		}

		/**
		 * Runs on a background thread. It builds the new list, then swaps it in and calls
		 * notifyDataSetChanged on the UI thread.
		 */
		private void loadApps(final Activity context) {

			List<ApplicationInfo> installedApps = packageManager
					.getInstalledApplications(PackageManager.GET_META_DATA);
			String ownPackageName = context.getPackageName();

			final Vector<ApplicationInfo> tmpApps = new Vector<ApplicationInfo>();

			ApplicationInfo systemApp = null;

			try {
				// The "android" system package is added first if it exists; the later sort places
				// it among the others by label.
				systemApp = packageManager.getApplicationInfo("android",
						PackageManager.GET_META_DATA);

				tmpApps.add(systemApp);
			} catch (PackageManager.NameNotFoundException e) {
			}

			// only apps holding the INTERNET permission, except this app itself
			for (ApplicationInfo app : installedApps)

			{

				if (packageManager.checkPermission(Manifest.permission.INTERNET, app.packageName) == PackageManager.PERMISSION_GRANTED)
				{
					if (ownPackageName.equals(app.packageName))
						continue;
					tmpApps.add(app);
				}

			}
			Collections.sort(tmpApps,
					new ApplicationInfo.DisplayNameComparator(packageManager));
			// The finished vector is swapped in on the UI thread so that getCount and getView see
			// the change together with the notification; resetting filteredApps also drops any
			// filter applied before loading ended.
			context.runOnUiThread(new Runnable() {
				public void run() {
					apps = tmpApps;
					filteredApps = apps;
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			return filteredApps.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Using the package name's hash keeps an app's id the same when filtering moves its
			// position.
			return filteredApps.get(position).packageName.hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppViewHolder holder = AppViewHolder.obtain(this.inflater,
					convertView, parent);
			convertView = holder.rootView;

			holder.info = filteredApps.get(position);
			ApplicationInfo app = filteredApps.get(position);

			CharSequence appName = app.loadLabel(packageManager);

			if (TextUtils.isEmpty(appName))
				appName = app.packageName;

			holder.nameView.setText(appName);

			holder.iconView.setImageDrawable(app
					.loadIcon(this.packageManager));

			holder.checkBox.setTag(app.packageName);
			holder.checkBox.setOnCheckedChangeListener(AppsFragment.this);
			holder.checkBox.setChecked(allowedPackages.contains(app.packageName));

			return holder.rootView;
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

		private class AppFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence filterString) {
				// Filter runs this method on a worker thread and publishResults on the UI thread.
				// Matching is a case-insensitive substring test on the label, or on the package
				// name when the label is empty. For example, "ma" matches "Maps", and an empty
				// pattern matches every app.
				String filterPattern = filterString.toString().toLowerCase(
						Locale.getDefault());
				FilterResults results = new FilterResults();

				// Reads apps rather than filteredApps, so each new pattern is tested against the
				// full list and not the last result.
				int count = apps.size();

				Vector<ApplicationInfo> filteredItems = new Vector<ApplicationInfo>(
						count);

				for (int i = 0; i < count; i++) {
					ApplicationInfo info = apps.get(i);
					CharSequence appName = info.loadLabel(packageManager);
					if (TextUtils.isEmpty(appName))
						appName = info.packageName;

					if (appName instanceof String) {
						if (((String) appName).toLowerCase(Locale.getDefault())
								.contains(filterPattern)) {
							filteredItems.add(info);
						}
					}

					else {
						if (appName.toString()
								.toLowerCase(Locale.getDefault())
								.contains(filterPattern))
							filteredItems.add(info);
					}

				}
				results.values = filteredItems;
				results.count = filteredItems.size();

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults filteredResults) {
				filteredApps = (Vector<ApplicationInfo>) filteredResults.values;
				notifyDataSetChanged();
			}

		}

	}

	private ListView listView;
	private AppListAdapter adapter;
	public HashSet<String> allowedPackages = new HashSet<String>();
	SharedPreferences prefs;

	public AppsFragment() {	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

		// A missing key leaves the set empty, so no app starts ticked.
		Set<String> storedAllowed =prefs.getStringSet("mAllowedAppsVpn", null);
		if(storedAllowed!=null)
			allowedPackages.addAll(storedAllowed);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_apps, container,
				false);

		listView = (ListView) rootView.findViewById(android.R.id.list);
		adapter = new AppListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The loading container shows while the adapter is empty: until loadApps publishes its
		// list, or for good if no app qualifies.
		listView.setEmptyView(rootView.findViewById(R.id.loading_container));

		// The activity is taken on the UI thread before the loader starts, since loadApps needs it
		// for the package name and runOnUiThread.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			public void run() {
				adapter.loadApps(activity);
			}
		}).start();

		return rootView;
	}

	@Override
	public void onResume() {

		super.onResume();

	}

}
