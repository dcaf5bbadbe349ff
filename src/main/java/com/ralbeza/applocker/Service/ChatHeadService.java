/*
 * Shows a full-screen password prompt as a window added through WindowManager over the app in
 * front. onCreate inflates the layout once and shows the icon of the app whose package
 * AppLockerService stored in UserPref. It also wires the Done and Quit buttons and builds the
 * window parameters, and each onStartCommand then adds that view. A correct password or the Quit
 * button stops the service, and onDestroy removes every added view, which takes down the prompt.
 */
package com.ralbeza.applocker.Service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbeza.applocker.R;
import com.ralbeza.applocker.Utils.CheckedItems;
import com.ralbeza.applocker.Utils.UserPref;

import java.util.ArrayList;
import java.util.List;

public class ChatHeadService extends Service {

    /**
     * Returning null means this service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private WindowManager windowManager;
    private LayoutInflater inflater;
    /**
     * Holds the views currently added to the window manager, so onDestroy can remove each one.
     */
    private List<View> chatHeads;
    private Window wind;

    EditText etPassword;
    Button btnDone;


    UserPref userPref;
    TextView txt_title, txt_text;
    DevicePolicyManager deviceManger;

    ComponentName compName;

    ImageView ivAppIcon;

    PackageManager pm;
    List<ApplicationInfo> allPackName;


    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);

        chatHeads = new ArrayList<View>();
        userPref = new UserPref(this);

        chatHead = inflater.inflate(R.layout.activity_password, null);
        etPassword = chatHead.findViewById(R.id.etPassword);
        // The package is read only once here, so the icon shows whichever package was stored
        // before this service instance was created.
        packageName = userPref.getServicePackName();


        ivAppIcon = chatHead.findViewById(R.id.ivAppIcon);
        pm = getPackageManager();
        // Scans installed apps for a process name matching packageName as a regex and shows that
        // app's icon; any exception, such as an icon that is not a BitmapDrawable, is ignored and
        // that app is skipped.
        List<ApplicationInfo> allpack = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        applicationInfo = new ArrayList<>();
        for (ApplicationInfo app : allpack) {
            try {

                if (app.processName.matches(packageName)) {
                    Bitmap bitmap = ((BitmapDrawable) pm.getApplicationIcon(app)).getBitmap();
                    ivAppIcon.setImageBitmap(bitmap);
                }

            } catch (Exception e) {
            }
        }


        // An empty field or a password different from the stored one shows an inline error;
        // getPassword returns null when none is stored, so equals is then false for any input. A
        // correct entry stops the service, and its onDestroy removes the prompt.
        chatHead.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = etPassword.getText().toString();
                if (etPassword.length() == 0) {
                    etPassword.setError("Please enter password");
                } else if (!password.equals(userPref.getPassword())) {
                    etPassword.setError("password is wrong");
                } else {
                    stopSelf();
                    etPassword.setText("");
                }

            }
        });


        // Sends the user to the home screen first and then stops the service, so the prompt
        // disappears with the locked app left behind the launcher.
        chatHead.findViewById(R.id.btnQuit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent startHomescreen = new Intent(Intent.ACTION_MAIN);
                startHomescreen.addCategory(Intent.CATEGORY_HOME);
                startHomescreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startHomescreen.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startHomescreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startHomescreen);

                stopSelf();
            }
        });

        // The window covers the whole screen as a TYPE_PHONE overlay drawn above other apps; flags
        // of 0 leave it focusable and touchable so the password field can take input.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                0,
                PixelFormat.TRANSLUCENT);


    }

    int finishVal = 0;
    String packageName = null;
    ArrayList<CheckedItems> applicationInfo = null;

    String packName = null;
    boolean firstCall = false;
    View chatHead = null;
    WindowManager.LayoutParams params;
    String password;

    @SuppressLint("LongLogTag")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command adds the prepared prompt view and returns the default start mode of
        // Service.
        addChatHead(chatHead, params);
        return super.onStartCommand(intent, flags, startId);

    }


    /**
     * The view is recorded before it is added, so onDestroy can find and remove it later.
     */
    public void addChatHead(View chatHead, WindowManager.LayoutParams params) {

        chatHeads.add(chatHead);
        windowManager.addView(chatHead, params);
    }

    @SuppressLint("LongLogTag")
    public void removeChatHead(View chatHead) {

        chatHeads.remove(chatHead);
        windowManager.removeView(chatHead);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Iterate over a copy, since removeChatHead modifies the list.
        for (View v : new ArrayList<View>(chatHeads)) {
            removeChatHead(v);
        }
    }

    String mat;
    ActivityManager am;


    protected PowerManager.WakeLock mWakeLock;


}
