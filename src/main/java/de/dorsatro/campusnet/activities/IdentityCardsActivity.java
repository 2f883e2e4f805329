/*
 * Shows two tabs, the student identity card and the transport card, over a ViewPager whose pages
 * come from TabPagerAdapter, and keeps the tab selection and the current page in step in both
 * directions. As a MainNavigator, it lets resetToFirstPage move the pager back to page 0. The
 * adapter is given this activity when it is created.
 */
package de.dorsatro.campusnet.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.adapter.TabPagerAdapter;
import app.background.MainNavigator;

import com.google.android.material.tabs.TabLayout;

import de.dorsatro.campusnet.tuda.R;

public class IdentityCardsActivity
    extends AppCompatActivity
    implements MainNavigator
{
    /**
     * Set in onCreate; used by resetToFirstPage and the tab listener.
     */
    ViewPager viewPager;

    @Override
    public void resetToFirstPage() {
        // Page 0 matches the first tab, the identity card.
        viewPager.setCurrentItem(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity_card);//Get Layout
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar_with_tab));//Set Toolbar as Actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.student_identity_card_short));//Set 1. tab
        tabLayout.addTab(tabLayout.newTab().setText(R.string.student_transport_card));//Set 2. tab
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager)findViewById(R.id.view_pager);
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), this);

        viewPager.setAdapter(adapter);
        // TabLayoutOnPageChangeListener moves the tab selection when the page changes, and onTabSelected below
        // does the reverse. Tab order must therefore match the adapter's page order.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        //Listener for Tabchange or touch
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Uses the selected position to pick the page, so tab index n shows page n.
                viewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; all items return true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
