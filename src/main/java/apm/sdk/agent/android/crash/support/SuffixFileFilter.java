package apm.sdk.agent.android.crash.support;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end in one of the given suffixes.
 */
public final class SuffixFileFilter implements FilenameFilter {
    public final String[] suffixes;

    public SuffixFileFilter(String[] suffixes) {
        this.suffixes = suffixes;
    }

    @Override
    public boolean accept(File dir, String name) {
        for (String suffix : suffixes) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
