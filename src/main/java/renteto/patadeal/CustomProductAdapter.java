/*
 * Binds a list of ProductDetails to list rows, showing title, description, price or offer with its
 * discount, a unit label in the current language, an image and stock status. getView always reads
 * from _data, which the filter from getFilter replaces. performFiltering copies _data into
 * arraylist on its first run and matches titles against that saved copy, then publishResults swaps
 * _data for the result and notifies the list. Because the copy is taken only once, every later
 * filter starts from the list as it was when first filtered. Tapping an image opens
 * ProductImageActivity with that product's bitmap, title, id and vendor.
 */
package renteto.patadeal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CustomProductAdapter extends BaseAdapter implements
		Filterable {
	/**
	 * Rows currently shown; getCount, getItem and getView all read this, and each filter result
	 * replaces it.
	 */
	private ArrayList<ProductDetails> _data;
	/**
	 * Snapshot of the unfiltered rows, null until the first filter runs.
	 */
	private ArrayList<ProductDetails> arraylist;
	Context _c;
	LayoutInflater inflater;

	CustomProductAdapter(ArrayList<ProductDetails> data, Context c) {
		_data = data;
		_c = c;
	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		return _data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled row is reused as is; a new one is inflated only when the list passes none, so
		// every field below must be set on each bind.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) _c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.list_item_prod, null);

		}
		TextView title = (TextView) v.findViewById(R.id.title);
		TextView description = (TextView) v.findViewById(R.id.description_prod);
		TextView price_unit = (TextView) v.findViewById(R.id.price);
		TextView availability = (TextView) v.findViewById(R.id.avail);
		ImageView image = (ImageView) v.findViewById(R.id.image);
		final ProductDetails msg = _data.get(position);
		title.setText(msg.title);
		description.setText(_c.getString(R.string.details_)+msg.desc);
		// Groups by thousands with no decimals, e.g. 1234567.8 becomes "1,234,568".
		DecimalFormat formatter=new DecimalFormat("###,###,###");
		double original_price=Double.parseDouble(msg.price);
		String price_string = null;
		// An offer of exactly "0" means no offer; any other offer string is parsed as the sale
		// price.
		if(msg.offer.equals("0")){
			price_string = _c.getString(R.string.price) + ": "
					+formatter.format(original_price)  + " " + msg.currency + " "
					+ getUnit(msg.unit);
		}else{
			double offer_price=Double.parseDouble(msg.offer);
			double orig_price=Double.parseDouble(msg.price);
			// The discount percent is truncated by the int cast: price 300 and offer 200 give
			// 33.33, shown as 33%.
			Integer discount=(int) (((orig_price-offer_price)/orig_price)*100);
			price_string=_c.getString(R.string.offer_price) + ": "
					+ formatter.format(offer_price) + " " + msg.currency + " "
					+ getUnit(msg.unit) +"\n("+discount+"% "+_c.getString(R.string.discount)+")";
		}		
		price_unit.setText(price_string);
		if (msg.image != null) {
			BitmapDrawable bd = new BitmapDrawable(_c.getResources(), msg.image);
			image.setImageDrawable(bd);
			// The listener captures this row's msg, so a recycled row gets a fresh listener for
			// the product now bound to it.
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(_c,
							ProductImageActivity.class);
					intent.putExtra("bitmapimage", msg.image);
					intent.putExtra("prodname", msg.title);
					intent.putExtra("prodid", msg.id);
					intent.putExtra("phone", msg.vendor);
					_c.startActivity(intent);

				}
			});
		} else {
			// Placeholder shown when the product has no bitmap.
			image.setImageResource(R.drawable.image_not_available);

		}
		
		// Only "1", after trimming spaces, counts as in stock; the colour is set in both branches
		// because recycled rows keep the previous colour.
		if (msg.avail.trim().equalsIgnoreCase("1")) {
			availability.setText(_c.getString(R.string.available));
			availability.setTextColor(Color.parseColor("#003366"));
		}else{
			availability.setText(_c.getString(R.string.out_of_stock));
			availability.setTextColor(Color.parseColor("#800000"));
		}
		
		return v;
	}
	
	// Maps a unit stored in any supported language to the current locale's label
	private String getUnit(String unit){
		// Matches are exact and case-sensitive; any unit that matches none of the three languages,
		// such as an empty string, falls back to the per-item label.
		if (unit.equals(_c.getString(R.string.per_item_en))
				|| unit.equals(_c.getString(R.string.per_item_fr))
				|| unit.equals(_c.getString(R.string.per_item_sw))) {
			return _c.getString(R.string.per_item);
		} else if (unit.equals(_c.getString(R.string.per_kg_en))
				|| unit.equals(_c.getString(R.string.per_kg_fr))
				|| unit.equals(_c.getString(R.string.per_kg_sw))) {
			return _c.getString(R.string.per_kg);
		} else if (unit.equals(_c.getString(R.string.per_gram_en))
				|| unit.equals(_c.getString(R.string.per_gram_fr))
				|| unit.equals(_c.getString(R.string.per_gram_sw))) {
			return _c.getString(R.string.per_gram);
		} else if (unit.equals(_c.getString(R.string.per_litre_en))
				|| unit.equals(_c.getString(R.string.per_litre_fr))
				|| unit.equals(_c.getString(R.string.per_litre_sw))) {
			return _c.getString(R.string.per_litre);
		} else if (unit.equals(_c.getString(R.string.per_packet_en))
				|| unit.equals(_c.getString(R.string.per_packet_fr))
				|| unit.equals(_c.getString(R.string.per_packet_sw))) {
			return _c.getString(R.string.per_packet);
		} else if (unit.equals(_c.getString(R.string.per_carton_en))
				|| unit.equals(_c.getString(R.string.per_carton_fr))
				|| unit.equals(_c.getString(R.string.per_carton_sw))) {
			return _c.getString(R.string.per_carton);
		} else if (unit.equals(_c.getString(R.string.per_hour_en))
				|| unit.equals(_c.getString(R.string.per_hour_fr))
				|| unit.equals(_c.getString(R.string.per_hour_sw))) {
			return _c.getString(R.string.per_hour);
		} else {
			return _c.getString(R.string.per_item);
		}
		
	}

	@Override
	@SuppressLint("DefaultLocale")
	public Filter getFilter() {
		Filter filter = new Filter() {


			@Override
			protected void publishResults(CharSequence constraint,
					Filter.FilterResults results) {
				// An empty result empties _data, so the list shows no rows, and invalidates the list.
				if (results.count == 0) {
					_data = (ArrayList<ProductDetails>) results.values;
					notifyDataSetInvalidated();
				} else {
					// This runs on the UI thread and performFiltering on a worker thread, so _data
					// is replaced only in publishResults.
					_data = (ArrayList<ProductDetails>) results.values;
					notifyDataSetChanged();
				}

			}

			@Override
			@SuppressLint("DefaultLocale")
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
				Filter.FilterResults results = new Filter.FilterResults();
				ArrayList<ProductDetails> FilteredArrList = new ArrayList<ProductDetails>();

				// Taken once, so clearing the constraint restores this list, and a later filter
				// never narrows an already filtered _data.
				if (arraylist == null) {
					arraylist = new ArrayList<ProductDetails>(_data); // saves
																	// the
																	// original
																	// data in
																	// arraylist
				}

				/********
				 * 
				 * If constraint(CharSequence that is received) is null or empty
				 * returns the original values in arraylist, else does the
				 * Filtering and returns FilteredArrList(Filtered)
				 * 
				 ********/
				if (constraint == null || constraint.length() == 0) {

					// set the Original result to return
					results.count = arraylist.size();
					// An empty constraint hands back the snapshot object itself, so _data and
					// arraylist then refer to the same list.
					results.values = arraylist;
				} else {
					constraint = constraint.toString().toLowerCase(Locale.getDefault());
					for (int i = 0; i < arraylist.size(); i++) {
						ProductDetails p = arraylist.get(i);
						// Case-insensitive substring match on the title: constraint "ric" keeps a
						// product titled "Rice".
						if (p.getTitle().toLowerCase(Locale.getDefault())
								.contains(constraint.toString().toLowerCase())) {

							FilteredArrList.add(p);
						}
					}
					// set the Filtered result to return
					results.count = FilteredArrList.size();
					results.values = FilteredArrList;
				}
				return results;
			}
		};
		// A new Filter is built on each call; its results always go through the shared arraylist
		// snapshot.
		return filter;
	}

}
