/*
 * Supplies two pager tabs: an identity card fragment at position 0, and a transport ticket
 * fragment at position 1 that receives the MainNavigator. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
 * lets only the visible tab reach the resumed state, while the others stop at started.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.background.MainNavigator;
import ui.cards.IdentityCardFragment;
import ui.cards.TransportTicketFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {
    MainNavigator navigator;

    public TabPagerAdapter(FragmentManager fm, MainNavigator nav) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.navigator = nav;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
        case 0:
            return new IdentityCardFragment();

        case 1:
            return new TransportTicketFragment(navigator);
        }

        // Reached for any position other than 0 or 1.
        return null;
    }

    @Override
    public int getCount() {
        // Must equal the number of positions handled in getItem.
        return 2;
    }
}
