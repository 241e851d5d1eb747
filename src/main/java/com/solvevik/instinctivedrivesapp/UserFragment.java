/*
 * Shows the signed-in user's profile page. onCreateView finds the views and sets the button
 * handlers, then getUser fetches the user record, stores it through Prefs and fills in the name,
 * title, photo and four scores. For a user with a finished score, getReport renders three cached
 * report lists. On a cache miss, requestReport fetches the list, caches it and calls getReport
 * again. A picked photo or an edited profile comes back through onActivityResult, which uploads
 * the bitmap or reloads the user.
 */
package com.solvevik.instinctivedrivesapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvevik.instinctivedrivesapp.api.Influence;
import com.solvevik.instinctivedrivesapp.api.Preferences;
import com.mvc.imagepicker.ImagePicker;
import com.squareup.picasso.Picasso;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment for the user's own I.D. page, built with the no-argument constructor through
 * newInstance.
 */
public class UserFragment extends Fragment {

  /**
   * API and Prefs are created in onCreateView and read by every later callback. Prefs.UserModel is
   * the user JSON that all the handlers query.
   */
  private Influence API;
  private Preferences Prefs;
  /**
   * Set at the end of onCreateView and read only inside the click listeners, so it is ready before
   * any button can be pressed.
   */
  private Tracker mTracker;

  /**TextViews for displaying the user's name, title, company and I.D reports (strengths, collaboration, etc.).**/
  TextView mUserName, mUserTitle, mUserScoreVerify, mUserScoreAuthenticate,
  mUserScoreComplete, mUserScoreImprovise, mUserTextViewContentBest, mUserTextViewContentCollaborate,
  mUserTextViewContentFeedback;

  ImageView mUserImage;
  Button mProfileButton, mChangePhoto;

  public UserFragment() {
    // Required empty public constructor
  }

