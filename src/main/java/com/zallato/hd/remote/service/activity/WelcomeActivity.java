/*
 * Implements the welcome flow as a pager of image pages with a circle indicator, a next button and
 * a network area. Selecting the last page turns paging off, hides next and shows whether any
 * network is connected. The wifi button finishes when wifi is connected and otherwise opens the
 * system wifi picker. Its label and the cancel button are refreshed on every resume, so returning
 * from the picker updates them. Starting the activity also starts RemoteService.
 */
package com.zallato.hd.remote.service.activity;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallato.hd.gallery.R;
import com.zallato.hd.remote.service.RemoteService;
import com.zallato.hd.remote.service.Utils;
import com.zallato.hd.remote.viewpagerindicator.CirclePageIndicator;
import com.zallato.hd.remote.widget.CustomViewPager;
import com.zallato.hd.remote.widget.ImageFragment;

import java.util.HashMap;

public class WelcomeActivity extends FragmentActivity {

    private CustomViewPager mViewPager;
    private CirclePageIndicator mIndicator;
    private LinearLayout mNetworkArea;
    private Button mWifiButton;
    private Button mCancelButton;
    private Button mNextButton;
    private Button mFinishButton;
    private TextView mNetworkStatus;
    /**
     * Caches one fragment per drawable id, so getItem returns the same instance for a page; two
     * equal ids in mImageResIds would share one fragment.
     */
    private HashMap<Integer, ImageFragment> mFragments = new HashMap<Integer, ImageFragment>();
    /**
     * The page count comes from this array's length; with one entry, getCount is 1 and page 0 is
     * already the last page.
     */
    private final int[] mImageResIds = new int[]{
            R.drawable.show01
    };

    TabsAdapter mTabsAdapter;

    /**
     * Marks the device as provisioned in secure settings and disables this activity's component so
     * the launcher can no longer start it. DONT_KILL_APP keeps the process running. Writing secure
     * settings needs a system-level permission, so any failure is logged and swallowed.
     */
    private void provisioned() {
        try {
            Settings.Secure.putInt(getContentResolver(), "device_provisioned", 1);
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, WelcomeActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Log.e("RemoteService", "provisioned EX: ", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        mViewPager = (CustomViewPager) findViewById(R.id.viewpager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mNextButton = (Button) findViewById(R.id.next_page);
        mFinishButton = (Button) findViewById(R.id.finish);
        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Advances one page; ViewPager clamps an index past the end to the last page.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });
        mNetworkArea = (LinearLayout) findViewById(R.id.network_area);
        mWifiButton = (Button) findViewById(R.id.wifi);
        mCancelButton = (Button) findViewById(R.id.cancel);
        mNetworkStatus = (TextView) findViewById(R.id.connected);
        // Init tabs
        mTabsAdapter = new TabsAdapter(this);
        mViewPager.setAdapter(mTabsAdapter);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Any position at or after count - 1 counts as the last page, e.g. with a count of
                // 3 it triggers at position 2.
                if (position >= mTabsAdapter.getCount() - 1) {
                    // Paging is turned off through CustomViewPager so the user stays on the
                    // network page, and the next button is hidden because no page follows.
                    mViewPager.setPagingEnabled(false);
                    mNextButton.setVisibility(View.GONE);
                    checkNetwork();
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Requests a manual, expedited sync of the "settings" authority for the account named by
     * Utils.accountName with type "com.zenlevan.sync", the same request DataSyncMessageHandler
     * makes.
     */
    private void sync() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(new Account(Utils.accountName(this), "com.zenlevan.sync"), "settings", extras);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; repeated startService calls reach the running service instead of
        // creating a new one.
        startService(new Intent(this, RemoteService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // With wifi connected, cancel is hidden and the button reads as a start action; otherwise
        // it opens wifi settings and cancel is shown.
        if (isWifiConnected()) {
            mCancelButton.setVisibility(View.GONE);
            mWifiButton.setText("开始");
        } else {
            mCancelButton.setVisibility(View.VISIBLE);
            mWifiButton.setText("Wifi设置");
        }
        // The listeners are set in onResume, so each resume replaces the previous ones.
        mFinishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mWifiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Wifi is checked again at click time, because the state may have changed since
                // onResume set the label.
                if (isWifiConnected()) {
                    finish();
                } else {
                    Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                    // NEW_TASK and SINGLE_TOP open the system picker in its own task without
                    // stacking duplicate copies.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reports whether any network type is connected, not only wifi.
     */
    private void checkNetwork() {
        boolean connected = isNetworkConnected();
        mNetworkStatus.setText(connected ? "网络已经连接" : "网络未连接");
    }

    /**
     * Checks whether any active network is connected or connecting. The second lookup decides the
     * result, and having no active network or any exception leaves connected false.
     */
    private boolean isNetworkConnected() {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
            NetworkInfo active = connectivityManager.getActiveNetworkInfo();
            connected = active.isConnectedOrConnecting();
            connectivityManager = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
                connected = true;
            } else {
                connected = false;
            }
        } catch (Exception e) {
        }
        return connected;
    }

    /**
     * Checks only the wifi network type and requires it to be fully connected, so a connecting
     * state counts as false.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /**
     * Builds one page per entry of mImageResIds, backed by the activity's support fragment
     * manager.
     */
    private class TabsAdapter extends FragmentPagerAdapter {

        public TabsAdapter(FragmentActivity activity) {
            super(activity.getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return mImageResIds.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the cached fragment for that drawable id and creates and stores one on first
            // use.
            ImageFragment fragment = mFragments.get(mImageResIds[position]);
            if (fragment == null) {
                fragment = new ImageFragment().setImageRes(mImageResIds[position]);
                mFragments.put(mImageResIds[position], fragment);
            }
            return fragment;
        }
    }
}
