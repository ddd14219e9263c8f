/*
 * Holds one NetDataHandler for the whole process, created when the class loads.
 */
package app.meta;

import com.ixreza.netdata.NetDataHandler;

public final class MetaProcessorHolder {

	public static final NetDataHandler instance = new NetDataHandler();

	public static NetDataHandler getInstance() {
		return instance;
	}

}
