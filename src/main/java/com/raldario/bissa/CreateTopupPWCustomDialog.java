/*
 * Lets a user change their code in a non-cancelable dialog. The dialog checks the three typed
 * codes locally, then runs ChangePasswordTask on a worker thread. The task probes the server over
 * HTTPS and disables and relabels the yes button through runOnUiThread. It builds the profile
 * request from configuration row 1 and the first stored session's token, and sends it with
 * Connection.sendToServer. A reply whose MSG is "OK" opens LoginActivity and finishes the host
 * activity. Any other reply, or an unreachable server, re-enables the button.
 */
package com.raldario.bissa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raldario.Utilitaire;
import com.raldario.bissa.Helper.DatabaseHelper;
import com.raldario.bissa.model.configuration;
import com.raldario.bissa.model.session;
import com.raldario.bissa.tools.Connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fenêtre contextuelle de changement du mot de passe utilisateur
 */
public class CreateTopupPWCustomDialog extends Dialog implements
		View.OnClickListener {

	public Activity Ctx;
	public Dialog d;
	public String title;
	public String value;

	public TextView tv;
	public Button yes, cancel;
	public JSONObject json;
	public static ArrayList array = new ArrayList();

	String vendorName;
	String vendorId;

	SharedPreferences perfs;
	SharedPreferences.Editor editor;
	String myJSON;

	EditText oldCode;
	EditText newCode;
	EditText confirmNewCode;

	ProgressDialog dialogWait;
	// Alert Dialog
	AlertDialog alertDialog;
	ArrayList<ArrayList<String>> ListeTuple;

	String useCode = "true";

	/**
	 * Keeps the activity so the task can reach its UI thread, open the database and start the
	 * login screen.
	 */
	public CreateTopupPWCustomDialog(Activity a) {
		super(a);
		this.Ctx = a;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window features must be requested before setContentView, because Android rejects
		// them after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		this.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		// Back and outside touches don't cancel the dialog, so onBackPressed has to dismiss it
		// explicitly.
		this.setCancelable(false);
		setContentView(R.layout.create_vc_costum_dialog);

		// Configuration row 1 supplies the vendor name and id each time the dialog is created, and
		// the helper is closed right after reading it.
		DatabaseHelper db = new DatabaseHelper(this.Ctx);
		configuration config = db.get_Configuration(1);

		this.vendorName = config.getName_vendor();
		this.vendorId = String.valueOf(config.getID_COMMERCANT());

		db.close();

		oldCode = (EditText) findViewById(R.id.currentCode);
		newCode = (EditText) findViewById(R.id.newCode);
		confirmNewCode = (EditText) findViewById(R.id.confirmeCode);

		yes = (Button) findViewById(R.id.btn_yes);
		yes.setOnClickListener(this);
		cancel = (Button) findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_yes: {
				// Each field needs at least four characters, and the single | evaluates all three
				// tests. Example: old "12" with new and confirm "1234" gives true, so only the
				// toast shows. Codes longer than four characters pass this check.
				Boolean empty = oldCode.getText().toString().length() < 4
						| newCode.getText().toString().length() < 4
						| confirmNewCode.getText().toString().length() < 4;

				if (empty) {
					Toast.makeText(
							this.getContext(),
							"Veuillez vérifier vos informations (le code doit contenir 4 chiffres)",
							Toast.LENGTH_LONG).show();
				} else if (!newCode.getText().toString().equals(confirmNewCode.getText().toString())){
					// Both fields get the same error, and onPreExecute clears them at the next
					// valid attempt.
					newCode.setError("Les codes ne sont pas identiques");
					confirmNewCode.setError("Les codes ne sont pas identiques");
				} else {
					// The yes button is handed to the task so it can disable and relabel it.
					this.changeUserPassword(oldCode.getText().toString(),newCode.getText().toString(),yes);
				}

				break;
			}
			case R.id.btn_cancel: {
				this.dismiss();
				break;
			}
			default:
				break;
		}

	}

	/**
	 * Changer le mot de passe utilisateur
	 *
	 * @param oldPassword   ancien mot de passe
	 * @param newPassword   nouveau mot de passe
	 */
	private void changeUserPassword(String oldPassword, String newPassword, Button yes){
		// An AsyncTask can execute only once, so every valid tap builds a new instance.
		ChangePasswordTask passwordTask = new ChangePasswordTask(oldPassword, newPassword,this.Ctx,yes);
		passwordTask.execute();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Because the dialog isn't cancelable, the inherited handler doesn't close it, and this
		// dismiss is what does.
		this.dismiss();

	}

	/**
	 * Runs on a worker thread and reaches views only through runOnUiThread. It also uses the outer
	 * dialog's fields and its dismiss and getContext methods.
	 */
	class ChangePasswordTask extends AsyncTask<String, Void, String> {

		Activity context;
		String oldPassword;
		String newPassword;
		Button yesButton;


		public ChangePasswordTask(String oldPassword, String newPassword, Activity ctx, Button yes) {
			this.context = ctx;
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
			this.yesButton = yes;
		}

		@Override
		protected String doInBackground(String... strings) {

			// This is a blocking HTTPS probe with a 5000 ms timeout. It must stay in doInBackground
			// because network calls on the main thread throw.
			if (Utilitaire.isReachableByHttps(Utilitaire.host,
					Integer.valueOf(Utilitaire.port), 5000)) {

				// Views may only be touched on the UI thread, so the label is set through
				// runOnUiThread once the reachability probe succeeds.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						yesButton.setEnabled(false);
						yesButton.setText("en cours...");
					}
				});

				// The host part of the profile URL is whatever
				// ConnectionDetector.Get_adresse_binder returns for these names and the two
				// Utilitaire ports.
				String Adrr = new ConnectionDetector(context)
						.Get_adresse_binder("store.raldario.dz",
								"store.raldario.dz", "", "", Utilitaire.port1, Utilitaire.port2);

				DatabaseHelper db = new DatabaseHelper(this.context);
				Connection connection = new Connection();

				String token = "";
				String passwordServlet = "profile";

				// User, terminal and vendor ids come from configuration row 1, the same row the
				// dialog reads in onCreate.
				configuration config = db.get_Configuration(1);
				int idUser = config.getIdUser();
				int id_tpe = config.getID_TPE();
				int id_vendor = config.getID_COMMERCANT();

				// Only the first stored session's token is used. With no session the token stays
				// empty and is still sent.
				List<session> sessions = db.getAllSessions();
				if(sessions.size() > 0){
					token = sessions.get(0).getTOKEN();
				}
				db.close();

				// The ids and the token are sent twice, in the query string and again in the form
				// parameters.
				String uriProfile = "https://"+Adrr+"/front/"+passwordServlet+"?id_user="+idUser+"&id_tpe="+id_tpe+"&id_vendor="+id_vendor+"&token="+token;

				Map<String, String> params = new HashMap<String, String>();

				params.put("token",token );
				params.put("id_user",""+idUser);
				params.put("id_tpe",""+id_tpe);
				params.put("id_vendor",""+id_vendor);
				params.put("old_pwd",this.oldPassword);
				params.put("password",this.newPassword);

				// Connection.sendToServer returns the reply as a map, and its "MSG" entry decides
				// the outcome.
				Map<String, String> resultFromServer = connection.sendToServer(this.context, uriProfile, params);

				Log.d("result from server" , resultFromServer.toString());

				// Only an exact "OK" counts as success. Any other value restores the button and
				// its label.
				if(resultFromServer.get("MSG").equals("OK")){

					this.context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									context,
									"modification terminé",
									Toast.LENGTH_SHORT).show();
						}
					});

					// On success the login screen is started, the dialog closed and the host
					// activity finished, which leaves the login screen in front.
					Intent i = new Intent(this.context, LoginActivity.class);
					this.context.startActivity(i);

					dismiss();
					this.context.finish();

				}else{

					this.context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The button is re-enabled when the server replies with something other
							// than "OK", or when it can't be reached.
							yesButton.setEnabled(true);
							yesButton.setText("changer mdp");
							Toast.makeText(
									context,
									"veillez vérifier vos mots de passe stp!",
									Toast.LENGTH_LONG).show();
						}
					});

				}

			}else{
				this.context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						yesButton.setEnabled(true);
						// The unreachable branch never set the "en cours..." label, so only the
						// enabled state is restored. Here getContext is the outer dialog's.
						Toast.makeText(
								getContext(),
								"Veuillez vérifier votre connexion internet",
								Toast.LENGTH_SHORT).show();
					}
				});
			}


			// The returned value isn't used, since onPostExecute only calls super.
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and clears mismatch errors left by an
			// earlier attempt.
			newCode.setError(null);
			confirmNewCode.setError(null);
			// Disabled before the reachability probe, so a second tap can't start another task.
			yesButton.setEnabled(false);

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
		}
	}
}
