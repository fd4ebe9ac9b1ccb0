/*
 * Shows login and registration as two tabs of one ViewPager. The TabLayout takes its tab labels
 * from the adapter's page titles through setupWithViewPager.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.fragment.LoginFragment;
import com.syvetor.store.wooangoshtarkade.fragment.RegisterFragment;

/**
 * Hosts the login and register forms as two tabs. Either fragment sets RESULT_OK and finishes
 * this screen once the user is in.
 */
public class LoginRegisterActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar();
        getSupportActionBar().setTitle("ورود / ثبت نام");

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter asks for an item only when no fragment for that position is
                // already in the FragmentManager, so restored tabs are not built again.
                return position == 0 ? new LoginFragment() : new RegisterFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // These strings become the tab labels in the same order as getItem: login first,
                // then register.
                return position == 0 ? "ورود" : "ثبت نام";
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
