/*
 * Fills list rows from two parallel lists, print records and products, matched by position. Each
 * row shows the product name, the initial and printed voucher counts, the print date and an icon
 * picked from the product name. The row count comes from the print records alone.
 */
package com.raldario.bissa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldario.bissa.model.impression;
import com.raldario.bissa.model.produit;

import java.util.List;

public class CustomBaseAdapter extends BaseAdapter {
	Context context;
	List<impression> rowItems;
	List<produit> prod_list;

	public CustomBaseAdapter(Context context, List<impression> items, List<produit> p) {
		this.context = context;
		this.rowItems = items;
		this.prod_list = p;
	}

	/* private view holder class */
	private class ViewHolder {
		TextView txtDesc, date_time;
		TextView txtTitle;
		ImageView figure,statut_img;
	}

	/**
	 * A recycled row brings its ViewHolder in its tag, so findViewById runs only when a row is
	 * first inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_row, null);
			holder = new ViewHolder();

			holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
			holder.txtDesc = (TextView) convertView.findViewById(R.id.desciption);
			holder.date_time = (TextView) convertView.findViewById(R.id.date_time);
			holder.figure = (ImageView) convertView.findViewById(R.id.figure_img);
			holder.statut_img = (ImageView) convertView.findViewById(R.id.statut_img);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		impression rowItem = (impression) getItem(position);
		// Products are matched to print records by index, so prod_list needs at least as many
		// entries as rowItems, in the same order.
		produit prod= prod_list.get(position);

		holder.txtTitle.setText(prod.getNAME_PRODUIT());
		// Example: NB_VOUCHER_INIT 50 and NB_VOUCHER 20 display "Quantité :50  imprimé : 20".
		holder.txtDesc.setText("Quantité :"+ rowItem.getNB_VOUCHER_INIT()+"  imprimé : "+rowItem.getNB_VOUCHER());
		holder.date_time.setText(rowItem.getDATE_IMP());
		// The icon is chosen by the first substring that matches the product name, tested in this
		// order; a name matching none shows no icon.
		if (prod.getNAME_PRODUIT().contains("Djezzy")) {
			holder.figure.setImageResource(R.drawable.djezzyl);
		} else if (prod.getNAME_PRODUIT().contains("Mobilis")) {
			holder.figure.setImageResource(R.drawable.mobilisl);
		} else if (prod.getNAME_PRODUIT().contains("Ooredoo")) {
			holder.figure.setImageResource(R.drawable.ooredoo);
		} else if (prod.getNAME_PRODUIT().contains("Allo")) {
			holder.figure.setImageResource(R.drawable.allo);
		} else {
			// a recycled row must not keep the previous product's icon
			holder.figure.setImageResource(0);
		}
		// The status icon is cleared on every row, whether new or recycled.
		holder.statut_img.setImageResource(0);
		return convertView;
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal element's index, so rows holding equal records share the
		// id of the first one.
		return rowItems.indexOf(getItem(position));
	}
}
