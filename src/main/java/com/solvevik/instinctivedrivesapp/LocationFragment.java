/*
 * Shows a switchable list of nearby users and keeps this user's position on the server in step
 * with the device. When location sharing is on, getLocation reads a GPSTracker fix and passes it
 * to sendUpdate, which PUTs the user's name, score, network and coordinates, and only on success
 * calls locateUsers. locateUsers POSTs the same coordinates with the connection ids, and
 * fillListView turns the reply into list rows. The same chain runs at startup, from the refresh
 * button, on a tab change, after a granted permission, and every five minutes from a Handler loop
 * tied to the view's lifetime. The flags forceUpdate, networkOnly and backgroundRefresh carry
 * intent from these triggers to the later steps.
 */
package com.solvevik.instinctivedrivesapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.LocationListener;
import com.solvevik.instinctivedrivesapp.adapters.UserListAdapter;
import com.solvevik.instinctivedrivesapp.api.GPSTracker;
import com.solvevik.instinctivedrivesapp.api.Influence;
import com.solvevik.instinctivedrivesapp.api.SolveVik;
import com.solvevik.instinctivedrivesapp.api.Preferences;
import com.solvevik.instinctivedrivesapp.objects.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the fragment's view references and the shared flags; every refresh path funnels through
 * getLocation, so toggle state gates all network traffic.
 */
public class LocationFragment extends Fragment{

    private Influence API;
    private SolveVik IO;
    private Preferences Prefs;
    Switch LocationToggle;
    ListView ListViewLocation;
    RadioButton RadioConnections, RadioNetwork;
    /**
     * Sent as "force" with the next user update and cleared right after, so only the first update
     * after a startup with sharing enabled carries true.
     */
    Boolean forceUpdate = false;
    /**
     * When true, locateUsers sends the user's network id; when false it sends an empty network.
     */
    Boolean networkOnly = false;
    /**
     * False means the next filled list shows a toast with the user count; fillListView sets it
     * back to true, so the background loop stays silent.
     */
    Boolean backgroundRefresh = true;
    private String NetworkName = "";
    private String NetworkId = null;
    private String NetworkSlug = null;
    private Tracker mTracker;
    /**
     * Kept in fields so onDestroyView can remove the exact runnable that runBackground posted.
     */
    private Handler handler;
    private Runnable runnable;

    double longitude; // longitude
    double latitude; // latitude

