/*
 * Lists a terminal's top-up history rows and lets the user act on each one: rows with a resendable
 * status are sent to the server again, while succeeded or failed rows open a dialog showing their
 * stored reply. getView binds each row from the topUp list and a product name read through
 * DatabaseHelper, and its button listener records the row in positionG before calling
 * sendAsyncTopupOperation. That method runs sendTopupOperation on an AsyncTask worker, which
 * probes the server by TCP, posts the parameters, and updates the local top-up row and stored
 * balances. The worker leaves its outcome in the shared fields textHeader, serverResultMessage,
 * serverResultNumber and dialogType, and onPostExecute reads them to build the result dialog,
 * whose retry button resends the row at positionG.
 */
package com.raldario.bissa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raldario.Utilitaire;
import com.raldario.bissa.Helper.DatabaseHelper;
import com.raldario.bissa.model.configuration;
import com.raldario.bissa.model.session;
import com.raldario.bissa.model.topUp;
import com.raldario.bissa.parser.JSONParser;
import com.raldario.bissa.parser.Json_Model;
import com.raldario.bissa.tools.Connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topup_history_Adapter extends BaseAdapter {
	/**
	 * Status strings that sendTopupOperation writes into local top-up rows; they are public so
	 * other classes can compare against them.
	 */
	public static String TAG_STATUS_SUCCES = "SUCCES";
	public static String TAG_STATUS_ECHEC = "ECHEC";
	public static String TAG_STATUS_ENCOURS = "EN COURS";
	public static String TAG_STATUS_NONVALIDE = "NON VALIDE";
	public static String TAG_STATUS_TIMEOUT= "SANS REPONSE";

	/**
	 * POST parameter keys for the resend request; TAG_SENDER_ID_TOPUP carries the server-side
	 * command id, not the local row id.
	 */
	private static String TAG_SENDER_ID_TPE = "id_TPE";
	private static String TAG_SENDER_ID_VENDOR = "id_Vendor";
	private static String TAG_SENDER_ID_PRODUIT = "id_Product";
	private static String TAG_SENDER_ID_TOPUP = "id_topup";
	private static String TAG_SENDER_TOPUP_AMOUNT = "topup_amount";
	private static String TAG_SENDER_TOPUP_PHONE_NUMBER = "topup_phone_number";


	private static String TAG_SENDER_VERSION = "version";

	/**
	 * Keys read from the JSON reply; only "response" is required, and the other three are used
	 * only when present.
	 */
	private static String TAG_JSON_SOLDE_GLOBALE = "sold_global";
	private static String TAG_JSON_SOLDE_COMMISSION = "sold_commission";
	private static String TAG_JSON_MESSAGE = "message";
	private static String TAG_JSON_RESPONSE = "response";

	Activity context;
	List<topUp> rowItems;
	JSONObject Account;
	Json_Model jsonModel;
	public JSONParser jParser;

	Utilitaire util = new Utilitaire();
	ProgressDialog dialogWait;
	boolean Connection;
	DatabaseHelper db;
	DatabaseHelper databaseHelper;
	 configuration config;
	String currentNumTel;
	String textHeader;
	JSONObject jsonData;
	JSONArray prod_list;
	AlertDialog alertDialog;
	TextView montantTotal;
	TextView montantCommission;
	int limitFactor=1;
	Spinner spinner;
	EditText search;
	List<topUp> topupListe = new ArrayList<topUp>();
	/**
	 * Outcome of the last send, written on the worker thread in sendTopupOperation and read in
	 * onPostExecute on the UI thread; the two strings are reset to "" once a dialog has been built
	 * or closed.
	 */
	public String serverResultMessage = "";
	public String serverResultNumber = "";
	public int dialogType;
	/**
	 * Index of the last clicked row; the retry button reads it later, when the result dialog is
	 * built, so the retry resends that row.
	 */
	public int positionG;
	ViewDialog vg ;
	/**
	 * Keeps the caller's list itself, and every row is read from it by position.
	 */
	public Topup_history_Adapter(Activity context, List<topUp> items) {
		this.context = context;
		this.rowItems = items;
	}

	/* private view holder class */
	private class ViewHolder {
		TextView montant;
		TextView date;
		TextView numTel;
		TextView statu;
		TextView productName;
		Button resender;
		LinearLayout ll ;
	}

	/**
	 * Builds or reuses one row view, and also refreshes config from configuration id 1, which the
	 * click listener and the retry button use for the user, TPE and vendor ids.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		this.search = (EditText)this.context.findViewById(R.id.searchEdit);
		this.spinner = (Spinner)this.context.findViewById(R.id.searchSpin);
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflates only when no recycled view is given; recycled views bring their ViewHolder
		// through the tag, so the findViewById lookups run once per view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.custom_topup_list_history, null);
			holder = new ViewHolder();
			holder.montant = (TextView) convertView.findViewById(R.id.montant);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.numTel = (TextView) convertView.findViewById(R.id.NumTel);
			holder.statu = (TextView) convertView.findViewById(R.id.statu);
			holder.productName= (TextView) convertView.findViewById(R.id.productName);
			holder.resender= (Button) convertView.findViewById(R.id.resendTopup);
			holder.ll= (LinearLayout)convertView.findViewById(R.id.layoutList);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		this.db = new DatabaseHelper(context);
		this.config=  db.get_Configuration(1);
		holder.date.setText(rowItems.get(position).getDateTopup());
		holder.montant.setText("Montant : "+this.util.separationParMilliers(String.valueOf(rowItems.get(position).getAmount())) +" DA");
		holder.numTel.setText("Tel :" + rowItems.get(position).getPhoneNumber());
		// The product's full name is reduced by extractOfferName to its parts from the fourth
		// underscore-separated part onward.
		holder.productName.setText(extractOfferName(this.db.get_Produit(rowItems.get(position).getIdProduct().intValue()).getNAME_PRODUIT()));
		this.db.close();
		// The status checks are independent ifs against TopUp's constants; a status that matches
		// none of them leaves the text and background left over from a recycled view.
		if (rowItems.get(position).getStatuTopup().equals(TopUp.TAG_STATUS_NONVALIDE)) {
			holder.statu.setText("Statut : "+TopUp.TAG_STATUS_NONVALIDE);
			setBackgroundDrawable(holder.resender, R.drawable.resendtopup);
			holder.resender.setEnabled(true);
		}
		if (rowItems.get(position).getStatuTopup().equals(TopUp.TAG_STATUS_SUCCES)) {
			holder.statu.setText("Statut : "+TopUp.TAG_STATUS_SUCCES);
			setBackgroundDrawable(holder.resender, R.drawable.succestopup);
			holder.resender.setEnabled(true);

		}
		if(rowItems.get(position).getStatuTopup().equals(TopUp.TAG_STATUS_ECHEC)){
			holder.statu.setText("Statut : "+TopUp.TAG_STATUS_ECHEC);
			setBackgroundDrawable(holder.resender, R.drawable.echectopup);
			holder.resender.setEnabled(true);
		}
		if(rowItems.get(position).getStatuTopup().equals(TopUp.TAG_STATUS_ENCOURS)){
			holder.statu.setText("Statut : "+TopUp.TAG_STATUS_ENCOURS);
			setBackgroundDrawable(holder.resender, R.drawable.encourstopup);
			holder.resender.setEnabled(true);

		}

		if(rowItems.get(position).getStatuTopup().equals(TopUp.TAG_STATUS_TIMEOUT)){
			holder.statu.setText("Statut : "+TopUp.TAG_STATUS_TIMEOUT);
			setBackgroundDrawable(holder.resender, R.drawable.resendblockedtopup);
			holder.resender.setEnabled(true);
		}

		// A fresh listener is set on every bind and replaces the one on a recycled button, so a
		// click always acts on this row's position.
		holder.resender.setOnClickListener(new View.OnClickListener() {
			int dialogType;
			final ViewDialog vg = new ViewDialog(Topup_history_Adapter.this.context);
			@Override
			public void onClick(View v) {
				positionG=position;
				// Resends only rows marked non-valid or timed out, passing the row's server
				// command id so the server can identify the original order.
				if (rowItems.get(position).getStatuTopup().equals(TopUp.TAG_STATUS_NONVALIDE)||rowItems.get(position).getStatuTopup().equals(TopUp.TAG_STATUS_TIMEOUT)) {
					sendAsyncTopupOperation(Topup_history_Adapter.this.context,
							config.getIdUser(),
							rowItems.get(position).getIdTopup().intValue(),
							String.valueOf(config.getID_TPE()),
							String.valueOf(config.getID_COMMERCANT()),
							String.valueOf(rowItems.get(position).getIdProduct()),
							rowItems.get(position).getPhoneNumber(),
							rowItems.get(position).getAmount().toString(),rowItems.get(position).getID_CMD_IN_SERVER());
				}
				if (rowItems.get(position).getStatuTopup().equals(TopUp.TAG_STATUS_SUCCES)) {
					// Uses the same dialog codes that sendTopupOperation sets for success (-30)
					// and failure (-10).
					dialogType = -30;
					this.vg.CustomDialog(Topup_history_Adapter.this.context, "r\u00e9ponse",
							rowItems.get(position).getREPONSE(), dialogType);
					this.vg.setTextHeader(rowItems.get(position).getStatuTopup());

					// Both buttons read "OK" and dismiss the dialog; only the positive one also
					// clears the shared result strings.
					this.vg.postive_btn.setText("OK");
					this.vg.postive_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							vg.dismiss();
							serverResultNumber ="";
							serverResultMessage ="";
						}
					});
					this.vg.negative_btn.setText("OK");
					this.vg.negative_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							vg.dismiss();

						}
					});
					this.vg.show();}
				if (rowItems.get(position).getStatuTopup().equals(TopUp.TAG_STATUS_ECHEC)) {
					dialogType = -10;
					this.vg.CustomDialog(Topup_history_Adapter.this.context, "r\u00e9ponse",
							rowItems.get(position).getREPONSE(), dialogType);
					this.vg.setTextHeader(rowItems.get(position).getStatuTopup());

					this.vg.postive_btn.setText("OK");
					this.vg.postive_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							vg.dismiss();
							serverResultNumber ="";
							serverResultMessage ="";
						}
					});
					this.vg.negative_btn.setText("OK");
					this.vg.negative_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							vg.dismiss();

						}
					});
					this.vg.show();}
			}
		});

		return convertView;

	}

	public int getCount() {
		return rowItems.size();
	}

	public topUp getItem(int position) {
		return rowItems.get(position);
	}

	/**
	 * indexOf compares with equals, so if two items are equal, both rows get the lower index.
	 */
	public long getItemId(int position) {
		return rowItems.indexOf(getItem(position));
	}


	/**
	 * Opens and closes a plain socket; any IOException, including a connect that takes longer than
	 * timeout milliseconds, yields false.
	 */
	public static boolean isReachableByTcp(String host, int port, int timeout) {
		boolean res = false;
		try {
			Socket socket = new Socket();
			SocketAddress socketAddress = new InetSocketAddress(host, port);
			socket.connect(socketAddress, timeout);
			socket.close();
			res = true;

		} catch (IOException e) {
		}

		return res;
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setBackgroundDrawable(View v,  int ressource)
	{
		// setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
		// setter.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			v.setBackgroundDrawable(context.getResources().getDrawable(ressource));
		else
			v.setBackground(context.getResources().getDrawable(ressource));
	}
	/**
	 * Runs on the AsyncTask worker thread and blocks while it probes and posts; the UI work it
	 * needs goes through runOnUiThread, and its outcome stays in the shared result fields.
	 */
	public void sendTopupOperation(Activity ctx, int idUser, long topupID, String Id_tpe,
								   String Id_vendor, String Id_pro, String phone_number,
								   String amount, long idCmdInServer) {

		DatabaseHelper db = new DatabaseHelper(ctx);
		jsonModel = new Json_Model();
		this.jParser = new JSONParser();
		ConnectionDetector cd = new ConnectionDetector(ctx);
		this.Connection = cd.isConnectingToInternet(ctx);
		DatabaseHelper configDb = new DatabaseHelper(ctx);
		configuration con = configDb.get_Configuration(1);
		configDb.close();

		// A 6000 ms TCP probe guards the request; if it fails, nothing is sent, the local row
		// stays unchanged, and the result becomes failure code "6" with header ECHÈC.
		if (isReachableByTcp(Utilitaire.host,Integer.valueOf(Utilitaire.port), 6000)) {
			Log.e("TOPUP LIST", db.getAllTopup().size()+"");
			// permitAll applies to the current thread only and lets the network calls below run
			// without StrictMode objections.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			ConnectionDetector cn = new ConnectionDetector(ctx);
			String Adrr = cn.Get_adresse_binder("store.topup.example", "store.topup.example", con.getDNS1(), con.getDNS2(),
					Utilitaire.port1, Utilitaire.port2);

			Connection connection = new Connection();
			String token = "";

			// The token comes from the first stored session, or stays empty when there is none.
			List<session> sessions = db.getAllSessions();
			if (sessions.size() > 0) {
				token = sessions.get(0).getTOKEN();
			}
			String topupServlet = "web_topup_resender";
			// User, TPE, vendor and token go both into the query string and into the POST
			// parameters.
			String uriTopup = "https://" + Adrr + "/front/" + topupServlet + "?id_user=" + idUser + "&id_tpe="
					+ Id_tpe + "&id_vendor=" + Id_vendor + "&token=" + token;

			Map<String, String> params = new HashMap<String, String>();
			params.put("token", token);
			params.put("id_user", String.valueOf(idUser));
			params.put(Topup_history_Adapter.TAG_SENDER_ID_TPE, Id_tpe);
			params.put(Topup_history_Adapter.TAG_SENDER_ID_VENDOR, Id_vendor);
			params.put(Topup_history_Adapter.TAG_SENDER_ID_PRODUIT, Id_pro);
			params.put(Topup_history_Adapter.TAG_SENDER_ID_TOPUP, idCmdInServer+"");
			params.put(Topup_history_Adapter.TAG_SENDER_TOPUP_AMOUNT, amount);
			// Spaces are stripped from the phone number, e.g. "05 55 12 34 56" becomes
			// "0555123456".
			params.put(Topup_history_Adapter.TAG_SENDER_TOPUP_PHONE_NUMBER,
					phone_number.replace(" ", ""));
			params.put(Topup_history_Adapter.TAG_SENDER_VERSION, Utilitaire.VERSION);

			// The returned map carries a status under "MSG" and the body under "CONTENT"; only
			// "OK" leads to parsing.
			Map<String, String> resultFromServer = connection.sendToServer(ctx, uriTopup, params);

			Log.d("result from server", resultFromServer.toString());
			try {
				if (resultFromServer.get("MSG").equals("OK")) {

					JSONObject jsonObject = new JSONObject(resultFromServer.get("CONTENT"));
					String msg = "Aucun message";
					if (jsonObject.has(Topup_history_Adapter.TAG_JSON_MESSAGE))
						msg = jsonObject.getString(Topup_history_Adapter.TAG_JSON_MESSAGE).replace("Â¿", "é");

					if (jsonObject.has(Topup_history_Adapter.TAG_JSON_SOLDE_GLOBALE)) {
						String globalAccount = jsonObject.getString(Topup_history_Adapter.TAG_JSON_SOLDE_GLOBALE);
						con.setCurrentSolde(globalAccount);
					}
					if (jsonObject.has(Topup_history_Adapter.TAG_JSON_SOLDE_COMMISSION)) {
						String commissionAccount = jsonObject.getString(Topup_history_Adapter.TAG_JSON_SOLDE_COMMISSION);
						con.setCurrentCommission(commissionAccount);
					}
					int response = jsonObject.getInt(Topup_history_Adapter.TAG_JSON_RESPONSE);
					db.update_configuration_new(con);
					// Response codes map as follows: 4 gives SUCCES and dialog -30, 5 and 9 give
					// NON VALIDE and the retry dialog with a fixed message, and 1, 2, 3, 6, 7 and
					// 8 give ECHEC with the server's message; any other code changes neither the
					// row nor textHeader, so a header left from an earlier send is reused.
					if (response == 4) {
						topUp topUpTpUpload = db.getTopupById(topupID);
						if (topUpTpUpload != null) {
							topUpTpUpload.setStatuTopup(Topup_history_Adapter.TAG_STATUS_SUCCES);
							topUpTpUpload.setREPONSE(msg);
							textHeader="SUCCÈS";
							db.update_Topup(topUpTpUpload);
						}
						serverResultMessage = msg;
						dialogType = -30;
					}
					if (response == 5) {
						topUp topUpTpUpload = db.getTopupById(topupID);
						if (topUpTpUpload != null) {
							topUpTpUpload.setStatuTopup(Topup_history_Adapter.TAG_STATUS_NONVALIDE);
							topUpTpUpload.setREPONSE(msg);
							textHeader="NON VALIDE";
							db.update_Topup(topUpTpUpload);
						}
						serverResultMessage = "Operation executée avec possibilité d'échec";
						dialogType = -40;
					}
					if (response == 6) {
						topUp topUpTpUpload = db.getTopupById(topupID);
						if (topUpTpUpload != null) {
							topUpTpUpload.setStatuTopup(Topup_history_Adapter.TAG_STATUS_ECHEC);
							topUpTpUpload.setREPONSE(msg);
							textHeader="ECHÈC";
							db.update_Topup(topUpTpUpload);
						}
						serverResultMessage = msg;
						dialogType = -10;
					}
					if (response == 9) {
						topUp topUpTpUpload = db.getTopupById(topupID);
						if (topUpTpUpload != null) {
							topUpTpUpload.setStatuTopup(Topup_history_Adapter.TAG_STATUS_NONVALIDE);
							topUpTpUpload.setREPONSE(msg);
							textHeader="NON VALIDE";
							db.update_Topup(topUpTpUpload);
						}
						serverResultMessage = "Operation en cours de traitement";
						dialogType = -40;
					}
					if (response == 1) {
						topUp topUpTpUpload = db.getTopupById(topupID);
						if (topUpTpUpload != null) {
							topUpTpUpload.setStatuTopup(Topup_history_Adapter.TAG_STATUS_ECHEC);
							topUpTpUpload.setREPONSE(msg);

							db.update_Topup(topUpTpUpload);
						}
						serverResultMessage = msg;
						dialogType = -10;
						textHeader="ECHÈC";
					}
					if (response == 2) {
						topUp topUpTpUpload = db.getTopupById(topupID);
						if (topUpTpUpload != null) {
							topUpTpUpload.setStatuTopup(Topup_history_Adapter.TAG_STATUS_ECHEC);
							topUpTpUpload.setREPONSE(msg);

							db.update_Topup(topUpTpUpload);
						}
						serverResultMessage = msg;
						dialogType = -10;
						textHeader="ECHÈC";
					}
					if (response == 3) {
						topUp topUpTpUpload = db.getTopupById(topupID);
						if (topUpTpUpload != null) {
							topUpTpUpload.setStatuTopup(Topup_history_Adapter.TAG_STATUS_ECHEC);
							topUpTpUpload.setREPONSE(msg);

							db.update_Topup(topUpTpUpload);
						}
						serverResultMessage = msg;
						dialogType = -10;
						textHeader="ECHÈC";
					}
					if (response == 7) {
						topUp topUpTpUpload = db.getTopupById(topupID);
						if (topUpTpUpload != null) {
							topUpTpUpload.setStatuTopup(Topup_history_Adapter.TAG_STATUS_ECHEC);
							topUpTpUpload.setREPONSE(msg);

							db.update_Topup(topUpTpUpload);
						}
						serverResultMessage = msg;
						dialogType = -10;
						textHeader="ECHÈC";
					}
					if (response == 8) {
						topUp topUpTpUpload = db.getTopupById(topupID);
						if (topUpTpUpload != null) {
							topUpTpUpload.setStatuTopup(Topup_history_Adapter.TAG_STATUS_ECHEC);
							topUpTpUpload.setREPONSE(msg);

							db.update_Topup(topUpTpUpload);
						}
						serverResultMessage = msg;
						dialogType = -10;
						textHeader="ECHÈC";
					}
					// On the UI thread, the history's load-more button is clicked with limitFactor
					// lowered by one, so the list reloads and shows the updated row.
					TopUpHistory.limitFactor--;
					ctx.runOnUiThread(new Runnable() {

						public void run() {
							TopUpHistory.btnLoadMore.performClick();

						}

					});
					// The reported number is the raw response code, e.g. "4" after a success.
					serverResultNumber = String.valueOf(response);

				} //!MSG OK
				else {
					// When the connection was aborted, only a toast and the retry dialog follow;
					// the local row keeps its status.
					if (resultFromServer.get("MSG").equals("CONNEXION_ABORT")) {
						ctx.runOnUiThread(new Runnable() {

							public void run() {
								Toast.makeText(ctx, "connexion au serveur impossible", Toast.LENGTH_SHORT).show();

							}

						});
						// no answer: the row can be resent, as after a reply that could not be read
						textHeader="NON VALIDE";
						serverResultMessage ="Erreur : Operation sans reponse";
						dialogType = -40;

						// on session validation fails :
					} else {
						// Any other MSG is treated as an expired session: the login screen opens,
						// this activity finishes, and no header is set for the dialog.
						ctx.runOnUiThread(new Runnable() {

							public void run() {
								Toast.makeText(ctx, "session expirée", Toast.LENGTH_SHORT).show();

							}

						});
						Intent i = new Intent(ctx, LoginActivity.class);
						ctx.startActivity(i);
						ctx.finish();
					}
				}
			} // end try
			catch (JSONException e) {
				e.printStackTrace();
				// the reply that could not be read, as received
				String verif_json = resultFromServer.get("CONTENT");
				Log.e("Log", "###########################  JSON STRING : " + verif_json + "########################");
				Log.e("Log", "###########################  Req : " + uriTopup + "########################");
				// After a malformed reply, the row is always marked SANS REPONSE with a fresh date
				// and header "NON VALIDE", so the retry dialog is shown. Only the reported number
				// differs: the reply if it starts with "0" or equals "-10", otherwise "0".
				if ((verif_json.startsWith("0")) | (verif_json.equals("-10"))) {
					topUp topUpTpUpload = db.getTopupById(topupID);
					if (topUpTpUpload != null) {
						topUpTpUpload.setDateTopup(getDateTime());
						topUpTpUpload.setStatuTopup(Topup_history_Adapter.TAG_STATUS_TIMEOUT);
						textHeader="NON VALIDE";
						db.update_Topup(topUpTpUpload);
					}
					serverResultMessage ="Erreur : Operation sans reponse";
					dialogType = -40;
					serverResultNumber = verif_json;
				} else {
					topUp topUpTpUpload = db.getTopupById(topupID);
					if (topUpTpUpload != null) {
						topUpTpUpload.setDateTopup(getDateTime());
						topUpTpUpload.setStatuTopup(Topup_history_Adapter.TAG_STATUS_TIMEOUT);
						textHeader="NON VALIDE";
						db.update_Topup(topUpTpUpload);
					}
					serverResultMessage ="Erreur inatendue";
					textHeader="NON VALIDE";
					dialogType = -40;
					serverResultNumber = "0";
				} //end Json exeption

			}
		}
		else {
			// Reached only when the TCP probe fails; the message spans two lines.
			serverResultMessage ="Connexion au serveur impossible"+"\n"+"Veuillez réesseyer ulterièrement";
			dialogType = -10;
			serverResultNumber = "6";
			textHeader="ECHÈC";
		}
		// Closes the helper on every path, including the one that opens the login screen.
		db.close();

	}
	/**
	 * Wraps sendTopupOperation in a one-shot AsyncTask; the local class captures the final
	 * parameters, and each call builds and executes a new task.
	 */
	public void sendAsyncTopupOperation(final Activity ctx, final int idUser, final long topupID, final String Id_tpe,
										final String Id_vendor, final String Id_pro, final String phone_number,
										final String amount, final long idCmdInServer){
		class GetDataJSON extends AsyncTask<String, Void, String>{
			Context context;
			public GetDataJSON(Context ctx){
				this.context=ctx;
			}
			@Override
			protected String doInBackground(String... params) {
				// Runs the whole blocking send here; the returned "SS" is not read by
				// onPostExecute.
				sendTopupOperation(ctx,idUser,topupID,Id_tpe,Id_vendor,Id_pro,phone_number,amount,idCmdInServer);
				return "SS";
			}
			@Override
			protected void onPreExecute() {
				// A spinner dialog that ignores touches outside it is shown for the duration of
				// the send and dismissed in onPostExecute.
				dialogWait = new ProgressDialog(ctx);
				dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialogWait.setMessage("Operation en cours ...");
				dialogWait.setIndeterminate(true);
				dialogWait.setCanceledOnTouchOutside(false);
				dialogWait.show();
			}

			@Override
			protected void onPostExecute(final String result) {
				// A new ViewDialog replaces the field vg on every completed send, so the retry and
				// OK listeners below dismiss the dialog they belong to.
				vg = new ViewDialog(context);

				dialogWait.dismiss();
				// A first resend that ends on an expired session (the login screen opens) or on an
				// unknown code sets no header: there is nothing to show.
				if (textHeader == null) {
					return;
				}
				// Only "NON VALIDE" gets the retry dialog, whose buttons read "plus-tard" and
				// "Réesseyer"; it sets no header text of its own.
				if(textHeader.equals("NON VALIDE")){
					vg.CustomDialog(ctx, "Statut de l'operation", serverResultMessage, dialogType);

					// Later button
					vg.negative_btn.setText("plus-tard");
					vg.negative_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							vg.dismiss();
							serverResultNumber ="";
							serverResultMessage ="";

						}
					});
					vg.postive_btn.setText("Réesseyer");
					vg.postive_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							vg.dismiss();
							// The retry reads positionG and config at click time, so it resends
							// the row that was last clicked in the list.
							sendAsyncTopupOperation(ctx,config.getIdUser(),
									rowItems.get(positionG).getIdTopup().intValue(),
									String.valueOf(config.getID_TPE()),
									String.valueOf(config.getID_COMMERCANT()),
									String.valueOf(rowItems.get(positionG).getIdProduct()),
									rowItems.get(positionG).getPhoneNumber(),
									rowItems.get(positionG).getAmount().toString(),rowItems.get(positionG).getID_CMD_IN_SERVER());

						}
					});
					vg.show();
				}else{
					Log.e("serverResultNumber",""+ serverResultNumber);
					// Results other than NON VALIDE show the header text and two OK buttons, and
					// both buttons clear the shared strings.
					vg.CustomDialog(ctx, "Statut de l'operation", serverResultMessage, dialogType);

					vg.setTextHeader(textHeader);

					// Ok button
					vg.setNegativeButton("OK", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							vg.dismiss();
							serverResultNumber ="";
							serverResultMessage ="";
						}
					});
					vg.setPositiveButton("OK", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							vg.dismiss();
							serverResultNumber ="";
							serverResultMessage ="";

						}
					});
					vg.show();
				}

				// The message has already been passed to CustomDialog, so clearing the fields here
				// does not empty the dialog that is shown.
				serverResultMessage ="";
				serverResultNumber ="";

				dialogWait.dismiss();
			}

		}
		GetDataJSON getDataTask = new GetDataJSON(ctx);
		getDataTask.execute();
	}
	public String getDateTime() {
		SimpleDateFormat dateFormat;
		// Puts a newline between date and time, so a row's date shows on two lines.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}
	/**
	 * Drops the first three underscore-separated parts and joins the rest with leading spaces,
	 * e.g. "A_B_C_Offre_500" gives " Offre 500"; a name with three or fewer parts gives "".
	 */
	public String extractOfferName(String fullOfferName){
		String res = "";
		String[] nameParts = fullOfferName.split("_");
		if(nameParts.length>3) {
			for (int i = 3; i < nameParts.length; i++) {
				res = res + " " + nameParts[i];
			}
		}
		return res;
	}
}
