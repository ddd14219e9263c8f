/*
 * Keeps one NetworkStateInfo created at class load and returns it from getInstance.
 */
package sensor;

import com.ixreza.device.NetworkStateInfo;

public final class SignalHolder {
    public final static NetworkStateInfo instance = new NetworkStateInfo();

    public static NetworkStateInfo getInstance() {
        return instance;
    }
}
