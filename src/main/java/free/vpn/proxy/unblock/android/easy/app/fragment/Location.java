/*
 * Holds one location row's display name and flag drawable id, the only two constructor arguments
 * it keeps.
 */
package free.vpn.proxy.unblock.android.easy.app.fragment;

class Location {

	public Location() {
		super();
	}

	public Location(String id, String count, String name, int flagResId) {
		super();
		this.name = name;
		this.flagResId = flagResId;
	}

	private String name;
	private int flagResId;

	public String getName() {
		return name;
	}

	public int getFlagResId() {
		return flagResId;
	}
}
