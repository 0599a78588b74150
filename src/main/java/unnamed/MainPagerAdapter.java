/*
 * Serves pages and titles by index from two parallel lists held by reference; only the page list
 * sets the count.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The main screen's pages, each with its title.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;
    /**
     * Must hold at least as many entries as fragments, with entry i titling page i; otherwise
     * getPageTitle throws for the missing positions.
     */
    private final ArrayList<String> titles;

    public MainPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
