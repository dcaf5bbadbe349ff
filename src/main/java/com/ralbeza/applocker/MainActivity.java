package com.ralbeza.applocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralbeza.applocker.Service.AppLockerService;

/**
 * The launcher entry: starts AppLockerService and closes. It has no screen of its own.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, AppLockerService.class));
        finish();
    }
}
