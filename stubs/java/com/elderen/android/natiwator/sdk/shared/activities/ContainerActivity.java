// Stand-in for the maker's SDK: a screen hosting the one fragment named by the extra "fragmentClasses".
package com.elderen.android.natiwator.sdk.shared.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.fragments.OrmFragment;

/** Its values (every extra) stay readable by the fragment through getParentValue. */
public class ContainerActivity extends OrmActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_activity_container);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Fragment fragment = getFragment();
        if (fragment == null) {
            String fragmentClass = getValue("fragmentClasses");
            fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        }

        String title = getValue("title");
        if (title == null && fragment instanceof OrmFragment) title = ((OrmFragment) fragment).getTitle();
        if (title != null) getSupportActionBar().setTitle(title);
    }

    private Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The fragment uses the back press first (groups, search, selection); else the screen closes. */
    @Override
    public void handleBackPressed() {
        Fragment fragment = getFragment();
        if (fragment instanceof OrmFragment && ((OrmFragment) fragment).onBackPressed()) return;
        setResult(RESULT_CANCELED);
        finish();
    }
}
