/*
 * Unit tests, run against the inherited app context, for the RSA helper, the text formatting and
 * search methods of Utilitaire, the numeric range input filter, and the rows built by the print
 * history adapter. Each test builds its own inputs, so no test depends on another or on the order
 * they run in. The only field is a Utilitaire instance that every test uses.
 */
package com.raldario.bissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputFilter;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldario.Utilitaire;
import com.raldario.bissa.model.impression;
import com.raldario.bissa.model.produit;
import com.raldario.bissa.model.stock_online_item;
import com.raldario.bissa.model.stock_tpe;
import com.raldario.bissa.model.topUp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** RSA, Utilitaire's formatting and search helpers, the amount filter and the print rows. */
public class UtilTest extends AppTest {

    /**
     * JUnit makes a new test-class instance for each test method, so this helper never carries
     * state from one test into another.
     */
    final Utilitaire util = new Utilitaire();

    /**
     * toByteArray gives the big-endian two's-complement bytes, so 2790 (0x0AE6) becomes two bytes
     * before Base64 encoding, which matches the form the three-argument decrypt reads.
     */
    static String b64(long n) {
        return Base64.encodeToString(BigInteger.valueOf(n).toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void rsa() throws Exception {
        // n = 61 * 53, e = 17, d = 2753; "41" (65) encrypts to 2790
        RSA rsa = new RSA();
        rsa.setRSAKeys(BigInteger.valueOf(17), BigInteger.valueOf(2753), BigInteger.valueOf(3233));
        // 65 raised to 17, mod 3233, is 2790; the expected values show that the message string is
        // read as hex.
        assertEquals(BigInteger.valueOf(2790), rsa.encrypt("41"));
        // 2790 raised to 2753, mod 3233, gives 65 again, which comes back as the hex text "41".
        assertEquals("41", rsa.decrypt(BigInteger.valueOf(2790)));
        // The same decryption with the ciphertext, the private exponent and the modulus all passed
        // as Base64 strings.
        assertEquals("41", new RSA().decrypt(b64(2790), b64(2753), b64(3233)));
        // no keys, or a message over the modulus: the caller gets the error
        assertThrows(IllegalStateException.class, () -> new RSA().encrypt("41"));
        // FFFF is 65535, which is more than the 3233 modulus, so the value could not be recovered
        // after encryption.
        assertThrows(IllegalStateException.class, () -> rsa.encrypt("FFFF"));
    }

    @Test
    public void formats() {
        // Groups of three digits are counted from the right.
        assertEquals("1 234 567", util.separationParMilliers("1234567"));
        // Only the integer part is grouped, and the decimal part stays as it is.
        assertEquals("2 000.5", util.separationParMilliers("2000.5"));
        assertEquals("0", util.separationParMilliers("0"));
        // pairs from the left, the leading zero kept
        assertEquals("05 55 12 34 56", util.separationParCentaines("0555123456", ' '));
        // With an odd length, the last digit is left on its own.
        assertEquals("07 70 1", util.separationParCentaines("07701", ' '));
        // The first two segments are dropped and the remaining separators become spaces.
        assertEquals("rechargement Flexy", util.getLastAfterSymbol("_", "tp_djezzy_rechargement_Flexy"));
        // Names with the tp_ prefix are counted as the top-up category, and the others fall back
        // to VOUCHER.
        assertEquals("TAUPAP_PRODUCT", util.getProductCategorie("tp_mobilis_PAYEMENT_Facture"));
        assertEquals("VOUCHER", util.getProductCategorie("Idoom_ADSL_1000"));
    }

    @Test
    public void searches() {
        List<topUp> topups = List.of(new topUp(1, 11, 100, "", "SUCCES", "05 55 12 34 56", "", 1),
                new topUp(2, 21, 100, "", "ECHEC", "0661000000", "", 2));
        // The stored number contains spaces, yet the query 05551 matches it, so spaces are ignored
        // when comparing.
        assertEquals(List.of(topups.get(0)), util.topUpResultSearch(topups, "05551"));
        assertEquals(List.of(topups.get(1)), util.topUpResultSearch(topups, "066"));
        // An empty query gives back every item.
        assertEquals(topups, util.topUpResultSearch(topups, ""));

        String[] names = {"tp_djezzy_rechargement_Flexy", "Idoom_ADSL_1000", "iMadrassa_Premium", "4GLTE_2000",
                "SoSoustED_cours", "tp_mobilis_payement_Facture"};
        List<produit> products = new ArrayList<>();
        List<stock_tpe> stock = new ArrayList<>();
        List<stock_online_item> online = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // Each stock entry is empty, so matches depend only on the product names, and both
            // lists are filtered by the same indexes.
            products.add(new produit(i, names[i], 0, null, ""));
            stock.add(new stock_tpe());
            online.add(new stock_online_item(names[i]));
        }
        // An upper-case query finds a lower-case name, and the result stays two index-aligned
        // lists: stock first, then products.
        List<List> r = util.resultSearch(stock, products, "DJEZZY");
        assertEquals(List.of(List.of(stock.get(0)), List.of(products.get(0))), r);
        // The "Tous" option returns the input lists themselves, not copies.
        r = util.resultSearchSpinner(stock, products, "Tous");
        assertSame(stock, r.get(0));
        assertSame(products, r.get(1));
        r = util.resultSearchSpinner(stock, products, "HadarConsulting");
        assertEquals(List.of(List.of(stock.get(2), stock.get(4)), List.of(products.get(2), products.get(4))), r);
        r = util.resultSearchSpinner(stock, products, "AlgerieTelecom");
        assertEquals(List.of(List.of(stock.get(1), stock.get(3)), List.of(products.get(1), products.get(3))), r);
        r = util.resultSearchSpinner(stock, products, "Mobilis");
        assertEquals(List.of(List.of(stock.get(5)), List.of(products.get(5))), r);

        assertEquals(List.of(online.get(1)), util.resultSearchOnline(online, "ADSL"));
        assertSame(online, util.resultSearchSpinnerOnline(online, "Tous"));
        assertEquals(List.of(online.get(2), online.get(4)), util.resultSearchSpinnerOnline(online, "HadarConsulting"));
        assertEquals(List.of(online.get(1), online.get(3)), util.resultSearchSpinnerOnline(online, "AlgerieTelecom"));
        // A lower-case key finds the single online item whose name ends in that word.
        assertEquals(List.of(online.get(0)), util.resultSearchSpinnerOnline(online, "flexy"));
    }

    @Test
    public void amountFilter() {
        EditText amount = new EditText(app);
        amount.setFilters(new InputFilter[]{new InputFilterMinMax("0", "100000")});
        amount.setText("100000");
        // Appending a digit would give 1000000, which is above the maximum, so the edit is refused
        // and the text is unchanged.
        amount.append("0");
        assertEquals("100000", amount.getText().toString());
        // Clearing the field is allowed, so the user can retype a value.
        amount.getText().clear();
        assertEquals("", amount.getText().toString());
        // Text that is not a number is refused in full, which leaves the field empty.
        amount.setText("12a");
        assertEquals("", amount.getText().toString());
        amount.append("7");
        // Putting a minus sign in front would make -7, which is below the minimum of 0, so it is
        // refused.
        amount.getText().insert(0, "-");
        assertEquals("7", amount.getText().toString());
    }

    @Test
    public void printRows() {
        String[] names = {"Carte Djezzy 500", "Mobilis 1000", "Ooredoo 200", "Allo 100"};
        int[] images = {R.drawable.djezzyl, R.drawable.mobilisl, R.drawable.ooredoo, R.drawable.allo};
        List<impression> prints = new ArrayList<>();
        List<produit> products = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            prints.add(new impression(20, i, "2024-05-0" + i));
            products.add(new produit(i, names[i], 0, null, "VOUCHER"));
        }
        CustomBaseAdapter adapter = new CustomBaseAdapter(app, prints, products);
        for (int i = 0; i < names.length; i++) {
            // Passing a null convertView makes the adapter inflate a fresh row for each position.
            View row = adapter.getView(i, null, new FrameLayout(app));
            assertEquals(names[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals("Quantité :20  imprimé : " + i, ((TextView) row.findViewById(R.id.desciption)).getText().toString());
            assertEquals("2024-05-0" + i, ((TextView) row.findViewById(R.id.date_time)).getText().toString());
            ImageView figure = row.findViewById(R.id.figure_img);
            // The Robolectric shadow reports which resource created the drawable, so each name is
            // checked against its expected logo.
            assertEquals(images[i], shadowOf(figure.getDrawable()).getCreatedFromResId());
            // These rows are given no status image.
            assertNull(((ImageView) row.findViewById(R.id.statut_img)).getDrawable());
        }
    }
}
