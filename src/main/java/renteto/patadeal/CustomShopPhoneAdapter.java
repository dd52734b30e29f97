package renteto.patadeal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shop list adapter that filters either by shop name or by phone number, depending on typeString.
 */
public class CustomShopPhoneAdapter extends BaseAdapter implements
		Filterable {
	private ArrayList<ShopDetails> _data;
	private ArrayList<ShopDetails> arraylist;
	Context _c;
	LayoutInflater inflater;
	private String typeString;

	CustomShopPhoneAdapter(ArrayList<ShopDetails> data, Context c, String type) {
		_data = data;
		_c = c;
		// Only "shop" selects name filtering; any other value filters on phone.
		typeString = type;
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
		// Ids are positions, so they change after filtering.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) _c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.list_item_shop, null);

		}
		TextView name = (TextView) v.findViewById(R.id.shopname);
		TextView phone = (TextView) v.findViewById(R.id.phone);
		TextView location = (TextView) v.findViewById(R.id.location);
		final ShopDetails msg = _data.get(position);
		name.setText(msg.name);
		phone.setText("Phone: "+msg.phone);
		location.setText("Location: "+msg.location);
		
		return v;
	}
	


	@Override
	@SuppressLint("DefaultLocale")
	public Filter getFilter() {
		Filter filter = new Filter() {


			@Override
			protected void publishResults(CharSequence constraint,
					Filter.FilterResults results) {
				// An empty result empties _data, so the list shows no shops, and invalidates the list.
				if (results.count == 0) {
					_data = (ArrayList<ShopDetails>) results.values;
					notifyDataSetInvalidated();
				} else {
					// publishResults runs on the UI thread, so _data is swapped only in it and
					// never during filtering.
					_data = (ArrayList<ShopDetails>) results.values;
					notifyDataSetChanged();
				}

			}

			@Override
			@SuppressLint("DefaultLocale")
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
				Filter.FilterResults results = new Filter.FilterResults();
				ArrayList<ShopDetails> FilteredArrList = new ArrayList<ShopDetails>();

				// The copy is taken once, before _data is first replaced, so each new constraint
				// searches all shops rather than the previous result.
				if (arraylist == null) {
					arraylist = new ArrayList<ShopDetails>(_data); // saves
																	// the
																	// original
																	// data in
																	// arraylist
				}

				/********
				 * 
				 * If constraint(CharSequence that is received) is null or empty
				 * returns the original values in arraylist, else filters by
				 * shop name or by phone, depending on typeString, and returns
				 * FilteredArrList(Filtered)
				 * 
				 ********/
				if (constraint == null || constraint.length() == 0) {

					// set the Original result to return
					results.count = arraylist.size();
					results.values = arraylist;
				} else {
					// Both sides are lowercased for a case-insensitive substring match, so a phone
					// query matches any part of the number.
					constraint = constraint.toString().toLowerCase(Locale.getDefault());
					for (int i = 0; i < arraylist.size(); i++) {
						ShopDetails p = arraylist.get(i);
						if (typeString.equals("shop")){
							if (p.getName().toLowerCase(Locale.getDefault())
									.contains(constraint.toString().toLowerCase())) {
	
								FilteredArrList.add(p);
							}
						} else{
							if (p.getPhone().toLowerCase(Locale.getDefault())
									.contains(constraint.toString().toLowerCase())) {
	
								FilteredArrList.add(p);
							}
						}
					}
					// set the Filtered result to return
					results.count = FilteredArrList.size();
					results.values = FilteredArrList;
				}
				return results;
			}
		};
		return filter;
	}

}
