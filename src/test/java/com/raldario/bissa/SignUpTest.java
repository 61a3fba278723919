/*
 * Exercises the sign-up dialog (CustomDialogClass2) opened from the login screen, its
 * existing-account mode switched by signSwitch, the SMS activation dialog (CustomDialogSMS) and
 * the help dialog. Each test sets its own device id in @Before and then builds the login activity;
 * new user names carry System.nanoTime so repeated runs never ask for a name already taken. The
 * static helpers fill TextInputLayout fields, read their errors and send, where send relies on
 * each request showing a ProgressDialog and waits for it to close. The app never shows the SMS
 * code, so the activation test reads it from the log file named by the stubs.log system property.
 */
package com.raldario.bissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, existing account check, activation by SMS code, help. */
public class SignUpTest extends AppTest {

    LoginActivity login;
    /**
     * Unique per test instance, so failed card tries from one test are not counted against
     * another; the help dialog also shows it.
     */
    String id = "t1" + System.nanoTime();

    @Before
    public void loginScreen() {
        // its own device id: the failed card tries are counted by device
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Taps "Créer un compte" on the login screen. */
    CustomDialogClass2 signUp() {
        login.findViewById(R.id.signUp).performClick();
        // The dialog opened by the click is the latest one; the cast fails if another kind of
        // dialog came up.
        return (CustomDialogClass2) ShadowDialog.getLatestDialog();
    }

    static void type(Dialog d, int id, String text) {
        ((TextInputLayout) d.findViewById(id)).getEditText().setText(text);
    }

    static String error(Dialog d, int id) {
        CharSequence e = ((TextInputLayout) d.findViewById(id)).getError();
        // Null when the layout shows no error, otherwise its text.
        return e == null ? null : e.toString();
    }

    /** Taps the dialog's OK button and waits for the request it starts. */
    static void send(Dialog d) {
        d.findViewById(R.id.btn_yes).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        // Every send must show a ProgressDialog first; waiting for it to close is how the helper
        // knows the answer has been handled.
        assertTrue(wait instanceof ProgressDialog);
        waitFor(() -> !wait.isShowing());
    }

    void assertLoginOpened() {
        // Success paths relaunch the login screen, seen here as the next started activity.
        assertEquals(LoginActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpCheckAndActivation() throws Exception {
        String name = "T1NEW" + System.nanoTime();
        CustomDialogClass2 d = signUp();
        type(d, R.id.nom, name);
        type(d, R.id.password, "1234");
        type(d, R.id.passwordConfirmation, "1234");
        type(d, R.id.emailUser, "t1@bissa.dz");
        type(d, R.id.codeCarte, "3141592653589793");
        // A new name and an accepted card code create the user, close the sign-up dialog and open
        // the SMS dialog.
        send(d);
        assertEquals("Utilisateur créé", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        Dialog sms = ShadowDialog.getLatestDialog();
        assertTrue(sms instanceof CustomDialogSMS && sms.isShowing());
        // not activated yet: Cancel (no sign-up dialog handed over), then "J'ai déjà un compte"
        sms.findViewById(R.id.btn_no).performClick();
        assertFalse(sms.isShowing());
        // Cancel opens nothing new, so the closed SMS dialog is still the latest one.
        assertSame(sms, ShadowDialog.getLatestDialog());
        d = signUp();
        // Switches to existing-account mode, where only name and password are asked.
        d.findViewById(R.id.signSwitch).performClick();
        type(d, R.id.nom, name);
        type(d, R.id.password, "1234");
        send(d);
        sms = ShadowDialog.getLatestDialog();
        assertTrue(sms instanceof CustomDialogSMS && sms.isShowing());
        assertFalse(d.isShowing());
        // Opened from the existing-account path, the SMS dialog hides the sign-up dialog and
        // Cancel shows it again, unlike the first Cancel above.
        sms.findViewById(R.id.btn_no).performClick();
        assertTrue(d.isShowing());
        send(d);
        sms = ShadowDialog.getLatestDialog();
        EditText code = sms.findViewById(R.id.smsCode);
        // An empty code is refused before any request: no progress dialog, and the SMS dialog
        // stays the latest.
        sms.findViewById(R.id.btn_yes).performClick();
        assertEquals("Vérifiez le code reçu par SMS", code.getError().toString());
        assertSame(sms, ShadowDialog.getLatestDialog());
        String right = null;
        // The last line starting with "SMS " and the name wins; the substring skips the name plus
        // five characters for "SMS " and the space after the name, so name T1NEW5 and line "SMS
        // T1NEW5 4821" give 4821.
        for (String l : Files.readAllLines(Paths.get(System.getProperty("stubs.log")))) {
            if (l.startsWith("SMS " + name + " ")) {
                right = l.substring(name.length() + 5);
            }
        }
        // A leading 0 makes a wrong code that still reaches the server, which answers Code erroné
        // and leaves the dialog open.
        code.setText("0" + right);
        send(sms);
        assertEquals("Code erroné", code.getError().toString());
        assertTrue(sms.isShowing());
        code.setText(right);
        send(sms);
        assertEquals("Compte activé", ShadowToast.getTextOfLatestToast());
        assertFalse(sms.isShowing());
        assertLoginOpened();
        // the password went in request bodies, so the server's access log doesn't hold it
        assertTrue(Files.readAllLines(Paths.get(System.getProperty("stubs.log"))).stream()
                .noneMatch(l -> l.contains("password=")));
    }

    @Test
    public void signUpFieldChecksAndRefusals() {
        CustomDialogClass2 d = signUp();
        // Each row is field typed, value, field expected to carry the error, message; fields are
        // checked in the order name, password, confirmation, email, card, so each row fixes one
        // field and exposes the next, e.g. after the name KIOSQUE the password error appears.
        Object[][] checks = {{R.id.nom, "", R.id.nom, "Vérifiez votre Nom"},
                {R.id.nom, "KIOSQUE", R.id.password, "Vérifiez votre mdp"},
                {R.id.password, "123", R.id.password, "le mdp doit contenir au moins 4 positions"},
                {R.id.password, "1234", R.id.passwordConfirmation, "les mots de passe ne sont pas idéntiques"},
                {R.id.passwordConfirmation, "1234", R.id.emailUser, "Vérifiez votre Email"},
                {R.id.emailUser, "t1@bissa.dz", R.id.codeCarte, "Vérifiez le code de la carte"}};
        for (Object[] c : checks) {
            type(d, (int) c[0], (String) c[1]);
            d.findViewById(R.id.btn_yes).performClick();
            assertEquals(c[3], error(d, (int) c[2]));
            // A failed check keeps the same dialog and starts no request.
            assertSame(d, ShadowDialog.getLatestDialog());
        }
        type(d, R.id.codeCarte, "9999999999999999");
        // KIOSQUE is an existing account, so the server refuses the name before anything else.
        send(d);
        assertEquals("veuillez essayer avec un autre nom SVP! :(", ShadowToast.getTextOfLatestToast());
        type(d, R.id.nom, "T1X" + System.nanoTime());
        type(d, R.id.codeCarte, "0000111122223333");
        send(d);
        assertEquals("Cette carte à été consommée", ShadowToast.getTextOfLatestToast());
        type(d, R.id.codeCarte, "9999999999999999");
        // Two card-code errors come back on the field, then the next send gets the max-tries toast
        // while the dialog stays open.
        for (int i = 0; i < 2; i++) {
            send(d);
            assertEquals("Erreur dans le code de la carte", error(d, R.id.codeCarte));
        }
        send(d);
        assertEquals("vous avez dépassé le nombre max d'éssais", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
    }

    @Test
    public void existingAccount() {
        CustomDialogClass2 d = signUp();
        d.findViewById(R.id.signSwitch).performClick();
        // In existing-account mode email, card and confirmation are hidden.
        for (int f : new int[]{R.id.emailUser, R.id.codeCarte, R.id.passwordConfirmation}) {
            assertEquals(View.GONE, d.findViewById(f).getVisibility());
        }
        d.findViewById(R.id.btn_yes).performClick();
        assertEquals("Vérifiez votre Nom", error(d, R.id.nom));
        type(d, R.id.nom, "KIOSQUE");
        d.findViewById(R.id.btn_yes).performClick();
        assertEquals("Vérifiez votre prénom", error(d, R.id.password));
        assertSame(d, ShadowDialog.getLatestDialog());
        type(d, R.id.password, "0000");
        send(d);
        assertEquals("vos informations n'existent pas", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        // Unknown credentials close the dialog and open a new sign-up dialog instead of keeping
        // the old one.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof CustomDialogClass2 && again.isShowing());
        assertNotSame(d, again);
        again.findViewById(R.id.signSwitch).performClick();
        type(again, R.id.nom, "KIOSQUE");
        type(again, R.id.password, "5678");
        send(again);
        // An already activated account skips SMS and goes back to the login screen.
        assertEquals("votre compte est déja activé", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isShowing());
        assertLoginOpened();
    }

    @Test
    public void helpShowsSupportNumbersAndDeviceId() {
        signUp().findViewById(R.id.buttonHelp).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals("INFO", ((TextView) help.findViewById(R.id.text_header)).getText().toString());
        String text = ((TextView) help.findViewById(R.id.text_message)).getText().toString();
        // The help text must hold each support number and the device id quoted with the BSA
        // suffix.
        for (String s : new String[]{"0500.00.00.01", "0500.00.00.02", "0500.00.00.03", "'" + id + "BSA'"}) {
            assertTrue(text, text.contains(s));
        }
        help.findViewById(R.id.btn_positive).performClick();
        assertFalse(help.isShowing());
    }
}
