package com.solvevik.instinctivedrivesapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * A simple {@link Fragment} subclass.
 */
public class ResourcesFragment extends Fragment {

    private Tracker mTracker;

    public ResourcesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ResourcesFragment.
     */
    public static ResourcesFragment newInstance() {
        ResourcesFragment fragment = new ResourcesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_resources, container, false);

        // Setup all the buttons for the resources library

        // B
        setButtonActions(mView, R.id.buttonB, "https://app.portal.example/client/docs/Your%203%20Step%20Guide%20to%20Peak%20Performance.pdf", "Your 3 Step Guide");
        // C
        setButtonActions(mView, R.id.buttonC, "https://app.portal.example/client/docs/Leading%20Your%20Way.pdf", "Leading Your Way");
        // D
        setButtonActions(mView, R.id.buttonD, "https://app.portal.example/client/docs/I.D.%20and%20Communication.pdf", "Communication Skills");
        // E
        setButtonActions(mView, R.id.buttonE, "https://app.portal.example/client/docs/Parenting%20and%20ID%202015.pdf", "Parenting");
        // F
        setButtonActions(mView, R.id.buttonF, "https://app.portal.example/client/docs/Quick%20Tips%20to%20Engage%20Each%20Instinctive%20Drive.pdf", "Quick Tips");
        // G
        setButtonActions(mView, R.id.buttonG, "http://www.amazon.com/Natural-Born-Success-Discover-Instinctive/dp/073140582X/ref=cm_sw_em_r_dpcod_3rEPub0GQ0ZXW_tt", "Buy Book");

        // Grab the global tracker object
        SolveVikAndroid application = (SolveVikAndroid) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        GoogleAnalytics.getInstance(getContext()).setLocalDispatchPeriod(5);

        return mView;
    }

    //
    //  Create button click implementations
    //
    public void setButtonActions(View view, int resourceId, final String url, final String title) {
        Button buttonDownload = (Button) view.findViewById(resourceId);
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send the event to google analytics
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Resources Page")
                        .setAction("Download Resource: " + title)
                        .setLabel("Downloading a resource pdf file")
                        .build());
                launchBrowser(url);
            }
        });
    }

    //
    //  Launch PDF for viewing
    //
    public void launchBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

}
