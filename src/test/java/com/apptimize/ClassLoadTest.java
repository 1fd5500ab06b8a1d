/*
 * Loads every class file found in the compiled output directory by its binary name, with
 * initialisation, each on a worker thread with a ten-second limit. The test fails with the whole
 * list of classes that threw or hung.
 */
package com.apptimize;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every class of the package loads: no class initialiser throws or never ends. */
@RunWith(RobolectricTestRunner.class)
public class ClassLoadTest {

    @Test
    public void everyClassOfThePackageLoads() throws Exception {
        File[] files = new File("target/classes/com/apptimize").listFiles();
        List<String> failures = new ArrayList<>();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        int loaded = 0;
        for (File file : files) {
            if (!file.getName().endsWith(".class")) {
                continue;
            }
            // Nested class files such as Outer$Inner.class give binary names that Class.forName
            // accepts.
            String name = "com.apptimize." + file.getName().replace(".class", "");
            Future<?> load = executor.submit(() -> {
                Class.forName(name, true, ClassLoadTest.class.getClassLoader());
                return null;
            });
            try {
                load.get(10, TimeUnit.SECONDS);
                loaded++;
            } catch (TimeoutException e) {
                failures.add(name + ": initialiser never ends");
                // The old thread is still stuck in the hung initialiser, so the next class gets a
                // new executor.
                executor = Executors.newSingleThreadExecutor();
            } catch (Exception e) {
                // get wraps the initialiser's throwable in an ExecutionException, so the cause is
                // the part worth reporting.
                failures.add(name + ": " + e.getCause());
            }
        }
        assertTrue("classes that do not load: " + failures, failures.isEmpty());
        // The count floor keeps the test from passing when only a few classes are found.
        assertTrue(loaded > 200);
    }
}
