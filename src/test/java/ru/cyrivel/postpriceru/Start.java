package ru.cyrivel.postpriceru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import priceserver.PriceServer;

/**
 * Starts the app in Robolectric, its host, as Android does: the manifest's launcher activity in
 * the AppMetrica application, pointed at the price server stand-in of stubs/ through the api.russia
 * and api.international settings. Prints each view that the screen shows with its id and text.
 * Not a test, and not run by a plain `mvn test`: the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        startPriceServer();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(activity.findViewById(android.R.id.content), activity.getResources());
    }

    /** Starts the price server stand-in on a free port and points both settings at it. */
    static HttpServer startPriceServer() throws IOException {
        HttpServer server = PriceServer.start(0);
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("api.russia", address + PriceServer.RUSSIA_PATH);
        System.setProperty("api.international", address + PriceServer.INTERNATIONAL_PATH);
        return server;
    }

    private static void print(View view, Resources resources) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
            System.out.println(resources.getResourceEntryName(view.getId()) + ": " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), resources);
            }
        }
    }
}
