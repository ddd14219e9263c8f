/*
 * Captures the device log as text: runs logcat in dump mode with time-stamped lines, reads all of
 * its output into a buffer, then runs logcat -c to clear the log buffer. Errors are printed, not
 * thrown, so provide returns whatever was read before a failure, which may be an empty string. The
 * finally block closes the reader and destroys either process that has not yet exited.
 */
package app.handler.misc;

import com.ixreza.agent.android.util.ResultProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Dumps the current logcat output and then clears the log buffer.
 */
public final class LogcatReader implements ResultProvider {
    @Override
    public Object provide() {
        StringBuffer svLogContent = new StringBuffer();

        Process svLogProcess = null;
        Process svClearLogProcess = null;
        BufferedReader svBufferedReader = null;
        try {
            List<String> svCommandLine = new ArrayList<String>();
            svCommandLine.add("logcat");
            svCommandLine.add("-d");
            svCommandLine.add("-v");
            svCommandLine.add("time");

            List<String> svClearCommandLine = new ArrayList<String>();
            svClearCommandLine.add("logcat");
            svClearCommandLine.add("-c");

            svLogProcess = Runtime.getRuntime().exec(svCommandLine
                .toArray(new String[svCommandLine.size()]));
            svBufferedReader = new BufferedReader(new InputStreamReader(svLogProcess.getInputStream()));
            String line = null;
            while ((line = svBufferedReader.readLine()) != null) {
                // Each line gets a newline appended because readLine strips the line terminator.
                svLogContent.append(line + "\n");
            }
            // The clear command starts only once the dump has been read, and is waited for.
            svClearLogProcess = Runtime.getRuntime().exec(svClearCommandLine
                .toArray(new String[svClearCommandLine.size()]));
            svClearLogProcess.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (svBufferedReader != null) {
                    svBufferedReader.close();
                }
                if (null != svLogProcess) {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, and that exception leads to destroy in the catch below.
                    svLogProcess.exitValue();
                }
            } catch (final Exception e) {
                svLogProcess.destroy();
            }
            try {
                if (null != svClearLogProcess) {
                    // The same check for the clear process; it has normally exited already because
                    // waitFor returned, so destroy runs only if it is still running.
                    svClearLogProcess.exitValue();
                }
            } catch (final Exception e) {
                svClearLogProcess.destroy();
            }
        }

        return svLogContent.toString();
    }
}
