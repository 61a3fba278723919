/*
 * Takes a 16-character recharge code and sends it to the server. On creation the dialog reads a
 * "reset" preference and may show a notice. It then loads configuration row 1 and writes the
 * current global and commission balances into text views of the host activity. A valid tap starts
 * AsyncSmsCodeSender, which shows a spinner while SmsCodeSender runs on a worker thread.
 * SmsCodeSender checks connectivity, probes the server by TCP, fetches a JSON array and reacts to
 * the "response" value of its first object. A "1" refreshes the balances on screen and in the
 * database and dismisses the dialog.
 */
package com.raldario.bissa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldario.Utilitaire;
import com.raldario.bissa.Helper.DatabaseHelper;
import com.raldario.bissa.model.configuration;
import com.raldario.bissa.parser.JSONParser;
import com.raldario.bissa.parser.Json_Model;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomDialogCardCode extends Dialog implements android.view.View.OnClickListener {

    public Activity Ctx;
    public Dialog d;
    public String title;
    public String value;

    public TextView tv;
    public Button yes, cancel;
    public JSONParser jParser;
    public JSONObject json;
    public static ArrayList array = new ArrayList();
    private static String SN;
    /**
     * pb, cardCode, SN and Conf_url are static, so every instance shares one value, set by
     * whichever dialog wrote it last.
     */
    public static ProgressBar pb;
    private static int SPLASH_TIME_OUT = 3000;
    SharedPreferences perfs;
    SharedPreferences.Editor editor;
    String myJSON;
    CheckBox getCode;
    ProgressDialog dialogWait;
    JSONArray Dist = null;
    JSONArray Prod = null;
    JSONArray Account = null;
    JSONArray Conf = null;
    JSONArray Oper = null;
    JSONArray Famille = null;
    JSONArray ja;


    /**
     * Key of the status value in the first object of the server's JSON array.
     */
    private static final String TAG_RESPONSE = "response";
    private static final String TAG_APP_VERSION2 = "appVersion";
    private static final String TAG_RECHARGE_CODE = "rechargeCode";
    TextView soldeGlobal, commission;
    String rechargeCode, idTpe, idVendor;
    // Alert Dialog
    AlertDialog alertDialog;
    configuration con;

    ArrayList<ArrayList<String>> ListeTuple;
    Json_Model m;
    private static final String TAG_ID_TPE = "idTpe";
    private static final String TAG_ID_VENDOR = "idVendor";
    /**
     * Balance keys read from that same object when the status is "1".
     */
    private static final String TAG_GLOBAL_ACCOUNT = "solde_globale";
    private static final String TAG_COMMISSION_ACCOUNT = "solde_commission";
    /**
     * Kept in a field so the JSON error handler can log the request that failed.
     */
    private static String Conf_url;
    public static EditText cardCode;
    /**
     * Log tag taken from the Splesh_screen class name, not from this class.
     */
    private static final String LOG = Splesh_screen.class.getName();

    /**
     * title and value are only stored here; onCreate sets the dialog's content from its layout.
     */
    public CustomDialogCardCode(Activity a, String title, String value) {
        super(a);
        this.Ctx = a;
        this.title = title;
        this.value = value;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setCancelable(false);
        setContentView(R.layout.costum_card_code);
        // The "reset" preference defaults to 0, and onReset shows a notice only for 20 or 10.
        perfs = PreferenceManager.getDefaultSharedPreferences(getContext());
        this.editor = perfs.edit();
        Log.e("value", "" + perfs.getInt("reset", 0));
        onReset(perfs.getInt("reset", 0));
        DatabaseHelper db = new DatabaseHelper(this.Ctx);
        con = db.get_Configuration(1);
        Utilitaire utilitaire = new Utilitaire();
        idTpe = String.valueOf(con.getID_TPE());
        idVendor = String.valueOf(con.getID_COMMERCANT());
        // Both balance views are looked up in the host activity, not in this dialog, so the
        // activity's layout must contain montantTotale and montantCommission.
        soldeGlobal = (TextView) this.Ctx.findViewById(R.id.montantTotale);
        commission = (TextView) this.Ctx.findViewById(R.id.montantCommission);
        // Balances pass through separationParMilliers and get a " DA" suffix.
        soldeGlobal.setText(utilitaire.separationParMilliers(con.getCurrentSolde()) + " DA");
        commission.setText(utilitaire.separationParMilliers(con.getCurrentCommission()) + " DA");
        yes = (Button) findViewById(R.id.btn_yes);
        yes.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.btn_no);
        cancel.setOnClickListener(this);
        cardCode = (EditText) findViewById(R.id.cardCode);
        // Keeps the soft keyboard shown while the dialog is up, since the code is typed at once.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_no:
                this.dismiss();
                break;
            case R.id.btn_yes:
                // The length must be exactly 16 characters, spaces included. Example: 15
                // characters shows the format toast and nothing is sent.
                if (cardCode.getText().length() != 16) {
                    Toast.makeText(this.getContext(), "Format du code non valide", Toast.LENGTH_LONG).show();
                } else {
                    AsyncSmsCodeSender(this.Ctx);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Called from GetDataJSON.doInBackground, so it runs off the UI thread. Every toast and view
     * change goes through runOnUiThread, apart from the closing dismiss.
     */
    public void SmsCodeSender(Activity ctx) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        m = new Json_Model();
        jParser = new JSONParser();
        final Utilitaire util = new Utilitaire();
        ConnectionDetector cd = new ConnectionDetector(ctx);
        // Without connectivity, the only effect is the "Pas de connection" toast.
        boolean Connection = cd.isConnectingToInternet(ctx);
        if (Connection) {

            // The permit-all policy applies to the calling thread, here the task's worker thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);


            TelephonyManager TM = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

            SN = "00000000000000";

            // Example: idTpe 7 and idVendor 12 give
            // ".../front/TransactionCuponServlet?idTpe=7&idVendor=12&appVersion=2.4&rechargeCode="
            // followed by the 16 typed characters.
            Conf_url = "https://" + Utilitaire.host + ":" + Utilitaire.port + "/front/TransactionCuponServlet?idTpe=" + idTpe + "&idVendor=" + idVendor + "&appVersion=" + Utilitaire.VERSION + "&rechargeCode=" + cardCode.getText().toString();

            Log.e("Splash_screen", "##############AAAAAAAA IMEI############# " + hashId() + " - "+Utilitaire.host+":"+Utilitaire.port);


            // A TCP connect to the same host and port, limited to 3000 ms, must succeed before the
            // HTTP request is made.
            if (isReachableByTcp(Utilitaire.host,
                    Integer.valueOf(Utilitaire.port), 3000)) {


                try {
                    // The body must parse as a JSON array. A non-array body, or an empty array at
                    // getJSONObject(0), throws JSONException and lands in the catch.
                    myJSON = jParser.getJSONFromUrl(Conf_url);
                    ja = new JSONArray(myJSON);
                    Log.e("hhhhhhhh", ja.toString());
                    // If the first object has no "response" key, no status toast appears, but the
                    // code field is still cleared below.
                    if (ja.getJSONObject(0).has(TAG_RESPONSE)) {

                        // String.valueOf makes a numeric 1 and a string "1" match alike.
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("1")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "Votre code à bien été rechargé", Toast.LENGTH_SHORT).show();
                                    try {
                                        // ja is a field read later on the UI thread, so these
                                        // views show the array from the latest request.
                                        soldeGlobal.setText(util.separationParMilliers(String.valueOf(ja.getJSONObject(0).get(TAG_GLOBAL_ACCOUNT))));
                                        commission.setText(util.separationParMilliers(String.valueOf(ja.getJSONObject(0).get(TAG_COMMISSION_ACCOUNT))));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // The new balances are saved to configuration row 1, so the next
                            // onCreate shows them too.
                            con.setCurrentSolde(String.valueOf(ja.getJSONObject(0).get(TAG_GLOBAL_ACCOUNT)));
                            con.setCurrentCommission(String.valueOf(ja.getJSONObject(0).get(TAG_COMMISSION_ACCOUNT)));
                            db.update_configuration_new(con);
                            this.dismiss();
                        }

                        // Each remaining status only shows its message, and a value outside "0" to
                        // "6" shows none.
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("2")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "Tpe inéxistant", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("3")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "Veuillez contacter le support téchnique", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("4")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "Veuillez télécharger la dernière version de l'application", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("5")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "Ce code n'éxiste pas", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("6")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "Ce code à déja été utilisé", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        if (String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE)).equals("0")) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "Erreur interne du serveur", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                    // After any parsed reply the code field is emptied, whatever the status.
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cardCode.setText("");
                        }
                    });
                } catch (JSONException e) {
                    // On a parse failure the field is cleared, a generic toast shows, and the
                    // request URL is logged alongside the raw reply.
                    e.printStackTrace();
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cardCode.setText("");
                        }
                    });
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, "Erreur d'application :", Toast.LENGTH_SHORT).show();
                        }
                    });
                    Log.e(LOG, "########################### ERREUR PARSInG JSON ########################");

                    // On a parse failure the raw text already received is logged.
                    Log.e(LOG, "###########################  JSON STRING : " + myJSON + "########################");
                    Log.e(LOG, "###########################  Req : " + Conf_url + "########################");
                }
            } else {
                // Reached when the TCP probe fails or times out.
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
                    Toast.makeText(ctx,
                            "Pas de connection Internet ,Merci de vous connecter.",
                            Toast.LENGTH_LONG).show();
                }
            });

        }

    }


    /**
     * Async task class to get json by making HTTP call
     */
    public void AsyncSmsCodeSender(Activity activity) {
        // onPreExecute and onPostExecute run on the UI thread, so the spinner appears before
        // SmsCodeSender starts and is dismissed after it returns. doInBackground ignores its
        // parameters and always returns "OK".
        class GetDataJSON extends AsyncTask<String, Void, String> {
            Context context;

            public GetDataJSON(Context ctx) {
                this.context = ctx;
            }

            @Override
            protected String doInBackground(String... params) {
                // Uses the activity passed to AsyncSmsCodeSender, which the local class captures.
                SmsCodeSender(activity);
                return "OK";
            }

            @Override
            protected void onPreExecute() {
                dialogWait = new ProgressDialog(this.context);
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
     * Returns true only when a connection opens within timeout milliseconds. An unknown host, a
     * refusal or a timeout raises IOException and yields false, and try-with-resources closes the
     * socket either way.
     */
    public static boolean isReachableByTcp(String host, int port, int timeout) {
        boolean connected = false;
        try (Socket socket = new Socket()) {
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            socket.connect(socketAddress, timeout);
            connected = true;
        } catch (IOException e) {
        }
        return connected;
    }

    public void onReset(final int resultCode) {
        new AlertDialog.Builder(Ctx);

        // onReset is called from onCreate on the UI thread, where runOnUiThread runs the Runnable
        // at once.
        Ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultCode == 20) {
                    Toast.makeText(Ctx, "Vous devez contacter le support pour une nouvelle configuration", Toast.LENGTH_LONG).show();
                } else if (resultCode == 10) {
                    Toast.makeText(Ctx, "Problème de réinitialisation\nVous devez contacter le support pour plus de détails", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    public String hashId() {
        // Delegates to Utilitaire.hashId with the host activity.
        return Utilitaire.hashId(Ctx);
    }

    public void enableBroadcastReceiver() {
        pb.setVisibility(View.VISIBLE);
        ComponentName receiver = new ComponentName(Ctx, SmsListner.class);
        PackageManager pm = Ctx.getPackageManager();
        // Turns on the SmsListner component in the manifest; DONT_KILL_APP keeps the running
        // process alive through the change.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Toast.makeText(Ctx, "Enabled broadcast receiver",
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onBackPressed() {
        // With setCancelable(false) the inherited handler doesn't cancel, so the back key leaves
        // this dialog open.
        super.onBackPressed();

    }


}
