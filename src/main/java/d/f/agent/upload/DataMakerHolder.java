/*
 * Holds one DataMakerTest, built with a zero byte argument when this class initialises;
 * getInstance always returns that object.
 */
package d.f.agent.upload;

import com.ixreza.agent.android.comm.upload.DataMakerTest;

public final class DataMakerHolder {

    public static final DataMakerTest INSTANCE = new DataMakerTest((byte) 0);

    public static DataMakerTest getInstance() {
        return INSTANCE;
    }
}
