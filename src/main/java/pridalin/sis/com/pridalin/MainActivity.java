/*
 * Splash entry screen. When storage write permission is already granted, it removes temporary
 * files and clears Glide's caches, then decides when to open ConnectActivity. From Android M on,
 * it first walks the user through the fine location permission and the device location switch with
 * dialogs. Those dialogs lead back to scheduling the launch, either directly, from a button, or
 * from onResume after the user returns from location settings, which isLocationChecked marks. The
 * launch delay is 3000 ms on the first run and 1000 ms afterwards, and the screen finishes once
 * ConnectActivity starts.
 */
package pridalin.sis.com.pridalin;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import pridalin.sis.com.pridalin.util.FileUtil;
import pridalin.sis.com.pridalin.util.Util;

public class MainActivity extends AppCompatActivity {

    /**
     * Set when the user is sent to location settings; onResume consumes it to schedule the launch
     * on return.
     */
    boolean isLocationChecked = false;
    private static final int LOCATION_REQUEST = 100;

    /**
     * The memory cache is cleared here on the main thread; the disk cache is cleared on a new
     * thread, since Glide requires clearDiskCache to run off the main thread.
     */
    private void clearCaches() {
        Glide.get(this).clearMemory();
        new Thread(new ClearCache(this)).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Cleanup runs only when storage write permission is already granted; that permission is
        // never requested here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            FileUtil.cleanUpTmps();
            clearCaches();
        }

        // Below M, permissions are granted at install, so there is no location prompt and the
        // launch is scheduled at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocationPermission();
        } else {
            scheduleSplashScreen();
        }
    }


    /**
     * Posts the launch to a Handler on the current thread's looper; the delay comes from
     * getSplashScreenDuration, which also clears the first-launch flag.
     */
    private void scheduleSplashScreen() {
        int splashScreenDuration = getSplashScreenDuration();
        new Handler().postDelayed(() -> {
            startActivity(new Intent(MainActivity.this, ConnectActivity.class));
            finish();
        }, splashScreenDuration);
    }

    /**
     * Without the permission, it either explains first, when the platform says a rationale should
     * be shown, or requests it directly; the answer arrives in onRequestPermissionsResult. With
     * the permission, the launch is scheduled if location is on; otherwise the user is asked to
     * turn it on.
     */
    public void checkLocationPermission() {
        if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle("Allow Lenscout to access this device's location?")
                        .setCancelable(false)
                        .setMessage("Require Allow: this allows the app to scan for your Lenscout." +
                                "No user data is collected")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        LOCATION_REQUEST);
                            }
                        })
                        .create()
                        .show();

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_REQUEST);
            }

        } else {
            if (Util.isLocnEnabled(this)) {

                scheduleSplashScreen();
            } else {
                askLocationEnable();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("@@@@@", "onRequestPermissionsResult: requestCode" + requestCode);
        switch (requestCode) {

            case LOCATION_REQUEST: {

                // An empty grantResults array, as happens when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Log.e("QQQQQQ", "onRequestPermissionsResult: ");
                        if (!Util.isLocnEnabled(this)) {
                            askLocationEnable();
                        } else {
                            scheduleSplashScreen();
                        }
                    }
                } else {
                    // After a denial, a true rationale flag means the user can still be asked, so
                    // the suggestion dialog offers another try. False typically means the user
                    // chose not to be asked again, so an explanation is shown and the launch goes
                    // ahead without location.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Log.e("@@@@@", "onRequestPermissionsResult: shouldShowRequestPermissionRationale");
                        showPermissionSuggestion();

                    } else {
                        Log.e("@@@@@", "onRequestPermissionsResult: shouldShowRequestPermissionRationale else");
                        new AlertDialog.Builder(this)
                                .setTitle("Location Accesss Not Granted")
                                .setCancelable(false)
                                .setMessage("May be we are not able to get wifi name so it will show unknown SSID, " +
                                        "You may grant location permission from application setting of the device")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        scheduleSplashScreen();
                                    }
                                })
                                .create()
                                .show();

                    }

                }
            }
        }
    }


    /**
     * Settings opens the location source settings and sets isLocationChecked so onResume continues
     * on return; Cancel leads to showSuggestion. The dialog cannot be cancelled, so one of the two
     * buttons must be chosen.
     */
    private void askLocationEnable() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("GPS settings");
        alertDialog.setCancelable(false);
        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                isLocationChecked = true;
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                dialog.cancel();

            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("WWWWWW", "onClick:Cancel askLocationEnable");
                        showSuggestion();
                        dialog.cancel();
                    }
                });
        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * A second prompt to enable location: Ok continues to the launch without it, and Settings acts
     * like the Settings button in askLocationEnable.
     */
    private void showSuggestion() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("GPS settings");
        alertDialog.setCancelable(false);
        // Setting Dialog Message
        alertDialog.setMessage("If you will not enable gps location then you are not able to see the name of lenscout device during connection.");

        // On pressing Ok button
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                scheduleSplashScreen();
                dialog.cancel();

            }
        });

        // On pressing Settings button
        alertDialog.setNegativeButton("Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isLocationChecked = true;
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
        // Showing Alert Message
        alertDialog.show();

    }

    /**
     * Allow runs checkLocationPermission again, which may request the permission once more; Deny
     * continues to the launch without it.
     */
    private void showPermissionSuggestion() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("Allow Lenscout to access this device's location?");
        alertDialog.setCancelable(false);
        // Setting Dialog Message
        alertDialog.setMessage("Require Allow: this allows the app to scan for your Lenscout." +
                "No user data is collected.");

        // On pressing Allow button
        alertDialog.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                checkLocationPermission();

            }
        });

        // On pressing Deny button
        alertDialog.setNegativeButton("Deny",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("WWWWWW", "onClick:Cancel showPermissionSuggestion");
                        scheduleSplashScreen();
                        dialog.cancel();
                    }
                });
        // Showing Alert Message
        alertDialog.show();

    }



    /*
     * Continues to the splash screen when returning from the location settings menu
     * */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("QQQQQQ", "onResume: ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isLocationChecked) {
                // Cleared so a later resume does not schedule another launch.
                isLocationChecked = false;
                scheduleSplashScreen();
            }
        }
    }

    /**
     * Reads pref_first_launch from my_pref, defaulting to true; the first call stores false and
     * returns 3000 ms, and later calls return 1000 ms.
     */
    private int getSplashScreenDuration() {
        SharedPreferences prefs = getSharedPreferences("my_pref", MODE_PRIVATE);
        if (prefs.getBoolean("pref_first_launch", true)) {
            prefs.edit().putBoolean("pref_first_launch", false).apply();
            return 3000;
        } else {
            return 1000;
        }
    }


    /**
     * Clears Glide's disk cache on whatever thread runs it; clearCaches runs it on a new
     * background thread.
     */
    class ClearCache implements Runnable {
        final MainActivity mainActivity;

        ClearCache(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public void run() {
            Glide.get(this.mainActivity).clearDiskCache();
        }
    }
}
