/*
 * Exercises the history screen of HISTO. history opens it from the top-up screen and checks that
 * the top-up screen finishes. press clicks a row's resend button and waits for the final dialog,
 * skipping progress dialogs. One test sends a real top-up, adds 25 local rows, and checks paging
 * by ten, status filtering, phone search and a pull-to-refresh that replaces the local rows with
 * the server's. The others check what each status's button does, and that a session ended by
 * another login leads back to login.
 */
package com.raldario.bissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.raldario.bissa.Helper.DatabaseHelper;
import com.raldario.bissa.model.topUp;
import com.raldario.bissa.tools.HTTP_process;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The top-up history of HISTO, its paging, filters, refresh and row buttons. */
public class HistoryTest extends AppTest {

    @Before
    public void firstPage() {
        // limitFactor is static and outlives activities, so it is reset before each test to give
        // the first page of ten rows that the asserts expect.
        TopUpHistory.limitFactor = 1;
    }

    static TopUpHistory history(TopUp t) {
        t.findViewById(R.id.historique).performClick();
        TopUpHistory h = opened(t, TopUpHistory.class);
        assertTrue(t.isFinishing());
        return h;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void historyPagesFiltersAndRefreshes() throws Exception {
        TopUp t = login("HISTO", "3333");
        // one top-up the server knows, then 25 local rows
        type(t.getWindow().getDecorView(), R.id.NumeroDeTel, "0770000017");
        type(t.getWindow().getDecorView(), R.id.Montant, "50");
        t.findViewById(R.id.Envoyer).performClick();
        DatabaseHelper db = new DatabaseHelper(app);
        // Waits for the sent top-up to be stored as SUCCES before any local rows are added.
        waitFor(() -> db.getTopupByStatu("SUCCES").size() == 1);
        for (int i = 0; i < 25; i++) {
            // Even i gives ECHEC and odd i gives SUCCES, so i from 0 to 24 yields 13 ECHEC and 12
            // SUCCES; phones run from 0550000100 to 0550000124.
            db.addTopup(new topUp(0, 31, 100 + i, "2024-01-01", i % 2 == 0 ? "ECHEC" : "SUCCES",
                    "0550000" + (100 + i), "", i));
        }
        TopUpHistory h = history(t);
        waitFor(() -> h.adapter.getCount() == 10);
        View first = h.adapter.getView(0, null, h.listView);
        // The row added last, i = 24, is shown first.
        assertEquals("Tel :0550000124", text(first, R.id.NumTel));
        assertEquals("Montant : 124 DA", text(first, R.id.montant));

        // Load more adds a second page of ten.
        TopUpHistory.btnLoadMore.performClick();
        waitFor(() -> h.adapter.getCount() == 20);
        // Position 2 is ECHEC; filtering leaves the 13 local ECHEC rows, since the sent top-up is
        // SUCCES.
        h.spinner.setSelection(2);
        waitFor(() -> h.adapter.getCount() == 13);
        assertEquals("ECHEC", h.spinner.getSelectedItem());
        assertTrue(h.topupListe.stream().allMatch(r -> r.getStatuTopup().equals("ECHEC")));
        // Search narrows the loaded list at once, with no wait; 0550000112 is i = 12, which is
        // even and so ECHEC.
        h.search.setText("0550000112");
        assertEquals(1, h.adapter.getCount());
        assertEquals("Statut : ECHEC", text(h.adapter.getView(0, null, h.listView), R.id.statu));

        // pull-to-refresh: the server's rows replace the local ones
        h.search.setText("");
        h.spinner.setSelection(0);
        SwipeRefreshLayout swipe = TopUpHistory.swipeContainer;
        // The refresh listener is private, so reflection fetches it to run the same callback a
        // pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true); // as the pull does
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The screen clears refreshing when the reload ends.
        waitFor(() -> !swipe.isRefreshing());
        List<topUp> rows = db.getAllTopup();
        waitFor(() -> h.adapter.getCount() == Math.min(10, rows.size()));
        // No local 055 rows survive, and no phone number contains a space.
        assertTrue(rows.stream().noneMatch(r -> r.getPhoneNumber().matches("055.*|.* .*")));
        assertTrue(rows.stream().anyMatch(r -> r.getPhoneNumber().equals("0770000017")
                && r.getStatuTopup().equals("SUCCES") && r.getAmount() == 50));
        // The refresh resets paging to one even after load more.
        assertEquals(1, TopUpHistory.limitFactor);

        h.onBackPressed();
        opened(h, TopUp.class);
        assertTrue(h.isFinishing());
    }

    /** Presses a row's button and returns the dialog it ends on. */
    static Dialog press(TopUpHistory h, int row) {
        // The dialog that was latest before the click, so the wait ignores a dialog that is
        // already open.
        Dialog before = ShadowDialog.getLatestDialog();
        h.adapter.getView(row, null, h.listView).findViewById(R.id.resendTopup).performClick();
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Progress dialogs shown while the resend runs are skipped; the wait ends on the first
            // other dialog that is showing.
            return d != before && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void historyRowButtons() {
        TopUp t = login("HISTO", "3333");
        int id = (int) (System.currentTimeMillis() / 1000); // new to the server at each run
        DatabaseHelper db = new DatabaseHelper(app);
        db.addTopup(new topUp(0, 31, 50, "d", "SANS REPONSE", "0770000018", "", id));
        db.addTopup(new topUp(0, 21, 50, "d", "NON VALIDE", "0660000018", "", id + 1));
        db.addTopup(new topUp(0, 31, 50, "d", "SUCCES", "0770000019", "Rechargement fait", 1));
        db.addTopup(new topUp(0, 31, 50, "d", "ECHEC", "0770000020", "Solde insuffisant", 2));
        TopUpHistory h = history(t);

        // Rows appear in reverse order of insertion: index 0 is ECHEC, 1 SUCCES, 2 NON VALIDE and
        // 3 SANS REPONSE. Settled rows only show their stored status and response.
        View d = press(h, 0).getWindow().getDecorView();
        assertEquals("ECHEC", text(d, R.id.text_header));
        assertEquals("Solde insuffisant", text(d, R.id.text_message));
        d = press(h, 1).getWindow().getDecorView();
        assertEquals("SUCCES", text(d, R.id.text_header));
        assertEquals("Rechargement fait", text(d, R.id.text_message));

        // SANS REPONSE: resent, done by the operator at once
        d = press(h, 3).getWindow().getDecorView();
        String done = "Rechargement de 50 DA vers le 0770000018 effectué";
        assertEquals("SUCCÈS", text(d, R.id.text_header));
        assertEquals(done, text(d, R.id.text_message));
        // Local id 1 is the SANS REPONSE row, the first one added.
        topUp row = db.getTopupById(1);
        assertEquals("SUCCES", row.getStatuTopup());
        assertEquals(done, row.getREPONSE());
        // The list row at the same position now shows the new status.
        assertEquals("Statut : SUCCES", text(h.adapter.getView(3, null, h.listView), R.id.statu));

        // NON VALIDE: resent, still in progress at MOBILIS, a retry is offered
        d = press(h, 2).getWindow().getDecorView();
        assertEquals("Operation en cours de traitement", text(d, R.id.text_message));
        // A retry is offered because the status stays NON VALIDE, even though the response text is
        // updated.
        assertEquals("Réesseyer", text(d, R.id.btn_positive));
        row = db.getTopupById(2);
        assertEquals("NON VALIDE", row.getStatuTopup());
        assertEquals("Rechargement de 50 DA vers le 0660000018 effectué", row.getREPONSE());
    }

    @Test
    public void resendOnAnEndedSessionOpensLogin() {
        TopUp t = login("HISTO", "3333");
        new DatabaseHelper(app).addTopup(new topUp(0, 21, 50, "d", "NON VALIDE", "0660000021", "", 7));
        TopUpHistory h = history(t);
        // HISTO logs in on another terminal, which ends this session
        new HTTP_process().getURL("https://store.example:10000/front/authentication",
                "{\"username\":\"HISTO\",\"password\":\"3333\",\"appName\":\"bissa\"}");
        // The resend meets the ended session, shows a toast, finishes history and opens login.
        h.adapter.getView(0, null, h.listView).findViewById(R.id.resendTopup).performClick();
        waitForToast("session expirée");
        opened(h, LoginActivity.class);
        assertTrue(h.isFinishing());
    }
}
