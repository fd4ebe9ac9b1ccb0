/*
 * Sets up the toolbar and places the notifications list fragment in content_frame, passing it the
 * current user id under "userid".
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.fragment.NotificationsListFragment;

/**
 * Hosts the notifications log of the logged-in user (user id 0 when logged out).
 */
public class NotificationsActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar();
        getSupportActionBar().setTitle("پیام‌ها");

        // After recreation the FragmentManager restores the fragment by itself, so adding it again
        // would stack a second list.
        if (savedInstanceState == null) {
            NotificationsListFragment fragment = new NotificationsListFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("userid", mAppContainer.getUserSession().getUserId());
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }
}
