/*
 * Shows two switchable user lists: the signed-in user's connections, fetched whole, and members of
 * the user's network, fetched page by page from the search endpoint with an optional text query
 * and tag filter. onCreateView wires the views and reads the stored user model to learn the
 * network. It then starts getConnections and, when a network exists, getNetworkInfo, which loads
 * the tag spinner and member count. The tab radios, search box and tag spinner all lead into
 * getNetwork or getConnections, whose Volley callbacks store the JSON in fields and refill the
 * lists. Paging state in NetworkNextUrl, NetworkUserList and NetworkAdapter is shared by
 * getNetwork, fillNetworkUserList and the scroll listener.
 */
package com.solvevik.instinctivedrivesapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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

public class ConnectionsFragment extends Fragment {


    /**
     * API and Prefs are created at the start of onCreateView, and every request and cache write
     * below depends on them, so none of the fetch methods may run before that point.
     */
    private Influence API;
    private Preferences Prefs;

    //Layout Elements
    RelativeLayout LayoutConnections;
    RelativeLayout LayoutNetwork;
    ListView ListViewConnections;
    ListView ListViewNetwork;
    TextView UserConnectionCount;
    TextView TextSearchQuery;
    TextView LayoutLabel;
    Button ButtonAddConnection;

    RadioButton RadioConnections;
    RadioButton RadioNetwork;
    /**
     * Adapter of the current member list. An appending fetch notifies it after adding to
     * NetworkUserList, so it must already exist from a non-appending fill.
     */
    UserListAdapter NetworkAdapter;
    SearchableSpinner SpinnerTags;
    SearchableSpinner TagSpinner;

    //Footers
    View footerView;
    View footerView2;

    /**
     * The labels that handleTabs writes into LayoutLabel.
     */
    final String LABEL_CONNECTIONS = "Connected Users";
    final String LABEL_NETWORK = "Network Members";
    private String NetworkName = "";
    private String NetworkCount = "0";
    private String ConnectionCount = "0";

    /**
     * MyConnections holds the full connections array. MyNetwork holds only the most recent page of
     * search results, which fillNetworkUserList turns into users.
     */
    JSONArray MyConnections;
    JSONArray MyNetwork;
    /**
     * Id and slug of the user's network, taken from the stored user model. Both stay null when the
     * user has none, and getNetworkInfo then skips its request.
     */
    private String NetworkId = null;
    private String NetworkSlug = null;
    /**
     * Address of the next result page as sent by the server. "" or "null" means there is nothing
     * more to load, and every new search resets it to "".
     */
    private String NetworkNextUrl = "";
    /**
     * Tag name chosen in the spinner, or "" when no tag filter applies.
     */
    private String filterByTag = "";

    /**
     * Text of the last submitted search, shared by both tabs. getNetwork adds it to the URL only
     * when it is non-empty.
     */
    String NetworkSearchString = "";

    /**
     * Members shown so far on the network list. It is replaced on a fresh search and grows with
     * each appended page. The click listener reads this field, so it always sees the current
     * contents.
     */
    private ArrayList<User> NetworkUserList;

    /**
     * Assigned at the end of onCreateView. The listeners that send hits only run after the view
     * has been returned, so it is set by then.
     */
    private Tracker mTracker;


    public ConnectionsFragment() {
        // Required empty public constructor
    }

    public static ConnectionsFragment newInstance() {
        ConnectionsFragment fragment = new ConnectionsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_connections, container, false);

        //Required!
        API = new Influence(getActivity());
        Prefs = new Preferences(getActivity());

        LayoutConnections = (RelativeLayout) mView.findViewById(R.id.layoutConnections);
        LayoutNetwork = (RelativeLayout) mView.findViewById(R.id.layoutNetwork);

        LayoutLabel = (TextView) mView.findViewById(R.id.user_connection_label);
        UserConnectionCount = (TextView) mView.findViewById(R.id.user_connection_count);
        TextSearchQuery = (TextView) mView.findViewById(R.id.text_search_query);
        TextSearchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A new search starts from the first page, so the next-page address from an
                    // earlier search is dropped.
                    NetworkNextUrl = ""; //Clear our Network Next url

