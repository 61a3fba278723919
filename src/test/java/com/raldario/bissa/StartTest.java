/*
 * Starts the splash activity, follows it to LoginActivity and checks that the launcher stored the
 * server host and port in Utilitaire before finishing. The test then waits for a log line under
 * tag "date" whose message is not "null", the sign that the time request answered, and prints
 * every visible TextView of the login screen through the recursive show helper.
 */
package com.raldario.bissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldario.Utilitaire;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The launcher finds the server and opens the login screen, which asks the time server. */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensLogin() {
        Splesh_screen splash = Robolectric.buildActivity(Splesh_screen.class).setup().get();
        LoginActivity login = opened(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals("store.example:10000", Utilitaire.host + ":" + Utilitaire.port);
        waitFor(() -> ShadowLog.getLogsForTag("date").stream().anyMatch(l -> !l.msg.equals("null")));
        StringBuilder screen = new StringBuilder();
        show(login.getWindow().getDecorView(), screen);
        System.out.println("Login screen:\n" + screen);
        assertTrue(screen.toString().contains("CONNEXION"));
    }

    /**
     * Depth-first walk that skips a non-visible view together with all its children and writes one
     * line per TextView, Buttons and EditTexts included: class name, text, and the hint in
     * brackets when set.
     */
    static void show(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            out.append(v.getClass().getSimpleName()).append(": ").append(t.getText())
                    .append(t.getHint() == null ? "" : " [" + t.getHint() + "]").append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                show(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
