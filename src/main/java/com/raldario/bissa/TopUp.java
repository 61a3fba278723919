/*
 * Runs the mobile top-up screen. A typed or picked phone number selects an operator by its prefix
 * and a default product from the local database, and Envoyer posts the top-up to the server on a
 * background task. Each send first writes a local topup row marked SANS REPONSE, then updates or
 * deletes it by the server's response code, and leaves a header, message and dialog type in fields
 * that onPostExecute turns into a dialog, with a retry for NON VALIDE. Payments with status NOT_OK
 * are confirmed one by one through a multi-choice dialog, and while any remain Envoyer sends
 * nothing.
 */
package com.raldario.bissa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.raldario.Utilitaire;
import com.raldario.bissa.Helper.DatabaseHelper;
import com.raldario.bissa.model.Versement;
import com.raldario.bissa.model.command_tpe;
import com.raldario.bissa.model.configuration;
import com.raldario.bissa.model.impression_telecollecte;
import com.raldario.bissa.model.produit;
import com.raldario.bissa.model.session;
import com.raldario.bissa.model.stock_tpe;
import com.raldario.bissa.model.topUp;
import com.raldario.bissa.model.voucher;
import com.raldario.bissa.parser.JSONParser;
import com.raldario.bissa.parser.Json_Model;
import com.raldario.bissa.tools.Connection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields here are written on AsyncTask worker threads and read later on the UI thread:
 * sendTopupOperation fills the result fields, then onPostExecute reads them. That send-then-post
 * order is what makes the status fields meaningful, so new code should not read them before a send
 * has finished.
 */
public class TopUp extends Activity {
    DatabaseHelper db, db3, dba, dbv, dbu, databaseHelper;
    ViewDialog vg;
    /**
     * Request codes given to startActivityForResult; onActivityResult matches them to tell the
     * offer picker's result from the contact picker's.
     */
    public final int OFFER_REQUEST = 10;
    public final int CONTACT_REQUEST = 60;
    Button Envoyer, offre;
    TextView montantTotal, montantCommission;
    EditText numTel;
    /**
     * The amount field is held in a static field, so it always points at the view of the most
     * recently created TopUp instance.
     */
    public static EditText montant;
    TabHost host;
    JSONArray delivry;
    public String textHeader;
    private static final String LOG = Adsl_particu_products.class.getName();
    /**
     * Category keys passed to getProductsByName. Product loading queries both for the current
     * operator and concatenates the two results, recharge products first.
     */
    private static final String TAG_TOPUP_RECHARGEMENT = "TAUPAP_PRODUCT";
    private static final String TAG_TOPUP_PAYEMENT_FACTURE = "TOPUP_PF";
    private static final String TAG_TOPUP_CATEGORIE = "TOPUP_CATEGORIE";
    /**
     * Operator labels chosen from the 05, 06 or 07 number prefix; they are lowercased before being
     * used as the product name filter.
     */
    private static final String TAG_OPERATEUR_OOREDOO = "OOREDOO";
    private static final String TAG_OPERATEUR_DJEZZY = "DJEZZY";
    private static final String TAG_OPERATEUR_MOBILIS = "MOBILIS";
    /**
     * Status strings written into topup rows. New rows start as SANS REPONSE, and reset refuses to
     * run while any row is NON VALIDE, SANS REPONSE or EN COURS.
     */
    public static String TAG_STATUS_SUCCES = "SUCCES";
    public static String TAG_STATUS_ECHEC = "ECHEC";
    public static String TAG_STATUS_ENCOURS = "EN COURS";
    public static String TAG_STATUS_NONVALIDE = "NON VALIDE";
    public static String TAG_STATUS_TIMEOUT = "SANS REPONSE";
    /**
     * Passed to ViewDialog.CustomDialog after a send. sendTopupOperation pairs -30 with the SUCCÈS
     * header, -40 with NON VALIDE, and -10 with the failure headers and VALIDATION REQUISE.
     */
    int dialogType;
    DrawerLayout drawerLayout;
    boolean firstImp;
    ListView lv2;
    public List<voucher> list_v;
    JSONArray soldeReply, versementReply;
    public JSONParser jParser;
    public JSONObject json, jsonResponse;
    Json_Model m;
    ProgressDialog dialogWait;
    AlertDialog alertDialog;
    SharedPreferences.Editor editor;
    SharedPreferences perfs;
    command_tpe cmd_tpe;
    public int Nombre_pro;
    int id_cmd;
    configuration con;
    public String Conf_url;
    String url;
    int numVoucherProblem;
    public stock_tpe stpe;
    String printResult = "";
    public String TOPUP_CATEGORIE;
    public List<voucher> List_vouchers_bd, List_v_Stock;
    List<voucher> List_voucher_sans_tel;
    public JSONObject json2;
    private static String SN;
    private static final String TAG_MESSAGE = "advertising_message", TAG_DISTRIBUTEUR = "DISTRIBUTOR", TAG_MONTANT = "cardAmount", TAG_OPERATEUR_PROD = "operator";
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_REPONSE = "reponse", TAG_MESSAGE_RESPONSE = "msg", TAG_RECHARGE_INSTRUCTION = "rechargeInstruction";

    private static final String TAG_CURRENT_SOLDE = "solde global", TAG_CURRENT_COMMISSION = "solde commission";
    /**
     * Products offered for the current operator. The field is static, so it is shared by every
     * TopUp instance; it is rebuilt from the database whenever the number changes, and index 0 is
     * the product preselected in offerId.
     */
    public static ArrayList<produit> productsList;
    JSONObject ja;
    String tempAmount;
    public int max_telecharge;
    private static String TopUp_URL;
    private static final String TAG_ID_DISTRIBUTEUR = "idDistributor", TAG_NOM_DISTRIBUTEUR = "nameDistributor";
    private static final String TAG_ID_PRODUIT = "idProduit", TAG_NOM_PRODUIT = "nameProduit",
            TAG_NOM_OPERATEUR = "nameOperator", TAG_ID_OPERATEUR = "idOperator";

    ListView listView;
    private static final String TAG_PRODUIT = "products";
    String TAG_VOUCHER = "VOUCHER";
    boolean Connection;
    String Code_de_recharge;
    String productId;
    boolean bool_conf = false;
    boolean printerProblem = false;
    int nbv = 0;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setTabColor(TabHost tabhost) {
        int i;
        for (i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) tabhost.getTabWidget().getChildAt(i);
            ImageView iv = (ImageView) ll.getChildAt(0);
            iv.setImageResource(R.drawable.arrowright);

            TextView tv = (TextView) ll.getChildAt(1); //Set the text color
            tv.setTextColor(Color.parseColor("#000000"));
        }

        for (i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
            View view = tabhost.getTabWidget().getChildAt(i);
            view.setBackgroundColor(Color.parseColor("#d9d9d9")); //Unselected Tabs
        }

