package com.ixreza.agent.android.crash.so;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a crash file of the native crash handler (kytombs/*.native.crash or *.java.crash):
 * <pre>
 * App ID: com.example.app
 * signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0
 *
 * backtrace:
 * #00 pc 0000e2b4  /data/app/lib/arm/libx.so
 *
 * java stacktrace:
 * at com.example.Main.run(Main.java:10)
 * </pre>
 * "Name: value" lines give the header entries, the signal line gives "signal", "code" and
 * "fault addr", and each "name:" line opens a section (the "\n\nkey:\ntxt\n\n" form that
 * NativeCrashManager.writeCrashLog appends) whose lines run to the next empty line; every section
 * line keeps its "\n".
 */
public final class NativeCrashParser {

    private static final Pattern SIGNAL = Pattern.compile("^signal (.+?), code (.+?), fault addr (.+)$");
    private static final Pattern SECTION = Pattern.compile("^([A-Za-z0-9_ ]+):$");
    private static final Pattern HEADER = Pattern.compile("^([A-Za-z][A-Za-z0-9_ ]*): (.*)$");

    private NativeCrashParser() {
    }

    /**
     * A non-null javaTrace (the message handed to the callback) is the "java stacktrace" entry in
     * place of the file's section. A file with none of the forms above gives an empty map.
     *
     * @throws IOException when the file cannot be read
     */
    public static Map<String, String> parse(String path, String javaTrace) throws IOException {
        Map<String, String> info = new HashMap<>();
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String section = null;
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (section != null) {
                    if (line.length() == 0) {
                        info.put(section, content.toString());
                        section = null;
                    } else {
                        content.append(line).append('\n');
                    }
                    continue;
                }
                Matcher matcher = SIGNAL.matcher(line);
                if (matcher.matches()) {
                    info.put("signal", matcher.group(1));
                    info.put("code", matcher.group(2));
                    info.put("fault addr", matcher.group(3));
                } else if ((matcher = SECTION.matcher(line)).matches()) {
                    section = matcher.group(1);
                    content.setLength(0);
                } else if ((matcher = HEADER.matcher(line)).matches()) {
                    info.put(matcher.group(1), matcher.group(2).trim());
                }
            }
            if (section != null) {
                info.put(section, content.toString());
            }
        } finally {
            reader.close();
        }
        if (javaTrace != null) {
            info.put("java stacktrace", javaTrace);
        }
        return info;
    }
}
