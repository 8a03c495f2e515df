package com.elderen.android.tsd.shared.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.tsd.R;

/**
 * The hub that the account start opens: one entry for each screen that nothing else opens.
 */
public class MainActivity extends OrmActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar_1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
    }
}
