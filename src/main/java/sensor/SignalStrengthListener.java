/*
 * Maps each signal-strength update to one of two TCP ping averages on NetworkStateInfo: 1 when the
 * signal counts as good and 1000 otherwise.
 */
package sensor;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.ixreza.device.NetworkStateInfo;

/**
 * 设备应用分析： 信号强度监听器
 * <p>
 */
public final class SignalStrengthListener extends PhoneStateListener {
    public NetworkStateInfo signal;

    public SignalStrengthListener(NetworkStateInfo signal) {
        this.signal = signal;
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // 区分是GSM还是CDMA信号
        if (signalStrength.isGsm()) {
            // A GSM strength of 22 or higher counts as good.
            if (signalStrength.getGsmSignalStrength() >= 22) {
                // 信号好
                NetworkStateInfo.setTcpPingAverage(this.signal, 1);
            } else {
                // 信号不好
                NetworkStateInfo.setTcpPingAverage(this.signal, 1000);
            }
        } else {
            // CDMA dBm becomes a level on the same 0 to 31 scale as GSM: -69 dBm gives (-69 + 113)
            // / 2 = 22, the lowest good value.
            int level = (signalStrength.getCdmaDbm() + 113) / 2;

            if (level > 31) {
                level = 31;
            }

            // Integer division truncates toward zero, so -120 dBm gives -7 / 2 = -3, which is
            // raised to 0 here.
            if (level < 0) {
                level = 0;
            }

            if (level >= 22) {
                // 信号好
                NetworkStateInfo.setTcpPingAverage(this.signal, 1);
            } else {
                // 信号不好
                NetworkStateInfo.setTcpPingAverage(this.signal, 1000);
            }
        }
    }
}
