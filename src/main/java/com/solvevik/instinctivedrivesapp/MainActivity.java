/*
 * Sets up the main layout, gives its pager an adapter that maps five fixed positions to a fragment
 * and a tab title each, and hands permission results on to the fragments.
 */
package com.solvevik.instinctivedrivesapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * The main screen: the five pages of the app in a ViewPager with a tab strip.
 */
public class MainActivity extends AppCompatActivity {

    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Uses the support fragment manager, which is also the one onRequestPermissionsResult
        // walks, so the pager's fragments receive the results.
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * The fragments ask for permissions through ActivityCompat with the activity, so the answer
     * lands here; pass it on to every fragment that is added.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Null entries are skipped; every fragment gets every request code, so each must pick out
        // its own.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 are fixed; any other position, in practice 4 as getCount allows,
            // falls through to the resources page.
            switch (position) {
                case 0:
                    // FragmentPagerAdapter calls getItem only when it holds no fragment for the
                    // position yet, so returning a new instance here is expected.
                    return UserFragment.newInstance();
                case 1:
                    return ConnectionsFragment.newInstance();
                case 2:
                    return GroupsFragment.newInstance();
                case 3:
                    return LocationFragment.newInstance();
                default:
                    return ResourcesFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Must agree with getItem and getPageTitle, which both send position 4 to their
            // default branch.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Follows the same order as getItem, so tab n names page n.
            switch (position) {
                case 0:
                    return getString(R.string.title_my_id);
                case 1:
                    return getString(R.string.title_connections);
                case 2:
                    return getString(R.string.title_groups);
                case 3:
                    return getString(R.string.title_location);
                default:
                    return getString(R.string.title_resources);
            }
        }
    }
}
