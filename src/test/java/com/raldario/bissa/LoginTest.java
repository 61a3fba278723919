/*
 * Drives LoginActivity under Robolectric: each test builds the activity fresh, fills the user and
 * password fields, taps the sign-in button and checks either what the login stored or the error
 * text placed on a field. Refused logins go through attempt, which waits for the password field to
 * carry an error because the answer arrives after the click returns. A successful login is checked
 * through the next started activity and through a new DatabaseHelper reading the account,
 * configuration, session and products. noNetworkOrNoServer changes the shared Utilitaire.port and
 * puts it back in a finally block so later tests still reach the server.
 */
package com.raldario.bissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;

import com.raldario.Utilitaire;
import com.raldario.bissa.Helper.DatabaseHelper;
import com.raldario.bissa.model.configuration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, and the Back dialog of the login screen. */
public class LoginTest extends AppTest {

    /**
     * Set by each test before field or attempt is called; both read views from it and fail with a
     * NullPointerException if the activity was not built first.
     */
    LoginActivity login;

    EditText field(int id) {
        return login.findViewById(id);
    }

    /** Types user and password, taps CONNEXION and waits for the password field's error. */
    String attempt(String user, String password) {
        field(R.id.email).setText(user);
        field(R.id.password).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        // Polling for a non-null error is what makes the read below possible; right after the
        // click the error is still null and toString would throw.
        waitFor(() -> field(R.id.password).getError() != null);
        return field(R.id.password).getError().toString();
    }

    @Test
    public void loginStoresAccountAndOpensTopUp() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // clicks are handled.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        field(R.id.email).setText("ADMIN");
        field(R.id.password).setText("1234");
        login.findViewById(R.id.sign_in_button).performClick();
        // Finishing the login screen marks the end of the successful flow; only after that are the
        // started activity and the database contents checked.
        waitFor(login::isFinishing);
        assertEquals(TopUp.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        DatabaseHelper db = new DatabaseHelper(app);
        // The list's string form proves exactly one stored user, the one just typed.
        assertEquals("[ADMIN]", db.getAllUsers().toString());
        // Configuration row 1 holds the terminal, merchant and user ids and the vendor name that
        // came back with the login.
        configuration conf = db.get_Configuration(1);
        assertEquals(101, conf.getID_TPE());
        assertEquals(201, conf.getID_COMMERCANT());
        assertEquals(1, conf.getIdUser());
        assertEquals("Point de vente central", conf.getName_vendor());
        // The session token is checked only by its length of 32 characters.
        assertEquals(32, db.getAllSessions().get(0).getTOKEN().length());
        // These product checks show that the product table was filled as part of the same login.
        assertEquals("tp_djezzy_rechargement_Hadra_200", db.get_Produit(32).getNAME_PRODUIT());
        assertEquals(200, (int) db.get_Produit(32).getMONTANT());
        assertEquals(2, db.getProductsByName("mobilis", "TAUPAP_PRODUCT").size());
    }

    @Test
    public void fieldChecksSendNothing() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each row is user, password, expected password error, expected email error, with null
        // meaning no error; the last row has a valid password, so only the email field is flagged.
        String[][] cases = {{"ADMIN", "", "Ce champ est obligatoire", null},
                {"ADMIN", "123", "Mot de passe trop court", null},
                {"", "1234", null, "Ce champ est obligatoire"}};
        for (String[] c : cases) {
            field(R.id.email).setText(c[0]);
            field(R.id.password).setText(c[1]);
            login.findViewById(R.id.sign_in_button).performClick();
            // getError is tested for null before toString so rows that expect no error don't
            // throw.
            assertEquals(c[2], field(R.id.password).getError() == null ? null : field(R.id.password).getError().toString());
            assertEquals(c[3], field(R.id.email).getError() == null ? null : field(R.id.email).getError().toString());
            // A refused check leaves the button label at CONNEXION.
            assertEquals("CONNEXION", ((Button) login.findViewById(R.id.sign_in_button)).getText().toString());
        }
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void refusedLogins() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A wrong password and the account "attente" give the same field error and differ only by
        // the support toast, which appears for the second one alone.
        assertEquals("erreur d'authentification", attempt("ADMIN", "9999"));
        assertFalse(ShadowToast.showedToast("Veillez contacter le support technique"));
        assertEquals("erreur d'authentification", attempt("attente", "4321"));
        assertTrue(ShadowToast.showedToast("Veillez contacter le support technique"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noNetworkOrNoServer() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Utilitaire.port is static and shared by the whole run, so it is saved here and restored
        // in finally even when the assertion fails.
        String port = Utilitaire.port;
        try {
            // With the port set to 1 the request cannot reach the server and the screen is
            // expected to report it as unavailable.
            Utilitaire.port = "1";
            assertEquals("serveur non disponible", attempt("ADMIN", "1234"));
        } finally {
            Utilitaire.port = port;
        }
        // Clearing the active network gives a different message from the unreachable server above:
        // the app sees no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("erreur de connexion", attempt("ADMIN", "1234"));
        // After the failure the button is back to CONNEXION and the activity stays open.
        assertEquals("CONNEXION", ((Button) login.findViewById(R.id.sign_in_button)).getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void backAsksToQuit() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Back on the login screen only shows a confirmation dialog; the activity must still be
        // running afterwards.
        login.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The leading space in the title is part of the expected text.
        assertEquals(" Exit", shadowOf(dialog).getTitle().toString());
        assertEquals("voulez vous quitté l'application ?", shadowOf(dialog).getMessage().toString());
        assertEquals("Quitté", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(login.isFinishing());
    }
}
