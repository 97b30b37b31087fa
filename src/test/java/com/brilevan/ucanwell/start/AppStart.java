package com.brilevan.ucanwell.start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import cloudstub.CloudServer;

/**
 * The start: runs the app in Robolectric from the manifest's launcher, with the cloud stand-in and
 * the MQTT broker up,
 * prints each screen it reaches and takes typed actions on standard input, one a line:
 * tap ID (or the text shown), type ID TEXT, back, wait SECONDS, xiaobai (a XiaoBai patch pairs from the
 * QR on the screen), screen, quit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.out.println("MQTT broker at " + LocalBroker.start());
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.println("cloud stand-in at " + CloudServer.start(0));
        AppDriver app = new AppDriver();
        app.launch();
        System.out.print(app.describe());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split(" ", 3);
            try {
                switch (w[0]) {
                    case "tap": app.tap(w[1]); break;
                    case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "back": app.back(); break;
                    case "xiaobai": app.xiaobai(); break;
                    case "wait": app.waitSeconds(Double.parseDouble(w[1])); break;
                    case "screen": case "": break;
                    case "quit": CloudServer.stop(); return;
                    default: System.out.println("commands: tap ID, type ID TEXT, back, wait SECONDS, xiaobai, screen, quit"); continue;
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            System.out.print(app.describe());
        }
        CloudServer.stop();
    }
}
