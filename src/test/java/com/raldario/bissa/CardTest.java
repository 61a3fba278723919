/*
 * Drives the drawer dialogs of the top-up screen. drawer clicks a menu row and returns the dialog
 * it shows; send enters a card code and waits for the answer; fill completes the password form.
 * The recharge test rejects bad, unknown and used codes, then finds the first unused card of CARTE
 * and checks the balance both in the database and on screen. The password test checks the length
 * and match rules and a wrong current code, then makes a change that goes back to login and
 * restores the seeded password.
 */
package com.raldario.bissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldario.bissa.Helper.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's recharge card, password and about dialogs. */
public class CardTest extends AppTest {

    static Dialog drawer(TopUp t, int item) {
        ListView menu = t.findViewById(R.id.menuOnLine);
        // performItemClick needs a view for the row, so one is built from the adapter, and the
        // position also serves as the id.
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        return ShadowDialog.getLatestDialog();
    }

    /** Sends a card code and returns the toast of the answer, once the field is cleared. */
    static String send(Dialog d, String card) {
        EditText code = d.findViewById(R.id.cardCode);
        // The count is taken before the click, so an older toast with the same text is not
        // mistaken for the answer.
        int toasts = ShadowToast.shownToastCount();
        code.setText(card);
        d.findViewById(R.id.btn_yes).performClick();
        // Both conditions are needed: the new toast marks the answer, and the emptied field marks
        // that its handling is done.
        waitFor(() -> ShadowToast.shownToastCount() > toasts && code.length() == 0);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void rechargeCard() {
        TopUp t = login("CARTE", "1111");
        Dialog d = drawer(t, 1);
        assertTrue(d instanceof CustomDialogCardCode);
        ((EditText) d.findViewById(R.id.cardCode)).setText("111122223333444");
        // Fifteen digits, one fewer than every other code here, is refused before any request, so
        // the toast is read without waiting.
        d.findViewById(R.id.btn_yes).performClick();
        assertEquals("Format du code non valide", ShadowToast.getTextOfLatestToast());
        assertEquals("Ce code n'éxiste pas", send(d, "9999888877776666"));
        assertEquals("Ce code à déja été utilisé", send(d, "0000111122223333"));
        // A refused code leaves the dialog open for another try.
        assertTrue(d.isShowing());

        // the first of CARTE's cards not used yet by an earlier run
        String[] cards = {"1111222233334444", "5555666677778888", "8765432187654321", "2468135724681357"};
        // amounts[i] is the credit for cards[i]; e.g. if the first card was used by an earlier run
        // and the second one succeeds, i is 1 and the balance grows by 2000.
        int[] amounts = {1000, 2000, 1500, 3000};
        int before = Integer.parseInt(new DatabaseHelper(app).get_Configuration(1).getCurrentSolde());
        int i = 0;
        // Each used card must answer with the used message; once all four are used, i runs past
        // the array and the test ends with ArrayIndexOutOfBoundsException.
        while (!send(d, cards[i]).equals("Votre code à bien été rechargé")) {
            assertEquals("Ce code à déja été utilisé", ShadowToast.getTextOfLatestToast());
            i++;
        }
        int after = before + amounts[i];
        assertEquals(String.valueOf(after), new DatabaseHelper(app).get_Configuration(1).getCurrentSolde());
        // The screen shows the balance with spaces between thousands, e.g. 12,500 becomes 12 500
        // once the default grouping comma is replaced.
        assertEquals(String.format("%,d", after).replace(',', ' '),
                ((TextView) t.findViewById(R.id.montantTotale)).getText().toString());
        assertFalse(d.isShowing());

        // The giftCard button opens the same dialog type, and btn_no closes it without sending
        // anything.
        t.findViewById(R.id.giftCard).performClick();
        d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof CustomDialogCardCode && d.isShowing());
        d.findViewById(R.id.btn_no).performClick();
        assertFalse(d.isShowing());
    }

    static void fill(Dialog d, String old, String pw, String confirm) {
        ((EditText) d.findViewById(R.id.currentCode)).setText(old);
        ((EditText) d.findViewById(R.id.newCode)).setText(pw);
        ((EditText) d.findViewById(R.id.confirmeCode)).setText(confirm);
        d.findViewById(R.id.btn_yes).performClick();
    }

    @Test
    public void changePassword() {
        TopUp t = login("MDP", "4444");
        Dialog d = drawer(t, 2);
        assertTrue(d instanceof CreateTopupPWCustomDialog);
        // A three-digit current code breaks the four-digit rule and is caught with a toast.
        fill(d, "444", "5555", "5555");
        assertEquals("Veuillez vérifier vos informations (le code doit contenir 4 chiffres)",
                ShadowToast.getTextOfLatestToast());
        // A mismatch sets the error on both new-code fields instead of showing a toast.
        fill(d, "4444", "5555", "5556");
        EditText pw = d.findViewById(R.id.newCode);
        assertEquals("Les codes ne sont pas identiques", pw.getError());
        assertEquals("Les codes ne sont pas identiques", ((EditText) d.findViewById(R.id.confirmeCode)).getError());

        // A well-formed but wrong current code clears the field errors; after the refusal, the
        // button stays enabled with its label, ready for a retry.
        fill(d, "0000", "5555", "5555");
        assertNull(pw.getError());
        waitForToast("veillez vérifier vos mots de passe stp!");
        Button yes = d.findViewById(R.id.btn_yes);
        assertTrue(yes.isEnabled());
        assertEquals("changer mdp", yes.getText().toString());

        // The right current code changes the password, finishes the top-up screen and opens login.
        fill(d, "4444", "5555", "5555");
        waitForToast("modification terminé");
        opened(t, LoginActivity.class);
        assertTrue(t.isFinishing());

        // the new password logs in; put the seed's back
        t = login("MDP", "5555");
        // Restores 4444 so that the next run can log in with the seeded password.
        fill(drawer(t, 2), "5555", "4444", "4444");
        opened(t, LoginActivity.class);
    }

    @Test
    public void about() {
        TopUp t = login("ADMIN", "1234");
        // Row 4 opens the about dialog; only the start of the message is checked, which gives the
        // client, device and app details.
        Dialog d = drawer(t, 4);
        assertEquals("À propos", ((TextView) d.findViewById(R.id.text_header)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.text_message)).getText().toString().startsWith(
                "Identifiant du client: 201\nNom du client: Point de vente central\n"
                        + "Identifiant de l'appareil: 101\nVersion de l'app: 2.4\n"));
        d.findViewById(R.id.btn_positive).performClick();
        assertFalse(d.isShowing());
    }
}
