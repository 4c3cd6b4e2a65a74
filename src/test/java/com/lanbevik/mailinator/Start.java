/*
 * Launches MainActivity once under Robolectric against a local MailinatorServer on a free port. It
 * then prints the activity's class name, its title and the API address so that startup can be
 * checked by hand, and stops the server.
 */
package com.lanbevik.mailinator;

import com.mailinator.server.MailinatorServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app in its host, Robolectric, against the stand-in Mailinator server serving
 * stubs/mail.json: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = MailinatorServer.start(0, new File("stubs/mail.json"));
        String api = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        // Must be set before the activity is built, because Mailinator.get reads this property on
        // each request.
        System.setProperty("mailinator.api", api);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Showing " + activity.getClass().getSimpleName() + " \""
                + activity.getTitle() + "\"; stand-in Mailinator server at " + api);
        server.stop(0);
    }
}
