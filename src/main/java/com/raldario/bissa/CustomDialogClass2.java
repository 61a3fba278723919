/*
 * Runs the sign-up dialog that either registers a new account or checks an existing one, picked by
 * a switch that hides the email, card-code and confirmation fields when checked. A click on the
 * confirm button validates the visible fields and then starts an AsyncTask whose background thread
 * builds an HTTPS request URL from the field values and device identifiers. The reply is parsed as
 * a JSON array whose first object's response code chooses the next step. Each code posts a toast
 * or opens another dialog on the UI thread. The spinner, the parsed array and the request URL live
 * in fields shared by both request paths.
 */
package com.raldario.bissa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.raldario.Utilitaire;
import com.raldario.bissa.Helper.DatabaseHelper;
import com.raldario.bissa.parser.JSONParser;
import com.raldario.bissa.parser.Json_Model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up dialog: creates a new account or checks an existing one
 */

public class CustomDialogClass2 extends Dialog implements android.view.View.OnClickListener {

    /**
     * Key read from the first object of the server's JSON array; its value, compared as a string,
     * holds the status code that both request methods switch on.
     */
    private static final String TAG_RESPONSE = "response";
    private static final String TAG_OPERATEUR = "OPERATOR";
    private static final String TAG_NOM_OPERATEUR = "nameOperator";
    private static final String TAG_ID_OPERATEUR = "idOperator";
    private static final String TAG_DISTRIBUTEUR = "DISTRIBUTOR";
    private static final String TAG_NOM_DISTRIBUTEUR = "nameDistributor";
    private static final String TAG_ID_DISTRIBUTEUR = "idDistributor";
    private static final String TAG_PRODUIT = "PRODUCT_CARD_TYPE";
    private static final String TAG_NOM_PRODUIT = "nameProduct";
    private static final String TAG_MONTANT = "amountProduct";
    private static final String TAG_ID_PRODUIT = "idProduct";
    private static final String TAG_CONFIGURATION = "CONFIGURATION";
    private static final String TAG_CARD_CODE = "cardCode";
    private static final String TAG_SITE_ID = "siteId";
    private static final String TAG_MAX_PRINT = "max_printed_voucher_once";
    private static final String TAG_MAX_PRINT_TEL = "max_printed_voucher_before_tellecollect";
    private static final String TAG_MAX_DOWN = "max_downloaded_voucher_once";
    private static final String TAG_MESSAGE = "advertising_message";
    private static final String TAG_APP_VERSION = "application_version";
    private static final String TAG_APP_VERSION2 = "applicationVersion";
    private static final String TAG_APP_NAME = "appName";
    private static final String TAG_MODEL = "model";
    private static final String TAG_IMEI_1 = "simImei1";
    private static final String TAG_IMEI_2 = "simImei2";
    private static final String TAG_IMEI = "imei";
    private static final String LOG = Splesh_screen.class.getName();
    private static final String TAG_PASSWORD = "password";
    private static final String TAG_CURRENT_SOLDE = "solde global";
    private static final String TAG_CURRENT_COMMISSION = "solde commission";
    private static final String TAG_ID_COMMERCANT = "id_Vendor";
    private static final String TAG_Name_Vendor = "name_Vendor";
    private static final String TAG_ID_TPE = "id_Tpe";
    private static final String TAG_RECHARGE_INSTRUCTION = "rechargeInstruction";
    private static final String TAG_MAX_VOUCHER = "max_voucher";
    private static final String TAG_WILAYA = "wilaya";
    private static final String TAG_ADRESS = "addresse";
    private static final String TAG_FIRSTNAME = "firstName";
    private static final String TAG_LASTNAME = "lastName";
    private static final String TAG_COMMUNE = "commune";
    private static final String TAG_PHONE = "telephone";
    private static final String TAG_EMAIL = "email";
    private static final String TAG_DNS1 = "dns_Server_1";
    private static final String TAG_DNS2 = "dns_Server_2";
    private static final String TAG_IP1 = "ip_Server_1";
    private static final String TAG_IP2 = "ip_Server_2";
    private static final String TAG_PORT1 = "port_Server_1";
    private static final String TAG_PORT2 = "port_Server_2";
    private static final String TAG_ACCOUNT = "account";
    /**
     * Serial-number value sent as the Serial_number parameter by both request URLs; configuration
     * reassigns it before building its URL.
     */
    private static String SN = "00000000000000";
    public static ArrayList array = new ArrayList();
    JSONArray ja;
    public JSONParser jParser;
    Json_Model m;
    public JSONObject json;
    JSONArray Famille = null;
    JSONArray Dist, Account, Prod, Conf, Oper;
    private static int SPLASH_TIME_OUT = 3000;
    private static String Conf_url;
    String myJSON;
    public Button yes, cancel, buttonHelp;
    /**
     * Hosting activity, used to post work to the UI thread, start activities, check permissions
     * and derive the device hash.
     */
    public Activity Ctx;
    public Dialog d;
    public TextView tv;
    public String title;
    public String value;
    ArrayList<ArrayList<String>> ListeTuple;
    TextInputLayout nom;
    TextInputLayout password;
    TextInputLayout email;
    TextInputLayout codeCarte;
    TextInputLayout telephone;
    TextInputLayout passwordConfirmation;
    SharedPreferences.Editor editor;
    /**
     * Default shared preferences; only the int under "reset" is read, once, in onCreate.
     */
    SharedPreferences perfs;
    /**
     * Spinner shared by both AsyncTask helpers: each onPreExecute stores a new one here and the
     * matching onPostExecute dismisses whatever this field holds at that time.
     */
    ProgressDialog dialogWait;
    /**
     * Unchecked means sign-up of a new account, checked means checking an existing name and
     * password; onClick and the listener in onCreate both branch on it.
     */
    Switch signSwitch;
    AlertDialog alertDialog;

