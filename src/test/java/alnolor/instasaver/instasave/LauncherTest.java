/*
 * Checks that launching through AppStart lands on MainActivity with a visible HistoryFragment; the
 * loop ORs every fragment's check, so any single visible history page passes.
 */
package alnolor.instasaver.instasave;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.HistoryFragment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherReachesMainScreenWithHistoryPage() {
        Activity main = AppStart.launch().get();
        assertTrue(main instanceof MainActivity);
        boolean historyShown = false;
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            historyShown |= fragment instanceof HistoryFragment && fragment.isVisible();
        }
        assertTrue(historyShown);
    }
}
