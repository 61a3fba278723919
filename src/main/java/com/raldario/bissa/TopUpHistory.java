/*
 * Shows the locally stored top-up transactions as a paged, filterable list and reloads them from
 * the server on swipe. The list starts from the first limitFactor*10 database rows. The footer
 * button raises that limit and reruns FilterTopupTask, which re-queries through Utilitaire by the
 * spinner's status and the search text. A swipe starts GetTopupHistory, which downloads the
 * history, replaces the topup table and stops the refresh spinner, while the filter task redraws
 * the list. The static limitFactor is shared by every handler here and outlives the activity
 * instance.
 */
package com.raldario.bissa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.raldario.Utilitaire;
import com.raldario.bissa.Helper.DatabaseHelper;
import com.raldario.bissa.model.configuration;
import com.raldario.bissa.model.session;
import com.raldario.bissa.model.topUp;
import com.raldario.bissa.parser.JSONParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopUpHistory extends Activity
{
    DrawerLayout drawerLayout;

    ListView listView, lv2;
    /**
     * Recreated on each text or spinner change; FilterTopupTask instead refills topupListe in
     * place and notifies the current adapter.
     */
    Topup_history_Adapter adapter;
    List<topUp> topupListe;

    Typeface font;
    public static Button btnLoadMore;

    public static SwipeRefreshLayout swipeContainer;
    /**
     * Status labels written into stored topups by getStatusFromStatusInt; only SUCCES, ECHEC and
     * NON VALIDE are produced there.
     */
    public static String TAG_STATUS_SUCCES = "SUCCES";
    public static String TAG_STATUS_ECHEC = "ECHEC";
    public static String TAG_STATUS_ENCOURS = "EN COURS";
    public static String TAG_STATUS_NONVALIDE = "NON VALIDE";
    public static String TAG_STATUS_TIMEOUT = "SANS REPONSE";


    SharedPreferences perf;
    SharedPreferences.Editor editor;
    ViewGroup header;
    Spinner spinner;
    EditText search;
    /**
     * Page multiplier: every query asks for limitFactor*10 rows, so after two "Afficher plus"
     * clicks it is 3 and 30 rows are requested. Being static, it keeps its value when the activity
     * is recreated and is only reset by refreshHistory.
     */
    static int limitFactor=1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_history);
        final DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        final configuration config = db.get_Configuration(1);
        final Utilitaire util=new Utilitaire();
        header=(ViewGroup)findViewById(R.id.layout_header);

        // The initial load uses the current limitFactor, so a page size raised earlier is kept.
        topupListe = db.getLimitTopup(limitFactor*10);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        listView = (ListView) findViewById(R.id.topupHistoryList);

        btnLoadMore = new Button(this);
        setBackgroundDrawable(btnLoadMore);

        btnLoadMore.setText("Afficher plus");
        btnLoadMore.setTextColor(Color.parseColor("#ffffff"));
        // Added as a footer so the button scrolls at the end of the list, and added before
        // setAdapter, which older Android versions require for footers.
        listView.addFooterView(btnLoadMore);
        adapter = new Topup_history_Adapter(TopUpHistory.this, topupListe);

        listView.setAdapter(adapter);
        listView.setOnScrollListener(onScrollListener());

        btnLoadMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Grows the page by ten rows and rebuilds the list with the current status and
                // search filters.
                limitFactor++;
                FilterTopupTask t=new FilterTopupTask();
                t.execute();

            }
        });

        search = (EditText) findViewById(R.id.searchEdit);
        spinner = (Spinner) findViewById(R.id.searchSpin);
        // "Tous" comes first so the default selection shows every status; the other entries are
        // status labels from TopUp and are passed unchanged to Utilitaire.
        String[] spinnerStrings = {"Tous",TopUp.TAG_STATUS_SUCCES,TopUp.TAG_STATUS_ECHEC,TopUp.TAG_STATUS_NONVALIDE,TopUp.TAG_STATUS_ENCOURS,TopUp.TAG_STATUS_TIMEOUT};

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(TopUpHistory.this,R.layout.custom_spinner,spinnerStrings);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        /**
         * Enabling Search Filter
         * */
        search.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Both filters are reapplied: the status query fetches up to limitFactor*10 rows,
                // then the text filter narrows that result further.
                String selected =spinner.getSelectedItem().toString();
                String search2 = search.getText().toString();
                topupListe.clear();
                topupListe = util.topUpResultSearchSpinner(TopUpHistory.this,selected,limitFactor*10);
                topupListe=util.topUpResultSearch(topupListe,search2);
                // A fresh adapter is needed because topupListe now points to a new list that the
                // old adapter does not hold.
                adapter = new Topup_history_Adapter(TopUpHistory.this, topupListe);
                listView.setAdapter(adapter);

            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Same query as the text watcher; Android also calls this once when the spinner is
                // first laid out, so the list is rebuilt with the "Tous" filter at start-up.
                String selected =spinner.getSelectedItem().toString();
                String search2 = search.getText().toString();
                topupListe.clear();
                List<topUp> listz=util.topUpResultSearchSpinner(TopUpHistory.this,selected,limitFactor*10);
                listz=util.topUpResultSearch(listz,search2);

                topupListe=listz;
                adapter = new Topup_history_Adapter(TopUpHistory.this, topupListe);
                listView.setAdapter(adapter);


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        swipeContainer = (SwipeRefreshLayout)  findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The refresh spinner is stopped by GetTopupHistory.onPostExecute, not here.
                refreshHistory();
                Log.d("refreshing list","refreshing list");


            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


    }
    public void refreshHistory() {


        // Back to the first page of ten rows before reloading.
        limitFactor=1;
        TopUpHistory.GetTopupHistory getTopupHistory = new TopUpHistory.GetTopupHistory();
        getTopupHistory.execute();

        // The filter task starts right away and does not wait for the download, so it shows
        // whatever the topup table holds when it runs.
        TopUpHistory.FilterTopupTask t = new TopUpHistory.FilterTopupTask();
        t.execute();


    }

    /**
     * Both callbacks are empty, so scrolling never loads rows; paging is driven only by the footer
     * button.
     */
    public AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        };
    }

    /**
     * Downloads the top-up history on a worker thread and replaces the local topup table with it.
     */
    private class GetTopupHistory extends AsyncTask<Void, Void, Void> {
        public boolean finished=false;

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Void doInBackground( Void... unused)
        {

            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            configuration config = db.get_Configuration(1);
            // The token stays empty when no session is stored; otherwise only the first session's
            // token is sent.
            String token="";
            List<session> sessions = db.getAllSessions();
            if(sessions.size()>0)token=sessions.get(0).getTOKEN();
            String TopUp_URL = "https://store.shop.example/front/web_command_sender?id_tpe="+config.getID_TPE()+"&id_vendor="+config.getID_COMMERCANT()+"&typeTransaction=Consommation de topup&dateDebut=02/01/2016&dateFin=10/01/2118&id_user="+config.getIdUser()+"&token="+token;

            JSONParser jParser = new JSONParser();

            try
            {
                JSONObject jsonObject = new JSONObject(jParser.getJSONFromUrl(TopUp_URL));
                Log.e("Json", "" + jsonObject.toString());

                JSONArray topups = new JSONArray(jsonObject.get("topups").toString());
                // The "tlds" array is parsed and logged but not stored.
                JSONArray vouchers = new JSONArray(jsonObject.get("tlds").toString());

                Log.e("topups", "" + topups.toString());
                Log.e("topups", "" + vouchers.toString());

                // The table is emptied before inserting, so after a successful pass it holds
                // exactly the server's list; a failure mid-loop leaves only the rows inserted so
                // far.
                db.DeleteTableRow("topup");

                for (int i = 0; i < topups.length(); i++)
                {
                    // the numbers are 0 when missing, as they are parsed below
                    String status,trans_message_op="aucun message",date_trans="",product_name="",trans_status_label="",product_id="0",tans_amount="0",trans_status_id="",phone_number="",id_cmd="0";

                    // Each field keeps its default when its key is absent from the object.
                    JSONObject topupObject = new JSONObject(topups.get(i).toString());

                    if (topupObject.has("trans_message_op")) {
                        trans_message_op = topupObject.get("trans_message_op").toString().replace("Â¿","é");

                    }
                    if (topupObject.has("date_trans")) {
                        date_trans = topupObject.get("date_trans").toString();

                    }
                    if (topupObject.has("product_name")) {
                        product_name = topupObject.get("product_name").toString();

                    }
                    if (topupObject.has("trans_status_label")) {
                        trans_status_label = topupObject.get("trans_status_label").toString();

                    }
                    if (topupObject.has("product_id")) {
                        product_id = topupObject.get("product_id").toString();

                    }
                    if (topupObject.has("tans_amount")) {
                        tans_amount = topupObject.get("tans_amount").toString();

                    }
                    if (topupObject.has("trans_status_id")) {
                        trans_status_id = topupObject.get("trans_status_id").toString();

                    }
                    if (topupObject.has("phone_number")) {
                        phone_number = topupObject.get("phone_number").toString();

                    }
                    if (topupObject.has("id_cmd")) {
                        id_cmd = topupObject.get("id_cmd").toString();

                    }

                    Log.d("topup(" + i + ")", trans_message_op + ", " + date_trans + ", " + product_name + ", " + trans_status_label + ", " + product_id + ", " + tans_amount + ", " + trans_status_id + ", " + phone_number + ", ");

                     // Server status ids become labels before storing, e.g. "3" becomes SUCCES.
                     status=getStatusFromStatusInt(trans_status_id) ;

                    // Integer.valueOf accepts only integer text; any other value throws
                    // NumberFormatException, which the JSONException handler below does not catch.
                    topUp topup=new topUp(0,Integer.valueOf(product_id),Integer.valueOf(tans_amount),date_trans,status,phone_number,trans_message_op,Integer.valueOf(id_cmd).intValue());
                     db.addTopup(topup);

                }


                finished=true;
            }
            catch (JSONException e)
            {
                // Any JSON failure, including a missing "topups" key, is treated as an expired
                // session: a toast is shown and the user is sent to LoginActivity.
                finished=true;
                e.printStackTrace();
                // Toasts must be shown from the UI thread, so this one is posted there from the
                // worker thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        Toast.makeText(TopUpHistory.this.getApplicationContext(), "session expirée", Toast.LENGTH_SHORT).show();
                    }
                });
                Intent i=new Intent(getApplicationContext(),LoginActivity.class);
                startActivity(i);
                finish();


            }

            return null;

        }

        @Override
        protected void onPostExecute(Void unused)
        {
            finished=true;

            // Ends the swipe animation once doInBackground has returned, whether it parsed the
            // reply or took the session-expired path.
            swipeContainer.setRefreshing(false);



        }

    }
    /**
     * Rebuilds the displayed list from the database with the current status, search text and page
     * size.
     */
    private class FilterTopupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute()
        {



        }

        @Override
        protected Void doInBackground( Void... unused)
        {

       // All the work is posted to the UI thread because it reads the spinner and search field and
       // changes the adapter's data; the background thread only schedules it.
       TopUpHistory.this.runOnUiThread(new Runnable() {
                @Override
                public void run()  {

                    Utilitaire util=new Utilitaire();

                    String selected =spinner.getSelectedItem().toString();
                    String search2 = search.getText().toString();
                    topupListe.clear();
                    List<topUp> listz=util.topUpResultSearchSpinner(TopUpHistory.this,selected,limitFactor*10);
                    listz=util.topUpResultSearch(listz,search2);
                    // The list is filled in place rather than replaced, so the adapter that
                    // already holds topupListe sees the new rows after notifyDataSetChanged.
                    topupListe.clear();
                    topupListe.addAll(listz);

                    Log.e("1",""+topupListe.size());

                    for( topUp topup:topupListe)
                    {
                        Log.d("topup()" ,""+topup.getID_CMD_IN_SERVER());

                    }
                    adapter.notifyDataSetChanged();

                }

            }
       );

            return null;

        }

        @Override
        protected void onPostExecute(Void unused)
        {

            Log.e("post ","execute");

        }

    }

    /**
     * Maps a transaction status id to its status label.
     */
    private String getStatusFromStatusInt(String trans_status_id)
    {
        String status;
        // Only ids "3" and "8" are recognised; any other value, including the empty default for a
        // missing id, becomes NON VALIDE, so EN COURS and SANS REPONSE are never produced here.
        if(trans_status_id.equals("3"))//SUCCES
        {
            status=TAG_STATUS_SUCCES;

        }
        else if(trans_status_id.equals("8"))//ECHEC
        {
            status=TAG_STATUS_ECHEC;

        }
        else status=TAG_STATUS_NONVALIDE;
        return status;
    }
    /**
     * Sets the visibility of the given view group.
     */
    private void setViewStatus(ViewGroup vg, int status) {
        vg.setVisibility(status);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Returns to the TopUp screen without a transition animation and closes this one.
        Intent i=new Intent(getApplicationContext(),TopUp.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundDrawable(View v)
    {
        // Gives the load-more button a solid red background; no drawable is set.
        v.setBackgroundColor(Color.parseColor("#D32227"));
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // If the flag is set when this activity is destroyed, a new instance is started so the
        // history screen reopens; clearing the flag first keeps the next destroy from restarting
        // it again.
        if(PmrtReceiver.printerJustPluged)
        {
            Intent i = new Intent(getApplicationContext(), TopUpHistory.class);
            PmrtReceiver.printerJustPluged = false;
            startActivity(i);
        }
    }
}
