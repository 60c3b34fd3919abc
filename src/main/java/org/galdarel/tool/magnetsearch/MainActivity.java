/*
 * Runs the app's main screen: it counts launches, may ask for a rating or load an ad, shows the
 * slider fragment and starts DimlyService once the overlay permission is held. Fragments reach it
 * through OnFragmentInteractionListener, and it turns their calls into broadcasts (UPDATE,
 * TURN_OFF) or fragment swaps. A receiver registered in onCreate and removed in onDestroy closes
 * the activity on a FINISH broadcast. The overlay permission check, requestDrawPermission and
 * onActivityResult work as one loop keyed by request code 99. The ad view is created lazily, and
 * each lifecycle method checks it for null.
 */
package org.galdarel.tool.magnetsearch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.galdarel.tool.magnetsearch.util.OnFragmentInteractionListener;
import org.galdarel.tool.magnetsearch.util.Util;

public class MainActivity extends ActionBarActivity implements OnFragmentInteractionListener {

    private String TAG = MainActivity.class.getSimpleName();

    private SharedPreferences sharedPrefs;

    /**
     * Built once in onCreate and used by both startService calls: the direct one and the one after
     * the permission screen returns.
     */
    private Intent dimlyServiceIntent;
    /**
     * Null until loadAd looks it up in the layout, so without ads every lifecycle call skips it.
     */
    private AdView adView;
    private Toast toast;

