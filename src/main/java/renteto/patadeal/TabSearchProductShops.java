/*
 * Shows the buyer's search as two pager pages, products first and shops second, and opens on the
 * shops when the intent carries a "vendor". The shops page reads the buyer's city from the
 * "patadeal" preferences and posts it to getshops.php on an AsyncTask. The background step fills
 * the fragment's shops list, which the adapter also holds. After the load, onPostExecute refreshes
 * the adapter, then copies the vendor into the search box, whose watcher filters the rows. The
 * vendor filter therefore applies only once rows have arrived.
 */
package renteto.patadeal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The buyer's search, on two pages: product names (ProductListFragment) and the shops of the
 * buyer's city. Started with a "vendor", it opens on the shops narrowed to that name.
 */
public class TabSearchProductShops extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_search_product_shops);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the products page and any other position the shops page; getCount
                // keeps positions at 0 and 1.
                return position == 0 ? new ProductListFragment() : new ShopListFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.products : R.string.shops);
            }
        });
        // Only the page is switched here; the vendor name reaches the search box later, in
        // RetrieveShops.onPostExecute.
        if (getIntent().getStringExtra("vendor") != null) {
            pager.setCurrentItem(1);
        }
    }

    /**
     * The shops of the buyer's city from getshops.php, narrowed by name with the search box.
     */
    public static class ShopListFragment extends Fragment {
        final String GETSHOPS_URL = AppConfiguration.getBaseURL() + "getshops.php";
        /**
         * The adapter is built on this same list, so rows added by RetrieveShops appear after
         * notifyDataSetChanged without a new adapter.
         */
        ArrayList<ShopDetails> shops = new ArrayList<ShopDetails>();
        CustomShopPhoneAdapter adapter;
        EditText inputSearch;
        ProgressDialog pDialog;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.activity_view_shop, container, false);
            adapter = new CustomShopPhoneAdapter(shops, getActivity(), "shop");
            ((ListView) rootView.findViewById(R.id.list_shop_view)).setAdapter(adapter);
            inputSearch = (EditText) rootView.findViewById(R.id.inputSearchShop);
            inputSearch.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    // Every change filters the adapter, including the setText made in
                    // onPostExecute.
                    adapter.getFilter().filter(cs);
                }

                public void afterTextChanged(Editable s) {
                }
            });
            // An unset city gives an empty string, which is still posted.
            String city = getActivity().getSharedPreferences("patadeal", Context.MODE_PRIVATE).getString("BUYER_CITY", "");
            // A new fetch starts each time the view is created, and rows are appended to whatever
            // the list already holds.
            new RetrieveShops().execute(city);
            return rootView;
        }

        class RetrieveShops extends AsyncTask<String, String, Boolean> {
            @Override
            protected void onPreExecute() {
                pDialog = new ProgressDialog(getActivity());
                pDialog.setMessage(getString(R.string.retrieving_shop_list_));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(true);
                pDialog.show();
            }

            /**
             * Fills shops from the reply; true when it held success 1.
             */
            protected Boolean doInBackground(String... city) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("city", city[0]));
                JSONObject json = new JSONParser().makeHttpRequest(GETSHOPS_URL, "POST", params);
                try {
                    // A null reply, or any success value other than 1, counts as not found.
                    if (json == null || json.getInt("success") != 1) {
                        return false;
                    }
                    JSONArray posts = json.getJSONArray("posts");
                    // Each post needs name, phone and location. A missing key throws JSONException
                    // and returns false, but rows added before it stay in shops.
                    for (int i = 0; i < posts.length(); i++) {
                        ShopDetails shop = new ShopDetails();
                        shop.name = posts.getJSONObject(i).getString("name");
                        shop.phone = posts.getJSONObject(i).getString("phone");
                        shop.location = posts.getJSONObject(i).getString("location");
                        shops.add(shop);
                    }
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            protected void onPostExecute(Boolean found) {
                pDialog.dismiss();
                // On false, a toast is shown and the list and search box are left as they were.
                if (!found) {
                    Toast.makeText(getActivity(), getString(R.string.sorry_no_vendors_found_please_check_again_later), Toast.LENGTH_LONG).show();
                    return;
                }
                adapter.notifyDataSetChanged();
                // The vendor is typed only after the rows are in place, so the filter has rows to
                // narrow.
                String vendor = getActivity().getIntent().getStringExtra("vendor");
                if (vendor != null) {
                    inputSearch.setText(vendor);
                }
            }
        }
    }
}
