/*
 * Dialog that takes the activation code received by SMS. Yes checks that the field is not blank
 * and calls ActivateAccount, which shows a spinner and runs sendActivationRequest on an AsyncTask
 * background thread. That method checks the network and the server, posts the request and reports
 * each outcome on the UI thread through runOnUiThread. Cancel closes the dialog and shows the
 * CustomDialogClass2 again if one was set. setUserName and setPassword must be called before Yes
 * is pressed, because the request reads both values.
 */
package com.raldario.bissa;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.raldario.Utilitaire;
import com.raldario.bissa.parser.JSONParser;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Account activation after sign-up: the code received by SMS goes to the server with the user
 * name and password
 */
public class CustomDialogSMS extends Dialog implements android.view.View.OnClickListener {

    private static final String TAG_RESPONSE = "response";
    private static final String LOG = CustomDialogSMS.class.getName();
    public Button yes, cancel;
    public Activity Ctx;
    EditText smsCode;
    String userName;
    String password;
    CustomDialogClass2 customDialogClass2;
    ProgressDialog dialogWait;

    /**
     * Only the activity is kept; title and value are not stored.
     */
    public CustomDialogSMS(Activity activity, String title, String value) {
        super(activity);
        this.Ctx = activity;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key cannot close the dialog, so it leaves only through the two buttons or a
        // successful activation.
        setCancelable(false);
        setContentView(R.layout.costum_sms);
        smsCode = (EditText) findViewById(R.id.smsCode);
        yes = (Button) findViewById(R.id.btn_yes);
        yes.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.btn_no);
        cancel.setOnClickListener(this);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCustomDialogClass2(CustomDialogClass2 customDialogClass2) {
        this.customDialogClass2 = customDialogClass2;
    }

    @Override
    public void onClick(View v) {
        // Clears the error from the previous attempt before each click is handled.
        smsCode.setError(null);
        switch (v.getId()) {
            case R.id.btn_yes:
                // A code that is blank after trimming sets an error on the field and sends no
                // request.
                if (smsCode.getText().toString().trim().equals("")) {
                    smsCode.setError("Vérifiez le code reçu par SMS");
                    smsCode.requestFocus();
                } else {
                    ActivateAccount(Ctx, smsCode.getText().toString().trim());
                }
                break;

            case R.id.btn_no:
                dismiss();
                if (customDialogClass2 != null) {
                    customDialogClass2.show();
                }
                break;
            default:
                break;
        }
    }

    // ################################ Send the SMS code ################################
    public void sendActivationRequest(final Activity ctx, String code) {
        JSONParser jParser = new JSONParser();
        ConnectionDetector cd = new ConnectionDetector(ctx);
        Boolean Connection = cd.isConnectingToInternet(ctx);
        if (Connection) {
            // The user name has its newlines removed and is trimmed and upper-cased, so " jdoe\n"
            // becomes "JDOE". The password is cleaned the same way but keeps its case. Each value,
            // the code included, goes through CustomDialogClass2.encodeParam.
            String url = "https://" + Utilitaire.host + ":" + Utilitaire.port + "/front/ActivateAccountWithSmsCode?userName="
                    + CustomDialogClass2.encodeParam(userName.replace("\n", "").trim().toUpperCase()) + "&password="
                    + CustomDialogClass2.encodeParam(password.replace("\n", "").trim()) + "&smsCode=" + CustomDialogClass2.encodeParam(code);
            // the parameters carry the password: they go in the POST body, and only the path is logged
            Log.d(LOG, "activation: " + url.substring(0, url.indexOf('?')));

            // The current server is probed first. If it does not answer, the user sees the
            // server-connection toast and nothing is posted.
            if (Utilitaire.isReachableByHttps(Utilitaire.host, Integer.valueOf(Utilitaire.port), 3000)) {
                try {
                    // The reply must be a JSON array whose first object holds "response". An empty
                    // array or a missing key raises JSONException, which ends in the "Erreur
                    // d'application" toast.
                    JSONArray ja = new JSONArray(jParser.postJSONFromUrl(url));
                    final String response = String.valueOf(ja.getJSONObject(0).get(TAG_RESPONSE));
                    Log.d(LOG, "activation response: " + response);
                    // This method runs inside doInBackground, so the views and toasts are handled
                    // on the main thread.
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // "1" shows a toast, opens the login screen and closes the dialog. "0"
                            // marks the field, and the dialog stays open so the user can retry.
                            // "2" reports an unknown account. Any other value changes nothing on
                            // screen.
                            if (response.equals("1")) {
                                Toast.makeText(ctx, "Compte activé", Toast.LENGTH_SHORT).show();
                                ctx.startActivity(new Intent(ctx, LoginActivity.class));
                                dismiss();
                            } else if (response.equals("0")) {
                                smsCode.setError("Code erroné");
                                smsCode.requestFocus();
                            } else if (response.equals("2")) {
                                Toast.makeText(ctx, "Compte inconnu, vérifiez votre nom et votre mot de passe", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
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

    public void ActivateAccount(final Activity activity, final String code) {
        // A local task class that captures the activity and the code, so the request runs off the
        // main thread.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            Context context;

            public GetDataJSON(Context ctx) {
                context = ctx;
            }

            @Override
            protected String doInBackground(String... params) {
                sendActivationRequest(activity, code);
                // The result is ignored, because sendActivationRequest reports every outcome
                // itself and onPostExecute only closes the spinner.
                return "OK";
            }

            @Override
            protected void onPreExecute() {
                // Each call replaces the dialogWait field, and onPostExecute closes whichever
                // spinner the field holds at that time.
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
}
