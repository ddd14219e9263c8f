/*
 * Checks NativeCrashParser.parse on tombstone text written to a temporary file: "key: value"
 * header lines, a signal line split into its signal, code and fault addr fields, and titled
 * sections running to a blank line, including a section appended by
 * NativeCrashManager.writeCrashLog. A non-null second argument replaces the java stacktrace
 * section. Text without this form gives an empty map, and a missing file throws IOException.
 */
package com.ixreza.agent.android.crash.so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class NativeCrashParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every call creates the same file name, and TemporaryFolder.newFile throws when the file
     * exists, so each test calls this once.
     */
    private String write(String text) throws IOException {
        File file = folder.newFile("1.native.crash");
        try (Writer writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file.getPath();
    }

    @Test
    public void readsHeaderSignalAndSections() throws IOException {
        String path = write("App ID: com.example\n"
                + "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n"
                + "\nbacktrace:\n#00 pc 0000e2b4 libx.so\n#01 pc 00001000 liby.so\n"
                + "\njava stacktrace:\nat a.B.c(B.java:1)\n");
        // The sections NativeCrashManager.writeCrashLog appends are read the same way.
        assertTrue(NativeCrashManager.writeCrashLog(path, "expanded_key_1", "expanded_content"));

        Map<String, String> info = NativeCrashParser.parse(path, null);
        assertEquals("com.example", info.get("App ID"));
        // The signal line splits at its commas into three entries, each keyed by its leading
        // words: "11 (SIGSEGV)", "1 (SEGV_MAPERR)" and "0x0".
        assertEquals("11 (SIGSEGV)", info.get("signal"));
        assertEquals("1 (SEGV_MAPERR)", info.get("code"));
        assertEquals("0x0", info.get("fault addr"));
        // Section values keep each line's trailing newline.
        assertEquals("#00 pc 0000e2b4 libx.so\n#01 pc 00001000 liby.so\n", info.get("backtrace"));
        assertEquals("at a.B.c(B.java:1)\n", info.get("java stacktrace"));
        assertEquals("expanded_content\n", info.get("expanded_key_1"));

        // A Java stack passed to parse replaces the file's section and is kept exactly as given,
        // with no newline added.
        assertEquals("at x.Y.z(Y.java:9)", NativeCrashParser.parse(path, "at x.Y.z(Y.java:9)").get("java stacktrace"));
    }

    @Test
    public void unknownTextGivesEmptyMapAndMissingFileThrows() throws IOException {
        assertTrue(NativeCrashParser.parse(write("garbage without form\n"), null).isEmpty());
        // A missing path throws instead of returning an empty map.
        assertThrows(IOException.class, () -> NativeCrashParser.parse(folder.getRoot() + "/none.native.crash", null));
    }
}
