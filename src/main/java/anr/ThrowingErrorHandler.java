/*
 * AnrListener that rethrows each reported AnrError to its caller.
 */
package anr;

import com.ixreza.anr.AnrError;
import com.ixreza.anr.AnrListener;

/**
 * anr应用分析： 将错误抛出去
 * <p>
 */
public final class ThrowingErrorHandler implements AnrListener {

    @Override
    public final void onAnr(AnrError e) {
        throw e;
    }
}
