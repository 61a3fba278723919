/*
 * Logs in as an account whose recharge leaves an unvalidated payment (Versement), then checks that
 * sending a top-up is refused while that payment is NOT_OK. The flow is a recharge through the
 * gift-card dialog, a refused send showing VALIDATION REQUISE, the payment chooser kept in
 * TopUp.dialog, validation through its neutral and positive buttons, and finally a send that
 * succeeds. send and text come from TopUpTest.
 */
package com.raldario.bissa;

import static com.raldario.bissa.TopUpTest.send;
import static com.raldario.bissa.TopUpTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.raldario.bissa.Helper.DatabaseHelper;
import com.raldario.bissa.model.Versement;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A recharge card's payment must be validated before the next top-up goes out. */
public class PaymentTest extends AppTest {

    @Test
    public void pendingPaymentBlocksSendingUntilValidated() {
        TopUp t = login("PAIEMENT", "2222");
        t.findViewById(R.id.giftCard).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        type(card.getWindow().getDecorView(), R.id.cardCode, "9999000011112222");
        card.findViewById(R.id.btn_yes).performClick();
        // The recharge must finish before sending, since the pending payment it creates is what
        // blocks the send.
        waitForToast("Votre code à bien été rechargé");

        Dialog d = send(t, "0555123456", "100");
        assertEquals("VALIDATION REQUISE", text(d, R.id.text_header));
        assertEquals("vous avez quelques versements non validés! veuillez les valider d'abord", text(d, R.id.text_message));
        DatabaseHelper db = new DatabaseHelper(app);
        // The refused send left no top-up row.
        assertTrue(db.getAllTopup().isEmpty());
        List<Versement> pending = db.Get_VersementByStatus("NOT_OK");
        assertEquals(1, pending.size());
        // The amount is stored as a string.
        assertEquals("5000", pending.get(0).getAmount());
        d.findViewById(R.id.btn_positive).performClick();
        // TopUp keeps its latest AlertDialog in the field dialog; the chooser lists each pending
        // payment as its amount with a "d" suffix in brackets, followed by its date.
        AlertDialog choose = t.dialog;
        assertTrue(choose.isShowing());
        assertEquals("[5000d] " + pending.get(0).getDate(), choose.getListView().getItemAtPosition(0));
        // The negative button closes the chooser and leaves the payment pending, so the next send
        // reopens it.
        choose.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(choose.isShowing());

        t.findViewById(R.id.Envoyer).performClick();
        AlertDialog again = t.dialog;
        // With a payment still pending, Envoyer opens the chooser directly and it is the latest
        // dialog shown.
        assertEquals(again, ShadowDialog.getLatestDialog());
        waitFor(again::isShowing);
        // After the neutral tap its label reads AUCUNE; the positive tap then validates, moving
        // the payment from NOT_OK to OK.
        again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("AUCUNE", again.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("validation(s) terminée(s) ");
        assertEquals("OK", db.Get_VersementByStatus("OK").get(0).getStatus());
        assertTrue(db.Get_VersementByStatus("NOT_OK").isEmpty());

        // With no pending payment left, the same send as before succeeds.
        assertEquals("SUCCÈS", text(send(t, "0555123456", "100"), R.id.text_header));
    }
}
