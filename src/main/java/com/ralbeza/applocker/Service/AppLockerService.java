/*
 * Watches which app is in the foreground on a fixed-rate timer and starts the password overlay
 * service, ChatHeadService, when that app is in the locked list kept in UserPref. On each tick the
 * task reloads the locked list, which is a JSON string array, and a stored int from preferences,
 * so changes saved elsewhere take effect on the next tick. On versions after Lollipop the
 * foreground app comes from usage statistics, and on older versions from the running-process list.
 * The fields launchFirst and lockedApp keep state across ticks so the overlay starts once per
 * visit, and launchFirstTest counts misses to clear that state. Destroying the service cancels the
 * timer and sends a broadcast with a fixed action string.
 */
package com.ralbeza.applocker.Service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;

import com.ralbeza.applocker.Utils.UserPref;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class AppLockerService extends Service {

    private static final int INTERVAL = 3 * 1000;
    private static Timer timer;
    private static TimerTask task;
    private static CountDownTimer countDownTimer;
    private static String serviceVal = null;
    private static boolean stopTask = false;
    private static final String YOUR_APP_PACKAGE_NAME = "YOUR_APP_PACKAGE_NAME";
    public static int launchFirstTest = 0;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Creates the preferences wrapper and the Timer that onStartCommand schedules on and onDestroy
     * cancels, so this has to run before either of them, which the Service lifecycle ensures.
     */
    @Override
    public void onCreate() {
        userPref = new UserPref(this);
        pm = getPackageManager();
        timer = new Timer();
        lockOnArrayList = new ArrayList<String>();
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Finds the foreground process that is not hosting a running service.
     *
     * @return Process info or null if not found.
     */
    private ActivityManager.RunningAppProcessInfo getForegroundApp() {
        ActivityManager.RunningAppProcessInfo result = null;
        // The ActivityManager is fetched on first use and cached in mActivityManager, which
        // isRunningService shares, and the first foreground process in the list order wins.
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        }
        List<ActivityManager.RunningAppProcessInfo> l = mActivityManager.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = i.next();
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    !isRunningService(info.processName)) {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * Returns true when any running service (up to 9999 are queried) runs in a process with
     * exactly this name; null or empty names return false without querying.
     */
    private boolean isRunningService(String processname) {
        if (processname == null || processname.isEmpty()) {
            return false;
        }
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        }
        List<ActivityManager.RunningServiceInfo> l = mActivityManager.getRunningServices(9999);
        Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningServiceInfo service = i.next();
            if (service.process.equals(processname)) {
                return true;
            }
        }
        return false;
    }

    UserPref userPref;
    PackageManager pm;
    String listItem = "hi";
    int stId;
    Context context;
    int flg;
    /**
     * Holds the locked package patterns, replaced on each tick from the stored JSON; Gson yields
     * null for an empty string, which is the stored default.
     */
    ArrayList<String> lockOnArrayList = null;
    int killProcessValue = 0;
    String ownPackageName = "com.ralbeza.applocker";
    int listSize = 0;
    int pcVal = 0;
    String lockedApp = null;
    /**
     * Cleared only when the current app matches none of the locked entries.
     */
    boolean launchFirst = false;
    Intent intent1;

    ActivityManager mActivityManager = null;

    /**
     * Schedules the polling task on the shared timer to run first after 900 ms and then every 1300
     * ms, and keeps the latest task in the static field so onDestroy can cancel it.
     */
    public int onStartCommand(final Intent intent, int flags, int startId) {

        timer.scheduleAtFixedRate(task = new TimerTask() {
            @SuppressLint("LongLogTag")
            public void run() {

                // Polling does nothing unless the stored radio value is 1, which is also the
                // default when no value was ever saved.
                if (userPref.getRadioButtonValue() == 1) {
                    Gson gson = new Gson();
                    lockOnArrayList = gson.fromJson(userPref.getPackData(), new TypeToken<List<String>>() {
                    }.getType());
                    killProcessValue = userPref.getValue();

                    String currentApp = "NULL";

                    // On versions above Lollipop, takes the package with the latest last-used time
                    // among daily usage stats from the past 1,000,000 ms (about 16.7 minutes); if
                    // the query returns nothing, currentApp stays "NULL".
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                        long time = System.currentTimeMillis();
                        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
                        if (appList != null && appList.size() > 0) {
                            // Keys are last-used times, so two stats with the same time keep only
                            // the one put later; with A at 100 and B at 250, lastKey is 250 and B
                            // is chosen.
                            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                            for (UsageStats usageStats : appList) {
                                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                            }
                            if (mySortedMap != null && !mySortedMap.isEmpty()) {
                                currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                            }
                        }
                    } else {
                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        // Takes the first running process as the foreground one.

                        currentApp = am.getRunningAppProcesses().get(0).processName;

                    }

                    // matches treats ownPackageName and list entries as regular expressions, so
                    // each dot matches any character.
                    if (!currentApp.matches(ownPackageName)) {
                        // With no stored list this is null and no locked-app check runs.
                        if (lockOnArrayList != null) {

                            // Every entry is tested, but once a match sets launchFirst and
                            // lockedApp, later matches for the same app skip the start.
                            for (int j = 0; j < lockOnArrayList.size(); j++) {
                                if (currentApp.matches(lockOnArrayList.get(j))) {
                                    // launchFirst makes the overlay start once per visit to a
                                    // locked app, not on every tick; lockedApp holds that app,
                                    // so a switch to another locked app starts it again.
                                    if (!launchFirst || !currentApp.equals(lockedApp)) {
                                        launchFirst = true;
                                        lockedApp = currentApp;

                                        // The package is stored before the overlay starts because
                                        // ChatHeadService reads it in onCreate to choose the icon
                                        // it shows.
                                        userPref.setServicePackName(currentApp);
                                        startService(new Intent(getApplicationContext(), ChatHeadService.class));

                                    }
                                }
                            }

                            if (!currentApp.matches(ownPackageName)) {
                                launchFirstTest = 0;
                                // Counts entries that do not match; only when every entry misses
                                // does the count reach the list size. For example, with three
                                // entries and no match the count hits 3 on the last pass and
                                // launchFirst is cleared, so the next visit to a locked app starts
                                // the overlay again; if one entry matches, the count stops at 2
                                // and nothing resets.
                                for (int k = 0; k < lockOnArrayList.size(); k++) {
                                    if (!currentApp.matches(lockOnArrayList.get(k))) {
                                        launchFirstTest++;
                                    }
                                    if (launchFirstTest == lockOnArrayList.size())

                                    {
                                        launchFirst = false;
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }, 900, 1300);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Acts only when the stored value is 1: it resets it to 0 and starts the home screen, and
     * FLAG_ACTIVITY_NEW_TASK is what allows starting an activity from a service context.
     */
    public void clearTask() {
        if (userPref.getValue() == 1) {
            userPref.setValue(0);
            Intent startHomescreen = new Intent(Intent.ACTION_MAIN);
            startHomescreen.addCategory(Intent.CATEGORY_HOME);
            startHomescreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startHomescreen.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startHomescreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startHomescreen);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer and its task stops polling; the broadcast lets any receiver
        // registered for that action react to the service stopping.
        timer.cancel();
        timer.purge();
        task.cancel();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        Intent broadcastIntent = new Intent("com.ralbeza.applock.service");
        sendBroadcast(broadcastIntent);
        super.onDestroy();
    }
}
