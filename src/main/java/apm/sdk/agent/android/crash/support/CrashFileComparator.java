package apm.sdk.agent.android.crash.support;

import java.io.File;
import java.util.Comparator;

/**
 * Orders crash files oldest first, by modification time and then by name.
 */
public final class CrashFileComparator implements Comparator<File> {

    @Override
    public int compare(File first, File second) {
        int byTime = Long.compare(first.lastModified(), second.lastModified());
        return byTime != 0 ? byTime : first.getName().compareTo(second.getName());
    }
}
