/*
 * Shows the date calculator screen by inflating its layout; the activity keeps no state or
 * listeners of its own.
 */
package com.prinovio.eslahiapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ActivityDateCalculator extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_date_calculator);
    }
}
