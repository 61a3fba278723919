/*
 * Adapter for the offers list that shows one radio button per product. The selection lives in the
 * public fields selectedProdId and selectedProdName, which the caller reads. A click on a row or
 * its radio stores that product and redraws every row, so only the radio whose id matches is
 * checked.
 */
package com.raldario.bissa;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.raldario.bissa.model.produit;

import java.util.ArrayList;

/**
 * Offers list of OperatorOfferActivity: one radio per product, only the selected one checked.
 */
public class Listadapter extends BaseAdapter {

    Activity context;
    ArrayList<produit> products;
    public String selectedProdId;
    public String selectedProdName;

    public Listadapter(Activity context, ArrayList<produit> products) {
        this.context = context;
        // The list given here is the one displayed; it is held by reference.
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position stands in as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is rebound instead of being inflated again.
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.list_offer_row, parent, false);
        }
        final produit p = products.get(position);
        RadioButton radio = (RadioButton) convertView.findViewById(R.id.offerRadio);
        radio.setText(p.getNAME_PRODUIT());
        // Ids are compared as strings. selectedProdId starts as null, so no radio is checked until
        // the first click.
        radio.setChecked(p.getID_PRODUIT().toString().equals(selectedProdId));

        View.OnClickListener select = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedProdId = p.getID_PRODUIT().toString();
                selectedProdName = p.getNAME_PRODUIT();
                // Redraws every row so the previously checked radio is cleared.
                notifyDataSetChanged();
            }
        };
        convertView.setOnClickListener(select);
        // The same listener is set on the radio and the row, so either tap selects the product.
        radio.setOnClickListener(select);
        return convertView;
    }
}
