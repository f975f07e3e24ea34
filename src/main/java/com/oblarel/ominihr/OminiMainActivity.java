/*
 * Shows the app's main screen by inflating its layout when the activity is created.
 */
package com.oblarel.ominihr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class OminiMainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate so AppCompat setup finishes before the view is inflated.
        setContentView(R.layout.activity_omini_main);
    }
}
