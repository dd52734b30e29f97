/*
 * Fetches the category list for one of three screens and fills that screen's collections. The
 * caller passes a caller tag, a language code and the screen object; the tag decides which of
 * three fields holds the screen. doInBackground posts the language and writes each entry straight
 * into that screen's maps and lists, still on the background thread. onPostExecute then calls the
 * screen back with whether the fetch succeeded.
 */
package renteto.patadeal;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveCategoriesAsync extends AsyncTask<Object, Boolean, Boolean>{

	final String TAG_SUCCESS = "success";
	final String TAG_MESSAGE = "message";
	int success;
	/**
	 * The caller tag sets at most one of these; an unrecognised tag leaves all three null, so
	 * entries are parsed but stored nowhere and onPostExecute calls nothing.
	 */
	BuyerActivity buyerclass = null;
	SellerItemsActivity selleritemsclass = null;
	ProductListFragment productlistclass = null;
	final String GETCATEGORIES_URL = AppConfiguration.getBaseURL()
			+ "getcategories.php";

	@Override
	protected Boolean doInBackground(Object... params) {

		// Expected order: params[0] is the caller tag, params[1] the language code and params[2]
		// the screen object.
		String caller = (String) params[0];
		String lang = (String) params[1];
		
		if(caller.compareTo("buyer")==0)
			buyerclass = (BuyerActivity) params[2];
		else if(caller.compareTo("selleritems")==0)
			selleritemsclass = (SellerItemsActivity) params[2];
		else if(caller.compareTo("selleritemslist")==0)
			productlistclass = (ProductListFragment) params[2];

		JSONParser jsonParser = null;

		

		JSONObject json;
		try {
			List<NameValuePair> inputparams = new ArrayList<NameValuePair>();
			inputparams.add(new BasicNameValuePair("lang", lang));
			jsonParser = new JSONParser();
			json = jsonParser.makeHttpRequest(GETCATEGORIES_URL, "POST",
					inputparams);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (json == null)
			return false;
		else {
			try {
				success = json.getInt(TAG_SUCCESS);

				if (success == 1) {

					JSONArray jsonreceivers = json.getJSONArray("posts");

					for (int i = 0; i < jsonreceivers.length(); i++) {

						// Storing each json item

						JSONObject childJSONObject = jsonreceivers
								.getJSONObject(i);

						
						String main_cat = childJSONObject
								.getString("main_cat");
						String sub_cat = childJSONObject
								.getString("sub_cat");
						String main_lang = childJSONObject
								.getString("main_lang");
						String sub_lang = childJSONObject
								.getString("sub_lang");
					

						// Entries are grouped by main_lang: the first entry for a group creates
						// its list and adds it to groupList, and later ones append. E.g. (A,x),
						// (A,y), (B,z) gives groupList [A, B], A to [x, y] and B to [z].
						if(buyerclass != null){
					
						if (buyerclass.goodsCollection
								.containsKey(main_lang)) {

							
							buyerclass.goodsCollection.get(main_lang).add(sub_lang);

							// translation maps displayed names back to the category codes; the
							// group's own mapping was already added with its first entry.
							buyerclass.translation.put(sub_lang,
									sub_cat);

						}

						else
						{
							List<String> sublist = new ArrayList<String>();

							
							sublist.add(sub_lang);

							buyerclass.goodsCollection.put(main_lang,
									sublist);
							
							buyerclass.groupList.add(main_lang);

							buyerclass.translation.put(main_lang,
									main_cat);
							buyerclass.translation.put(sub_lang,
									sub_cat);
						}
						}
						else if(selleritemsclass != null)
						{
							
							if(selleritemsclass.goodsCollection.containsKey(main_lang)){

								selleritemsclass.goodsCollection.get(main_lang).add(sub_lang);

								selleritemsclass.translation.put(sub_lang,sub_cat);
								// rev_translation maps codes to displayed names, the reverse of
								// translation.
								selleritemsclass.rev_translation.put(sub_cat,sub_lang);
							}
							else
							{
								List<String> sublist = new ArrayList<String>();
								sublist.add(sub_lang);
								
								selleritemsclass.goodsCollection.put(main_lang,	sublist);
								selleritemsclass.groupList.add(main_lang);
								selleritemsclass.translation.put(main_lang,	main_cat);
								selleritemsclass.translation.put(sub_lang, sub_cat);
								selleritemsclass.rev_translation.put(main_cat, main_lang);
								selleritemsclass.rev_translation.put(sub_cat, sub_lang);
							}
							
						}
						else if(productlistclass != null)
						{
							// Maps each subcategory to its group; a repeated sub_lang keeps the
							// last group read.
							productlistclass.categories.put(sub_lang, main_lang);
						}
					}
					// True even when "posts" is empty.
					return true;
				} else {

					// no categories found
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Entries written before the bad one stay in the screen's collections even though
				// false is returned.
				return false;
			}
		}

		
	}
	/**
	 * Runs on the UI thread and passes false after any network, parse or success failure, so each
	 * screen decides how to react.
	 */
	protected void onPostExecute(Boolean response) {
		if(buyerclass != null)
			buyerclass.populateList(response);
		if(selleritemsclass != null)
			selleritemsclass.populateList(response);
		if(productlistclass != null)
			productlistclass.retrieveProducts(response);
		super.onPostExecute(response);
	}
	
}
