package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over a fixed list of pages. It keeps the legacy behaviour of calling
 * setUserVisibleHint on page changes, which MediaPageFragment uses to know whether its video may
 * play.
 */
public class MultiPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;

    public MultiPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }
}
