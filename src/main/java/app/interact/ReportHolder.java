/*
 * Holds one NetAddressHandler for the whole process, created on class load and returned by each
 * call to getInstance.
 */
package app.interact;

import com.ixreza.interact.NetAddressHandler;

public final class ReportHolder {

	public static final NetAddressHandler instance = new NetAddressHandler();

	public static NetAddressHandler getInstance() {
		return instance;
	}

}
