/*
 * Checks that load.entry loads the native library: after two calls, which also shows a repeated
 * call does not throw, the process's memory map lists a file ending in lib__40ff__.so.
 */
package util001.framework;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

public class LoadTest {
    @Test
    public void entryLoadsTheNativeLibrary() throws Exception {
        load.entry();
        load.entry();
        assertTrue(Files.readAllLines(Paths.get("/proc/self/maps")).stream().anyMatch(line -> line.endsWith("/lib__40ff__.so")));
    }
}
