/*
 * Static helpers for bounds checking and for comparing byte ranges.
 */
package d.f.util;

import java.nio.charset.Charset;

public final class ByteUtils {

    /**
     * UTF-8 字符集。
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * 检查 offset 和 byteCount 是否在 size 范围内, 越界时抛出 ArrayIndexOutOfBoundsException
     */
    public static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // An OR of two longs is negative exactly when either one is. For example, size=10,
        // offset=4, byteCount=7 fails because 10-4 < 7.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
        }
    }

    /**
     * 如果为范围两个字节[]相等, 将返回true
     */
    public static boolean rangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
        // No bounds are checked here: a byteCount of zero or less returns true, and a range past
        // either array's end throws.
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }
}