    final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }
    };

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of LocationFragment.
     */
    public static LocationFragment newInstance() {
        LocationFragment fragment = new LocationFragment();

        return fragment;
    }
    public LocationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view, wires listeners, restores the saved sharing choice and starts the
     * five-minute loop, in that order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View mView = inflater.inflate(R.layout.fragment_location, container, false);

        API = new Influence(getActivity());
        Prefs = new Preferences(getActivity());
        IO = new SolveVik(getActivity());

        LocationToggle = (Switch) mView.findViewById(R.id.location_toggle);

        ListViewLocation = (ListView) mView.findViewById(R.id.listViewLocation);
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

        // Reloads the cached user model so the network check below sees current data.
        Prefs.setUserModel();

        try {
            // Without a network the two tabs are hidden, so locateUsers keeps networkOnly false
            // and never filters by network.
            if(!Prefs.UserModel.isNull("network")){
                RadioNetwork.setText(Prefs.UserModel.getJSONObject("network").getString("name"));
                NetworkName = Prefs.UserModel.getJSONObject("network").getString("name");
                NetworkSlug = Prefs.UserModel.getJSONObject("network").getString("slug");
                NetworkId = Prefs.UserModel.getJSONObject("network").getString("id");
            }
            else{
                RadioNetwork.setVisibility(View.INVISIBLE);
                RadioConnections.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Restores the sharing choice saved by the toggle listener on a previous visit.
        Boolean LocationStartUp = Prefs.getBooleanValue("Influence.API.SharePreference.AllowLocation");

        if(LocationStartUp){
            // Runs before the change listener is attached, so restoring the switch writes no
            // preference and sends no analytics event.
            LocationToggle.setChecked(true);
            forceUpdate = true;
            getLocation();
        }

        LocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Saved before the permission check, so a later denial must undo it;
                // onRequestPermissionsResult does this by unchecking the switch.
                Prefs.setBooleanValue(isChecked, "Influence.API.SharePreference.AllowLocation");

                if (isChecked){
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Location Page")
                            .setAction("Turn On Location")
                            .setLabel("Turn on location feature")
                            .build());

                    // If permission is missing, the request result comes back in
                    // onRequestPermissionsResult, which then starts or cancels the update.
                    int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        getLocation();
                    }
                    else{
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9999);
                    }

                    // The list is made visible at once, even while the permission request is still
                    // pending.
                    ListViewLocation.setVisibility(View.VISIBLE);
                }
                else{
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Location Page")
                            .setAction("Turn Off Location")
                            .setLabel("Turn off location feature")
                            .build());

                    ListViewLocation.setVisibility(View.INVISIBLE);
                }

            }

        });

        Button ButtonRefresh = (Button) mView.findViewById(R.id.buttonRefresh);
        ButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Location Page")
                        .setAction("Manually Refresh List")
                        .setLabel("Manually refreshed the list")
                        .build());

                Context context = v.getContext();
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, "Refreshing, please wait...", duration);
                toast.show();

                // Makes the answer to this refresh show the nearby count toast.
                backgroundRefresh = false;
                getLocation();
            }
        });

        // The tracker is fetched after the listeners are registered; they only use it once the
        // user interacts.
        SolveVikAndroid application = (SolveVikAndroid) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // Dispatch analytics hits every 5 seconds
        GoogleAnalytics.getInstance(getContext()).setLocalDispatchPeriod(5);

        // Starts the periodic refresh; each run still does nothing unless the switch is on.
        runBackground();

        return mView;
    }

    /**
     * Ignores the request code and re-checks the permission directly, so any permission result
     * leads here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        }
        else{
            // Unchecking fires the toggle listener, which stores false, sends the turn-off event
            // and hides the list.
            LocationToggle.setChecked(false);
        }
    }

    /**
     * Posts a runnable on a Handler for the calling thread that re-runs getLocation every 300000
     * ms, that is five minutes.
     */
    private void runBackground(){
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // The finally block reposts even when getLocation throws; the return in the catch
                // still passes through it, so one failure never stops the loop.
                try {
                    getLocation();
                } catch (Exception e) {
                    return;
                } finally{
                    //also call the same runnable to call it at regular interval
                    handler.postDelayed(this, 300000);
                }
            }
        };
        // The first background run happens five minutes after the view is created, not
        // immediately.
        handler.postDelayed(runnable, 300000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loop belongs to the view; the next view starts its own in onCreateView.
        handler.removeCallbacks(runnable);
    }

    /**
     * Does nothing while the switch is off, which is how the background loop and tab clicks
     * respect the user's choice.
     */
    private void getLocation(){

        if(LocationToggle.isChecked()) {
            GPSTracker gpsTracker = new GPSTracker(getActivity());

            if (gpsTracker.getIsGPSTrackingEnabled()) {
                Log.d("LOCATION", "latitude: " + String.valueOf(gpsTracker.getLatitude()));
                Log.d("LOCATION", "longitude: " + String.valueOf(gpsTracker.getLongitude()));

                // Coordinates go out as strings from String.valueOf, for example 59.91 becomes
                // "59.91".
                sendUpdate(String.valueOf(gpsTracker.getLatitude()), String.valueOf(gpsTracker.getLongitude()));
            } else {
                // Without a usable fix no request is sent and the list stays as it was.
                gpsTracker.showSettingsAlert();
            }
        }
    }

    /**
     * Sends the user's state first; the nearby lookup only runs from the success callback, so a
     * failed PUT leaves the list unchanged.
     */
    private void sendUpdate(final String lat, final String lng){
        // Reloads the model so name, network and score reflect the latest cached user.
        Prefs.setUserModel();
        JSONObject params = new JSONObject();

        String UserId = "";
        String networkId = "";
        String score = "";

        try {
            UserId = Prefs.UserModel.getString("id");

            if(!Prefs.UserModel.isNull("network")){
                networkId = Prefs.UserModel.getJSONObject("network").getString("id");
            }

            // The score is sent only when a score object exists and isSearching is false;
            // otherwise it stays an empty string.
            if(!Prefs.UserModel.isNull("score")){
                Boolean isSearching = Prefs.UserModel.getJSONObject("score").getBoolean("isSearching");
                if(!isSearching){
                    score = Prefs.UserModel.getJSONObject("score").getString("asString");
                }
            }

            params.put("user_name", Prefs.UserModel.getString("name"));
            params.put("score", score);
            params.put("network", networkId);
            params.put("lat", lat);
            params.put("lng", lng);
            params.put("force", forceUpdate);

            // Reset here, so if a JSON read above throws, the flag stays true for the next
            // attempt.
            forceUpdate = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If reading "id" failed, UserId is still empty and the path becomes "user/".
        IO.apiPutString("user/" + UserId, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("SendUpdate", "onResponse: " + response.toString());
                locateUsers(lat, lng);
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // Only server errors with a body are logged, decoded with the charset from the
                // headers, falling back to utf-8; other failures are dropped silently.
                if(error instanceof ServerError && response != null){
                    try {
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        Log.d("Response.Error", "onErrorResponse: " + res);
                    } catch (UnsupportedEncodingException e1) {
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Asks the server for users near the given point, limited by the connection ids and, when
     * networkOnly is set, by the network.
     */
    private void locateUsers(String lat, String lng){
        Prefs.setUserModel();
        JSONObject params = new JSONObject();

        String networkId = "";

        try {
            String UserId = Prefs.UserModel.getString("id");

            // Network filtering depends on the tab choice made in handleTabs.
            if(networkOnly){
                if(!Prefs.UserModel.isNull("network")){
                    networkId = Prefs.UserModel.getJSONObject("network").getString("id");
                }
            }

            // The connection ids come from the cached connections list. If that cache is missing
            // or not a JSON array, the request goes out without ids.
            String stringValue = Prefs.getStringValue("Influence.API.SharePreference.cache.connections");

            JSONArray Connections = new JSONArray();
            try {
                Connections = new JSONArray(stringValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray Ids = new JSONArray();
            // Each cached entry must hold connectedUser.id; one without it throws into the outer
            // catch before any params are put, and an empty object is then posted.
            for(int i = 0; i < Connections.length(); i++){
                Ids.put(Connections.getJSONObject(i).getJSONObject("connectedUser").getString("id"));
            }

            params.put("id", UserId);
            params.put("network", networkId);
            // Ids are sent as the JSON text of the array, for example two connections give
            // ["a","b"] as a single string value.
            params.put("ids", Ids.toString());
            params.put("lat", lat);
            params.put("lng", lng);

            Log.d("PARAMS", "locateUsers: " + params.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Errors are handled the same way as in sendUpdate: logged only, with no change to the
        // list.
        IO.apiPosString("locate", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("locateUsers", "onResponse: " + response.toString());
                try {
                    // A reply without a "data" array is ignored and the current list stays.
                    fillListView(response.getJSONArray("data"));
                } catch (JSONException e) {
                    // ignore...
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if(error instanceof ServerError && response != null){
                    try {
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        Log.d("Response.Error", "onErrorResponse: " + res);
                    } catch (UnsupportedEncodingException e1) {
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Replaces the list contents with the located users and sets up a tap to open each profile.
     */
    private void fillListView(JSONArray locatedUsers){
        // The page may have been left before the answer came.
        if (getContext() == null) {
            return;
        }
        final ArrayList<User> userList = User.GetUserFromLocation(locatedUsers, Influence.BaseUrl);

        // Only user-started refreshes show the count; for 3 users the toast reads "There are 3
        // user(s) nearby.".
        if(!backgroundRefresh){
            Context context = getContext();
            int duration = Toast.LENGTH_SHORT;
            String text = "There are " + String.valueOf(userList.size()) + " user(s) nearby.";
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            backgroundRefresh = true;
        }

        // A new adapter is built on every answer, so rows never mix results from different
        // requests.
        UserListAdapter adapter = new UserListAdapter(getActivity(), userList);
        adapter.useLocationView = true;
        ListViewLocation.setAdapter(adapter);

        ListViewLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click handler reads from the list captured for this adapter, so positions
                // match the rows currently shown.
                User selectedItem = userList.get(position);
                Log.d("List.Click", "onItemClick: " + selectedItem.Name);
                selectedItem.showProfile(getContext());
            }
        });

    }

    /**
     * Switches between connections and network results; both tabs run the full update chain and
     * mark it as user-started.
     */
    private void handleTabs(){
        Context context = getContext();
        int duration = Toast.LENGTH_SHORT;
        String text = "Please wait...";
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();

        backgroundRefresh = false;

        // If neither tab is checked, only the wait toast is shown and backgroundRefresh stays
        // false until the next answer.
        if(RadioConnections.isChecked()){
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Location Page")
                    .setAction("Location of My Connection")
                    .setLabel("Location My Connection Tab has been selected")
                    .build());

            networkOnly = false;
            getLocation();
        }
        else if(RadioNetwork.isChecked()){
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Location Page")
                    .setAction("Location of Network")
                    .setLabel("Location My Network Tab has been selected")
                    .build());

            networkOnly = true;
            getLocation();
        }
    }

}
