/*
 * Runs the app as an interactive session, driven by typed commands. main starts the MQTT broker,
 * then has JUnit run the single test run under Robolectric. run brings up the cloud server and the
 * simulated plug, and links the plug to the broker through the dtcloud.mqtt_broker property that
 * LocalBroker.start set. It then fakes the phone's Wi-Fi, location, accelerometer, storage and
 * media store, launches the app through AppDriver, and loops reading commands until quit or end of
 * input.
 */
package com.brilevan.ucanwell.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import cloudstub.CloudServer;
import standin.wifiplug.SimulatedSmartPlug;

/**
 * The start: runs the app in Robolectric from the manifest's launcher, with the cloud stand-in, the
 * MQTT broker and the simulated Wi-Fi plug up, the phone on a Wi-Fi network, with a network location, an
 * accelerometer and a photo in its gallery;
 * prints each screen it reaches and takes typed actions on standard input, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) throws Exception {
        // Set before JUnitCore builds the Robolectric runner, so the runner sees it when it
        // starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // This must come before runClasses, because run reads the broker URL from the system
        // property that start sets.
        System.out.println("MQTT broker at " + LocalBroker.start());
        // Only the test method runs inside Robolectric's Android sandbox; main itself runs outside
        // it.
        Result result = JUnitCore.runClasses(AppStart.class);
        // No JUnit reporter is attached, so failures would otherwise be silent.
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        // The exit status is 0 only if run passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.println("cloud stand-in at " + CloudServer.start(0));
        SimulatedSmartPlug plug = new SimulatedSmartPlug("5ccf7f000001", 1101);
        // A plug that fails to start is reported, and the session goes on without it.
        try {
            plug.joinNetwork("home");
            plug.start();
            // The broker URL is the one LocalBroker.start stored as a system property in main.
            plug.connectBroker(System.getProperty("dtcloud.mqtt_broker"));
            System.out.println("Wi-Fi plug 5ccf7f000001 (智能插座) on 127.0.0.1, Wi-Fi network home");
        } catch (Exception e) {
            System.out.println("! the Wi-Fi plug is not up: " + e);
        }
        AppDriver app = new AppDriver();
        // The phone joins the same network name the plug joined, "home".
        app.wifi("home");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(22.54);
        here.setLongitude(114.06);
        // The network provider is enabled before the fix at latitude 22.54, longitude 114.06 is
        // simulated.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        // the phone's accelerometer, its storage, and a photo in its gallery
        Context phone = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) phone.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The media provider is registered under authority "media" before the photo is added and
        // the app is launched.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        app.photo(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_0001.jpg"));
        app.launch();
        System.out.print(app.describe());
        // Input is read as UTF-8 so that typed Chinese labels match the text on screen.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        // At end of input the loop exits and falls through to the cleanup below.
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split(" ", 3);
            // Everything after the command, inner spaces kept, for the commands that take a single
            // argument.
            String rest = line.trim().substring(w[0].length()).trim();
            try {
                switch (w[0]) {
                    case "tap": app.tap(rest); break;
                    // "type ID" with no text types the empty string.
                    case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "hold": app.hold(rest); break;
                    case "swipe": app.swipe(w[1], Float.parseFloat(w[2].split(" ")[0]), Float.parseFloat(w[2].split(" ")[1])); break;
                    case "scan": app.scan(rest); break;
                    case "js":
                        for (String answer : app.js(w[1])) {
                            System.out.println("-- page got: " + answer);
                        }
                        break;
                    case "wifi": app.wifi(rest); break;
                    case "shake":
                        for (String answer : app.shake()) {
                            System.out.println("-- page got: " + answer);
                        }
                        break;
                    case "restart": app.restart(); break;
                    case "back": app.back(); break;
                    case "xiaobai": app.xiaobai(); break;
                    case "sensor": app.sensor(rest); break;
                    case "wait": app.waitSeconds(Double.parseDouble(w[1])); break;
                    // These do nothing here; the loop still prints the screen below.
                    case "screen": case "": break;
                    // Returns at once, so it stops the plug and cloud itself instead of reaching
                    // the cleanup after the loop.
                    case "quit": plug.stop(); CloudServer.stop(); return;
                    // continue skips the screen printout after the help text.
                    default: System.out.println("commands: tap ID, hold ID, swipe ID DX DY, type ID TEXT, back, wait SECONDS,"
                            + " scan TEXT, js QUERY, wifi SSID, xiaobai, sensor NAME, shake, restart, screen, quit (ID: a view id or the text shown, ID@N the N-th in sight)"); continue;
                }
            } catch (Exception e) {
                // Any failed command is printed, and the loop keeps reading.
                System.out.println("! " + e);
            }
            // The current screen is printed after every handled command.
            System.out.print(app.describe());
        }
        plug.stop();
        CloudServer.stop();
    }
}
