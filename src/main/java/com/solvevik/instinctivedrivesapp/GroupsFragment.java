/*
 * Lists the current user's groups and opens a group's member screen when one is tapped. getGroups
 * requests the list by the user id and network id from the stored user model; each response
 * replaces Groups and rebuilds the adapter. It runs from onCreateView, when the fragment becomes
 * visible while resumed, and after a group is created successfully.
 */
package com.solvevik.instinctivedrivesapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvevik.instinctivedrivesapp.adapters.GroupAdapter;
import com.solvevik.instinctivedrivesapp.api.SolveVik;
import com.solvevik.instinctivedrivesapp.api.Preferences;
import com.solvevik.instinctivedrivesapp.objects.Group;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsFragment extends Fragment {
    private SolveVik IO;
    private Preferences Prefs;
    private Tracker mTracker;

    ListView GroupList;
    /**
     * The "data" array of the latest groups response.
     */
    JSONArray Groups;

    public static GroupsFragment newInstance() {
        GroupsFragment fragment = new GroupsFragment();
        return fragment;
    }

    public GroupsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance is kept across configuration changes, so its fields survive while
        // its views are recreated.
        setRetainInstance(true);

        View mView = inflater.inflate(R.layout.fragment_groups, container, false);

        // IO and Prefs are created here, so getGroups cannot run before the first view exists.
        IO = new SolveVik(getActivity());
        Prefs = new Preferences(getActivity());

        GroupList = (ListView)mView.findViewById(R.id.listViewGroups);

        final Button ButtonNew = (Button) mView.findViewById(R.id.button_new_group);

        ButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Groups Page")
                    .setAction("Creating Group")
                    .setLabel("Creating a group")
                    .build());

                Intent GroupAdd = new Intent(v.getContext(), GroupCreateActivity.class);
                GroupAdd.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Handled in onActivityResult, which reloads the groups only when the result
                // reports success.
                startActivityForResult(GroupAdd, 600); //Return to result
            }
        });

        // The tracker is assigned just after; the button reads it only when clicked.
        getGroups();

        SolveVikAndroid application = (SolveVikAndroid) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        GoogleAnalytics.getInstance(getContext()).setLocalDispatchPeriod(5);

        return mView;
    }

    /**
     * Builds Group objects from Groups and sets a fresh adapter; the click listener reads the same
     * list the adapter shows, so positions match.
     */
    private void fillGroupList(){
        //List View
        final ArrayList<Group> groupList = Group.GetGroups(Groups);

        GroupAdapter adapter = new GroupAdapter(getContext(), groupList);

        GroupList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        GroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Group choosen = groupList.get(position);
                choosen.showMembers(getContext());
            }
        });
    }

    public void getGroups(){
        Prefs.setUserModel();

        // Both default to empty. For a user "42" without a network, the path becomes
        // "user/groups/list/42/".
        String userId = "";
        String networkId = "";

        try{
            userId = Prefs.UserModel.getString("id");

            if (Prefs.UserModel.isNull("network") == false) {
                JSONObject Network = Prefs.UserModel.getJSONObject("network");
                networkId = Network.getString("id");
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }

        // On success, replaces Groups and, while the view is there, updates the count label and
        // rebuilds the list.
        IO.apiGetString("user/groups/list/" + userId + "/" + networkId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Groups = response.getJSONArray("data");

                    // The view may be gone by now; a new view loads the groups again.
                    if (getView() == null) {
                        return;
                    }

                    TextView groupCount = (TextView) getView().findViewById(R.id.group_count);
                    groupCount.setText(String.valueOf(Groups.length()));

                    fillGroupList();
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // A failed request leaves the previous list and count on screen.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 600: //Result after creating a group
                if (resultCode == Activity.RESULT_OK) {
                    // Expects an extras Intent with the result; only a true "success" triggers a
                    // reload.
                    boolean success = data.getBooleanExtra("success", false);
                    if (success == true) {
                        getGroups();
                    }
                }
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Checking isResumed ensures onCreateView has already set IO and Prefs before getGroups
        // runs.
        if (visible && isResumed()) {
            getGroups();
        }
    }
}
