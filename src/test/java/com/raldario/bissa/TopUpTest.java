/*
 * Checks the TopUp screen after a login: balances and their formatting, number typing that picks
 * an operator and its default offer, the offer screen's result, contact picking, sending with its
 * local refusals and server answers, balance refresh, and the confirmation dialogs. The static
 * helpers text, result and send are shared with PaymentTest; send types a number and amount, taps
 * Envoyer and returns the dialog that result waits for. TopUp.montant and TopUp.productsList are
 * static fields read directly, so they hold whatever the latest TopUp set. Stored rows are read
 * through a new DatabaseHelper each time.
 */
package com.raldario.bissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raldario.bissa.Helper.DatabaseHelper;
import com.raldario.bissa.model.configuration;
import com.raldario.bissa.model.produit;
import com.raldario.bissa.model.topUp;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The top-up screen: offers, contact pick, sending and its answers, balance refresh, the Back and disconnect dialogs. */
public class TopUpTest extends AppTest {

    /**
     * Any argument that is not an Activity is cast to Dialog, so another type throws
     * ClassCastException.
     */
    static String text(Object from, int id) {
        View v = from instanceof Activity ? ((Activity) from).findViewById(id) : ((Dialog) from).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Waits for the result dialog (ViewDialog) of a send. */
    static Dialog result() {
        Dialog[] d = new Dialog[1];
        // The assignment inside the condition keeps the dialog that matched; requiring
        // text_message sets the result dialog apart from others such as a progress dialog.
        waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing()
                && d[0].findViewById(R.id.text_message) != null);
        return d[0];
    }

    static Dialog send(TopUp t, String number, String amount) {
        type(t.getWindow().getDecorView(), R.id.NumeroDeTel, number);
        // montant is a static EditText on TopUp, set directly instead of being looked up in the
        // view tree.
        TopUp.montant.setText(amount);
        t.findViewById(R.id.Envoyer).performClick();
        return result();
    }

    List<topUp> rows() {
        return new DatabaseHelper(app).getAllTopup();
    }

    /**
     * Inserts a space before each group of three digits counted from the end but never at the
     * start: 1234567 gives 1 234 567 and 123 stays 123.
     */
    static String grouped(String n) {
        return n.replaceAll("\\B(?=(\\d{3})+$)", " ");
    }

    @Test
    public void screenShowsBalancesFormatsNumberAndPicksOffer() {
        TopUp t = login("ADMIN", "1234");
        configuration c = new DatabaseHelper(app).get_Configuration(1);
        // Balances are shown grouped with a " DA" suffix.
        assertEquals(grouped(c.getCurrentSolde()) + " DA", text(t, R.id.montantTotale));
        assertEquals(grouped(c.getCurrentCommission()) + " DA", text(t, R.id.montantCommission));
        TextView total = t.findViewById(R.id.montantTotale);
        // The total is drawn in a font whose family name contains DS-DIGIB.
        assertTrue(shadowOf(total.getTypeface()).getFontDescription().getFamilyName().contains("DS-DIGIB"));
        // Each row is typed number, shown number, operator, default offer id, default offer label
        // or null when the offer button is hidden; digits are shown in pairs after the first two,
        // "00" shows as "0", and an unknown prefix gives AUCUN, an empty id and no offer.
        String[][] cases = {{"0555123456", "05 55 12 34 56", "OOREDOO", "11", "Storm"},
                {"0655123456", "06 55 12 34 56", "MOBILIS", "21", "Arsselli"},
                {"0755123456", "07 55 12 34 56", "DJEZZY", "31", "Flexy"},
                {"05551", "05 55 1", "OOREDOO", "11", "Storm"},
                {"0855123456", "08 55 12 34 56", "AUCUN", "", null},
                {"00", "0", "AUCUN", "", null}};
        for (String[] k : cases) {
            type(t.getWindow().getDecorView(), R.id.NumeroDeTel, k[0]);
            assertEquals(k[1], text(t, R.id.NumeroDeTel));
            assertEquals("OPERATEUR : " + k[2], text(t, R.id.operateur));
            assertEquals(k[3], text(t, R.id.offerId));
            View offer = t.findViewById(R.id.choixOffre);
            assertEquals(k[4] == null ? View.GONE : View.VISIBLE, offer.getVisibility());
            if (k[4] != null) {
                assertEquals(k[4], text(t, R.id.choixOffre));
                // Choosing a default offer resets the amount to 0.
                assertEquals("0", TopUp.montant.getText().toString());
            }
        }
        // products without "_" are left out, even two in a row
        DatabaseHelper db = new DatabaseHelper(app);
        db.Add_Produit(new produit(34, "djezzyCarte100", 100, null, "TAUPAP_PRODUCT"));
        db.Add_Produit(new produit(35, "djezzyCarte200", 200, null, "TAUPAP_PRODUCT"));
        type(t.getWindow().getDecorView(), R.id.NumeroDeTel, "0755123456");
        // Typing the number again reloads the list: with the two names lacking "_" added, it still
        // holds 3 entries, each containing "_".
        assertEquals(3, TopUp.productsList.size());
        assertTrue(TopUp.productsList.stream().allMatch(p -> p.getNAME_PRODUIT().contains("_")));
    }

