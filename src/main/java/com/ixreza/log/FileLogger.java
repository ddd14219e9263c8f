/*
 * Writes timestamped, severity-tagged lines to a file chosen at construction. It uses the same 1
 * to 5 level gate as the Android logger but does not check AgentConfig. Every line goes through
 * writeLine, which stamps the current time, writes the line and flushes at once.
 */
package com.ixreza.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogger implements Logger {

    public final PrintWriter writer;
    public int level = android.util.Log.DEBUG;
    public Date date;
    public SimpleDateFormat dateFormat;
    /**
     * Creates the file when it is missing. Opening it with a non-appending FileOutputStream then
     * empties any existing content. Any failure, such as a missing parent directory, is rethrown
     * as a RuntimeException.
     */
    public FileLogger(String file) {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date = new Date();

        final File writeFile = new File(file);
        try {
            if (!writeFile.exists()) {
                writeFile.createNewFile();
            }

            writer = new PrintWriter(new FileOutputStream(file));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void info(String logline) {
        if (level >= 3)
            writeLine("info", logline);
    }
    @Override
    public final void infoSecondary(String logline) {
        if (level >= 3)
            writeLine("info", logline);
    }

    @Override
    public final void infoTertiary(String logline) {
        if (level >= 3)
            writeLine("info", logline);
    }

    @Override
    public final void warn(String logline) {
        if (level >= 2)
            writeLine("warn", logline);
    }

    @Override
    public final void error(String logline) {
        if (level > 0)
            writeLine("error", logline);
    }

    @Override
    public final void debug(String logline) {
        if (level == 5)
            writeLine("debug", logline);
    }

    @Override
    public final void exception(String description, Throwable e) {
        // Writes the description as an error line, then the stack trace. It flushes again
        // afterwards, because printStackTrace does not go through writeLine.
        if (level > 0) {
            writeLine("error", description);
            e.printStackTrace(writer);
            writer.flush();
        }
    }

    @Override
    public final void setLevel(int level) {
        if(level > 5 || level <= 0) {
            throw new IllegalArgumentException("Log level is not between ERROR and DEBUG");
        }

        this.level = level;
    }

    /**
     * Reuses one Date and one SimpleDateFormat for every line. Each line has the form "yyyy-MM-dd
     * HH:mm:ss [warn] text".
     */
    private void writeLine(String level, String line) {
        date.setTime(System.currentTimeMillis());
        writer.write(dateFormat.format(date) + " [" + level + "] " + line  + "\n");
        writer.flush();
    }

}
