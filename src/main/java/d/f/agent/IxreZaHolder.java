package d.f.agent;

import com.ixreza.agent.android.IxreZa;

public final class IxreZaHolder {

    /**
     * Single IxreZa instance, created once when this class loads.
     */
    public static final IxreZa INSTANCE = new IxreZa((byte) 0);

    public static IxreZa getInstance() {
        return INSTANCE;
    }
}
