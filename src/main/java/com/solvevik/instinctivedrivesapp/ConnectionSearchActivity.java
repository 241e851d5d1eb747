/*
 * Searches users through the Influence API and shows them in a paged list. A search action in the
 * text field or a tag choice in the spinner calls getSearchResults, which builds the request URL.
 * The response stores the page items and the next-page URL, and fillSearchResults either replaces
 * the list or appends to it. A LazyLoader scroll listener keeps requesting the stored next URL
 * until none is left. Intent extras change the screen: groupMode starts with the group members
 * passed in, and groupType 1 limits searches to the user's network and shows a tag filter built
 * from cached network data.
 */
package com.solvevik.instinctivedrivesapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvevik.instinctivedrivesapp.adapters.LazyLoader;
import com.solvevik.instinctivedrivesapp.adapters.UserListAdapter;
import com.solvevik.instinctivedrivesapp.api.Influence;
import com.solvevik.instinctivedrivesapp.api.Preferences;
import com.solvevik.instinctivedrivesapp.objects.User;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionSearchActivity extends AppCompatActivity {
	private ProgressDialog mLoading;
	private Influence API; //Using Influence API class to process the API network related stuff.
	private Preferences Prefs; //Using Preferences class to make it easier to store and fetch things from SharedPreferences

	private Tracker mTracker;

	TextView TextSearchQuery;
	SearchableSpinner SpinnerTags;
	View footerView;
	ListView ListViewResults;
	/**
	 * This holds the next-page URL from the last response, and loadMore treats an empty value or
	 * the text "null" as meaning there are no more pages.
	 */
	String SearchNextUrl;
	/**
	 * Only the items of the most recent page are kept here, not the accumulated list.
	 */
	JSONArray SearchResults;
	UserListAdapter SearchResultsAdapter;
	/**
	 * This is the accumulated list behind SearchResultsAdapter, replaced on a new search and
	 * extended when a page is appended.
	 */
	ArrayList<User> SearchResultsList;

	RelativeLayout TagFilterContainer;
	/**
	 * An empty string means no tag filter; otherwise it holds the tag name added as a tag
	 * parameter to network searches.
	 */
	String filterByTag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connection_search);

		API = new Influence(this);
		Prefs = new Preferences(this);

		setTitle("Search For People");

		ListViewResults = (ListView) findViewById(R.id.list_view_results);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView =  inflater.inflate(R.layout.footer_lazy_loader, null, false);
		// Passing false for isSelectable keeps clicks on the footer from reaching the item click
		// listener.
		ListViewResults.addFooterView(footerView, null, false);

		TagFilterContainer = (RelativeLayout)findViewById(R.id.tagFilterContainer);
		// The tag filter is hidden by default and made visible only for groupType 1 further down.
		TagFilterContainer.setVisibility(View.INVISIBLE);

		TextSearchQuery = (TextView) findViewById(R.id.text_search_query);
		TextSearchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Log.d("Search", "onEditorAction: " + v.getText());
					// Clearing the next URL resets paging before a fresh first-page search.
					SearchNextUrl = "";
					getSearchResults(v.getText().toString(), false);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

					handled = true;
				}
				return handled;
			}
		});

		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setTitle("Search For People");
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// In group mode the list starts filled with the members passed in, instead of empty.
		if (this.getIntent().hasExtra("groupMode")) {
			getGroupMembers(); //Get group members
		}

		SpinnerTags = (SearchableSpinner) findViewById(R.id.spinnerTags);
		SpinnerTags.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the "No filter" entry placed first when the spinner is filled.
				if (position == 0) {
					filterByTag = "";
					Toast.makeText(view.getContext(), "Clearing the tag filter...", Toast.LENGTH_SHORT).show();
				} else {
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("Connections Page")
							.setAction("Using Filter By Tags")
							.setLabel("Filtering by tags has been activated")
							.build());

					filterByTag = parent.getSelectedItem().toString();
					Toast.makeText(view.getContext(), "Filtering using tag: " + parent.getSelectedItem().toString(), Toast.LENGTH_SHORT).show();
				}

				// The current query is rerun from the first page with the updated filter.
				getSearchResults(TextSearchQuery.getText().toString(), false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		if (this.getIntent().hasExtra("groupType")) {
			if (getIntent().getExtras().getInt("groupType") == 1) {
				TagFilterContainer.setVisibility(View.VISIBLE);
				JSONArray tags;

				ArrayList<String> spinnerArray = new ArrayList<String>();

				try {
					// The cached network JSON must hold a tags array of objects that each have a
					// name, or the spinner is left without an adapter.
					String strNetwork = Prefs.getStringValue("Influence.API.SharePreference.cache.network");

					JSONObject network = new JSONObject(strNetwork);
					tags = network.getJSONArray("tags");

					// This placeholder at index 0 is what onItemSelected treats as clearing the
					// filter.
					spinnerArray.add("No filter");
					for (int i = 0; i < tags.length(); i++) {
						spinnerArray.add(tags.getJSONObject(i).getString("name"));
					}

					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.list_spinner, spinnerArray);

					SpinnerTags.setAdapter(spinnerArrayAdapter);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}


		SolveVikAndroid application = (SolveVikAndroid) getApplication();
		mTracker = application.getDefaultTracker();
		// Google Analytics is set to send queued hits every 5 seconds.
		GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(5);
	}

	/**
	 * Any menu item, including the Up arrow, closes the screen with RESULT_OK and a success extra
	 * set to true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent result = new Intent();
		result.putExtra("success", true);

		setResult(RESULT_OK, result);
		finish();

		return true;
	}

	/**
	 * When append is true, users parsed from SearchResults are added to the existing list and the
	 * adapter is refreshed. When it is false, a new list and adapter are built and the click and
	 * scroll listeners are attached again.
	 */
	private void fillSearchResults(Boolean append) {
		if (append) {
			// An earlier call with append set to false must have created SearchResultsList and the
			// adapter.
			SearchResultsList.addAll(User.GetUser(SearchResults, Influence.BaseUrl));
			SearchResultsAdapter.notifyDataSetChanged();
		} else {
			SearchResultsList = User.GetUser(SearchResults, Influence.BaseUrl);
			SearchResultsAdapter = new UserListAdapter(this, SearchResultsList);
			if (this.getIntent().hasExtra("groupMode")) {
				SearchResultsAdapter.showGroupOptions = true; //Enable group membership action buttons
				SearchResultsAdapter.groupId = getIntent().getExtras().getString("groupId"); //getting the group id from the parent activity
			}

			ListViewResults.setAdapter(SearchResultsAdapter);

			ListViewResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// The footer sits after all items, so any clickable position i indexes
					// SearchResultsList directly.
					User user = SearchResultsList.get(i);

					Log.d("List.Click", "onItemClick: " + user.Name);

					user.showProfile(view.getContext());
				}
			});

			ListViewResults.setOnScrollListener(new LazyLoader() {
				@Override
				public void loadMore(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// A JSON null nextUrl reaches this field as the text "null", so both checks
					// are needed to stop paging.
					if (!"".equals(SearchNextUrl) && !"null".equals(SearchNextUrl)) {
						footerView.setVisibility(View.VISIBLE);

						Log.d("ListBottomReached", "loadMore: MORE MORE MORE");
						// The empty query is unused here, because in append mode the stored next
						// URL is requested as it is.
						getSearchResults("", true);
					} else
						footerView.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Members arrive as a JSON array string in the groupMembers extra. No scroll listener is set,
	 * so this list never pages, and the footer stays hidden.
	 */
	private void getGroupMembers() {
		try {
			SearchResults = new JSONArray(getIntent().getExtras().getString("groupMembers"));
			SearchResultsList = User.GetUser(SearchResults, Influence.BaseUrl);

			SearchResultsAdapter = new UserListAdapter(this, SearchResultsList);
			if (this.getIntent().hasExtra("groupMode")) {
				SearchResultsAdapter.showGroupOptions = true; //Enable group membership action buttons
				SearchResultsAdapter.groupId = getIntent().getExtras().getString("groupId"); //getting the group id from the parent activity
			}
			ListViewResults.setAdapter(SearchResultsAdapter);
			footerView.setVisibility(View.INVISIBLE);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With groupType 1, a network slug "north", query "ann" and filter "Team A", the URL built is
	 * "api/users/search/north?q=ann&tag=Team%20A". Without a group type it is just
	 * "api/users/search?q=ann".
	 */
	private void getSearchResults(String query, final Boolean append) {
		String network = "", tag = "";

		if (this.getIntent().hasExtra("groupType")) { //validate if activity was called with group details.
			if (getIntent().getExtras().getInt("groupType") == 1) { //Network group: search within the user's network
				Prefs.setUserModel();

				// When the user model has no network, neither the slug nor the tag is added, so
				// the search covers all users.
				if (!Prefs.UserModel.isNull("network")) {
					try {
						network = "/" + Prefs.UserModel.getJSONObject("network").getString("slug");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (!filterByTag.equals(""))
						tag = "&tag=" + Uri.encode(filterByTag);
				}
			}
		}

		final String url;
		if (append)
			url = SearchNextUrl;
		else
			url = "api/users/search" + network + "?q=" + Uri.encode(query) + tag;

		API.apiGetString(url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					SearchResults = response.getJSONArray("items");
					// The listed characters, including '%', are left as they are, so URL
					// punctuation and existing escapes survive and only characters such as spaces
					// are encoded.
					SearchNextUrl = Uri.encode(response.getString("nextUrl"), "@#&=*+-_.,:!?()/~'%");

					Log.d("SearchResults.Response", "onResponse URL: " + url);
					Log.d("SearchResults.Response", "onResponse NEXT URL: " + SearchNextUrl);
					Log.d("SearchResults.Response", "onResponse: " + SearchResults.toString());

					// append is final so this callback knows whether to replace the list or extend
					// it.
					fillSearchResults(append);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors are only logged, and the list keeps its previous contents.
				Log.d("SearchResults.Response", "onErrorResponse: " + error);
			}
		});
	}

}
