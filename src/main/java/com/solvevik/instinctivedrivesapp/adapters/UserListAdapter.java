/*
 * Binds each user to a recycled row. In group mode, each row shows Add or Remove depending on
 * whether the user appears in a JSON member list stored under a key built from groupId. Add and
 * Remove send a request through SolveVik. On success they rewrite the stored list and call
 * notifyDataSetChanged, which rebinds the rows so the buttons flip. The public flags and groupId
 * are read on every getView, so set them before the list shows, or call notifyDataSetChanged after
 * changing them.
 */
package com.solvevik.instinctivedrivesapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvevik.instinctivedrivesapp.R;
import com.solvevik.instinctivedrivesapp.api.Preferences;
import com.solvevik.instinctivedrivesapp.api.SolveVik;
import com.solvevik.instinctivedrivesapp.objects.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row per user: photo, name and score. The location view adds distance and place. With group
 * options each row gets an Add or Remove button for the group groupId, whose member list
 * GroupViewerActivity keeps in the preferences.
 */
public class UserListAdapter extends ArrayAdapter<User> {

    /**
     * When true, groupId must be set, because the member key and the add request are both built
     * from it.
     */
    public boolean showGroupOptions = false;
    public String groupId;
    public boolean useLocationView = false;

    private Context context;
    private Preferences Prefs;
    private SolveVik IO;

    public UserListAdapter(Context context, ArrayList<User> users) {
        super(context, 0, users);
        this.context = context;
        // Both helpers are built once per adapter and shared by every row.
        Prefs = new Preferences(context);
        IO = new SolveVik(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_user_row, parent, false);
        }

        final User user = getItem(position);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.row_user_image);
        TextView textName = (TextView) convertView.findViewById(R.id.row_user_name);
        TextView textScore = (TextView) convertView.findViewById(R.id.row_user_score);
        TextView textDistance = (TextView) convertView.findViewById(R.id.row_user_distance);
        TextView textAddress = (TextView) convertView.findViewById(R.id.row_user_address);
        Button buttonAction = (Button) convertView.findViewById(R.id.row_user_group_action);

        // Picasso loads the photo asynchronously into the recycled ImageView and replaces any
        // earlier request for that view.
        Picasso.with(context).load(user.ImageUrl).into(imageView);
        textName.setText(user.Name);
        textScore.setText(user.Score);

        // Visibility is set in both branches, so changing the flag and refreshing also updates
        // reused rows.
        if (useLocationView) {
            textDistance.setText(user.Distance);
            textAddress.setText(user.Address);
            textDistance.setVisibility(View.VISIBLE);
            textAddress.setVisibility(View.VISIBLE);
        } else {
            textDistance.setVisibility(View.GONE);
            textAddress.setVisibility(View.GONE);
        }

        if (showGroupOptions) {
            // Read from the stored list on every bind, so a change written by addMember or
            // removeMember shows after notifyDataSetChanged.
            final String membershipId = getMembershipId(user.UserId);

            // membershipId is the id of the list entry, not the user's id; the delete path needs
            // the entry id.
            if (membershipId != null) {
                buttonAction.setText(R.string.button_remove);
                buttonAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeMember(membershipId);
                    }
                });
            } else {
                buttonAction.setText(R.string.button_add);
                buttonAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addMember(user.UserId);
                    }
                });
            }
            buttonAction.setVisibility(View.VISIBLE);
        } else {
            buttonAction.setVisibility(View.GONE);
        }

        return convertView;
    }

    private String getMembersKey() {
        // Each group has its own key, e.g. groupId 42 reads and writes the key ending in Group.42.
        return "Influence.API.SharePreference.Group." + groupId;
    }

    /**
     * The stored member list of the group: [{id, user_id, user_group_id}]. Empty when nothing
     * usable is stored.
     */
    private JSONArray getMembers() {
        try {
            // A stored string that does not parse as a JSON array counts as no members, so the row
            // still binds.
            return new JSONArray(Prefs.getStringValue(getMembersKey()));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Returns the id of the membership entry of userId, or null when the user is not a member.
     */
    private String getMembershipId(String userId) {
        JSONArray members = getMembers();
        for (int i = 0; i < members.length(); i++) {
            try {
                // Entries without user_id or id are logged and skipped; if a user appears twice,
                // the first entry wins.
                if (members.getJSONObject(i).getString("user_id").equals(userId)) {
                    return members.getJSONObject(i).getString("id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void addMember(String userId) {
        JSONObject data = new JSONObject();
        try {
            // The body pairs the user with the group this adapter shows.
            data.put("user_id", userId);
            data.put("user_group_id", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        IO.apiPosString("user/group/members", data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray members = getMembers();
                    // The response's data object is appended as the new entry, so it must carry
                    // the id and user_id fields that getMembershipId reads; a response without
                    // data leaves the stored list unchanged but still refreshes the rows.
                    members.put(response.getJSONObject("data"));
                    Prefs.setStringValue(members.toString(), getMembersKey());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            // A failed request changes neither the stored list nor the rows.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    private void removeMember(final String membershipId) {
        // The path ends with the membership id, not the user id.
        IO.apiDeleteString("user/group/members/" + membershipId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray members = getMembers();
                JSONArray kept = new JSONArray();
                for (int i = 0; i < members.length(); i++) {
                    try {
                        // Entries with this id are dropped, and so are entries that cannot be
                        // read; the rest are copied into a new array that replaces the stored
                        // list.
                        if (!members.getJSONObject(i).getString("id").equals(membershipId)) {
                            kept.put(members.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Prefs.setStringValue(kept.toString(), getMembersKey());
                notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
}
