package dalnetia.hanbiro.activity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.CloudDiskServer;

/**
 * The start (README): the app on Robolectric as the phone, from the launcher, against the server
 * stand-in, logging in with its account through the login screen. Each screen reached is saved
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        CloudDiskServer server = CloudDiskServer.start();
        Phone.setUp();
        Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
        LoginActivity login = (LoginActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();
        Phone.login(login, server.domain(), "alice", "secret1");
        Phone.savePng(login, "1-login");
        Phone.savePng(Phone.home(login), "2-home");
        System.out.println("Logged in as alice on " + server.domain() + "; screens in target/screens/");
    }
}
