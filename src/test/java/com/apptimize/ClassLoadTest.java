/*
 * Loads and initializes every class compiled next to ExperimentEngine, counting the successes and
 * collecting each failure with its throwable, so a broken static initializer shows up by class
 * name in the failure list.
 */
package com.apptimize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every class of the SDK loads: the hidden-string tables (empty entries) pass their decoders. */
@RunWith(RobolectricTestRunner.class)
public class ClassLoadTest {

    @Test
    public void everyClassInitializes() throws Exception {
        // The directory is found from ExperimentEngine's own class file, so this only works while
        // the classes sit in a directory on disk rather than inside a jar.
        File dir = new File(ExperimentEngine.class.getResource("ExperimentEngine.class").toURI()).getParentFile();
        String[] names = dir.list();
        List<String> failed = new ArrayList<String>();
        int loaded = 0;
        for (String name : names) {
            if (!name.endsWith(".class")) {
                continue;
            }
            String className = "com.apptimize." + name.substring(0, name.length() - ".class".length());
            try {
                // Passing true runs each static initializer. Nested classes appear as Outer$Inner
                // files and load under that binary name.
                Class.forName(className, true, ExperimentEngine.class.getClassLoader());
                loaded++;
            } catch (Throwable e) {
                failed.add(className + ": " + e);
            }
        }
        // The lower bound catches a wrong directory or a filter that silently skipped everything.
        assertTrue(loaded > 400);
        // Comparing against an empty list puts every failed class name into the assertion message.
        assertEquals(new ArrayList<String>(), failed);
    }
}