    @Test
    public void chosenOfferComesBackAndFixedAmountLocks() {
        TopUp t = login("ADMIN", "1234");
        type(t.getWindow().getDecorView(), R.id.NumeroDeTel, "0555123456");
        // A fixed-price pass sets its id and amount and disables the amount field; picking the
        // free offer again resets the amount to 0 and enables it.
        pickOffer(t, "tp_ooredoo_rechargement_Pass_500");
        assertEquals("12", text(t, R.id.offerId));
        assertEquals("Pass500", text(t, R.id.choixOffre));
        assertEquals("500", TopUp.montant.getText().toString());
        assertFalse(TopUp.montant.isEnabled());
        pickOffer(t, "tp_ooredoo_rechargement_Storm");
        assertEquals("11", text(t, R.id.offerId));
        assertEquals("0", TopUp.montant.getText().toString());
        assertTrue(TopUp.montant.isEnabled());
        // a new number's free-amount default unlocks the amount again
        pickOffer(t, "tp_ooredoo_rechargement_Pass_500");
        type(t.getWindow().getDecorView(), R.id.NumeroDeTel, "0655123456");
        assertEquals("0", TopUp.montant.getText().toString());
        assertTrue(TopUp.montant.isEnabled());

        // no offer for the number: the offer screen, as the system restores it, opens empty
        type(t.getWindow().getDecorView(), R.id.NumeroDeTel, "0855123456");
        // Built without TopUp's intent, as the system would restore it; OK with no choice does not
        // finish it.
        OperatorOfferActivity offers = Robolectric.buildActivity(OperatorOfferActivity.class).setup().get();
        offers.findViewById(R.id.Ok).performClick();
        assertFalse(offers.isFinishing());
    }

