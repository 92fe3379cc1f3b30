/*
 * Drives the SDK end to end inside a Robolectric test. It starts a local server and calls setup
 * with that server's URL, then waits for the controller to appear and for the first configuration
 * request. It then runs a code-block test, reads an integer variable, records an event and a
 * metric, and prints the results next to what the server received. The main looper is idled by
 * hand because Robolectric runs posted main-thread work only when told to.
 */
package com.apptimize.example;

import android.app.Application;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.EventData;
import com.apptimize.ExperimentController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Properties;

import server.ServerStub;

/**
 * An app's part, run under Robolectric: it starts the SDK against the server stand-in, runs a
 * code-block test, reads a variable, tracks an event and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The app's code-block test: the baseline is today's checkout, each variant a public method. */
    public static class CheckoutTest implements ApptimizeTest {
        /**
         * Set by whichever of baseline or variant1 runs; if neither runs it stays null and prints
         * as null.
         */
        String shown;

        @Override
        public void baseline() {
            shown = "one-page checkout";
        }

        public void variant1() {
            shown = "two-step checkout";
        }
    }

    @Test
    public void run() throws Exception {
        // The finally block always stops the server, so a failed wait or a throwing call does not
        // leave it running.
        ServerStub server = ServerStub.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Properties properties = new Properties();
            // the server URL; the SDK's property names are hidden, so it stands under the empty key
            properties.setProperty("", server.url());
            Apptimize.setup(app, "example-app-key", null, properties);
            // the SDK starts on its own thread; the app's main thread keeps running meanwhile
            for (int i = 0; i < 200 && Apptimize.instance == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            ExperimentController sdk = Apptimize.instance;
            // and downloads its configuration from the server in the background
            for (int i = 0; i < 200 && server.gets().isEmpty(); i++) {
                Thread.sleep(25);
            }

            CheckoutTest checkout = new CheckoutTest();
            sdk.runTest("checkout", checkout);
            ApptimizeVar<Integer> price = ApptimizeVar.createInteger("price", 100);
            // The value read here is reused as the revenue metric, so both printouts show the same
            // number.
            int shownPrice = price.value();
            sdk.recordEvent("purchase", EventData.CUSTOM, null);
            sdk.recordMetric("revenue", shownPrice);
            // Runs main-thread work that the calls above may have posted, before the results are
            // printed.
            ShadowLooper.idleMainLooper();

            System.out.println("checkout shown:   " + checkout.shown);
            System.out.println("price:            " + shownPrice);
            System.out.println("tests of user:    " + sdk.getTestInfos().keySet());
            System.out.println("server got GETs:  " + server.gets());
            System.out.println("server uploads:   " + server.uploads());
            System.out.println("server messages:  " + server.messages());
        } finally {
            server.stop();
        }
    }
}
