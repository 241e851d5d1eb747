/*
 * Builds lists of User objects from several JSON response shapes and opens a profile screen for
 * one user. Each parser reads one element into a User and prefixes the given uri onto an image
 * path. Any element whose required fields fail to parse prints its stack trace and is skipped.
 * Score stays empty unless a score object is present and its isSearching flag is false. Every
 * parser except GetUserFromLocation sorts its result by name. GetUserByCache reads each user
 * through Preferences: setUserModel fills the shared UserModel field, which is then read, so that
 * call must come first for each element.
 */
package com.solvevik.instinctivedrivesapp.objects;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solvevik.instinctivedrivesapp.UserViewerActivity;
import com.solvevik.instinctivedrivesapp.api.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class User {
    public String UserId;
    public String Name;
    public String ImageUrl;
    public String Score;
    public String Distance;
    public String Address;

    /**
     * Keeps the array's order and reads score, distance and place straight from each element with
     * no empty-score rule.
     */
    public static ArrayList<User> GetUserFromLocation(JSONArray jsonarray,String uri)
    {
        ArrayList<User> usersList=new ArrayList<>();

            for( int i=0;i<jsonarray.length();++i)
            {
                try {
                    User user=new User();
                    user.UserId=jsonarray.getJSONObject(i).getString("id");
                    user.Name=jsonarray.getJSONObject(i).getString("user_name");
                    // The image path is built from the id, not read from the response: with uri
                    // "U" and id "42" it becomes "U/user/image/42".
                    user.ImageUrl=uri+"/user/image/"+user.UserId;
                    user.Score=jsonarray.getJSONObject(i).getString("score");
                    user.Distance=jsonarray.getJSONObject(i).getString("distance");
                    user.Address=jsonarray.getJSONObject(i).getString("place");
                    usersList.add(user);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        return usersList;
    }

    public static ArrayList<User> GetUserByCache(Context context,JSONArray jsonarray,String uri)
    {
        // One Preferences per call; its UserModel field is overwritten for every element, so each
        // User must be filled before the loop moves on.
        Preferences Prefs=new Preferences(context);
        ArrayList<User> usersList=new ArrayList<>();

        for( int i=0;i<jsonarray.length();++i)
        {
            try {
                // A missing user_id throws here, and the element is skipped before any User is
                // built.
                Prefs.setUserModel(jsonarray.getJSONObject(i).getString("user_id"));
                User user=new User();
                user.UserId=Prefs.UserModel.getString("id");
                user.Name=Prefs.UserModel.getString("name");
                // Here imageUrl is a relative path stored with the user and appended to uri,
                // unlike the id-based path in GetUserFromLocation.
                user.ImageUrl=uri+Prefs.UserModel.getString("imageUrl");
                user.Score="";
                // isNull is true for an absent key as well as a JSON null, so both leave Score as
                // "". A score with isSearching true also leaves it empty.
                if(!Prefs.UserModel.isNull("score")) {
                    Boolean isSearching = Prefs.UserModel.getJSONObject("score").getBoolean("isSearching");
                    if (!isSearching)
                        user.Score = Prefs.UserModel.getJSONObject("score").getString("asString");
                }
                usersList.add(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones: "Zoe"
        // comes before "adam".
        Collections.sort(usersList, new Comparator<User>() {
            @Override
            public int compare(User user, User t1) {
                return user.Name.compareTo(t1.Name);
            }
        });
        return usersList;
    }

    /**
     * Each element wraps a connectedUser object holding id, name and score, while imageUrl sits on
     * the outer element.
     */
    public static ArrayList<User> GetUserFromNetwork(JSONArray jsonarray, String uri)
    {
        ArrayList<User> usersList=new ArrayList<>();

        for( int i=0;i<jsonarray.length();++i)
        {
            try {
                User user=new User();
                user.UserId=jsonarray.getJSONObject(i).getJSONObject("connectedUser").getString("id");
                user.Name=jsonarray.getJSONObject(i).getJSONObject("connectedUser").getString("name");
                user.ImageUrl= uri + jsonarray.getJSONObject(i).getString("imageUrl");
                user.Score = "";
                if(!jsonarray.getJSONObject(i).getJSONObject("connectedUser").isNull("score")) {
                    Boolean isSearching = jsonarray.getJSONObject(i).getJSONObject("connectedUser").getJSONObject("score").getBoolean("isSearching");
                    if (isSearching == false)
                        user.Score = jsonarray.getJSONObject(i).getJSONObject("connectedUser").getJSONObject("score").getString("asString");
                }

                usersList.add(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(usersList, new Comparator<User>() {
            @Override
            public int compare(User user, User t1) {
                return user.Name.compareTo(t1.Name);
            }
        });
        return usersList;
    }
    /**
     * Same parsing as the two-argument overload, but keeps only users whose name matches query.
     */
    public static ArrayList<User> GetUserFromNetwork(JSONArray jsonarray, String uri,String query)
    {
        ArrayList<User> usersList=new ArrayList<>();

        for( int i=0;i<jsonarray.length();++i)
        {
            try {
                User user=new User();
                user.UserId=jsonarray.getJSONObject(i).getJSONObject("connectedUser").getString("id");
                user.Name=jsonarray.getJSONObject(i).getJSONObject("connectedUser").getString("name");
                // keep only users whose name contains the query, ignoring case
                if(user.Name.toLowerCase().contains(query.trim().toLowerCase())) {
                    // The image path and score are read only after the match, so a non-matching
                    // element with a broken image or score is dropped without an error. A blank
                    // query trims to "", which every name contains, so all users pass. " Ann "
                    // matches "Joanna".
                    user.ImageUrl = uri + jsonarray.getJSONObject(i).getString("imageUrl");
                    user.Score = "";
                    if (!jsonarray.getJSONObject(i).getJSONObject("connectedUser").isNull("score")) {
                        Boolean isSearching = jsonarray.getJSONObject(i).getJSONObject("connectedUser").getJSONObject("score").getBoolean("isSearching");
                        if (isSearching == false)
                            user.Score = jsonarray.getJSONObject(i).getJSONObject("connectedUser").getJSONObject("score").getString("asString");
                    }
                    usersList.add(user);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(usersList, new Comparator<User>() {
            @Override
            public int compare(User user, User t1) {
                return user.Name.compareTo(t1.Name);
            }
        });
        return usersList;
    }

    /**
     * Expects flat elements carrying id, name, imageUrl and an optional score object directly.
     */
    public static ArrayList<User> GetUser(JSONArray jsonarray,String uri)
    {
        ArrayList<User> usersList=new ArrayList<>();

        for( int i=0;i<jsonarray.length();++i)
        {
            try {
                User user=new User();
                user.UserId=jsonarray.getJSONObject(i).getString("id");
                user.Name=jsonarray.getJSONObject(i).getString("name");
                user.ImageUrl=uri+jsonarray.getJSONObject(i).getString("imageUrl");
                user.Score="";
                if(!jsonarray.getJSONObject(i).isNull("score")) {
                    Boolean isSearching=jsonarray.getJSONObject(i).getJSONObject("score").getBoolean("isSearching");
                    if(!isSearching)
                        user.Score=jsonarray.getJSONObject(i).getJSONObject("score").getString("asString");
                }
                usersList.add(user);
            } catch (JSONException e) {
                Log.d("ERROR", "GetUser: ");
                e.printStackTrace();
            }
        }
        Collections.sort(usersList, new Comparator<User>() {
            @Override
            public int compare(User user, User t1) {
                return user.Name.compareTo(t1.Name);
            }
        });
        return usersList;
    }

    /**
     * Only the user id is passed. Name, image and score are not sent with the intent.
     */
    public void showProfile(Context context)
    {
        Log.d("userClick", "showProfile: "+UserId);
        Intent intent=new Intent(context, UserViewerActivity.class);
        intent.putExtra("userId",UserId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }


}