    /**
     * One instance per activity; showSettingsFragment puts it in place of the slider.
     */
    private Fragment configurationFragment;
    private Fragment sliderFragment;
    private BroadcastReceiver internalReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_main);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        dimlyServiceIntent = new Intent(this, DimlyService.class);

        sliderFragment = new SliderFragment();
        configurationFragment = new ConfigurationFragment();
        // With readAgain false, each XML's defaults are written only on the first run, so values
        // the user has changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        PreferenceManager.setDefaultValues(this, R.xml.defaults, false);

        int launchCount = sharedPrefs.getInt("launch_count", 0);
        // 0.5.8 launch count value
        int preferencesLaunchCount = sharedPrefs.getInt("launch_count_v058", 0);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The stored count is incremented before it is saved, so the first launch records 1.
        launchCount++;
        editor.putInt("launch_count", launchCount).apply();
        Log.d(TAG, "Current version launch count: " + launchCount);
        // Adds the count kept under the older key, e.g. 5 stored here plus 2 there gives 7.
        int totalLaunchCount = launchCount + preferencesLaunchCount;
        Log.d(TAG, "Total launch count: " + totalLaunchCount);


        // Matches exact totals only, so the rate dialog appears on just those three launches and
        // not on the ones between.
        boolean askUserFeedback = totalLaunchCount == 7 || totalLaunchCount == 30 || totalLaunchCount == 60;
        // Ads need both nine or more launches and the pref_show_ads flag; a total of 8 shows none
        // whatever the flag says.
        boolean showAds = totalLaunchCount >= 9 && sharedPrefs.getBoolean("pref_show_ads", false);

        if (askUserFeedback) {
            showRateDialog();
        }

        if (showAds) {
            loadAd();
        } else {
            if (adView != null) {
                Log.d(TAG, "Removing adview");
                adView.setVisibility(View.GONE);
            }
        }

        // On recreation the fragment manager restores the slider fragment itself, and adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.content, sliderFragment).commit();
        }

        setupReceiver();
        checkPermissionsAndStartService();
    }

    private void checkPermissionsAndStartService() {
        boolean permitted = true;

        // Below API 23 the overlay permission is granted at install, so the service starts at
        // once; from 23 on it starts only when the permission is already held or onActivityResult
        // sees it.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                permitted = false;
                Log.d(TAG, "Need to request draw permission");
                requestDrawPermission();
            }
        }

        if (permitted) {
            startService(dimlyServiceIntent);
        }
    }

    @TargetApi(23)
    private void requestDrawPermission() {
        Intent drawPermissions = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        // Request code 99 is the value onActivityResult matches to know the settings screen has
        // returned.
        startActivityForResult(drawPermissions, 99);
    }

    @Override
    @TargetApi(23)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 99) {
            // The result code is ignored, and the permission is checked again directly.
            if (Settings.canDrawOverlays(this)) {
                Log.d(TAG, "Permission granted");
                startService(dimlyServiceIntent);
            } else {
                Log.d(TAG, "Permission denied");
                // The rationale dialog either asks again or closes the activity, so this loop ends
                // only on a grant or a cancel.
                showRationaleDialog();
            }
        }
    }

    private void setupReceiver() {
        internalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.dimly.FINISH")) {
                    Log.d(TAG, "Finish intent received");
                    finish();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.dimly.FINISH");
        // Paired with unregisterReceiver in onDestroy; both run once per activity instance.
        registerReceiver(internalReceiver, filter);
    }

    private void showSettingsFragment() {
        getFragmentManager().beginTransaction()
                .replace(R.id.content, configurationFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // Backstack has at least one entry, pop it
            Log.d(TAG, "popBackStack");
            getFragmentManager().popBackStack();
        } else {
            // Backstack is empty, go back regularly
            Log.d(TAG, "super.onBackPressed");
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        if (adView != null) {
            // The ad is paused before the superclass call and resumed after it, so it is idle
            // while the activity is not in front.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (adView != null) {
            adView.destroy();
        }
        // Relies on the registration in onCreate, because unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(internalReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void loadAd() {
        Log.d(TAG, "Loading ad");
        // The lookup and listener setup happen once; later calls only show the view and request a
        // new ad.
        if (adView == null) {
            adView = (AdView) findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d(TAG, "Ad failed to load, removing view");
                    adView.setVisibility(View.GONE);
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "Ad loaded");
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        }
        // Made visible before the request; the listener hides it again if loading fails.
        adView.setVisibility(View.VISIBLE);
        // The emulator and two device IDs from string resources are marked as test devices, so
        // those get test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice(getString(R.string.test_device_motog))
                .addTestDevice(getString(R.string.test_device_nexus4))
                .build();
        adView.loadAd(adRequest);
    }

    private void removeAd() {
        Log.d(TAG, "removeAd");
        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView.destroy();
        }
    }

    @Override
    public void updateBrightness(int progress) {
        // Sends the value as the caller computed it, e.g. slider position plus minimum from
        // SliderFragment, or thumb plus 255 from MaxBrightnessFragment.
        Intent updateIntent = new Intent("android.dimly.UPDATE");
        updateIntent.putExtra("progress", progress);
        sendBroadcast(updateIntent);
    }

    @Override
    public void updateBrightness(Integer progress, Boolean bluelightFilter) {
        Intent updateIntent = new Intent("android.dimly.UPDATE");
        // Each extra is added only when its argument is non-null, so the slider's switch can send
        // just the filter state by passing a null progress.
        if (progress != null) {
            updateIntent.putExtra("progress", progress.intValue());
        }
        if (bluelightFilter != null) {
            updateIntent.putExtra("pref_bluelight_filter", bluelightFilter.booleanValue());
        }
        sendBroadcast(updateIntent);
    }

    @Override
    public void showToast(String text) {
        // The toast is built once and reused afterwards, showing the text given.
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void onSettingsButtonPressed() {
        showSettingsFragment();
    }

    @Override
    public void onQuitButtonPressed() {
        // TURN_OFF is broadcast before finishing, so its receivers hear of it even though the
        // activity is closing.
        sendBroadcast(new Intent("android.dimly.TURN_OFF"));
        finish();
    }

    @Override
    public void onAdToggle(boolean enabled) {
        // Called when the ads setting changes, so ads follow that preference without a restart.
        if (enabled) {
            loadAd();
        } else {
            removeAd();
        }
    }

    private void showRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Permission required");
        builder.setMessage("Dimly cannot provide you with awesome dimming without the 'Draw over other apps' permission. Go to the permissions screen?");

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestDrawPermission();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling closes the activity, because the service is started only once the
                // permission is held.
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showWhatsnewDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_whatsnew_title);
        builder.setMessage(R.string.dialog_whatsnew_content);

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.dialog_rate_title));
        builder.setMessage(getString(R.string.dialog_rate_content));

        // Captured because inside the listener 'this' is the click listener, not the activity.
        final Activity activity = this;

        builder.setPositiveButton(getString(R.string.dialog_rate_button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Util.rateOnGooglePlay(activity);
            }
        });

        builder.setNeutralButton(getString(R.string.dialog_rate_button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