  public static UserFragment newInstance() {
    UserFragment fragment = new UserFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      UploadService.NAMESPACE = "com.solvevik.instinctivedrivesapp";
      UploadService.NAMESPACE = "com.solvevik.solvevik";

      // Both objects are rebuilt each time the view is created, and getUser below needs them to
      // exist before it runs.
      API = new Influence(getActivity());
      Prefs = new Preferences(getActivity());

      final View mView = inflater.inflate(R.layout.fragment_user, container, false);

      mUserTextViewContentBest = (TextView) mView.findViewById(R.id.userTextViewContentBest);
      mUserTextViewContentCollaborate = (TextView) mView.findViewById(R.id.userTextViewContentCollaborate);
      mUserTextViewContentFeedback = (TextView) mView.findViewById(R.id.userTextViewContentFeedback);
      mUserName = (TextView) mView.findViewById(R.id.userTextViewName);
      mUserTitle = (TextView) mView.findViewById(R.id.userTextViewTitle);
      mUserScoreVerify = (TextView) mView.findViewById(R.id.userTextViewVerify);
      mUserScoreAuthenticate = (TextView) mView.findViewById(R.id.userTextViewAuthenticate);
      mUserScoreComplete = (TextView) mView.findViewById(R.id.userTextViewComplete);
      mUserScoreImprovise = (TextView) mView.findViewById(R.id.userTextViewImprovise);
      mUserImage = (ImageView) mView.findViewById(R.id.userImageViewAvatar);
      mProfileButton = (Button) mView.findViewById(R.id.userButtonUpdateProfile);

      // Opens the profile editor with request code 500. onActivityResult reloads the user only
      // when that screen returns RESULT_OK with a true "success" extra.
      mProfileButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view)
          {
              //Save the event.
              mTracker.send(new HitBuilders.EventBuilder()
                              .setCategory("My I.D. Page")
                              .setAction("Update Profile")
                              .setLabel("Update profile button is pressed")
                              .build());


              Intent intent = new Intent(getActivity(), ProfileUpdateActivity.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

              startActivityForResult(intent, 500);
          }
      });

    TextView shareDialog = (TextView) mView.findViewById(R.id.share_link);
    shareDialog.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          // Sharing needs a non-null score in the user model; without one the click does nothing.
          // A missing profileUrl or asString key throws JSONException, which is printed, and no
          // chooser is shown.
          if(!Prefs.UserModel.isNull("score")) {
            //Save the event.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("My I.D. Page")
                    .setAction("Export I.D. Button Pressed")
                    .setLabel("Export I.D. button is pressed")
                    .build());

            String profileUrl = "https://app.company.example" + Prefs.UserModel.getString("profileUrl");
            String type = Prefs.UserModel.getJSONObject("score").getString("asString");
            String url = "https://app.company.example/user/id/" + type;
            String message = "I discovered my I.D. - I'm a " + type + ". See my profile at " + profileUrl;

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(Intent.createChooser(shareIntent, "Export My I.D."));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

    // Minimum size of the picked image.
    ImagePicker.setMinQuality(500, 500);
    // The picker intent uses request code 234. The case 234 branch of onActivityResult turns the
    // result back into a bitmap.
    mChangePhoto = (Button) mView.findViewById(R.id.buttonChangePhoto);
    mChangePhoto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        //Save the event.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("My I.D. Page")
                .setAction("Change Photo")
                .setLabel("Change Photo button is pressed")
                .build());

        Intent chooserIntent = ImagePicker.getPickImageIntent(getActivity(), "Choose your photo");
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivityForResult(chooserIntent, 234);
      }
    });

    // The user request completes later through its callback, so this returns at once. Views filled
    // from cache inside that callback are already bound by this point.
    getUser();

    // Asks for storage read access each time the view is created, but only while it is still not
    // granted.
    askReadPermission();

    //Add Google Analytics tracking.
    SolveVikAndroid application = (SolveVikAndroid) getActivity().getApplication();
    mTracker = application.getDefaultTracker();
    // setLocalDispatchPeriod takes seconds, so queued analytics hits are sent about every five
    // seconds.
    GoogleAnalytics.getInstance(getContext()).setLocalDispatchPeriod(5);

    return mView;
  }

    /**
     * Make a webservice call to get_api on the user.
     * Populate the page with the data.
     */
    public void getUser() {
        // Error responses are dropped silently, so the page keeps whatever it showed before, such
        // as the layout defaults on a first load.
        API.apiGetString("api/users", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The raw JSON is stored first, and setUserModel is called before any read of
                // Prefs.UserModel below. The share and report code also read that model later, so
                // this order must be kept.
                Prefs.setStringValue(response.toString(), "Influence.API.SharePreference.UserData");
                Prefs.setUserModel();

                // The page may be gone by now; a new view loads the user again.
                if (getView() == null) {
                    return;
                }

                try {
                    // Reports and scores appear only when a score exists and isSearching is false.
                    // Otherwise the four scores are hidden, report sections A–D are collapsed and
                    // the no-I.D. layout is shown in their place.
                    if(!Prefs.UserModel.isNull("score") && !Prefs.UserModel.getJSONObject("score").getBoolean("isSearching")) {
                        /* attempt to pull the cached report data for the user-type. */
                        getReport("personal-feedback-bullets", "Influence.API.SharePreference.cache.personal-feedback-bullets");
                        getReport("collaboration", "Influence.API.SharePreference.cache.collaboration");
                        getReport("social-bullets", "Influence.API.SharePreference.cache.social-bullets");

                        mUserScoreVerify.setText(Prefs.UserModel.getJSONObject("score").getString("verify"));
                        mUserScoreAuthenticate.setText(Prefs.UserModel.getJSONObject("score").getString("authenticate"));
                        mUserScoreComplete.setText(Prefs.UserModel.getJSONObject("score").getString("complete"));
                        mUserScoreImprovise.setText(Prefs.UserModel.getJSONObject("score").getString("improvise"));
                    } else {
                        mUserScoreVerify.setVisibility(View.INVISIBLE);
                        mUserScoreAuthenticate.setVisibility(View.INVISIBLE);
                        mUserScoreComplete.setVisibility(View.INVISIBLE);
                        mUserScoreImprovise.setVisibility(View.INVISIBLE);

                        getView().findViewById(R.id.contentA).setVisibility(View.GONE);
                        getView().findViewById(R.id.contentB).setVisibility(View.GONE);
                        getView().findViewById(R.id.contentC).setVisibility(View.GONE);
                        getView().findViewById(R.id.layout_no_id).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.contentD).setVisibility(View.GONE);

                        ((TextView) getView().findViewById(R.id.text_no_id)).setText("You haven't discovered your I.D. yet.");
                    }

                    // The name, title and photo are filled in both branches. A missing "name" or
                    // "profile" key throws, which skips everything after it, while values already
                    // set stay on screen.
                    mUserName.setText(Prefs.UserModel.getString("name"));

                    // A null title or company becomes "", so the join below never prints "null".
                    String title = (Prefs.UserModel.getJSONObject("profile").isNull("title")) ? ""
                        : Prefs.UserModel.getJSONObject("profile").getString("title");

                    String company = (Prefs.UserModel.getJSONObject("profile").isNull("company")) ? ""
                            : Prefs.UserModel.getJSONObject("profile").getString("company");

                    // The separator is added only when both parts are non-empty. For title "T" and
                    // company "C" the text is "T, C"; with only one of them, that one shows alone,
                    // and with neither the text is empty.
                    if(!company.equals("") && !title.equals("")) {
                      title += ", ";
                    }

                    mUserTitle.setText(title + company);

                    // imageUrl is appended to Influence.BaseUrl. Picasso loads the picture in the
                    // background, and the border drawable with 4 px padding frames it.
                    String url = Influence.BaseUrl + Prefs.UserModel.getString("imageUrl");
                    Picasso.with(getActivity()).load(url).into(mUserImage);
                    mUserImage.setBackgroundResource(R.drawable.borderall);
                    mUserImage.setPadding(4, 4, 4, 4);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Pull the appropriate report.
     * @param type - key to be sent to the webservice to retrieve the corresponding report.
     * @param cacheKey - key in SharePreference to store the reports.
     */
    public void getReport(String type, String cacheKey) {
        // A null result means nothing is cached, and the report is fetched from the server
        // instead.
        JSONArray report = getReportText(cacheKey);

        if(report != null) {
            // The "best" view is the default, and "social-bullets" maps to it too, so any type not
            // matched below also lands there.
            TextView textview = mUserTextViewContentBest;

            if(type == "personal-feedback-bullets") {
                textview = mUserTextViewContentFeedback;
            }

            if(type == "collaboration"){
                textview = mUserTextViewContentCollaborate;
            }

            if(type == "social-bullets") {
                textview = mUserTextViewContentBest;
            }

            String content = "";
            String bullet = "&#8226; ";

            // For the list ["a","b"] the content is bullet+"a", then "<br /><br />", then
            // bullet+"b". The gap goes only between items. If an entry cannot be read as a string,
            // the loop stops and keeps the items built so far.
            for(int i = 0; i < report.length(); i++) {
                try {
                    content += bullet + report.getString(i);

                    if ((i < report.length() -1)){
                        content += "<br /><br />";
                    }
                } catch (JSONException e) {
                    break;
                }
            }

            // Html.fromHtml turns the bullet entity and the line breaks into styled text.
            textview.setText(Html.fromHtml(content));

        } else {
            // requestReport stores the response and calls this method again. By then the cache
            // holds at least "{}", and getReportText never returns null for a non-empty value, so
            // the second call renders instead of fetching again.
            requestReport(type);
        }
    }

    /**
     * Request a call to get_api on a given report (personal-bullets, collaboration, etc.).
     * @param type - report type.
     */
    private void requestReport(final String type) {
        // The type string becomes part of the request path. Each branch stores the response under
        // the same cache key getUser passes in, so the call back into getReport finds the data.
        // Failed requests are ignored.
        API.apiGetString("client/data/" + type + ".json", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(type == "personal-feedback-bullets") {
                    Prefs.setStringValue(response.toString(), "Influence.API.SharePreference.cache.personal-feedback-bullets");
                    getReport(type, "Influence.API.SharePreference.cache.personal-feedback-bullets");
                }

                if(type == "collaboration"){
                    Prefs.setStringValue(response.toString(), "Influence.API.SharePreference.cache.collaboration");
                    getReport(type, "Influence.API.SharePreference.cache.collaboration");
                }

                if(type == "social-bullets") {
                    Prefs.setStringValue(response.toString(), "Influence.API.SharePreference.cache.social-bullets");
                    getReport(type, "Influence.API.SharePreference.cache.social-bullets");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

    }

    /**
     * Check if there are any reports saved, get the user-type's (empty when it has none) if so;
     * otherwise return null.
     * @return JSONArray of report data.
     */
    private JSONArray getReportText(String cacheKey) {
        JSONArray result = null;
        String reportData = Prefs.getStringValue(cacheKey);

        // A missing or empty cache value returns null, which tells getReport to fetch the report
        // from the server.
        if(reportData != null && !reportData.equals("")) {
            JSONObject reportObject;

            try {
                reportObject = new JSONObject(reportData);
                // The report object is keyed by the user's asToken. When that key is absent, the
                // same token with an "N" prefix is tried.
                String type = Prefs.UserModel.getJSONObject("score").getString("asToken");
                String typeN = "N"+type;

                // If neither key exists, or the score has no token, the list is empty: nothing is
                // shown and the report is not requested again.
                result = (reportObject.has(type)) ? reportObject.getJSONArray(type)
                        : reportObject.getJSONArray(typeN);

            } catch (Exception e) {
                // Any failure, including cached text that is not valid JSON, gives an empty array.
                // An empty array counts as cached, so it renders nothing and does not cause a new
                // request.
                result = new JSONArray();
            }
        }

        return result;
    }

    /**
     * Called when we return from the image picker or the profile update screen.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("ActivityResult", "onActivityResult: " + String.valueOf(requestCode) + " : " + String.valueOf(resultCode));

        switch (requestCode) {
            case 234:
                // When the pick is cancelled or yields no image, the result is null and nothing
                // else happens.
                Bitmap bitmap = ImagePicker.getImageFromResult(getActivity(), requestCode, resultCode, data);

                if(bitmap != null) {
                    // The new picture is shown before the upload finishes. onError only logs, so
                    // after a failed upload the screen still shows the new photo until the user is
                    // reloaded.
                    mUserImage.setImageBitmap(bitmap);

                    API.apiUpload(bitmap, new UploadStatusDelegate() {
                        @Override
                        public void onProgress(UploadInfo uploadInfo) {
                            // This may be shown on every progress callback, not just once per
                            // upload. Once the page is gone, there is no one to tell.
                            if (getContext() != null) {
                                Toast.makeText(getContext(), "Your new photo is now being uploaded", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(UploadInfo uploadInfo, Exception e) {
                            Log.d("UPLOADERROR", "onError: " + e);
                        }

                        @Override
                        public void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse) {
                            Log.d("COMPLETE", "onCompleted: " + serverResponse.getBodyAsString());
                            if (getContext() != null) {
                                Toast.makeText(getContext(), "New photo uploaded successfully", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancelled(UploadInfo uploadInfo) {

                        }
                    });
                }

        break;
        case 500:
            // The profile is fetched again only after a confirmed save, so every other result
            // leaves the current page as it is.
            if (resultCode == Activity.RESULT_OK) {
                boolean success = data.getBooleanExtra("success", false);
                if (success) {
                    getUser();
                }
            }
            break;
        default:
            break;
      }
    }

  private void askReadPermission() {
    // The request is made on the hosting activity with code 9999, so the result is delivered to
    // that activity rather than to this fragment.
    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
      }
      ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 9999);
    }
  }
}
