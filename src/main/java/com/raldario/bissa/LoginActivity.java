/*
 * Runs the sign-in screen: it checks the user name and password fields, then starts a background
 * UserLoginTask that sends the credentials to the server and, when the server answers OK, rewrites
 * the local database from the JSON reply. The fields mUserName and mPassword are set on the UI
 * thread in attemptLogin and read later in doInBackground. The task's auth string carries the
 * outcome to onPostExecute, which either opens TopUp or shows an error, and to onBackPressed,
 * which uses it to cancel a running attempt. The user name is prefilled from the intent, then
 * "admin", then the first stored user. onDestroy relaunches this screen once after PmrtReceiver
 * has opened a newly attached printer.
 */
package com.raldario.bissa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldario.Utilitaire;
import com.raldario.bissa.Helper.DatabaseHelper;
import com.raldario.bissa.model.ValidationCode;
import com.raldario.bissa.model.configuration;
import com.raldario.bissa.model.produit;
import com.raldario.bissa.model.session;
import com.raldario.bissa.model.user;
import com.raldario.bissa.tools.Connection;
import com.raldario.bissa.tools.GetTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends Activity {

    /**
     * Intent extra key whose value seeds mUserName at creation; later steps in onCreate can
     * overwrite both the field and the text box.
     */
    public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";
    /**
     * Request code sent with the READ_CONTACTS permission request in ReqPermission.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private UserLoginTask mAuthTask = null;

    // UI references.
    private EditText mUserNameView;
    /**
     * Spinner shown by attemptLogin and hidden by onPostExecute, or by onBackPressed when it
     * cancels a running task.
     */
    private static ProgressBar progressBar;
    private EditText mPasswordView;
    private View mLoginFormView;
    /**
     * Captured from the text fields in attemptLogin and read by doInBackground, so they hold the
     * values as they were when the attempt started.
     */
    private String mPassword, mUserName;
    private TextView signUp;
    ProgressDialog dialogWait;
    Button signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        Log.d("get date", "00");
        GetTime timeDateTask= new GetTime();
        timeDateTask.execute();
        TextView view1 = (TextView) findViewById(R.id.conf_text_view);

        getIntent().getExtras();

        ReqPermission();

        // A launching intent with EXIT set to true makes this screen finish.
        if(this.getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            Log.e("Login ", "############## EXITTTTTTTT #############");
        }

        mUserName = getIntent().getStringExtra(EXTRA_EMAIL);
        mUserNameView = (EditText) findViewById(R.id.email);

        signUp = (TextView) findViewById(R.id.signUp);


        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);

        // Default user name, replaced at the end of onCreate when the database already holds a
        // user.
        mUserNameView.setText("admin");

        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialogClass2 cdsignUp = new CustomDialogClass2(LoginActivity.this, "", "");
                cdsignUp.show();
            }
        });

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the keyboard's login action and a hardware Enter (IME_NULL) submit the
                // form; returning true marks the event as handled.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {

                    mUserNameView.clearFocus();
                    mPasswordView.clearFocus();

                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginFormView = findViewById(R.id.login_form);

        mUserNameView.clearFocus();
        mPasswordView.clearFocus();

        signIn = (Button) findViewById(R.id.sign_in_button);
        signIn.requestFocus();
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View vieww = getCurrentFocus();
                // The keyboard is hidden only when some view holds focus, because getCurrentFocus
                // can return null.
                if (vieww != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                attemptLogin();
            }
        });

        DatabaseHelper db = new DatabaseHelper(this);
        // A count above zero means an earlier successful login stored a user; the first entry of
        // getAllUsers becomes the prefilled name.
        int response = db.There_is_user();
        if(response>0){
            mUserName = db.getAllUsers().get(0);
            mUserNameView.setText(db.getAllUsers().get(0));
            Log.d("DB", "users exists: "+ db.getAllUsers().get(0));
        }
    }

    @Override
    public void onBackPressed() {

        // While auth is still "in_progress" the task is cancelled and the button label and spinner
        // are reset. The exit dialog below is shown whether or not a task was running.
        if (mAuthTask != null && mAuthTask.auth.equals("in_progress")) {
            mAuthTask.cancel(true);
            mAuthTask = null;

            signIn.setText("CONNEXION");
            progressBar.setVisibility(View.INVISIBLE);

        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
        // Setting Dialog Title
        alertDialog.setTitle(" Exit");

        // Setting Dialog Message
        alertDialog.setMessage("voulez vous quitté l'application ?");

        // Setting Icon to Dialog
        alertDialog.setIcon(R.drawable.calendar_icon);

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Quitté", new DialogInterface.OnClickListener() {
            // Finishes the activity and then ends the whole process with System.exit(0), so no
            // other screen stays behind.
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(), "See you soon ;)", Toast.LENGTH_SHORT).show();
                LoginActivity.this.finish();
                System.exit(0);
            }
        });

        alertDialog.show();
    }

    /**
     * Formats the current time with the device locale as year-month-day hour:minute:second. The
     * session record uses it for both of its time fields.
     */
    public String getDateTime(){
        SimpleDateFormat dateFormat_fr = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();

        return dateFormat_fr.format(date);
    }

    /**
     * Validates the form and starts a new UserLoginTask only when every field passes. If any check
     * fails, the first failing field gets focus and no network call is made.
     */
    public void attemptLogin() {

        // Reset errors.
        mUserNameView.setError(null);
        mPasswordView.setError(null);


        Log.d("mAuth2", "login attempt");

        // Store values at the time of the login attempt.
        mUserName = mUserNameView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        // The password is checked before the user name, so when both fail the user name field gets
        // focus. For example, an empty name with password "abc" marks both fields and focuses the
        // name field.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid username
        if (TextUtils.isEmpty(mUserName)) {
            mUserNameView.setError(getString(R.string.error_field_required));
            focusView = mUserNameView;
            cancel = true;
        }



        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            Log.d("mAuth3", "login form invalid");
            focusView.requestFocus();
        } else {
            Log.d("mAuth4", "login form valid");
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mAuthTask = new UserLoginTask(LoginActivity.this, signIn, progressBar);
            signIn.setText("En cours ...");
            progressBar.setVisibility(View.VISIBLE);
            mAuthTask.execute((Void) null);
            Log.d("auth", mAuthTask.auth);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // PmrtReceiver sets this flag after it opens an attached printer. The flag is cleared
        // before the restart, so the login screen is relaunched only once per attach.
        if (PmrtReceiver.printerJustPluged){
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            PmrtReceiver.printerJustPluged = false;
            startActivity(i);
        }
    }

    private void ReqPermission(){
        // Runtime permission requests exist only from API 23 (M). On older releases the permission
        // comes from the manifest at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                this.requestPermissions(
                        new String[]{android.Manifest.permission.READ_CONTACTS},
                        PERMISSIONS_REQUEST_READ_CONTACTS);
            }

        }
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Context and button passed in by attemptLogin. onPreExecute and the non-success path in
         * doInBackground update the button label.
         */
        Context context;
        Button signIn;
        /**
         * Outcome read by the outer activity: "in_progress" until doInBackground sets "success",
         * "fail", "no_server" or "no_internet".
         */
        public String auth = "in_progress";

        public UserLoginTask(Context c, Button button, ProgressBar progressBar) {
            context = c;
            signIn = button;
        }

        @Override
        protected void onPreExecute() {
            signIn.setText("En cours ...");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Connection cn = new Connection();
            // The authentication endpoint is built over HTTPS from the host and port held in
            // Utilitaire.
            String urlConfig = "https://"+Utilitaire.host+":"+Utilitaire.port+"/front/authentication";

            Map<String, String> loginParams = new HashMap<String, String>();
            // Only the request upper-cases the user name, so "admin" is sent as "ADMIN". The local
            // user record keeps the name as typed.
            loginParams.put("username", mUserName.toUpperCase());
            loginParams.put("password", mPassword);
            loginParams.put("appName", "bissa");

            // The returned map is read through three keys: MSG, which selects the outcome,
            // CONTENT, the JSON body on success, and STATUS, the HTTP status code as text.
            Map<String, String> loginArray = cn.sendToServer(getApplicationContext(), urlConfig, loginParams);

            Log.d("result from server", String.valueOf(loginArray.get("MSG")));

            if (loginArray.get("MSG").equals("OK")) { // Success
                try {

                    JSONObject jsonObject = new JSONObject(loginArray.get("CONTENT"));

                    //Json
                    String globalAccount = jsonObject.get("globalAccount").toString();
                    String id_TPE = jsonObject.get("id_TPE").toString();
                    // The terminal id is parsed to an Integer for the configuration record; the
                    // string form id_TPE is only logged.
                    Integer id_TPE2 = Integer.parseInt(jsonObject.get("id_TPE").toString());
                    String nameUser =  jsonObject.get("nameUser").toString();
                    String publicityMessage = "";
                    int idUser = Integer.parseInt(jsonObject.get("idUser").toString());
                    String token = jsonObject.get("token").toString();
                    int idSession = jsonObject.getInt("idSession");
                    Integer idVendor = Integer.parseInt(jsonObject.get("idVendor").toString());
                    String version = "";
                    String todayCommission =  jsonObject.get("today_commission").toString();

                    Log.d("json info", globalAccount + ", " + id_TPE + ", " + nameUser + ", "
                            + publicityMessage + ", " + idUser + ", "
                            + idVendor + ", " + version + "," + idSession);

                    JSONObject jsonObjectPdv = new JSONObject(jsonObject.get("pdv").toString());
                    Log.d("json info", jsonObjectPdv.toString());

                    //Json
                    String name =  jsonObjectPdv.get("name").toString();

                    Log.d("name PDV info", name);

                    JSONArray jsonArrayProduct = new JSONArray(jsonObject.get("products").toString());
                    Log.d("json info", jsonArrayProduct.toString());
                    // This pass only logs each product. Any required key missing from an entry
                    // throws JSONException, which ends the attempt as "fail" before the database
                    // is touched.
                    for (int i=0; i<jsonArrayProduct.length();i++){

                        JSONObject productObject = new JSONObject(jsonArrayProduct.get(i).toString());

                        //Json
                        String alias_product = productObject.get("alias_product").toString();
                        String operator = productObject.get("operator").toString();
                        String cardAmount =  productObject.get("cardAmount").toString();
                        String category = productObject.get("category").toString();
                        String commission =  productObject.get("commission").toString();
                        String idProduit = productObject.get("idProduit").toString();
                        String nameProduit =  productObject.get("nameProduit").toString();
                        Log.d("product(" + i + ")", alias_product + ", " + operator + ", "
                                + cardAmount + ", " + category + ", " + commission + ", " + idProduit
                                + ", " + nameProduit + ", ");
                    }

                    DatabaseHelper db = new DatabaseHelper(getApplicationContext());

                    Log.d("DB", "users before: " + db.getAllUsers().size());

                    SQLiteDatabase dbb = db.getWritableDatabase();
                    // The helper's DeleteAllDBRows runs before any insert below.
                    db.DeleteAllDBRows(dbb);
                    Log.d("Database", "deleting everything");

                    /*
                        Create user
                     */
                    Log.d("DB", "adding user "+ db.getAllUsers().size());
                    // The user row keeps the name as typed and the password entered in this
                    // attempt. On the next launch, onCreate reads this name back to prefill the
                    // form.
                    user newUser = new user(0, mUserName, mPassword, "admin");
                    db.add_user(newUser);

                    /*
                        Create Configuration
                     */
                    Log.d("DB", "adding conf");
                    // The configuration is filled from the reply: terminal id, vendor id,
                    // point-of-sale name, global account, today's commission and user id. The
                    // remaining slots get empty strings, zeros or fixed values.
                    configuration dbConf = new configuration(id_TPE2, idVendor, "", "", "", "", "", "", 0, 0, 0, version, 1,
                            "10/11/2013", name, "0", 0, globalAccount, todayCommission, idUser);
                    db.Add_Configuration(dbConf);

                    /*
                        Create Session
                     */
                    Log.d("DB", "adding session");
                    // Both time fields get the current time from getDateTime. The token and
                    // session id come straight from the server reply.
                    session dbsession = new session(0, idUser, getDateTime(), getDateTime(), token, idSession);
                    db.ADD_session(dbsession);


                    /*
                        Creation DE la table : Validation
                     */
                    ValidationCode dbCodeValidation = new ValidationCode(1,"0000","false");
                    db.AddCodeValidation(dbCodeValidation);


                    /*
                    Create Produit
                     */
                    for (int i=0; i<jsonArrayProduct.length();i++){

                        JSONObject productObject = new JSONObject(jsonArrayProduct.get(i).toString());
                        // idProduit and cardAmount are read with getInt, so a value that cannot be
                        // read as an int throws JSONException and the attempt becomes "fail".
                        produit prod = new produit(productObject.getInt("idProduit"), productObject.getString("nameProduit"),
                                productObject.getInt("cardAmount"), productObject.getString("operator"),
                                productObject.getString("category"));

                        db.Add_Produit(prod);
                        Log.e("PROD ", prod.getNAME_PRODUIT());

                        // Closing database connection
                        db.close();

                    }

                    // Resets the shared top-up counter held in DatabaseHelper after each
                    // successful login.
                    DatabaseHelper.nbTopups = 0;

                    db.close();

                    // This is the only path that returns true. Every other outcome falls through
                    // to the status check and the button reset below.
                    auth = "success";
                    return true;

                } catch (JSONException e) {
                    // A malformed reply sets "fail" and continues to the shared failure handling
                    // below.
                    auth = "fail";
                    e.printStackTrace();
                }
            } else if (loginArray.get("MSG").equals("NO_SERVER")) {
                auth = "no_server";
            } else if (loginArray.get("MSG").equals("NO_INTERNET")) {
                auth = "no_internet";
            } else {
                auth = "fail";
            }

            // A STATUS of "418" adds a support-contact toast on top of the usual failure message.
            // The toast is posted through runOnUiThread because this code runs on a worker thread.
            if ("418".equals(loginArray.get("STATUS"))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Veillez contacter le support technique", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // The label is restored only on failure paths; on success the activity is replaced by
            // TopUp.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    signIn.setText("CONNEXION");
                }
            });

            return false;

         }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The branch uses the outer mAuthTask's auth value. The spinner is hidden afterwards
            // in every case.
            if (mAuthTask.auth.equals("success")) {
                Intent i = new Intent(getApplicationContext(), TopUp.class);
                startActivity(i);
                finish();
            } else if (mAuthTask.auth.equals("fail")) {
                mPasswordView.setError("erreur d'authentification");
                Toast.makeText(getApplicationContext(), "Wrong User or password :(", Toast.LENGTH_SHORT).show();
            } else if (mAuthTask.auth.equals("no_internet")) {
                mPasswordView.setError("erreur de connexion");
                Toast.makeText(getApplicationContext(), "vérifiez votre connexion :(", Toast.LENGTH_SHORT).show();
            } else if (mAuthTask.auth.equals("no_server")) {
                mPasswordView.setError("serveur non disponible");
                Toast.makeText(getApplicationContext(), "vérifiez réessayer plus tard :(", Toast.LENGTH_SHORT).show();
            }
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so onBackPressed no longer sees a running task.
            mAuthTask = null;
        }
    }
}