    /**
     * Opens the offer screen with the intent TopUp launched for a result, clicks the radio whose
     * text equals name, taps OK and hands the result back to TopUp; exactly 3 offers are expected,
     * and if no radio matches nothing is clicked.
     */
    void pickOffer(TopUp t, String name) {
        t.findViewById(R.id.choixOffre).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(t).getNextStartedActivityForResult();
        assertEquals(OperatorOfferActivity.class.getName(), asked.intent.getComponent().getClassName());
        OperatorOfferActivity offers = Robolectric.buildActivity(OperatorOfferActivity.class, asked.intent).setup().get();
        ListView list = offers.findViewById(R.id.offerList);
        // populateItems makes the ListView create its rows so getChildCount and getChildAt see
        // them.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView radio = list.getChildAt(i).findViewById(R.id.offerRadio);
            if (radio.getText().toString().equals(name)) {
                radio.performClick();
            }
        }
        offers.findViewById(R.id.Ok).performClick();
        assertTrue(offers.isFinishing());
        shadowOf(t).receiveResult(asked.intent, shadowOf(offers).getResultCode(), shadowOf(offers).getResultIntent());
    }

    /** Stands in for the contacts app: every row is one phone number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * URI, projection, selection and order are ignored: each query returns the same single
         * row.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER, Phone.DISPLAY_NAME});
            c.addRow(new Object[]{"+213 662 11 22 33", "Ami"});
            return c;
        }

        public String getType(Uri u) {
            return Phone.CONTENT_ITEM_TYPE;
        }

        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void pickedContactComesBackFormatted() {
        // Registered under the contacts authority before login so the URI handed back below is
        // resolved by Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        TopUp t = login("ADMIN", "1234");
        t.findViewById(R.id.browseContact).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(t).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        assertEquals(Phone.CONTENT_TYPE, asked.intent.getType());
        Uri contact = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1");
        // The returned number +213 662 11 22 33 is shown as 06 62 11 22 33, and the operator and
        // default offer are detected from it.
        shadowOf(t).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("06 62 11 22 33", text(t, R.id.NumeroDeTel));
        assertEquals("OPERATEUR : MOBILIS", text(t, R.id.operateur));
        assertEquals("21", text(t, R.id.offerId));
    }

    @Test
    public void sendChecksNumberAndAmountThenSucceeds() {
        TopUp t = login("ADMIN", "1234");
        // Each row is number, amount, expected toast; all three are refused before any dialog
        // opens, so the latest dialog stays the one captured before the loop.
        String[][] refused = {{"0555 12", "100", "Veuillez reverifier le numéro de téléphone "},
                {"0555123456", "0", "Veuillez reverifier le solde à envoyer"},
                {"0855123456", "100", "Ce produit n'est pas affecté à ce commerçant"}};
        Dialog none = ShadowDialog.getLatestDialog();
        for (String[] k : refused) {
            type(t.getWindow().getDecorView(), R.id.NumeroDeTel, k[0]);
            TopUp.montant.setText(k[1]);
            t.findViewById(R.id.Envoyer).performClick();
            assertEquals(k[2], ShadowToast.getTextOfLatestToast());
            assertEquals(none, ShadowDialog.getLatestDialog());
        }
        // The stored balance is a string; after a send of 100 it must drop by exactly 100, e.g.
        // 10000 becomes 9900.
        int before = Integer.parseInt(new DatabaseHelper(app).get_Configuration(1).getCurrentSolde());
        Dialog d = send(t, "0555123456", "100");
        assertEquals("SUCCÈS", text(d, R.id.text_header));
        assertEquals("Rechargement de 100 DA vers le 0555123456 effectué", text(d, R.id.text_message));
        topUp row = rows().get(0);
        assertEquals(1, rows().size());
        // The stored status is SUCCES while the header reads SUCCÈS; the row keeps the dialog's
        // message and the default offer 11 as its product.
        assertEquals("SUCCES", row.getStatuTopup());
        assertEquals(text(d, R.id.text_message), row.getREPONSE());
        assertEquals(11, (int) row.getIdProduct());
        String solde = String.valueOf(before - 100);
        assertEquals(solde, new DatabaseHelper(app).get_Configuration(1).getCurrentSolde());
        assertEquals(grouped(solde), text(t, R.id.montantTotale));
        // After a success the number field is reset to "0", whereas the over-balance failure keeps
        // the typed number.
        assertEquals("0", text(t, R.id.NumeroDeTel));
        d.findViewById(R.id.btn_positive).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void overBalanceTopUpIsDroppedWithFailureDialog() {
        // The KIOSQUE account is expected to lack 500 in balance: the send fails, no row is stored
        // and the number stays.
        TopUp t = login("KIOSQUE", "5678");
        Dialog d = send(t, "0555123456", "500");
        assertEquals("ECHÈC", text(d, R.id.text_header));
        assertEquals("Solde insuffisant", text(d, R.id.text_message));
        assertTrue(rows().isEmpty());
        assertEquals("05 55 12 34 56", text(t, R.id.NumeroDeTel));
    }

    @Test
    public void inProgressTopUpIsKeptAndRetried() {
        TopUp t = login("ADMIN", "1234");
        for (int i = 0; i < 2; i++) {
            // The first pass sends; the second waits for the dialog brought back by Réesseyer, and
            // both times the single row stays NON VALIDE, so a retry adds no row.
            Dialog d = i == 0 ? send(t, "0655123456", "100") : result();
            assertEquals("Statut de l'operation", text(d, R.id.text_header));
            assertEquals("Operation en cours de traitement", text(d, R.id.text_message));
            assertEquals("plus-tard", text(d, R.id.btn_negative));
            assertEquals("Réesseyer", text(d, R.id.btn_positive));
            assertEquals(1, rows().size());
            assertEquals("NON VALIDE", rows().get(0).getStatuTopup());
            d.findViewById(R.id.btn_positive).performClick();
        }
    }

    @Test
    public void drawerAndTotalRefreshTheBalance() {
        TopUp t = login("ADMIN", "1234");
        DatabaseHelper db = new DatabaseHelper(app);
        configuration c = db.get_Configuration(1);
        String solde = c.getCurrentSolde();
        for (int i = 0; i < 2; i++) {
            // Lowering the stored balance to 1 makes the refresh visible: both the toast and the
            // stored value must return to the earlier balance.
            c.setCurrentSolde("1");
            db.update_configuration_new(c);
            // Clearing earlier toasts keeps the second pass from being satisfied by the first
            // pass's toast.
            ShadowToast.reset();
            if (i == 0) {
                ListView menu = t.findViewById(R.id.menuOnLine);
                // Menu position 0 refreshes the balance on the first pass; tapping the total does
                // it on the second.
                menu.performItemClick(null, 0, 0);
            } else {
                t.findViewById(R.id.montantTotale).performClick();
            }
            waitForToast("Votre nouveau solde est : " + solde + " DA");
            assertEquals(solde, db.get_Configuration(1).getCurrentSolde());
            assertEquals(grouped(solde) + " DA", text(t, R.id.montantTotale));
        }
    }

    @Test
    public void backAndDisconnectAskFirst() {
        TopUp t = login("ADMIN", "1234");
        t.onBackPressed();
        AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(" Fermer la session", shadowOf(back).getTitle());
        assertEquals("Voulez vous terminer la session ?", shadowOf(back).getMessage());
        assertEquals("Exit", back.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        // The negative button closes the Back dialog without ending the session.
        back.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !back.isShowing());
        ((ListView) t.findViewById(R.id.menuOnLine)).performItemClick(null, 3, 3);
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(" Quitter l'application", shadowOf(quit).getTitle());
        assertEquals("Voulez vous quitter l'application ?", shadowOf(quit).getMessage());
        assertEquals("Se déconnecter", quit.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !quit.isShowing());
        assertFalse(t.isFinishing());
        t.onBackPressed();
        AlertDialog logout = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second Back dialog's negative reads NO; its positive ends the session and returns to
        // the login screen.
        assertEquals("NO", logout.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(t::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
    }
}