                    Log.d("Search", "onEditorAction: " + v.getText());
                    // On the network tab, the member list is cleared and the search runs within
                    // the network slug. On the connections tab, the same search runs without a
                    // slug, and its results replace the connections list.
                    if (RadioConnections.isChecked() == false){
                        //Make sure the scroller is removed:
                        ListViewNetwork.setAdapter(null);
                        footerView.setVisibility(View.INVISIBLE);

                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Connections Page")
                                .setAction("Searching Network")
                                .setLabel("Searching my network list")
                                .build());

                        NetworkSearchString = v.getText().toString();
                        getNetwork(false, true); //Network radio is selected
                    } else {
                        ListViewConnections.setAdapter(null);
                        footerView2.setVisibility(View.INVISIBLE);

                        NetworkSearchString = v.getText().toString();
                        getNetwork(false, false); //Connections radio is selected
                    }

                    // Hides the soft keyboard from whichever view has focus once the search has
                    // been sent.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                    // Returning true tells the text view that the search action was consumed. Any
                    // other editor action is reported as unhandled.
                    handled = true;
                }
                return handled;
            }
        });
        ButtonAddConnection = (Button) mView.findViewById(R.id.buttonConnectionAdd);
        ButtonAddConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Connections Page")
                        .setAction("Add Connections")
                        .setLabel("Adding or removing connections using a list")
                        .build());

                Intent intent = new Intent(getActivity(), ConnectionSearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Opens the connection search screen with request code 500.
                startActivityForResult(intent, 500);
            }
        });

        ListViewConnections = (ListView) mView.findViewById(R.id.listConnection);
        ListViewNetwork = (ListView) mView.findViewById(R.id.listNetwork);

        //Initialise The scroller:
        footerView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_lazy_loader, null, false);
        // Each list gets its own footer instance, since one View can have only one parent.
        footerView2 = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_lazy_loader, null, false);
        // The footers are not list items, so a tap on them selects nothing.
        ListViewNetwork.addFooterView(footerView, null, false);
        ListViewConnections.addFooterView(footerView2, null, false);

        //Initialise RadioGroup Tab
        RadioConnections = (RadioButton) mView.findViewById(R.id.tabConnections);
        RadioNetwork = (RadioButton) mView.findViewById(R.id.tabNetwork);

        RadioConnections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTabs();
            }
        });
        RadioNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTabs();
            }
        });

        final RelativeLayout searchLayout = (RelativeLayout) mView.findViewById(R.id.layoutSearch);

        // Both tabs stay hidden until getConnections succeeds and shows them.
        RadioNetwork.setVisibility(View.INVISIBLE);
        RadioConnections.setVisibility(View.INVISIBLE);
        // Loads the stored user model into Prefs.UserModel before the network entry is read from
        // it.
        Prefs.setUserModel();
        try {
            // With a network, the network tab is labelled with its name, and its tags and member
            // count are requested. With no network, the tabs stay hidden and the search layout is
            // moved up by a negative top margin of 150 pixels.
            if (Prefs.UserModel.isNull("network") == false){
                RadioNetwork.setText(Prefs.UserModel.getJSONObject("network").getString("name"));
                NetworkName = Prefs.UserModel.getJSONObject("network").getString("name");
                NetworkSlug = Prefs.UserModel.getJSONObject("network").getString("slug");
                NetworkId = Prefs.UserModel.getJSONObject("network").getString("id");
                getNetworkInfo(); //Prepare and get Network Info
            } else {
                RadioNetwork.setVisibility(View.INVISIBLE);
                RadioConnections.setVisibility(View.INVISIBLE);

                //Adjust the view:
                RelativeLayout.MarginLayoutParams marginParams = (RelativeLayout.MarginLayoutParams)searchLayout.getLayoutParams();
                marginParams.setMargins(0, -150,0,0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SpinnerTags = (SearchableSpinner) mView.findViewById(R.id.spinnerTags);
        SpinnerTags.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //First entry clears the tag filter
                if (position == 0){
                    filterByTag = "";
                    Toast.makeText(getContext(), "Clearing the tag filter...", Toast.LENGTH_SHORT).show();
                } else {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Connections Page")
                            .setAction("Using Filter By Tags")
                            .setLabel("Filtering by tags has been activated")
                            .build());

                    filterByTag = parent.getSelectedItem().toString();
                    Toast.makeText(getContext(), "Filtering using tag: " + parent.getSelectedItem().toString(), Toast.LENGTH_SHORT).show();
                }
                // Both choices rerun the search from its first page with the current search text,
                // always scoped to the network slug.
                getNetwork(false, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        footerView.setVisibility(View.VISIBLE); //make scroller visible, then fill the list.
        getConnections(); //Begin fetching the connections
        // Obtain the shared Tracker instance.
        SolveVikAndroid application = (SolveVikAndroid) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getContext());
        analytics.setLocalDispatchPeriod(5); //Dispatch hits every 5 seconds

        return mView;
    }

    /**
     * Runs on a tap of either tab radio. It clears the search text, query and paging state, then
     * reloads the chosen list, reports the choice to analytics, and swaps which layout, label and
     * count are shown. For connections the count is the last fetched ConnectionCount. For the
     * network it is NetworkCount from getNetworkInfo, which stays "0" until that request answers.
     */
    private void handleTabs() {
        TextSearchQuery.setText("");
        NetworkNextUrl = "";
        NetworkSearchString = "";
        if (RadioConnections.isChecked()) {
            getConnections(); //Weve selected the my connections tab

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Connections Page")
                    .setAction("My Connection Tab Selected")
                    .setLabel("My connections tab has been selected")
                    .build());

            TextSearchQuery.setHint("Search your connections...");
            // Fills the list at once from MyConnections. getConnections has just reset that array
            // to empty, so the list stays blank until its response refills it.
            fillConnectionsUserList();
            LayoutConnections.setVisibility(LinearLayout.VISIBLE);
            LayoutNetwork.setVisibility(LinearLayout.INVISIBLE);
            LayoutLabel.setText(LABEL_CONNECTIONS);
            UserConnectionCount.setText(ConnectionCount);
        } else if (RadioNetwork.isChecked()) {
            getNetwork(false, true); //Weve selected the Network tab

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Connections Page")
                    .setAction("Network Tab Selected")
                    .setLabel("Network tab has been selected")
                    .build());

            TextSearchQuery.setHint("Search your network...");
            LayoutNetwork.setVisibility(LinearLayout.VISIBLE);
            LayoutConnections.setVisibility(LinearLayout.INVISIBLE);
            LayoutLabel.setText(LABEL_NETWORK);
            UserConnectionCount.setText(NetworkCount);
            TextSearchQuery.setText(NetworkSearchString);
        }
    }

    /**
     * Builds users from MyConnections and sets a new adapter each time. Item positions map
     * straight to userList because the footer is added as non-selectable and the list has no
     * header.
     */
    private void fillConnectionsUserList(){
        final ArrayList<User> userList = User.GetUserFromNetwork(MyConnections, Influence.BaseUrl);
        UserListAdapter userListAdapter = new UserListAdapter(getActivity(), userList);

        ListViewConnections.setAdapter(userListAdapter);
        ListViewConnections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User selectedItem = userList.get(position);
                Log.d("List.Click", "onItemClick: " + selectedItem.Name);
                selectedItem.showProfile(getContext());
            }
        });
    }

    /**
     * Same as the method above, except that User.GetUserFromNetwork narrows the users by
     * searchString.
     */
    private void fillConnectionsUserList(String searchString){
        final ArrayList<User> userList = User.GetUserFromNetwork(MyConnections, Influence.BaseUrl, searchString);
        UserListAdapter userListAdapter = new UserListAdapter(getActivity(), userList);

        ListViewConnections.setAdapter(userListAdapter);
        userListAdapter.notifyDataSetChanged();
        ListViewConnections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User selectedItem = userList.get(position);
                Log.d("List.Click", "onItemClick: " + selectedItem.Name);
                selectedItem.showProfile(getContext());
            }
        });
    }

    /**
     * The networkMode flag picks the target: false fills the connections list with its footer, and
     * true fills the network list with its own footer. When append is true, the latest MyNetwork
     * page is added to the list and adapter already in place. When append is false, a new list,
     * adapter, click listener and scroll listener are set on the chosen view.
     */
    private void fillNetworkUserList(Boolean append, Boolean networkMode){
        final ListView ListViewToFill;
        final View FooterView;

        if (networkMode.equals(false)){
            ListViewToFill = ListViewConnections;
            FooterView = footerView2;
        } else {
            ListViewToFill = ListViewNetwork;
            FooterView = footerView;
        }

        // Needs NetworkUserList and NetworkAdapter from an earlier non-appending fill. An appended
        // page lands in whichever list that fill used.
        if (append == true){
            ArrayList<User> appendUsers = User.GetUser(MyNetwork, Influence.BaseUrl);
            NetworkUserList.addAll(appendUsers);
            NetworkAdapter.notifyDataSetChanged();
        } else {
            NetworkUserList = User.GetUser(MyNetwork, Influence.BaseUrl);
            NetworkAdapter = new UserListAdapter(getActivity(), NetworkUserList);
            ListViewToFill.setAdapter(NetworkAdapter);
            ListViewToFill.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the field rather than a captured copy, so positions also reach pages
                    // that are appended later.
                    User selectedItem = NetworkUserList.get(position);
                    Log.d("List.Click", "onItemClick: " + selectedItem.Name);
                    selectedItem.showProfile(getContext());
                }
            });

            // Captured as a final local so the anonymous scroll listener can use it.
            final View footer = FooterView;

            ListViewToFill.setOnScrollListener(new LazyLoader() {
                @Override
                public void loadMore(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // When the server sends a JSON null, getString returns the text "null". That
                    // value, or the "" of an empty result, stops paging and hides the footer.
                    if (!"".equals(NetworkNextUrl) && !"null".equals(NetworkNextUrl)) {
                        footer.setVisibility(View.VISIBLE);
                        Log.d("ListBottomReached", "loadMore: MORE MORE MORE");
                        // The next page is fetched with append true, so fillNetworkUserList adds
                        // it to the current list instead of replacing it.
                        getNetwork(true, true);
                    } else {
                        footer.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Starts with an empty list and an emptied cache entry, then requests all connections. On
     * success it caches the array, updates the count and shows the tabs. On failure it retries
     * every five seconds for as long as the fragment stays attached.
     */
    private void getConnections(){
        MyConnections = new JSONArray();
        Prefs.setStringValue("{}", "Influence.API.SharePreference.cache.connections");
        // Redraws the connections list from the now empty array, so stale entries vanish while the
        // request is loading.
        fillConnectionsUserList();

        // Hides the network list's footer.
        footerView.setVisibility(View.INVISIBLE);
        API.apiGetArray("api/connections",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        MyConnections = response;
                        // The raw array is saved under the same key that was emptied above.
                        Prefs.setStringValue(response.toString(), "Influence.API.SharePreference.cache.connections");
                        // The count is kept as a string because it is written straight into
                        // UserConnectionCount while the tab is shown.
                        ConnectionCount = String.valueOf(MyConnections.length());
                        if (RadioConnections.isChecked()) {
                            UserConnectionCount.setText(ConnectionCount);
                        }
                        fillConnectionsUserList(); //Fill ListView
                        // The tabs first become visible here, once a connections load has
                        // succeeded.
                        RadioNetwork.setVisibility(View.VISIBLE);
                        RadioConnections.setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError response) {
                        // Once the page is gone, there is no one to tell and nothing to retry.
                        if (!isAdded()) {
                            return;
                        }
                        Toast toast = Toast.makeText(getContext(), "Please wait while we load your list..", Toast.LENGTH_LONG);
                        toast.show();
                        // The next try comes after five seconds, while the page is still there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    getConnections();
                                }
                            }
                        }, 5000);
                    }
                }
        );
    }

    //This is what takes care of search.
    private void getNetwork(Boolean append, Boolean useNetwork){
        // Worked example: slug "team", search "ann lee" and tag "sales" give
        // "api/users/search/team?q=ann%20lee&tag=sales". With no search text the result is
        // "api/users/search/team?tag=sales".
        String searchQuery = "";
        if (NetworkSearchString.equals("") == false) {
            searchQuery = "?q=" + Uri.encode(NetworkSearchString);
        }

        String filterUrl = "";
        if (filterByTag.equals("") == false) {
            filterUrl = "tag=" + Uri.encode(filterByTag);
        }

        // The tag part opens the query string with "?" when no search text came before it, and is
        // joined with "&" otherwise.
        if (filterByTag.equals("") == false) {
            if (searchQuery.equals("")) {
                filterUrl = "?" + filterUrl;
            } else {
                filterUrl = "&" + filterUrl;
            }
        }

        String urlNetworkSlug = "";
        // When useNetwork is false, the slug is left out and the search has no network scope. The
        // connections tab searches this way.
        if (useNetwork.equals(true)) {
            urlNetworkSlug = NetworkSlug;
        }

        String url = "api/users/search/" + urlNetworkSlug + searchQuery + filterUrl;
        // An appended page ignores everything built above and uses the server's next-page address
        // as given.
        if (append == true){
            url = NetworkNextUrl;
        }

        Log.d("Searching:", "url: " + url);

        API.apiGetString(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The page may have been left before the answer came.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            // Each response replaces MyNetwork with just this page.
                            // fillNetworkUserList then either appends it or rebuilds the list.
                            MyNetwork = response.getJSONArray("items");
                            if (MyNetwork.length() > 0){
                                // Uri.encode keeps these characters as they are and
                                // percent-encodes the rest. The separators and path of the
                                // next-page address therefore survive, while a space, for example,
                                // becomes %20.
                                String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
                                NetworkNextUrl = Uri.encode(response.getString("nextUrl"), ALLOWED_URI_CHARS);
                            } else {
                                Toast toast = Toast.makeText(getContext(), "Your search returned zero resutlts.", Toast.LENGTH_LONG);
                                NetworkNextUrl = "";
                                toast.show();
                            }

                            fillNetworkUserList(append, useNetwork); //Fill ListView either add on to it, or re-fill. Depends on if its appended or not.
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError response) {
                        Log.d("GetNetwork.Response", "onErrorResponse: " + MyConnections.toString());
                        // On failure both footers are hidden, so neither list keeps showing the
                        // loader.
                        footerView.setVisibility(View.INVISIBLE);
                        footerView2.setVisibility(View.INVISIBLE);
                    }
                }
        );
    }

    //Get Network Information
    private void getNetworkInfo(){
        // Requests the network record by id. The raw response is cached even if the fragment has
        // gone. The member count is then stored, and the tag spinner gets "No filter" followed by
        // each tag name in server order. Position 0 of that list is what the spinner listener
        // treats as clearing the filter.
        if (NetworkId != null){
            String url = "api/networks/" + NetworkId;
            API.apiGetString(url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Prefs.setStringValue(response.toString(), "Influence.API.SharePreference.cache.network");
                            Log.d("NETWORKINFO", "onResponse: " + response.toString());
                            // The page may have been left before the answer came.
                            if (!isAdded()) {
                                return;
                            }
                            try {
                                ArrayList<String> spinnerData = new ArrayList<>();
                                JSONArray tags = response.getJSONArray("tags");
                                // Kept as the server's text. It is shown only when the network tab
                                // is next chosen in handleTabs.
                                NetworkCount = response.getString("userCount");

                                spinnerData.add("No filter");
                                for (int i = 0; i < tags.length(); i++){
                                    spinnerData.add(tags.getJSONObject(i).getString("name"));
                                }

                                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_spinner, spinnerData);
                                SpinnerTags.setAdapter(spinnerAdapter);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError response) {
                            Log.d("GetNetwork.Response", "onErrorResponse: " + MyConnections.toString());
                        }
                    }
            );
        }
    }

}