        // Called again from the tab-change listener, so the white background follows the selected
        // tab.
        View view = tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab());
        view.setBackgroundColor(Color.parseColor("#ffffff")); // Selected Tab

    }
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_up);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        lv2 = (ListView) findViewById(R.id.menuOnLine);
        host = (TabHost) findViewById(R.id.tabHost);
        host.setup();
        // Both tabs take their content from the layout; the indicator label is also used as the
        // tab id.
        TabHost.TabSpec spec = host.newTabSpec("Topup");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Topup");
        host.addTab(spec);
        spec = host.newTabSpec("Voucher");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Voucher");
        host.addTab(spec);
        setTabColor(host);
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                setTabColor(host);
            }
        });
        // The order of these labels must match the position switch in the click listener below.
        ArrayList<String> array = new ArrayList<>();
        array.add("Actualier le solde");
        array.add("Recharger une carte");
        array.add("Paramètres");
        array.add("Se déconnecter");
        array.add("À propos");
        MenuAdapter ma = new MenuAdapter(this, array);
        lv2.setAdapter(ma);
        registerForContextMenu(lv2);
        lv2.setBackgroundColor(Color.parseColor("#FF7E7E7E"));
        lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Positions map to the array above: 0 refreshes the balance, 1 opens the card code
                // dialog, 2 the settings dialog, 3 asks to disconnect and 4 shows the about box.
                switch (position) {
                    case 0:
                        AsyncSoldRefresh(TopUp.this);
                        break;
                    case 1:
                        CustomDialogCardCode cdcc = new CustomDialogCardCode(TopUp.this, "", "");
                        cdcc.show();
                        break;
                    case 2:
                        CreateTopupPWCustomDialog ctpwcd = new CreateTopupPWCustomDialog(TopUp.this);
                        ctpwcd.show();
                        break;
                    case 3:
                        disconnect();
                        break;
                    case 4:
                        final ViewDialog vg = new ViewDialog(getApplicationContext());
                        vg.CustomDialog(TopUp.this, "À propos",
                                "Identifiant du client: " + con.getID_COMMERCANT() + "\nNom du client: " + con.getName_vendor() + "\nIdentifiant de l'appareil: " + con.getID_TPE() + "\nVersion de l'app: " + Utilitaire.VERSION + "\nsupport(1): " + Utilitaire.support1 + "\nsupport(2): " + Utilitaire.support2 + "\nsupport(3): " + Utilitaire.support3 + "\n", -30);

                        vg.setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                vg.dismiss();

                            }
                        });
                        vg.show();
                        break;
                    default:
                        break;
                }
                // The drawer is closed after every item, including the about box, which stays up
                // as its own dialog.
                drawerLayout.closeDrawer(Gravity.RIGHT);

            }
        });

        perfs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = perfs.edit();
        // A fresh list each time the activity is created, even though the field itself is static.
        productsList = new ArrayList<>();

        // This one dialog object is reused for the outcome dialog of every send.
        vg = new ViewDialog(this);

        // Id_tpe and Id_vendor copied from configuration row 1 are used in the balance-refresh and
        // payment-validation URLs.
        con = new DatabaseHelper(getApplicationContext()).get_Configuration(1);
        Id_tpe = con.getID_TPE();
        Id_vendor = con.getID_COMMERCANT();
        offre = (Button) findViewById(R.id.choixOffre);
        offerId = (TextView) findViewById(R.id.offerId);
        offre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The picker returns offerId and offerName extras, which onActivityResult reads
                // under OFFER_REQUEST.
                Intent i = new Intent(TopUp.this, OperatorOfferActivity.class);
                startActivityForResult(i, OFFER_REQUEST);
            }
        });
        offre.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(v.getContext(), offre.getText().toString(), Toast.LENGTH_SHORT).show();
                return true;
            }
        });



        // Loads NOT_OK payments and, when there are any, opens the validation dialog right at
        // start.
        versementValidationSignature();

        Button contactList = (Button) findViewById(R.id.browseContact);
        contactList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking with the phone data type returns a phone row URI, whose NUMBER column
                // getPhoneNumber reads.
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(i, CONTACT_REQUEST);
            }
        });

        Button topUpHistory = (Button) findViewById(R.id.historique);
        topUpHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores from=topUp in the default preferences before opening the history; commit
                // writes synchronously, so the value is in place when the next activity reads it.
                editor.putString("from", "topUp");
                editor.commit();
                Intent i = new Intent(getApplicationContext(), TopUpHistory.class);
                startActivity(i);
                finish();
            }
        });

        // Row 1 is read again into config; the send button takes the user, terminal and vendor ids
        // from this copy.
        final DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        // The DS-DIGIB.TTF asset is applied to the phone, amount and balance fields.
        font = Typeface.createFromAsset(getAssets(), "DS-DIGIB.TTF");
        configuration config = db.get_Configuration(1);
        EditText suffix = (EditText) findViewById(R.id.suffix);
        montantTotal = (TextView) findViewById(R.id.montantTotale);
        // Tapping the total balance runs the same refresh as menu item 0.
        montantTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AsyncSoldRefresh(TopUp.this);
            }
        });
        montantCommission = (TextView) findViewById(R.id.montantCommission);
        final Utilitaire util = new Utilitaire();
        // Balances shown at start come from the stored configuration, formatted with thousands
        // separators and a DA suffix; a refresh or a send replaces them.
        montantTotal.setText(util.separationParMilliers(config.getCurrentSolde()) + " DA");
        montantTotal.setTypeface(font);
        suffix.setTypeface(font);
        montantCommission.setText(util.separationParMilliers(config.getCurrentCommission()) + " DA");
        montantCommission.setTypeface(font);

        Button giftCard = (Button) findViewById(R.id.giftCard);
        giftCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CustomDialogCardCode cdcc = new CustomDialogCardCode(TopUp.this, "", "");
                cdcc.show();

            }
        });

        Button tool = (Button) findViewById(R.id.tool);
        tool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });
        numTel = (EditText) findViewById(R.id.NumeroDeTel);
        montant = (EditText) findViewById(R.id.Montant);
        // InputFilterMinMax bounds the typed amount to 0..100000. Product selection changes this
        // limit later, down to 10000 for some offers.
        montant.setFilters(new InputFilter[]{new InputFilterMinMax("0", "100000")});
        montant.setText("0");
        operateur = (TextView) findViewById(R.id.operateur);

        numTel.setTypeface(font);
        montant.setTypeface(font);
        Button historyButton = (Button) findViewById(R.id.historique);
        historyButton.setVisibility(View.VISIBLE);
        numTel.setSelection(numTel.getText().length(), numTel.getText().length());
        numTel.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        numTel.requestFocus();
        numTel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                numTel.setSelection(numTel.getText().length(), numTel.getText().length());
            }
        });
        numTel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: typing 5 in an empty field gives lastNum 5, which becomes 05 before
                // formatting, and the 05 prefix then selects OOREDOO.
                String lastNum = numTel.getText().toString().replace(" ", "");
                // The number always starts with one 0, added when the user leaves it out.
                currentNumTel = util.separationParCentaines(lastNum.startsWith("0") ? lastNum : "0" + lastNum, ' ');
                // The watcher is removed while the text is rewritten, because setText would
                // otherwise call afterTextChanged again and recurse; it is added back at the end
                // of the method.
                numTel.removeTextChangedListener(this);
                numTel.setSelection(numTel.getText().length(), numTel.getText().length());
                numTel.setText(currentNumTel);
                // A second leading zero typed after the first is collapsed back to a single zero.
                if (numTel.getText().toString().startsWith("00")) {
                    numTel.setText(numTel.getText().toString().replace("00", "0"));
                }
                // The operator follows the first two characters of the formatted number: 05 is
                // OOREDOO, 06 MOBILIS, 07 DJEZZY, and anything else AUCUN.
                if (numTel.getText().toString().startsWith("05")) {
                    TAG_OPERATEUR = TAG_OPERATEUR_OOREDOO;
                    operateur.setText("OPERATEUR : " + TAG_OPERATEUR);
                } else if (numTel.getText().toString().startsWith("06")) {
                    TAG_OPERATEUR = TAG_OPERATEUR_MOBILIS;
                    operateur.setText("OPERATEUR : " + TAG_OPERATEUR);
                } else if (numTel.getText().toString().startsWith("07")) {
                    TAG_OPERATEUR = TAG_OPERATEUR_DJEZZY;
                    operateur.setText("OPERATEUR : " + TAG_OPERATEUR);
                } else {
                    TAG_OPERATEUR = "AUCUN";
                    operateur.setText("OPERATEUR : " + TAG_OPERATEUR);
                }
                // 14 characters is the length of a complete formatted number, spaces included, and
                // Envoyer requires the same length. Reaching it moves focus to the amount field
                // and raises the keyboard for it.
                if (numTel.getText().toString().length() == 14) {
                    montant.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(montant, InputMethodManager.SHOW_IMPLICIT);
                }
                // With at least two characters the operator is known, so the product list is
                // rebuilt from both categories for it; with fewer, the offer button is hidden and
                // offerId cleared, which makes Envoyer refuse to send.
                if (numTel.getText().toString().length() >= 2) {
                    DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
                    productsList.clear();
                    TOPUP_CATEGORIE = TAG_TOPUP_RECHARGEMENT;
                    productsList.addAll(dbh.getProductsByName(TAG_OPERATEUR.toLowerCase(), TOPUP_CATEGORIE));
                    TOPUP_CATEGORIE = TAG_TOPUP_PAYEMENT_FACTURE;
                    productsList.addAll(dbh.getProductsByName(TAG_OPERATEUR.toLowerCase(), TOPUP_CATEGORIE));
                    Log.e("ProdSize", productsList.size() + "");
                    dbh.close();
                    if (productsList != null) {
                        if (productsList.size() != 0) {
                            Boolean t;
                            // Drops products whose name has no underscore and moves names ending
                            // in flexy, storm or arsselli to the front. Example: [a_b_c_pass, x,
                            // a_b_c_flexy] drops x at i=1, then at i=1 inserts a_b_c_flexy at 0
                            // and removes its old copy at 2, giving [a_b_c_flexy, a_b_c_pass].
                            // When several names match, the last one moved ends up first.
                            for (int i = 0; i < productsList.size(); i++) {
                                Log.d("product::: ", productsList.get(i).getNAME_PRODUIT());
                                if (!productsList.get(i).getNAME_PRODUIT().contains("_")) {
                                    // the next product moves into this index, so it is checked next
                                    productsList.remove(i--);
                                } else {
                                    t = productsList.get(i).getNAME_PRODUIT().toLowerCase().endsWith("storm") | productsList.get(i).getNAME_PRODUIT().toLowerCase().endsWith("arsselli");
                                    if (productsList.get(i).getNAME_PRODUIT().toLowerCase().endsWith("flexy") | t) {
                                        // After add(0, ...) every element up to i has shifted one
                                        // place, so the moved product's old copy sits at i+1 and
                                        // is removed; the next index then holds the product that
                                        // followed it, so none is skipped.
                                        productsList.add(0, productsList.get(i));
                                        productsList.remove(i + 1);
                                    }
                                }

                            }
                            // The wide 100000 limit is restored each time a product list is loaded
                            // here.
                            montant.setFilters(new InputFilter[]{new InputFilterMinMax("0", "100000")});
                            // The first product becomes the default offer; the id written to
                            // offerId is what Envoyer sends as id_Product.
                            offerId.setText(String.valueOf(productsList.get(0).getID_PRODUIT()));
                            offre.setVisibility(View.VISIBLE);
                            // A product with a fixed amount fills the amount field; a null amount
                            // shows 0.
                            if (productsList.get(0).getMONTANT() == null) {
                                montant.setText("0");
                            } else {
                                montant.setText(productsList.get(0).getMONTANT() + "");

                            }
                            // As for a chosen offer, only a free amount (0) can be typed.
                            montant.setEnabled(productsList.get(0).getMONTANT() == null || productsList.get(0).getMONTANT() == 0);
                            // The button label is the name's parts from index 3 on, joined without
                            // a separator: a_b_c_Pass_500 shows Pass500, and a name with fewer
                            // than four parts shows an empty label.
                            String[] pna = productsList.get(0).getNAME_PRODUIT().split("_");
                            String pn = "";
                            for (int i = 3; i < pna.length; i++) {
                                pn = pn + pna[i];
                            }
                            offre.setText(pn);


                        } else {

                            offerId.setText("");
                            offre.setVisibility(View.GONE);
                        }
                    } else {

                        offerId.setText("");
                        offre.setVisibility(View.GONE);
                    }


                } else if (numTel.getText().toString().length() < 2) {
                    offerId.setText("");
                    offre.setVisibility(View.GONE);
                }
                // Re-attached only after all the rewrites above, so none of them re-entered this
                // method.
                numTel.addTextChangedListener(this);
                numTel.setSelection(numTel.getText().length(), numTel.getText().length());
            }

        });

        montant.setImeOptions(EditorInfo.IME_ACTION_DONE);
        montant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                montant.selectAll();
            }
        });
        montant.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Normalises the amount: empty text becomes 0 and leading zeros are dropped by
                // parsing, so 007 becomes 7. Integer.valueOf throws NumberFormatException on text
                // that is not an integer.
                montant.removeTextChangedListener(this);
                if (montant.getText().toString().equals("")) {
                    montant.setText("0");
                } else {
                    montant.setText(String.valueOf(Integer.valueOf(montant.getText().toString())));
                }
                // The cursor is put back at the end after setText, so the next digit is typed
                // after the current ones.
                montant.setSelection(montant.getText().length(), montant.getText().length());
                montant.addTextChangedListener(this);
            }
        });

        Envoyer = (Button) findViewById(R.id.Envoyer);
        Envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pending payments are reloaded first. The send only happens when none remain;
                // otherwise the validation dialog this call opens is the only result of the click.
                versementValidationSignature();
                if (versements == null || versements.size() <= 0) {
                    // Checks run in order: a full 14-character number, an amount above 0, then a
                    // product id in offerId; the first failure shows its toast and stops.
                    if (numTel.getText().toString().length() != 14) {
                        Toast.makeText(TopUp.this, "Veuillez reverifier le numéro de téléphone ", Toast.LENGTH_SHORT).show();
                    } else if (Long.valueOf(montant.getText().toString().replace(" DA", "")) <= 0) {
                        Toast.makeText(TopUp.this, "Veuillez reverifier le solde à envoyer", Toast.LENGTH_SHORT).show();
                    } else {
                        databaseHelper = new DatabaseHelper(TopUp.this);
                        if (!offerId.getText().toString().equals("")) {

                            Log.e("prod", "" + offerId.getText().toString());
                            // forceTopup false makes the send create a new local row and use the
                            // first-send servlet.
                            sendAsyncTopupOperation(TopUp.this, config.getIdUser(), String.valueOf(config.getID_TPE()), String.valueOf(config.getID_COMMERCANT()), offerId.getText().toString(), numTel.getText().toString(), montant.getText().toString(), false);
                            databaseHelper.close();
                        } else {
                            Toast.makeText(getApplicationContext(), "Ce produit n'est pas affecté à ce commerçant", Toast.LENGTH_LONG).show();


                        }


                    }
                }


            }
        });
        numTel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {


                if (hasFocus) {
                    // Posted to run on a later pass of the message loop, after the focus handling
                    // has placed the cursor, so the cursor ends up after the last character.
                    numTel.post(new Runnable() {
                        @Override
                        public void run() {

                            numTel.setSelection(numTel.getText().length());

                        }
                    });
                }
            }
        });

    }

    /**
     * Confirms one payment with the server and, when accepted, marks it OK locally and drops it
     * from versements. It runs on a worker thread through asyncVersementConfirmationSender, which
     * is why every toast goes through runOnUiThread. A response of 2 or 6 counts as accepted; any
     * other value is shown as an error number.
     */
    public void versementConfirmationSender(Activity ctx, final Versement versement) {
        new DatabaseHelper(ctx).get_Configuration(1).getCurrentSolde();
        m = new Json_Model();
        jParser = new JSONParser();
        ConnectionDetector cd = new ConnectionDetector(ctx);
        Connection = cd.isConnectingToInternet(ctx);

        // Reachability is checked with a 20 s timeout and again with 3 s just before the request;
        // failing either shows the same connection toast.
        if (Utilitaire.isReachableByHttps(Utilitaire.host, Integer.valueOf(Utilitaire.port), 20000)) {
            // Permits network calls on the current thread under StrictMode's thread policy.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Conf_url = "https://"+Utilitaire.host+":"+Utilitaire.port+ "/front/TransactionCuponValidation?idOperation=" + versement.getId_trans_versement() + "&idTpe="
                    + Id_tpe +"&version="+Utilitaire.VERSION;

            Log.d("url ",Conf_url);
            if (Utilitaire.isReachableByHttps(Utilitaire.host, Integer.valueOf(Utilitaire.port), 3000)) {

                try {

                    // The reply is a JSON array whose first object carries the response code.
                    versementReply = new JSONArray(jParser.getJSONFromUrl(Conf_url));
                    Log.e("validating versement", versementReply.toString());

                    final String response = versementReply.getJSONObject(0).getString(TAG_JSON_RESPONSE);
                    if((!response.equals("2")) && (!response.equals("6")) ) {
                        ctx.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ctx, "Erreur n° : " + response, Toast.LENGTH_SHORT).show();


                            }
                        });

                    }
                    else
                    {
                        DatabaseHelper dbh = new DatabaseHelper(this);
                        Log.d("versements", versement.getId_trans_versement() + " is being updated");
                        // Status OK takes the payment out of what Get_VersementByStatus("NOT_OK")
                        // returns, so it no longer blocks Envoyer.
                        versement.setStatus("OK");
                        dbh.UpdateVersement(versement);
                        dbh.close();
                        serverResultMessage = "2";
                        // Removing from the shared list counts the batch down; the completion
                        // toast appears once the last selected payment is accepted.
                        versements.remove(versement);
                        if (versements.size() == 0)
                        {
                            ctx.runOnUiThread(new Runnable() {
                                public void run() {

                                    Toast.makeText(TopUp.this, "validation(s) terminée(s) ", Toast.LENGTH_SHORT).show();


                                }
                            });
                        }
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    ctx.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ctx, "Erreur ,Serveur :", Toast.LENGTH_SHORT).show();
                        }
                    });

                    Log.e(LOG, "########################### ERREUR PARSInG JSON ########################");
                    // On unparsable JSON the URL is fetched again as raw text and its first
                    // character read: 0 gives the unknown-terminal toast, 1 the wrong-parameter
                    // toast. An empty string here makes charAt throw.
                    String str = jParser.getstringOFromUrl(Conf_url);
                    Log.e(LOG, "###########################  JSON STRING : " + str + "########################");
                    Log.e(LOG, "###########################  Req : " + Conf_url + "########################");
                    char ch = str.charAt(0);
                    if (ch == '0') {
                        ctx.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ctx, "Tpe inexistant", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                    if (ch == '1') {
                        ctx.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ctx, "Parametre faux", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } else {
                ctx.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ctx, "Connexion au serveur impossible, veuillez vérifier vos paramètres", Toast.LENGTH_SHORT).show();

                    }
                });
            }
        }
        else {
            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ctx, "Connexion au serveur impossible, veuillez vérifier vos paramètres",
                            Toast.LENGTH_LONG).show();
                }
            });
        }


    }

    /**
     * Runs one payment confirmation on an AsyncTask. execute uses the default serial executor, so
     * several confirmations queued by the VALIDER button run one after another, and the shared
     * versements list is never changed by two of them at once.
     */
    public void asyncVersementConfirmationSender(final Activity activity,  final Versement versement) {


        class GetDataJSON extends AsyncTask<String, Void, String> {
            Context context;


            public GetDataJSON(Context context) {
                this.context = context;
            }

            @Override
            protected String doInBackground(String... params) {


                versementConfirmationSender(activity, versement);

                return "OK";
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
            }
        }

        GetDataJSON G = new GetDataJSON(activity);
        G.execute();
    }

    /**
     * Reloads NOT_OK payments into versements, unchecks all of them, and opens the selection
     * dialog when at least one exists. It is called at start, before each send and after each send
     * finishes.
     */
    public void versementValidationSignature() {

        DatabaseHelper db = new DatabaseHelper(this);
        versements = db.Get_VersementByStatus("NOT_OK");

        checkedItems = new boolean[versements.size()];
        Log.d("Versement non validé", versements.size() + "");
        for(int i=0; i<versements.size(); i++) {
            checkedItems[i] = false;
            Log.d("Versement non validé", versements.get(i).getId_trans_versement()+"");
        }
        if(versements.size() > 0) drawList(versements, checkedItems, mSelectedItems);

    }
    int numberTopups = 0;

    /**
     * Performs the whole send on the calling worker thread and leaves its outcome in textHeader,
     * serverResultMessage, serverResultNumber and dialogType for onPostExecute. With forceTopup
     * false it creates a local row and posts to web_topup_sender; with true it posts to
     * web_topup_resender for the operation already held in topUpID and idCmdInServer.
     */
    public void sendTopupOperation(Activity ctx, int idUser, String Id_tpe, String Id_vendor, String Id_pro, String phone_number, String amount, boolean forceTopup) {

        Utilitaire util=new Utilitaire();
        m = new Json_Model();
        jParser = new JSONParser();

        versementValidationSignature();

        DatabaseHelper db = new DatabaseHelper(ctx);
        // Get session token
        String token = "";
        int idSessionInServer = 0;
        // The first stored session supplies the token and the server session id; with no session
        // both keep their empty and zero values and the request goes out with an empty token.
        List<session> sessions = db.getAllSessions();
        if(sessions.size()>0) {
            token = sessions.get(0).getTOKEN();
            idSessionInServer = sessions.get(0).getIdSessionInServer();
            Log.d("*** idSession *** ", idSessionInServer + "");
        }

        ConnectionDetector cd = new ConnectionDetector(ctx);
        Connection = cd.isConnectingToInternet(ctx);
        Log.d("connection", "true " + Utilitaire.host + ":" + Utilitaire.port);
        // Two exits come before any request: no internet connection, or a server not reachable
        // within 5 s, each reported as ECHÈC.
        if (!Connection) {
            serverResultMessage = "Veillez vérifier votre connexion internet SVP!";
            dialogType = -10;
            textHeader = "ECHÈC";
        } else if (Utilitaire.isReachableByHttps(Utilitaire.host, Integer.valueOf(Utilitaire.port), 5000)){
            Log.d("connection to server", "true");

            if (!forceTopup) {
                // The row is written before the request with status SANS REPONSE, so a lost answer
                // still leaves a record, which reset counts as unfinished.
                topUp topup = new topUp(0, Integer.valueOf(Id_pro), Integer.valueOf(amount), "", TAG_STATUS_TIMEOUT, phone_number, "", 0L);
                topUpID =  db.addTopup(topup);
                topup = db.getTopupById(topUpID);
                db.nbTopups++;

                // Set ID_CMD_IN_SERVER
                idCmdInServer = idSessionInServer*1000 + topUpID;
                // Example: server session 42 and local row 17 give 42017. This value, not the
                // local id, is sent as id_topup, so a resend must reuse it.
                topup.setID_CMD_IN_SERVER(idCmdInServer);

                db.update_Topup(topup);

                Log.d("*** topupID *** ", topup.getIdTopup()+","+ topup.getID_CMD_IN_SERVER());
                db.close();
                topupServlet = "web_topup_sender";
                // The per-session counter is checked after the row is written and its id assigned.
                // Once it reaches 999 the send is abandoned, its row dropped, and the user is sent
                // back to the login screen.
                if(db.nbTopups >= 999) {
                    db.deleteTopup(topup);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "nombre d'executions par session a dépassé le maximum", Toast.LENGTH_SHORT).show();
                        }
                    });
                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(i);
                    finish();
                    return;
                }




            }
            else topupServlet = "web_topup_resender";
            // A forced resend skips row creation, so topUpID and idCmdInServer still hold the
            // values from the earlier send that the retry button repeats.
            Log.e("TOPUP LIST", db.getAllTopup().size()+"");
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            ConnectionDetector cn = new ConnectionDetector(getApplicationContext());
            // Get_adresse_binder resolves the server address from the configured DNS1 and DNS2 and
            // the two ports; the result is the host part of the request URL.
            String Adrr = cn.Get_adresse_binder("topup.example", "topup.example", con.getDNS1(), con.getDNS2(),
                    Utilitaire.port1, Utilitaire.port2);
            Log.d("adress binder", Adrr);

            Connection connection = new Connection();
            // The ids and token go both into the query string and into the parameter map handed to
            // Connection.sendToServer.
            String uriTopup = "https://" + Adrr + "/front/" + topupServlet + "?id_user=" + idUser + "&id_tpe=" + Id_tpe + "&id_vendor=" + Id_vendor
                    +"&token="+token;
            Log.d("!! token", token);

            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            params.put("id_user", idUser+"");
            params.put("id_tpe", Id_tpe);
            params.put("id_vendor", Id_vendor);
            params.put("id_Product", Id_pro);
            params.put("id_topup", idCmdInServer+"");
            params.put("topup_amount", amount);
            // Spaces from the formatted field are removed, so the server gets digits only.
            params.put("topup_phone_number", phone_number.replace(" ",""));
            params.put("version", Utilitaire.VERSION);

            Map<String, String> resultFromServer = connection.sendToServer(getApplicationContext(), uriTopup, params);
            Log.d("result from server", resultFromServer.toString());
            // sendToServer reports its outcome in MSG, checked in this order: OK with the body in
            // CONTENT, CONNEXION_ABORT, then NO_INTERNET or NO_SERVER; any other value is handled
            // as an expired session.
            if(resultFromServer.get("MSG").equals("OK")) {
                try {
                    JSONObject jsonObject = new JSONObject(resultFromServer.get("CONTENT"));
                    String msg = "Aucun message";
                    if(jsonObject.has(TAG_JSON_MESSAGE)) msg = jsonObject.getString(TAG_JSON_MESSAGE).replace("Â¿", "é");
                    // Balances, when present, are stored in the field con and saved to the
                    // configuration table before the response code is looked at, so they update
                    // even when the operation failed.
                    if(jsonObject.has(TAG_JSON_SOLDE_GLOBALE)) {
                        String globalAccount = jsonObject.getString(TAG_JSON_SOLDE_GLOBALE);
                        con.setCurrentSolde(globalAccount);
                    }
                    if(jsonObject.has(TAG_JSON_SOLDE_COMMISSION)) {
                        String commissionAccount = jsonObject.getString(TAG_JSON_SOLDE_COMMISSION);
                        con.setCurrentCommission(commissionAccount);
                    }
                    db = new DatabaseHelper(ctx);
                    db.update_configuration_new(con);
                    db.close();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // These labels are written without the DA suffix that onCreate and
                            // soldRefresh add.
                            montantTotal.setText(util.separationParMilliers(con.getCurrentSolde()));
                            montantCommission.setText(util.separationParMilliers(con.getCurrentCommission()));

                        }
                    });
                    // A missing response key throws JSONException, handled below as an unreadable
                    // answer. Codes 4, 5, 6 and 9 keep the row with a new status; 1, 2, 3, 7 and 8
                    // delete it; 10 deletes it and stores pending payments; any other code changes
                    // neither the row nor the header.
                    final int response = jsonObject.getInt(TAG_JSON_RESPONSE);
                    if(response == 4) {
                        topUp topUpTpUpload = db.getTopupById(topUpID);
                        if(topUpTpUpload!=null) {
                            // getDateTime puts a newline between date and time, and that string is
                            // stored as the topup date.
                            topUpTpUpload.setDateTopup(getDateTime());
                            topUpTpUpload.setStatuTopup(TAG_STATUS_SUCCES);
                            topUpTpUpload.setREPONSE(msg);
                            textHeader = "SUCCÈS";
                            db.update_Topup(topUpTpUpload);
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Clearing the number re-runs the phone watcher, which hides the
                                // offer button, clears offerId and sets the label to OPERATEUR :
                                // AUCUN; the label write below then leaves plain AUCUN.
                                numTel.setText("0");
                                montant.setText("0");

                                operateur.setText("AUCUN");
                            }
                        });

                        serverResultMessage = msg;
                        dialogType = -30;

                    } else if(response == 5) {
                        // Code 5 stores the row as NON VALIDE, which makes onPostExecute offer a
                        // retry instead of a plain acknowledgment.
                        topUp topUpTpUpload = db.getTopupById(topUpID);
                        if(topUpTpUpload!=null) {
                            topUpTpUpload.setDateTopup(getDateTime());
                            topUpTpUpload.setStatuTopup(TAG_STATUS_NONVALIDE);
                            topUpTpUpload.setREPONSE(msg);
                            textHeader = "NON VALIDE";
                            db.update_Topup(topUpTpUpload);
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                numTel.setText("0");
                                montant.setText("0");

                                operateur.setText("AUCUN");
                            }
                        });
                        serverResultMessage = "Operation executée avec possibilité d'échec";
                        dialogType = -40;

                    } else if(response == 6) {
                        topUp topUpTpUpload = db.getTopupById(topUpID);
                        if(topUpTpUpload!=null) {
                            topUpTpUpload.setDateTopup(getDateTime());
                            topUpTpUpload.setStatuTopup(TAG_STATUS_ECHEC);
                            topUpTpUpload.setREPONSE(msg);
                            textHeader = "ECHÈC";
                            db.update_Topup(topUpTpUpload);
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                numTel.setText("0");
                                montant.setText("0");

                                operateur.setText("AUCUN");
                            }
                        });
                        serverResultMessage = msg;
                        dialogType = -10;

                    } else if(response == 9) {
                        // Code 9 is handled like code 5, with a different message for the dialog.
                        topUp topUpTpUpload = db.getTopupById(topUpID);
                        if(topUpTpUpload!=null) {
                            topUpTpUpload.setDateTopup(getDateTime());
                            topUpTpUpload.setStatuTopup(TAG_STATUS_NONVALIDE);
                            topUpTpUpload.setREPONSE(msg);
                            textHeader = "NON VALIDE";
                            db.update_Topup(topUpTpUpload);
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                numTel.setText("0");
                                montant.setText("0");

                                operateur.setText("AUCUN");
                            }
                        });
                        serverResultMessage = "Operation en cours de traitement";
                        dialogType = -40;

                    } else if(response == 1) {
                        // Rows refused by the server are deleted, so they no longer count as
                        // unfinished topups in reset.
                        topUp topUpTpUpload = db.getTopupById(topUpID);
                        if(topUpTpUpload!=null) db.deleteTopup(topUpTpUpload);
                        db.close();
                        serverResultMessage = msg;
                        textHeader = "ECHÈC";
                        dialogType = -10;
                    } else if(response == 2) {
                        topUp topUpTpUpload = db.getTopupById(topUpID);
                        if(topUpTpUpload!=null) db.deleteTopup(topUpTpUpload);
                        db.close();
                        serverResultMessage = msg;
                        topUpTpUpload.setREPONSE(msg);
                        textHeader = "ECHÈC";
                        dialogType = -10;
                    } else if(response == 3) {
                        topUp topUpTpUpload = db.getTopupById(topUpID);
                        if(topUpTpUpload!=null) db.deleteTopup(topUpTpUpload);
                        db.close();
                        serverResultMessage = msg;
                        topUpTpUpload.setREPONSE(msg);
                        textHeader = "ECHÈC";
                        dialogType = -10;
                    }else if(response == 7) {
                        topUp topUpTpUpload = db.getTopupById(topUpID);
                        if(topUpTpUpload!=null) db.deleteTopup(topUpTpUpload);
                        db.close();
                        serverResultMessage = msg;
                        textHeader = "ECHÈC";
                        dialogType = -10;
                    } else if(response == 8) {
                        topUp topUpTpUpload = db.getTopupById(topUpID);
                        if(topUpTpUpload!=null) db.deleteTopup(topUpTpUpload);
                        db.close();
                        serverResultMessage = msg;
                        topUpTpUpload.setREPONSE(msg);
                        textHeader = "ECHÈC";
                        dialogType = -10;
                    }
                    else if(response == 10) {
                        // Code 10: the row is deleted, the balance updated, and each entry of
                        // financial_trans_array becomes a local NOT_OK payment.
                        // versementValidationSignature in onPostExecute then lists them, and
                        // Envoyer stays blocked until they are confirmed.
                        topUp topUpTpUpload = db.getTopupById(topUpID);
                        if(topUpTpUpload!=null) db.deleteTopup(topUpTpUpload);
                        String mt = "";
                        if (jsonObject.has(TAG_JSON_SOLDE_GLOBALE)) {
                            mt = jsonObject.getString(TAG_JSON_SOLDE_GLOBALE);
                            con.setCurrentSolde(mt);
                        }
                        // store the unvalidated payments returned by the server
                        Json_Model m = new Json_Model();
                        JSONArray versements = m.Decompile_Json_File(jsonObject.toString(), "financial_trans_array");
                        for(int i = 0; i<versements.length(); i++) {
                            JSONObject O = versements.getJSONObject(i);
                            Versement v = new Versement(0,"", mt,O.getString("date_trans"),  "NOT_OK");
                            v.setAmount(O.getString("montant_trans"));
                            v.setDate(O.getString("date_trans"));
                            v.setId_trans_versement(O.getString("id_financial_trans"));
                            // A failing AddVersement is logged as an existing transaction and the
                            // loop goes on with the next entry.
                            try {
                                db.AddVersement(v);
                            }catch (Exception e) {
                                Log.d("transaction exists", O.getString("id_financial_trans"));
                            }
                        }
                        serverResultMessage = "vous avez quelques versements non validés! veuillez les valider d'abord";
                        textHeader = "VALIDATION REQUISE";
                        dialogType = -10;

                    }
                    // Kept as text; the retry and dismiss handlers of the outcome dialog clear it.
                    serverResultNumber = String.valueOf(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    // An answer that can't be read leaves the row SANS REPONSE, to be resent.
                    textHeader = "NON VALIDE";
                    serverResultMessage = "Erreur : réponse du serveur illisible";
                    dialogType = -40;
                    serverResultNumber = "";
                }
            } else if(resultFromServer.get("MSG").equals("CONNEXION_ABORT")) {
                // The request went out but no answer came back: the row keeps SANS REPONSE with a
                // fresh date, and the NON VALIDE header makes onPostExecute offer a resend.
                topUp topUpTpUpload = db.getTopupById(topUpID);
                if(topUpTpUpload!=null) {
                    topUpTpUpload.setDateTopup(getDateTime());
                    topUpTpUpload.setStatuTopup(TAG_STATUS_TIMEOUT);
                    db.update_Topup(topUpTpUpload);
                }
                textHeader = "NON VALIDE";
                serverResultMessage = "Erreur : Operation sans reponse";
                dialogType = -40;
                serverResultNumber = "6";
                ctx.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ctx, "connexion au serveur impossible", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if(resultFromServer.get("MSG").toUpperCase().equals("NO_INTERNET") || resultFromServer.get("MSG").toUpperCase().equals("NO_SERVER")) {
                // The request never reached the server, so the local row is deleted and a failure
                // is reported with a message chosen by which of the two MSG values came back.
                topUp topUpTpUpload = db.getTopupById(topUpID);
                if(topUpTpUpload!=null) db.deleteTopup(topUpTpUpload);
                db.close();
                serverResultMessage = resultFromServer.get("MSG").toUpperCase().equals("NO_INTERNET")
                        ? "Veillez vérifier votre connexion internet SVP!"
                        : "Connexion au serveur impossible\nVeuillez réesseyer ulterièurement";
                textHeader = "ECHÈC";
                dialogType = -10;
            } else {
                // Any other MSG is handled as an expired session: a toast, then LoginActivity, and
                // this activity finishes.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "session expirée", Toast.LENGTH_SHORT).show();
                    }
                });
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
                finish();
            }

        } else {
            // Utilitaire.initAdress runs only on this branch, when the server was not reachable
            // within 5 s.
            serverResultMessage = "Connexion au serveur impossible\nVeuillez réesseyer ulterièurement";
            dialogType = -10;
            textHeader = "ECHÈC";
            serverResultNumber = "6";
            Utilitaire.initAdress();
        }

        db.close();

    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: the dialog offers logout to LoginActivity, exit of the whole
        // process with System.exit(0), or staying on the screen.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(" Fermer la session");
        alertDialog.setMessage("Voulez vous terminer la session ?");
        alertDialog.setIcon(R.drawable.calendar_icon);

        alertDialog.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
                finish();

            }
        });

        alertDialog.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                System.exit(0);
            }
        });
        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Returns the picked contact's number as a 10-digit local number starting with 0, or "0" when
     * it isn't one or anything fails. Example: +213 555 12 34 56 becomes 0555123456. A null URI,
     * an empty cursor or a missing column all end in the catch and give "0".
     */
    public String getPhoneNumber(Intent data ) {
        String phoneNo ;
        Cursor cursor = null;
        try {
            //getData() method will have the Content Uri of the selected contact
            Uri uri = data.getData();
            //Query the content uri
            cursor = getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            // column index of the phone number
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            // column index of the contact name
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            phoneNo = cursor.getString(phoneIndex);
            cursor.getString(nameIndex);

            phoneNo = phoneNo.replace("+213", "0").replace(" ","");
            Log.e("phoneNo", phoneNo);
            // Anything other than ten characters beginning with 0 after the rewrite is replaced by
            // "0", which the phone watcher treats as no operator.
            if (!(phoneNo.startsWith("0") && phoneNo.length() == 10)) phoneNo = "0";

        } catch (Exception e) {
            e.printStackTrace();
            phoneNo = "0";
        } finally {
            if (cursor != null) cursor.close();
        }
        return phoneNo;
    }

    /**
     * Wraps sendTopupOperation in an AsyncTask: a spinner in onPreExecute, the send on the worker
     * thread, and in onPostExecute the outcome dialog built from the shared result fields.
     */
    public void sendAsyncTopupOperation(final Activity activity, final int idUser, final String Id_tpe, final String Id_vendor, final String Id_pro, final String phone_number, final String amount, final boolean forceTopup) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            Context context;

            public GetDataJSON(Context context) {
                this.context = context;
            }

            @Override
            protected String doInBackground(String... params) {
                sendTopupOperation(activity, idUser,  Id_tpe,  Id_vendor,  Id_pro,  phone_number,  amount, forceTopup);

                return "SS";
            }

            @Override
            protected void onPreExecute() {
                // A new ProgressDialog is made for each run and kept in the shared field
                // dialogWait; onPostExecute dismisses it before anything else.
                dialogWait = new ProgressDialog(context);
                dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialogWait.setMessage("Operation en cours ...");
                dialogWait.setIndeterminate(true);
                dialogWait.setCanceledOnTouchOutside(false);
                dialogWait.show();
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    dialogWait.dismiss();
                    // Verify remaining versemnets
                    versementValidationSignature();


                    // No dialog is shown while textHeader is null, which is the case until a send
                    // has set it.
                    if (textHeader != null) {
                        // Every header except NON VALIDE gets a single acknowledgment; both
                        // buttons read OK and clear the result fields.
                        if (!textHeader.equals("NON VALIDE")) {
                            vg.CustomDialog(activity, "Statut de l'operation", serverResultMessage, dialogType);
                            vg.setTextHeader(textHeader);
                            Log.e("15", "15");
                            vg.postive_btn.setText("OK");
                            vg.postive_btn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    vg.dismiss();
                                    serverResultNumber = "";
                                    serverResultMessage = "";
                                }
                            });
                            vg.negative_btn.setText("OK");
                            vg.negative_btn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    vg.dismiss();
                                    serverResultNumber = "";
                                    serverResultMessage = "";
                                }
                            });
                            vg.show();
                        } else {
                            // NON VALIDE offers plus-tard, which only dismisses, or Réesseyer,
                            // which runs the same send with forceTopup true, so it goes to the
                            // resender with the same topup id.
                            vg.CustomDialog(activity, "Statut de l'operation", serverResultMessage, dialogType);
                            vg.negative_btn.setText("plus-tard");
                            vg.negative_btn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    vg.dismiss();
                                    serverResultNumber = "";
                                    serverResultMessage = "";
                                }
                            });
                            vg.postive_btn.setText("Réesseyer");
                            vg.postive_btn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    vg.dismiss();
                                    sendAsyncTopupOperation(activity, idUser,  Id_tpe,  Id_vendor,  Id_pro,  phone_number,  amount, true);
                                }
                            });
                            vg.show();
                        }
                    }
                    dialogWait.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }
        GetDataJSON G = new GetDataJSON(this);
        G.execute();
    }

    /**
     * Formats the current time in the device locale with a newline between date and time; this is
     * the value stored in topup rows.
     */
    public String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd\nHH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public String getIdProductByName(String productName) {
        return "";
    }

    @SuppressWarnings("unused")
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When PmrtReceiver has flagged a newly plugged printer, destroying this screen starts a
        // fresh TopUp and clears the flag, so the screen reopens only once per flag.
        if (PmrtReceiver.printerJustPluged) {

            Intent i = new Intent(getApplicationContext(), TopUp.class);
            PmrtReceiver.printerJustPluged = false;
            startActivity(i);


        }

    }

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // The picked number goes through setText, which runs the phone watcher first; this branch
        // then repeats operator and product selection on the text the watcher left.
        if (requestCode == CONTACT_REQUEST && resultCode == RESULT_OK) {
            numTel.setText(getPhoneNumber(data));
            if (numTel.getText().toString().startsWith("05")) {
                TAG_OPERATEUR = TAG_OPERATEUR_OOREDOO;
                operateur.setText("OPERATEUR : " + TAG_OPERATEUR);
            } else if (numTel.getText().toString().startsWith("06")) {
                TAG_OPERATEUR = TAG_OPERATEUR_MOBILIS;
                operateur.setText("OPERATEUR : " + TAG_OPERATEUR);
            } else if (numTel.getText().toString().startsWith("07")) {
                TAG_OPERATEUR = TAG_OPERATEUR_DJEZZY;
                operateur.setText("OPERATEUR : " + TAG_OPERATEUR);
            } else {
                TAG_OPERATEUR = "AUCUN";
                operateur.setText("OPERATEUR : " + TAG_OPERATEUR);
            }
            // Accepts two to 14 characters, 14 being the length of a formatted full number.
            if (numTel.getText().toString().length() <= 14 && numTel.getText().toString().length() >= 2) {
                DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
                productsList.clear();
                TOPUP_CATEGORIE = TAG_TOPUP_RECHARGEMENT;
                productsList.addAll(dbh.getProductsByName(TAG_OPERATEUR.toLowerCase(), TOPUP_CATEGORIE));
                TOPUP_CATEGORIE = TAG_TOPUP_PAYEMENT_FACTURE;
                productsList.addAll(dbh.getProductsByName(TAG_OPERATEUR.toLowerCase(), TOPUP_CATEGORIE));
                Log.e("ProdSize", productsList.size() + "");
                dbh.close();
                if (productsList != null) {
                    Log.e("Jy suis", "Jy suis");
                    if (productsList.size() != 0) {
                        Boolean t;
                        // Unlike the watcher, this loop keeps names without an underscore and
                        // stops at the first flexy, storm or arsselli match by setting i past the
                        // end, so the first match moves to the front.
                        for (int i = 0; i < productsList.size(); i++) {
                            t = productsList.get(i).getNAME_PRODUIT().toLowerCase().endsWith("storm") | productsList.get(i).getNAME_PRODUIT().toLowerCase().endsWith("arsselli");
                            if (productsList.get(i).getNAME_PRODUIT().toLowerCase().endsWith("flexy") | t) {
                                productsList.add(0, productsList.get(i));
                                productsList.remove(i + 1);
                                i = productsList.size();
                            }
                        }
                        // The limit set here is 10000, where the watcher sets 100000.
                        montant.setFilters(new InputFilter[]{new InputFilterMinMax("0", "10000")});
                        offerId.setText(String.valueOf(productsList.get(0).getID_PRODUIT()));
                        offre.setVisibility(View.VISIBLE);
                        if (productsList.get(0).getMONTANT() == null) {
                            montant.setText("0");
                        } else {
                            montant.setText(productsList.get(0).getMONTANT() + "");

                        }
                        montant.setEnabled(productsList.get(0).getMONTANT() == null || productsList.get(0).getMONTANT() == 0);
                        String[] pna = productsList.get(0).getNAME_PRODUIT().split("_");
                        String pn = "";
                        for (int i = 3; i < pna.length; i++) {
                            pn = pn + pna[i];
                        }
                        offre.setText(pn);


                    }
                }
            }
            // Focuses the amount, selects its text and raises the keyboard after 100 ms.
            showVirtualKeyboard(montant);
        }
        // The picker's offerId goes into offerId, and the product row decides the amount: 0 leaves
        // it free and editable, any other value is filled in and locked.
        if (requestCode == OFFER_REQUEST && resultCode == RESULT_OK) {


            Log.e("Here", "On Result");

            data.getData();
            productId = data.getStringExtra("offerId");

            offerId.setText(productId);


            offre.setVisibility(View.VISIBLE);

            String offerName = data.getStringExtra("offerName");


            // Offer names containing gro allow amounts up to 100000, all others up to 10000.
            if (offerName.toLowerCase().contains("gro")) {
                montant.setFilters(new InputFilter[]{new InputFilterMinMax("0", "100000")});
            } else {
                montant.setFilters(new InputFilter[]{new InputFilterMinMax("0", "10000")});
            }


            // The same label rule as the watcher: the name's parts from index 3 on, joined without
            // a separator.
            String[] pna = offerName.split("_");
            String pn = "";
            for (int i = 3; i < pna.length; i++) {
                pn = pn + pna[i];
            }
            offre.setText(pn);

            DatabaseHelper dbh = new DatabaseHelper(this);
            produit p = dbh.get_Produit(Integer.valueOf(productId));
            // A MONTANT of 0 marks a free-amount product.
            if (p.getMONTANT().intValue() == 0) {
                montant.setEnabled(true);
                montant.setText("0");


            } else {
                montant.setEnabled(false);
                montant.setText(p.getMONTANT() + "");
            }


            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    //show virtual keyboard
    private void showVirtualKeyboard(final EditText et) {
        // The toggle runs 100 ms later on the Timer's thread, after requestFocus and selectAll
        // have run on the calling one. toggleSoftInput flips the keyboard's state, so a keyboard
        // already showing would be hidden.
        Timer timer = new Timer();
        et.requestFocus();
        et.selectAll();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (m != null) {
                    m.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                }
                // the one task is done: the timer's thread ends
                timer.cancel();
            }
        }, 100);
    }

    /**
     * The same delayed keyboard toggle, without touching focus or selection.
     */
    private void showVirtualKeyboard2(final EditText et) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (m != null) {
                    m.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                }
                // the one task is done: the timer's thread ends
                timer.cancel();
            }
        }, 100);
    }

    /**
     * Refuses a full data reset while anything is left to account for, checked in this order with
     * the first hit shown as a toast: unprinted vouchers, printed vouchers not telecollected, open
     * commands, then topups in NON VALIDE, SANS REPONSE or EN COURS. Only when all are empty does
     * it ask for confirmation and start AsyncReset with the same helper.
     */
    public void reset(final DatabaseHelper db) {
        final List<voucher> lv_not_printed = db
                .Get_All_voucher_note_printed_count();
        final List<voucher> lv_not_telecollected = new ArrayList<>();
        final List<impression_telecollecte> imp_tel = db.get_Imp_tellecolecte_list();
        final List<command_tpe> commandList = db.getAllCommandeTpe_non_terminer();

        final List<topUp> topupList = db.getTopupByStatu(TAG_STATUS_NONVALIDE);
        topupList.addAll(db.getTopupByStatu(TAG_STATUS_TIMEOUT));
        topupList.addAll(db.getTopupByStatu(TAG_STATUS_ENCOURS));


        // Vouchers not telecollected are gathered per print batch listed in
        // impression_telecollecte.
        for (int j = 0; j < imp_tel.size(); j++) {
            List<voucher> List_v = db
                    .Get_Voucher_telecollect_list__By_ID_Impression(imp_tel
                            .get(j).getID_IMPRESSION());
            lv_not_telecollected.addAll(List_v);

        }
        db.close();
        if (lv_not_printed.size() != 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(
                            getApplicationContext(),
                            "Il vous reste "
                                    + lv_not_printed.size()
                                    + " voucher(s) non imprimé(s)\n"
                                    + "Votre stock doit être vide pour pouvoir éffectuer cette operation",
                            Toast.LENGTH_LONG).show();
                }
            });

        } else if (lv_not_telecollected.size() != 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(
                            getApplicationContext(),
                            lv_not_telecollected.size()
                                    + " voucher(s) sans télécollecte\n"
                                    + "Vous devez faire la tellecollecte pour tous les vouchers imprimés pour pouvoir éffectuer cette operation",
                            Toast.LENGTH_LONG).show();
                }
            });

        } else if (commandList.size() != 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(
                            getApplicationContext(),
                            commandList.size()
                                    + " commande(s) non cloturée(s)\n"
                                    + "Vous devez colturer toutes les commandes pour pouvoir éffectuer cette operation",
                            Toast.LENGTH_LONG).show();
                }
            });

        }
        else if (topupList.size() != 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(
                            getApplicationContext(),
                            topupList.size()
                                    + " operation(s) de topup non cloturée(s)\n"
                                    + "Vous devez les colturer pour pouvoir éffectuer cette operation",
                            Toast.LENGTH_LONG).show();
                }
            });

        }

        else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(" Réinitialiser les données");
            alertDialog.setMessage("Tous vos données seront perdus\nVoullez vous continuer");
            alertDialog.setIcon(R.drawable.calendar_icon);

            alertDialog.setPositiveButton("Continuer", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AsyncReset(db);
                }
            });

            alertDialog.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                }
            });
            alertDialog.show();
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }

    }

    /**
     * Deletes every row through DeleteAllDBRows on a worker thread, records the outcome in
     * preferences under reset, then restarts from Splesh_screen and finishes this activity.
     */
    public void AsyncReset(final DatabaseHelper db) {
        class AsyncReset extends AsyncTask<String, Void, String> {
            Context context;

            public AsyncReset(Context context) {
                this.context = context;
            }

            @Override
            protected String doInBackground(String... params) {

                SQLiteDatabase dbb = db.getWritableDatabase();

                // The string DeleteAllDBRows returns is passed on to onPostExecute.
                return db.DeleteAllDBRows(dbb);

            }

            @Override
            protected void onPreExecute() {
                dialogWait = new ProgressDialog(context);
                dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialogWait.setMessage("Patientez...");
                dialogWait.setIndeterminate(true);
                dialogWait.setCanceledOnTouchOutside(false);
                dialogWait.show();
            }

            @Override
            protected void onPostExecute(String result) {
                dialogWait.dismiss();
                perfs = PreferenceManager.getDefaultSharedPreferences(context);
                editor = perfs.edit();
                // Only OK counts as success: it stores 20 under reset, any other result stores 10.
                if (result.equals("OK")) {
                    editor.putInt("reset", 20);
                    editor.commit();
                } else {
                    editor.putInt("reset", 10);
                    editor.commit();
                }
                Intent i = new Intent(
                        getApplicationContext(),
                        Splesh_screen.class);
                startActivity(i);
                finish();
            }

        }
        AsyncReset AR = new AsyncReset(this);
        AR.execute();
    }

    /**
     * Shows a spinner around soldRefresh on a worker thread; the results reach the screen through
     * soldRefresh's own runOnUiThread calls, so onPostExecute only dismisses the spinner.
     */
    public void AsyncSoldRefresh(final Activity activity) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            Context context;

            public GetDataJSON(Context context) {
                this.context = context;
            }

            @Override
            protected String doInBackground(String... params) {


                soldRefresh(activity);

                return "OK";
            }

            @Override
            protected void onPreExecute() {
                dialogWait = new ProgressDialog(context);
                dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialogWait.setMessage("Patientez...");
                dialogWait.setIndeterminate(true);
                dialogWait.setCanceledOnTouchOutside(false);
                dialogWait.show();
            }

            @Override
            protected void onPostExecute(String result) {
                dialogWait.dismiss();

            }
        }

        GetDataJSON G = new GetDataJSON(activity);
        G.execute();
    }

    /**
     * Fetches the balances from tpe_solde_refresh and stores them in configuration row 1 with
     * last_connecte set to 0. The configuration loaded here shadows the field con, so the field
     * keeps its older balances until something reloads it.
     */
    public void soldRefresh(Activity ctx) {

        new DatabaseHelper(ctx);

        m = new Json_Model();
        jParser = new JSONParser();
        ConnectionDetector cd = new ConnectionDetector(ctx);
        if (cd.isConnectingToInternet(ctx)) {


            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            ConnectionDetector cn = new ConnectionDetector(getApplicationContext());
            String Adrr = cn.Get_adresse_binder("topup.example", "topup.example", con.getDNS1(), con.getDNS2(),
                    Utilitaire.port1, Utilitaire.port2);
            Log.e("ADRESS BINDER",
                    "############## ADRESSE IP RESOLU EST " + Adrr + "  #############");
            // The request carries only the terminal and vendor ids taken from configuration row 1
            // in onCreate.
            url = "https://" + Adrr + "/front/tpe_solde_refresh?"
                    + "id_TPE=" + Id_tpe + "&id_Vendor=" + Id_vendor;
            Log.e(LOG, url);
            if (Utilitaire
                    .isReachableByHttps(Utilitaire.host, Integer.valueOf(Utilitaire.port), 3000)) {
                try {

                    soldeReply = new JSONArray(jParser.getJSONFromUrl(url));
                    Log.e("hhhhhhhh", soldeReply.toString());
                    // Expects reply[0].account with the keys solde global and solde commission; a
                    // missing key throws JSONException and lands in the error branch.
                    String currentSolde = String.valueOf(soldeReply.getJSONObject(0).getJSONObject(TAG_ACCOUNT).get(TAG_CURRENT_SOLDE));
                    String currentCommission = String.valueOf(soldeReply.getJSONObject(0).getJSONObject(TAG_ACCOUNT).get(TAG_CURRENT_COMMISSION));
                    DatabaseHelper dbcon = new DatabaseHelper(getApplicationContext());
                    configuration con = dbcon.get_Configuration(1);
                    con.setCurrentSolde(currentSolde);
                    con.setCurrentCommission(currentCommission);
                    con.setLast_connecte("0");
                    dbcon.update_configuration_new(con);
                    dbcon.close();

                    final Utilitaire util = new Utilitaire();

                    ctx.runOnUiThread(new Runnable() {
                        public void run() {
                            montantTotal.setText(util.separationParMilliers(currentSolde) + " DA");
                            montantCommission.setText(util.separationParMilliers(currentCommission) + " DA");

                        }
                    });
                    ctx.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ctx, "Votre nouveau solde est : " + currentSolde + " DA", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    ctx.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ctx, "Erreur ,Serveur :", Toast.LENGTH_SHORT).show();
                        }
                    });
                    Log.e(LOG, "########################### ERREUR PARSInG JSON ########################");
                    String str = jParser.getstringOFromUrl(url);
                    Log.e(LOG, "###########################  JSON STRING : " + str + "########################");
                    Log.e(LOG, "###########################  Req : " + url + "########################");
                    // As for payment validation, the raw reply's first character picks the toast:
                    // 0 for unknown terminal, 1 for wrong parameters.
                    char ch = str.charAt(0);
                    if (ch == '0') {
                        ctx.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ctx, "Tpe inexistant", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    if (ch == '1') {

                        ctx.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ctx, "Parametre faux", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
            } else {
                ctx.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ctx, "Connexion au serveur impossible, veuillez vérifier vos paramètres", Toast.LENGTH_SHORT).show();

                    }
                });

            }
        } else {

            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ctx, "Pas de connection Internet ,Merci de vous connecter.",
                            Toast.LENGTH_LONG).show();

                }
            });
        }


    }

    public void asyncUpdateProduct(final Activity activity, final int idVendor, final int idTpe) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            Context context;


            public GetDataJSON(Context context) {
                this.context = context;
            }

            @Override
            protected String doInBackground(String... params) {


                updateProduct(activity, idVendor, idTpe);

                return "OK";
            }

            @Override
            protected void onPreExecute() {
                dialogWait = new ProgressDialog(context);
                dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialogWait.setMessage("Patientez...");
                dialogWait.setIndeterminate(true);
                dialogWait.setCanceledOnTouchOutside(false);
                dialogWait.show();
            }

            @Override
            protected void onPostExecute(String result) {
                dialogWait.dismiss();

            }
        }

        GetDataJSON G = new GetDataJSON(activity);
        G.execute();
    }

    public void updateProduct(Activity ctx, int idVendor, int idTpe) {
    }

    public void disconnect() {
        // Confirming opens LoginActivity with a conf_statut extra, finishes this activity and ends
        // the process with System.exit(0).
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(" Quitter l'application");
        alertDialog.setMessage("Voulez vous quitter l'application ?");
        alertDialog.setIcon(R.drawable.calendar_icon);

        alertDialog.setPositiveButton("Se déconnecter", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                i.putExtra("conf_statut", "Configuration : OK");
                startActivity(i);
                finish();
                System.exit(0);

            }
        });

        alertDialog.setNegativeButton("Non", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        alertDialog.show();
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * Payments still NOT_OK. versementValidationSignature reloads it and successful confirmations
     * shrink it; Envoyer sends only while it is empty.
     */
    public List<Versement> versements = new LinkedList<>();
    /**
     * Check state for each row of the validation dialog, in the same order and of the same size as
     * versements when the dialog is built.
     */
    boolean checkedItems[];
    /**
     * Holds Integer row indexes and lives across dialogs, so drawList reconciles it with
     * checkedItems each time it builds one.
     */
    ArrayList mSelectedItems = new ArrayList();  // Where we track the selected items
    android.support.v7.app.AlertDialog dialog;
    private static String TAG_JSON_RESPONSE = "response";
    private static String TAG_JSON_MESSAGE = "message";
    /**
     * Current operator, set from the number prefix; its lowercased form filters the product names.
     */
    private String TAG_OPERATEUR = "AUCUN";

    private static String TAG_SENDER_VERSION = "version";

    String currentNumTel;

    public int Id_pro;
    public int Id_tpe;
    public int Id_vendor;
    TextView offerId,operateur;
    String ID_Voucher;
    JSONArray Prod, Oper, Dist, Conf, vouchers;

    JSONObject Account;

    /**
     * Keys for the balances in a topup answer, distinct from the solde global and solde commission
     * keys of the refresh answer.
     */
    private static String TAG_JSON_SOLDE_GLOBALE = "sold_global";

    private static String TAG_JSON_SOLDE_COMMISSION = "sold_commission";

    private static String TAG_SENDER_ID_TPE = "id_TPE", TAG_SENDER_ID_VENDOR = "id_Vendor",
            TAG_SENDER_ID_PRODUIT = "id_Product", TAG_SENDER_ID_TOPUP = "id_topup",
            TAG_SENDER_TOPUP_AMOUNT = "topup_amount", TAG_SENDER_TOPUP_PHONE_NUMBER = "topup_phone_number";
    String TAG_ID_VOUCHER = "idVoucher", TAG_RECHARGE_CODE = "rechargeCode", TAG_SERIAL_NUMBER = "serialNumber", TAG_DATE_EXPIRATION = "expirationDate";

    public String serverResultMessage = "";
    public String serverResultNumber = "";
    public String topupServlet = "";
    Typeface font;
    /**
     * Id of the last created topup row and the id sent to the server for it; both are kept between
     * calls, so a forced resend targets the same operation.
     */
    long topUpID, idCmdInServer;


    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows pending payments as a multi-choice list; VALIDER confirms every selected row, ANNULER
     * closes, and TOUT toggles all rows on or off. The button listeners are attached in onShow so
     * that a click does not close the dialog by itself; only VALIDER and ANNULER dismiss it.
     */
    public void drawList(final List<Versement> versements, final boolean[] checkedItems, final ArrayList mSelectedItems) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Choose transactions");
        final String[]transactions = new String[versements.size()];

        for(int i=0; i<versements.size(); i++) {
            // Each row reads the amount in brackets followed by d, then the stored date text; an
            // amount of 5000 gives [5000d] and the date.
            transactions[i] = "["+versements.get(i).getAmount()+"d] "+versements.get(i).getDate();
            // Brings mSelectedItems in line with checkedItems: checked rows are added, unchecked
            // ones removed. remove(indexOf(i)) removes by position, because indexOf looks up the
            // boxed i and returns where it sits.
            if(checkedItems[i]) {
                Log.d("versements","adding " + versements.get(i).getId_trans_versement() + " to selected trans");
                mSelectedItems.add(i);
            }
            else {
                if(mSelectedItems.contains(i)) {
                    Log.d("versements","removing " + versements.get(i).getId_trans_versement() + " from selected trans");
                    mSelectedItems.remove(mSelectedItems.indexOf(i));
                }
            }
        }
        builder.setMultiChoiceItems(transactions, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which,
                                boolean isChecked) {
                if (isChecked) {
                    // If the user checked the item, add it to the selected items

                    if (mSelectedItems.indexOf(which) == -1) mSelectedItems.add(which);
                } else if (mSelectedItems.contains(which)) {
                    // Else, if the item is already in the array, remove it

                    mSelectedItems.remove(Integer.valueOf(which));
                }
            }

        });

        // Null listeners here; the real ones are attached in onShow so that a click can leave the
        // dialog open.
        builder.setPositiveButton("VALIDER", null);
        builder.setNegativeButton("ANNULER", null);
        builder.setNeutralButton("TOUT", null);

        dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button button = ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for(int i=0; i<transactions.length; i++) {

                            if(mSelectedItems.contains(i)) {
                                Log.d("versements","validating trans: "+versements.get(i).getId_trans_versement());
                                // Starts one background confirmation per selected row; each one
                                // removes its payment from versements when the server accepts it.
                                asyncVersementConfirmationSender(TopUp.this, versements.get(i));
                            }
                        }
                        dialog.dismiss();
                    }
                });
                Button buttonN = ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                buttonN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                    }
                });
                final Button buttonNe = ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
                buttonNe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {

                        for(int i=0; i<transactions.length; i++) {
                            // The button's text is the mode: under TOUT every row is checked,
                            // otherwise every row is unchecked, and the label flips after the
                            // loop.
                            if(buttonNe.getText().equals("TOUT")) {
                                ((android.support.v7.app.AlertDialog) dialog).getListView().setItemChecked(i,true);
                                Log.d("i: "+i, ""+mSelectedItems.indexOf(i));
                                if (mSelectedItems.indexOf(i) == -1) {
                                    mSelectedItems.add(i);
                                    checkedItems[i] = true;
                                }
                            }
                            else {
                                ((android.support.v7.app.AlertDialog) dialog).getListView().setItemChecked(i,false);
                                if (mSelectedItems.contains(i)) {
                                    mSelectedItems.remove(mSelectedItems.indexOf(i));
                                    checkedItems[i] = false;
                                }
                            }
                        }
                        if(buttonNe.getText().equals("TOUT")) {
                            // select all
                            Log.d("selected : ", mSelectedItems.toString());
                            buttonNe.setText("AUCUNE");
                        }
                        else {
                            // select none
                            buttonNe.setText("TOUT");
                            Log.d("selected : ", mSelectedItems.toString());
                        }
                        for(int i=0; i<transactions.length; i++) {
                            if (mSelectedItems.contains(i)) {


                            }
                        }
                    }
                });
            }
        });

        dialog.show();
    }

}
