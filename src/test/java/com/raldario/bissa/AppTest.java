/*
 * Serves as the base for the Robolectric tests. Before each test it grants phone-state and contact
 * permissions and sets a device id. Its static helpers pump the main looper until a condition
 * holds, catch the activity a screen starts, type into fields and wait for a toast. login chains
 * them: it builds LoginActivity, fills and clicks sign in, then waits until TopUp is started and
 * returns it built.
 */
package com.raldario.bissa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs the app in Robolectric against the backend stand-in (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set again before each test; subclasses use it for system services, broadcasts and
     * DatabaseHelper.
     */
    protected Application app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Slot 0 gets a fixed device id so that the app reads the same value on every run.
        shadowOf(tm).setDeviceId(0, "356938035643809");
    }

    /** Lets the background tasks and the main looper run until done holds. */
    public static void waitFor(BooleanSupplier done) {
        // Sixty seconds in all; the condition is checked before the deadline assert, so a
        // condition met on the last pass still succeeds.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling runs the work queued on the main thread, such as results posted back by
            // background tasks, before done is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep lets background threads make progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for `from` to start an activity of class cls, and opens it. */
    public static <T extends Activity> T opened(Activity from, Class<T> cls) {
        // A one-element array lets the lambda record the intent, since captured locals must be
        // effectively final.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so intents for other classes
            // are dropped while waiting.
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(cls.getName())) {
                started[0] = i;
            }
            return started[0] != null;
        });
        // setup takes the new activity through create, start and resume with the caught intent.
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void waitForToast(String text) {
        // Only the latest toast is compared, so a matching toast followed by another one does not
        // count.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in through the login screen and returns the top-up screen it opens. */
    public TopUp login(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.getWindow().getDecorView(), R.id.email, user);
        type(login.getWindow().getDecorView(), R.id.password, password);
        login.findViewById(R.id.sign_in_button).performClick();
        return opened(login, TopUp.class);
    }
}
