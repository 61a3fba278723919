/*
 * Shows the products in TopUp.productsList through a Listadapter and returns the chosen offer to
 * the calling activity. The first product starts out selected. Confirm returns that adapter's
 * selectedProdId and selectedProdName under "offerId" and "offerName" with RESULT_OK. Cancel
 * returns RESULT_CANCELED with no extras.
 */
package com.raldario.bissa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class OperatorOfferActivity extends AppCompatActivity {

    public ListView lv;
    String Item;
    ArrayAdapter<String> adapteur;
    TextView SongName;
    /** The text view. */
    private TextView tv;

    /** The array. */
    ArrayList<ArrayList<String>> array;

    Button cancel,confirm;
    RadioButton ck1;
    String selectedOfferId;
    int selectedPosition;
    SharedPreferences.Editor editor;
    SharedPreferences perfs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_offer);


        lv = (ListView) findViewById(R.id.offerList);

        final Listadapter Adapter = new Listadapter(this,TopUp.productsList);

        lv.setAdapter(Adapter);

         registerForContextMenu(lv);

         // Preselects the first product, so confirming without touching the list returns it. When
         // the list is empty, nothing is preselected.
         if (TopUp.productsList.size() != 0) {
             Adapter.selectedProdId = TopUp.productsList.get(0).getID_PRODUIT().toString();
             Adapter.selectedProdName = TopUp.productsList.get(0).getNAME_PRODUIT();
         }


        confirm=(Button)findViewById(R.id.Ok);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With an empty product list, confirm does nothing and the screen stays open.
                if (TopUp.productsList.size() !=0){

                    String selectedOfferName = Adapter.selectedProdName;
                    selectedOfferId = Adapter.selectedProdId;

                    Intent returnIntent = new Intent();
                    // The caller reads these two extra keys from the result intent.
                    returnIntent.putExtra("offerId",selectedOfferId);
                    returnIntent.putExtra("offerName",selectedOfferName);
                    setResult(Activity.RESULT_OK,returnIntent);

                    OperatorOfferActivity.this.finish();

                }

            }
        });

        cancel=(Button)findViewById(R.id.Cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Returns an empty intent; the caller sees RESULT_CANCELED and no offer.
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                OperatorOfferActivity.this.finish();



            }
        });

    }
}