    /**
     * Stores the activity separately from the Dialog's own context so that later code can call
     * Activity-only methods such as runOnUiThread and startActivity.
     */
    public CustomDialogClass2(Activity activity, String title, String value) {
        super(activity);
        this.Ctx = activity;
        this.title = title;
        this.value = value;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so these two
        // calls must stay above the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // With cancelable off, a back press or outside touch does not cancel the dialog by itself;
        // the onBackPressed override below dismisses it directly.
        setCancelable(false);
        setContentView(R.layout.costum_box2);
        perfs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = perfs.edit();
        Log.e("value", "" + perfs.getInt("reset", 0));
        // A stored value of 20 or 10 shows a support toast at start-up; the default 0, or any
        // other value, shows nothing.
        onReset(perfs.getInt("reset", 0));
        // Asks for READ_PHONE_STATE early, since the request URL later reads the SIM identifiers.
        reqPermission();
        nom = findViewById(R.id.nom);
        password = findViewById(R.id.password);
        passwordConfirmation = findViewById(R.id.passwordConfirmation);
        email = findViewById(R.id.emailUser);
        codeCarte = findViewById(R.id.codeCarte);

        yes = (Button) findViewById(R.id.btn_yes);
        yes.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.btn_no);
        cancel.setOnClickListener(this);
        buttonHelp = findViewById(R.id.buttonHelp);
        buttonHelp.setOnClickListener(this);
        signSwitch = findViewById(R.id.signSwitch);
        // Starting unchecked means sign-up mode, with every field visible.
        signSwitch.setChecked(false);
        signSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("switch:", isChecked+"");
                // Checked mode needs only name and password, so the three sign-up-only fields are
                // removed from the layout with GONE rather than merely hidden.
                if (isChecked) {
                    email.setVisibility(View.GONE);
                    codeCarte.setVisibility(View.GONE);
                    passwordConfirmation.setVisibility(View.GONE);

                } else {
                    email.setVisibility(View.VISIBLE);
                    codeCarte.setVisibility(View.VISIBLE);
                    passwordConfirmation.setVisibility(View.VISIBLE);

                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Errors are cleared on every click so that a message from a previous attempt does not
        // stay on a field that is now valid.
        nom.setError(null);
        password.setError(null);
        email.setError(null);
        codeCarte.setError(null);
        passwordConfirmation.setError(null);
        switch (v.getId()) {
            case R.id.buttonHelp:
                ViewDialog viewDialog = new ViewDialog(getContext());
                // The trailing -30 is passed straight to ViewDialog.CustomDialog; the message ends
                // with the hashed device id so support can identify the device.
                viewDialog.CustomDialog(Ctx, "INFO", "si vous auriez un problème, n'hésitez pas de contacter notre support sur:\n"
                        + "(1): " + Utilitaire.support1 + "\n" +
                        "(2): " + Utilitaire.support2 + "\n" +
                        "(3): " + Utilitaire.support3 + "\n" +
                        " et fournir l'ID suivant:\n'" + hashId() + "'", -30);
                viewDialog.setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewDialog.dismiss();

                    }
                });
                viewDialog.show();
                break;

            case R.id.btn_no:
                // Cancel returns to LoginActivity and then closes this dialog; the activity is
                // started first because dismiss does not end the host activity.
                Intent i = new Intent(Ctx, LoginActivity.class);
                Ctx.startActivity(i);
                dismiss();
                break;

            case R.id.btn_yes:
                // Each branch checks fields in a fixed order and stops at the first failure,
                // setting that field's error so that only one message shows per click.
                if (signSwitch.isChecked()) {

                    if (nom.getEditText().getText().toString().equals("")) {
                        nom.setError("Vérifiez votre Nom");
                    } else if (password.getEditText().getText().toString().equals("")) {
                        password.setError("Vérifiez votre prénom");
                    } else {
                        // The password field's text is passed as the lastName argument, which
                        // sendCheckRequest sends as the password parameter.
                        CheckVendorsInfo(Ctx, nom.getEditText().getText().toString(), password.getEditText().getText().toString());
                    }
                } else {

                    // In sign-up mode every field is required, and errors also request focus so
                    // the keyboard moves to the first bad field.
                    if (nom.getEditText().getText().toString().equals("")) {
                        nom.setError("Vérifiez votre Nom");
                        nom.requestFocus();
                    } else if (password.getEditText().getText().toString().equals("")) {
                        password.setError("Vérifiez votre mdp");
                        password.requestFocus();
                    } else if (password.getEditText().getText().toString().length() < 4) {
                        password.setError("le mdp doit contenir au moins 4 positions");
                        password.requestFocus();
                    } else if(!passwordConfirmation.getEditText().getText().toString().equals(password.getEditText().getText().toString())){
                        passwordConfirmation.setError("les mots de passe ne sont pas idéntiques");
                        passwordConfirmation.requestFocus();
                    }else if (email.getEditText().getText().toString().equals("")) {
                        email.setError("Vérifiez votre Email");
                        email.requestFocus();

                    } else if (codeCarte.getEditText().getText().toString().equals("")) {
                        codeCarte.setError("Vérifiez le code de la carte");
                        codeCarte.requestFocus();

                    } else {
                        // Reached only when all six checks pass; the network work runs off the UI
                        // thread inside ConfigureFirstUse.
                        ConfigureFirstUse(Ctx);
                    }
                }


                break;
            default:
                break;
        }

    }

    /**
     * Limits an EditText to a partial or full dotted-quad address while it is typed, checking each
     * edit against the text it would produce.
     */
    public void inputFiltre(EditText editTxxt) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // When end equals start the edit inserts nothing, as in a deletion, and falls
                // through to return null, which accepts it.
                if (end > start) {
                    // Added string value in each destination string
                    String destTxt = dest.toString();
                    // Rebuilds the full text as it would look after the edit by splicing the
                    // inserted range between the kept prefix and suffix.
                    String resultingTxt = destTxt.substring(0, dstart) +
                            source.subSequence(start, end) +
                            destTxt.substring(dend);
                    if (!resultingTxt.matches("^\\d{1,3}(\\." +
                            "(\\d{1,3}(\\." +
                            "(\\d{1,3}(\\." +
                            "(\\d{1,3})?)?)?)?)?)?")) {
                        // An empty return tells the framework to drop the inserted text and keep
                        // the field unchanged.
                        return "";
                    } else {
                        // A trailing dot yields no empty part here, because String.split removes
                        // trailing empty strings; "192." splits to just ["192"].
                        String[] splits = resultingTxt.split("\\.");
                        for (int i = 0; i < splits.length; i++) {
                            // Example: "25" followed by a typed "9" gives "259", which exceeds 255
                            // and is rejected, while "255" is accepted.
                            if (Integer.valueOf(splits[i]) > 255) {
                                return "";
                            }
                        }
                    }
                }
                // Null keeps the source text as typed.
                return null;
            }

        };
        editTxxt.setFilters(filters);
    }

    //################################ FIRST LOAD #######################################
    public void configuration(final Activity ctx) {
        // Runs on the AsyncTask's background thread, so every UI change below is posted through
        // runOnUiThread. The steps run in order: an internet check, a reachability probe of the
        // host, the request, and then the reply parsing.
        DatabaseHelper db = new DatabaseHelper(ctx);
        m = new Json_Model();
        jParser = new JSONParser();
        ConnectionDetector cd = new ConnectionDetector(ctx);
        Boolean Connection = cd.isConnectingToInternet(ctx);
        if (Connection) {

            // Relaxes the thread policy for the calling thread so the network calls below are not
            // flagged by StrictMode.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            TelephonyManager tMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            SN ="00000000000000";
            // The name is stripped of newlines, trimmed and upper-cased, so " ali\n" is sent as
            // "ALI". The card code is only URL-encoded, and the address, wilaya and commune
            // parameters are sent empty.
            Conf_url = "https://" + Utilitaire.host + ":" + Utilitaire.port + "/front/SignUpWithNamePassword?Serial_number=" + SN + "&imei=" + encodeParam(hashId()) + "&userName=" + encodeParam(nom.getEditText().getText().toString().replace("\n", "").trim().toUpperCase())
                    + "&password=" + encodeParam(password.getEditText().getText().toString().replace("\n", "").trim()) + "&email=" + encodeParam(email.getEditText().getText().toString().replace("\n", "").trim())
                    + "&addresse=&wilaya=&commune=&applicationVersion=" + Utilitaire.VERSION + "&cardCode=" + encodeParam(codeCarte.getEditText().getText().toString()) + "&appName=" + "bissa" + "&model=" + encodeParam(Utilitaire.getModel()) + "&simImei1=" + encodeParam(Utilitaire.getImei1(Ctx).replace("\n", "").trim()) + "&simImei2=" + encodeParam(Utilitaire.getImei2(Ctx).replace("\n", "").trim());
            // the parameters carry the password: they go in the POST body, and only the path is logged
            Log.e("Splash_screen", "##############AAAAAAAA IMEI############# " + Conf_url.substring(0, Conf_url.indexOf('?')));
            String url = "https://" + Utilitaire.host + ":" + Utilitaire.port + "/front/SignUpWithNamePassword";
            Log.d("signUpUrl", url);
            Map<String, String> params = new HashMap<String, String>();
            params.put("Serial_number", SN);
            params.put("imei", hashId());
            params.put("firstName", nom.getEditText().getText().toString());
            params.put("lastName", password.getEditText().getText().toString());
            params.put("email", email.getEditText().getText().toString());
            params.put("addresse", " ");
            params.put("wilaya", " ");
            params.put("commune", " ");
            params.put("applicationVersion", Utilitaire.VERSION);
            params.put("cardCode", codeCarte.getEditText().getText().toString());
            params.put("appName", "bissa");
            params.put("model", Utilitaire.getModel());
            params.put("simImei1", Utilitaire.getImei1(Ctx));
            params.put("simImei2", Utilitaire.getImei2(Ctx));

            // Probes the host over HTTPS with a 3000 ms limit before the request, so an
            // unreachable server gives the settings toast below instead of a failed parse.
            if (Utilitaire.isReachableByHttps(Utilitaire.host, Integer.valueOf(Utilitaire.port), 3000)) {
                try {

                    myJSON = jParser.postJSONFromUrl(Conf_url);
                    Log.d("result;", myJSON);

                    // The reply must be a JSON array. A reply that is not an array, or an empty
                    // array, throws JSONException here or at getJSONObject(0) and lands in the
                    // catch block.
                    ja = new JSONArray(myJSON);
                    Log.e("hhhhhhhh", ja.toString());
                    // get throws JSONException when the key is absent, so a reply without
                    // "response" reaches the catch block before the has check below runs.
                    Log.e("hhhhhhhh", String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)));
                    Log.e(LOG, "############## Configutration Boucle dejsonation :p #############");
                    if (ja.getJSONObject(0).has(TAG_RESPONSE)) {
                        // The codes are tested in separate if statements rather than an else
                        // chain; only one can match because each compares the same value.
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("0")) {

                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(ctx, "veuillez essayer avec un autre nom SVP! :(", Toast.LENGTH_SHORT).show();

                                }

                            });

                        }

                        // Code 1 means the account was created: an SMS dialog opens with the name
                        // and password as typed (not upper-cased), and this dialog closes.
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("1")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "Utilisateur créé", Toast.LENGTH_SHORT).show();
                                    CustomDialogSMS cds = new CustomDialogSMS(ctx, "", "");
                                    cds.setUserName(nom.getEditText().getText().toString());
                                    cds.setPassword(password.getEditText().getText().toString());

                                    cds.show();
                                    dismiss();
                                }
                            });

                        }
                        // Code 2 marks the card code as wrong on its own field instead of showing
                        // a toast, leaving the dialog open for correction.
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("2")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    codeCarte.setError("Erreur dans le code de la carte");
                                }
                            });

                        }
                        // saisie de carte deja consommer
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("3")) {
                            // Code 3 reports that the card was already consumed; the dialog stays
                            // open.
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(ctx, "Cette carte à été consommée", Toast.LENGTH_SHORT).show();

                                }
                            });

                        }
                        // Code 4 reports too many attempts. Any code other than 0 to 4 produces no
                        // feedback at all.
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("4")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "vous avez dépassé le nombre max d'éssais", Toast.LENGTH_SHORT).show();
                                }
                            });


                        }


                    }

                } catch (JSONException e) {
                    // Logs the raw reply and only the path of the request, cut at the first '?',
                    // before showing a generic error toast.
                    e.printStackTrace();
                    Log.e(LOG, "###########################  JSON STRING : " + myJSON + "########################");
                    Log.e(LOG, "###########################  Req : " + Conf_url.substring(0, Conf_url.indexOf('?')) + "########################");

                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(ctx, "Erreur d'application", Toast.LENGTH_SHORT).show();
                        }
                    });


                }
            } else {
                // Reached when the reachability probe fails.
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(ctx, "Connexion au serveur impossible, veuillez vérifier vos paramètres", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        } else {
            // Reached when the connection check reports no internet; this toast uses the long
            // duration.
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, "Pas de connection Internet ,Merci de vous connecter.", Toast.LENGTH_LONG).show();
                }
            });


        }
    }

    // ################################ Verify passwd & username ################################
    public void sendCheckRequest(final Activity ctx, String name, String lastName) {
        // Checks an existing name and password on the background thread, with the same order of
        // steps as configuration: internet check, reachability probe, request, then a switch on
        // the reply code. Unlike sign-up, the name and password are URL-encoded but not trimmed or
        // upper-cased.
        DatabaseHelper db = new DatabaseHelper(ctx);
        m = new Json_Model();
        jParser = new JSONParser();
        ConnectionDetector cd = new ConnectionDetector(ctx);
        Boolean Connection = cd.isConnectingToInternet(ctx);
        if (Connection) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // The app version is sent here as versionApp, while sign-up sends it as
            // applicationVersion.
            Conf_url = "https://" + Utilitaire.host + ":" + Utilitaire.port + "/front/CheckAccountWithName?Serial_number=" + SN + "&userName=" + encodeParam(name)
                    + "&password=" + encodeParam(lastName) + "&versionApp=" + Utilitaire.VERSION;
            // the parameters carry the password: they go in the POST body, and only the path is logged
            Log.e("Splash_screen", "##############AAAAAAAA IMEI############# " + Conf_url.substring(0, Conf_url.indexOf('?')));

            // The same 3000 ms HTTPS probe guards the request as in configuration.
            if (Utilitaire.isReachableByHttps(Utilitaire.host, Integer.valueOf(Utilitaire.port), 3000)) {
                try {

                    myJSON = jParser.postJSONFromUrl(Conf_url);
                    ja = new JSONArray(myJSON);

                    Log.e("hhhhhhhh", ja.toString());
                    Log.e("hhhhhhhh", String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)));
                    Log.e(LOG, "############## Configutration Boucle dejsonation :p #############");
                    if (ja.getJSONObject(0).has(TAG_RESPONSE)) {
                        // Code 0 means the account is unknown: a fresh instance of this dialog
                        // replaces the current one, so all fields start empty again.
                        if(String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("0")){
                            Ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(ctx, "vos informations n'existent pas", Toast.LENGTH_SHORT).show();
                                    CustomDialogClass2 cdd = new CustomDialogClass2(Ctx, "", "");
                                    cdd.show();
                                    dismiss();
                                }
                            });
                        }
                        // Code 2 opens the SMS dialog like sign-up code 1, and also hands it this
                        // dialog through setCustomDialogClass2.
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("2")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "Utilisateur créé", Toast.LENGTH_SHORT).show();
                                    CustomDialogSMS cds = new CustomDialogSMS(ctx, "", "");
                                    cds.setCustomDialogClass2(CustomDialogClass2.this);
                                    cds.setUserName(nom.getEditText().getText().toString());
                                    cds.setPassword(password.getEditText().getText().toString());

                                    cds.show();
                                    dismiss();


                                }
                            });

                        }
                        // Code 5 means the account is already active, so the user is sent to
                        // LoginActivity and this dialog closes.
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("5")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "votre compte est déja activé", Toast.LENGTH_SHORT).show();
                                    Intent intent=new Intent(Ctx,LoginActivity.class);
                                    ctx.startActivity(intent);

                                    dismiss();



                                }
                            });

                        }
                        // Codes 3 and 4 share one server-error toast and close the dialog; other
                        // codes give no feedback.
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("3") || String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("4")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "Erreur interne dans le serveur", Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }
                            });

                        }


                    }

                } catch (JSONException e) {
                    // Same logging as configuration: the raw reply, and the request only up to its
                    // query string.
                    e.printStackTrace();
                    Log.e(LOG, "###########################  JSON STRING : " + myJSON + "########################");
                    Log.e(LOG, "###########################  Req : " + Conf_url.substring(0, Conf_url.indexOf('?')) + "########################");

                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(ctx, "Erreur d'application", Toast.LENGTH_SHORT).show();
                        }
                    });


                }
            } else {
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(ctx, "Connexion au serveur impossible, veuillez vérifier vos paramètres", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        } else {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, "Pas de connection Internet ,Merci de vous connecter.", Toast.LENGTH_LONG).show();
                }
            });


        }
    }

    /**
     * Wraps configuration in a local AsyncTask so the network request runs off the UI thread while
     * a spinner blocks input.
     */
    public void ConfigureFirstUse(final Activity activity) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            Context context;

            public GetDataJSON(Context ctx) {

                context = ctx;

            }

            @Override
            protected String doInBackground(String... params) {

                // The permission request repeats here, on the background thread, before the
                // identifiers are read.
                reqPermission();
                // configuration runs to completion on this thread and posts its own UI updates, so
                // the returned "OK" carries no result and is ignored.
                configuration(activity);

                return "OK";
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before doInBackground starts, so the spinner
                // is showing before the request begins.
                dialogWait = new ProgressDialog(context);
                dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialogWait.setMessage("Patientez SVP!...");
                dialogWait.setIndeterminate(true);
                dialogWait.setCanceledOnTouchOutside(false);
                dialogWait.show();

            }

            @Override
            protected void onPostExecute(String result) {

                // Runs on the UI thread after configuration returns, whatever the outcome, so the
                // spinner is removed on success, error and no-connection paths alike.
                dialogWait.dismiss();

            }
        }
        GetDataJSON G = new GetDataJSON(activity);
        G.execute();
    }

    /**
     * Same local-AsyncTask pattern as ConfigureFirstUse, but runs sendCheckRequest with the name
     * and password captured as final parameters.
     */
    public void CheckVendorsInfo(final Activity activity, final String name, final String lastName) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            Context context;

            public GetDataJSON(Context ctx) {

                context = ctx;

            }

            @Override
            protected String doInBackground(String... params) {

                // sendCheckRequest blocks this thread for the whole request, and the spinner stays
                // up until it returns.
                reqPermission();
                sendCheckRequest(activity, name, lastName);

                return "OK";
            }

            @Override
            protected void onPreExecute() {
                dialogWait = new ProgressDialog(context);
                dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialogWait.setMessage("Patientez SVP!...");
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
     * Maps a stored reset code to a long toast: 20 asks the user to contact support for a new
     * setup, and 10 reports a reset problem.
     */
    public void onReset(final int resultCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Ctx);
        Ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted through runOnUiThread, so it still works if called from a background
                // thread.
                if (resultCode == 20) {
                    Toast.makeText(Ctx, "Vous devez contacter le support pour une nouvelle configuration", Toast.LENGTH_LONG).show();
                } else if (resultCode == 10) {
                    Toast.makeText(Ctx, "Problème de réinitialisation\nVous devez contacter le support pour plus de détails", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * URL-encodes a value as UTF-8 for use in the query string, so "a b&c" becomes "a+b%26c".
     * Every Java platform must support UTF-8, so the wrapped exception should not occur in
     * practice.
     */
    static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    //################################ Generate hashId ################################
    public String hashId() {
        // Delegates to Utilitaire with the activity; the same value is sent as the imei parameter
        // and shown in the help dialog.
        return Utilitaire.hashId(Ctx);
    }

    @Override
    public void onBackPressed() {
        // Dismisses the dialog directly, because the non-cancelable setting would otherwise leave
        // the back press with no effect.
        dismiss();
        super.onBackPressed();
    }

    // Requesting permission
    private boolean reqPermission() {
        // Returns true only when READ_PHONE_STATE was already granted. Otherwise it starts an
        // asynchronous request with code 1 and returns false, and the result of the request is not
        // awaited.
        boolean granted = false;
        // Both branches of the rationale check make the same request, so the permission prompt is
        // shown whether or not a rationale applies.
        if (ContextCompat.checkSelfPermission(Ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Ctx, Manifest.permission.READ_PHONE_STATE)) {
                ActivityCompat.requestPermissions(Ctx, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);

            } else {
                ActivityCompat.requestPermissions(Ctx, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            }

        } else {
            granted = true;
        }
        return granted;
    }
}
