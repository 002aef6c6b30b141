/*
 * Holds one menu entry's icon with an optional title and id; the icon-only constructor leaves both
 * null, which MenuItemAdapter shows as "Add".
 */
package free.vpn.proxy.unblock.android.easy.app.c;

import android.graphics.drawable.Drawable;

public class  MenuItem {

	public MenuItem( Drawable icon) {
		this.icon = icon;
	}
	
	public MenuItem( Drawable icon, String title, String id) {
		this.icon = icon;
		this.title = title;
		this.id = id;
	}
	
	
	
	Drawable icon;
	String title;
	String id;
	
	
	public Drawable getIcon() {
		return icon;
	}
	
	public String getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	
}
