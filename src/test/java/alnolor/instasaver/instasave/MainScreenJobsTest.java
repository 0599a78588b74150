/*
 * Exercises the main screen's jobs besides saving posts: the rate dialog and its launch-count
 * rule, the rate dialog or ad on return from home, the back button's exit dialog, the low-storage
 * warning, the how-to screen, the frequently visited accounts and the banners. Dialogs are found
 * by a view id they contain with dialogWith, and pressed through click and positive, each of which
 * idles the main looper for two seconds so posted work runs. Home is simulated by the system
 * dialog-close broadcast with reason homekey before the screen stops, which the rate, ad and
 * banner checks need, since a plain stop and restart shows none of them. Started screens are read
 * with nextStarted, which consumes the record.
 */
package alnolor.instasaver.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zjsoft.baseadlib.AdSdk;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import alnolor.instasaver.instasave.activity.FrequentlyVisitedActivity;
import alnolor.instasaver.instasave.activity.HowToActivity;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.util.FitPrefs;
import alnolor.instasaver.instasave.util.RateManager;
import alnolor.instasaver.instasave.util.RatePrefs;
import alnolor.instasaver.instasave.util.RateTrigger;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.vo.AlbumVo;
import alnolor.instasaver.instasave.vo.User;
import net.tsz.afinal.FinalDb;
import site.SiteServer;
import unnamed.HistoryRepository;
import unnamed.RateCallback;

/** The main screen's other jobs: rate, resume-time rate and ad, back, low storage, how-to, frequently visited, banners. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * The store link expected from the how-to button and the photo-app menu item whenever they do
     * not open the accounts list.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.instagram.android";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The showing dialog that holds the view id, or null. */
    private static Dialog dialogWith(int id) {
        // Only dialogs that are still showing count, so a closed rate dialog is not found again;
        // the first match in show order wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        return null;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static void positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Home pressed: the system closes its dialogs with reason "homekey", then the screen stops. */
    private static void home(ActivityController<? extends Activity> c) {
        c.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        c.pause().stop();
    }

    private static void comeBack(ActivityController<? extends Activity> c) {
        c.restart().resume();
        idle();
    }

    private static String nextStarted() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An explicit Intent is reported by class name, a link Intent by its data string, and
        // nothing started as null; reading consumes the entry, so each call sees the next one.
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString();
    }

    @Test
    public void fifthLaunchShowsRateDialogAndFiveStarsOpenStorePage() {
        // A stored count of 4 makes this launch the fifth.
        new RatePrefs(RuntimeEnvironment.getApplication()).setRateCount(4);
        Activity main = AppStart.launch().get();
        Dialog rate = dialogWith(R.id.rate_star_1);
        assertNotNull(rate);
        View submit = rate.findViewById(R.id.rate_btn_positive);
        // Submit stays disabled until a star is chosen.
        assertFalse(submit.isEnabled());
        click(rate, R.id.rate_star_5);
        assertTrue(submit.isEnabled());
        // Five stars lead to a second dialog, whose positive button opens the store page for this
        // app's own package.
        click(rate, R.id.rate_btn_positive);
        click(dialogWith(R.id.rate_btn_positive), R.id.rate_btn_positive);
        assertEquals("market://details?id=" + main.getPackageName(), nextStarted());
        // After the rating, the stored count reads 100.
        assertEquals(100, new RatePrefs(main).getRateCount());
    }

    /** Records which RateCallback method was called. */
    private static class Answers implements RateCallback {
        /**
         * The answers in call order, compared as a whole list below.
         */
        final List<String> got = new ArrayList<>();
        public void onClose() { got.add("close"); }
        public void onRate() { got.add("rate"); }
        public void onFeedback() { got.add("feedback"); }
        public void onEmptyFeedback() { got.add("empty"); }
    }

    /** Shows the rate dialog, taps the star of the given id and submits; returns the next dialog. */
    private static Dialog rateWith(Context context, int starId, Answers answers) {
        // Shows the dialog directly, without the launch count; after submit the first dialog must
        // be gone, and the latest dialog is the follow-up one.
        RateManager.getInstance().showRate(context, false, answers);
        Dialog rate = dialogWith(R.id.rate_star_1);
        click(rate, starId);
        click(rate, R.id.rate_btn_positive);
        assertFalse(rate.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateRules() {
        Activity host = Robolectric.buildActivity(HowToActivity.class).setup().get();
        // launches 5 and 10 show the dialog; the count stops at 11
        RatePrefs prefs = new RatePrefs(host);
        List<Integer> shownAt = new ArrayList<>();
        // Each maybeShowRate call counts one launch.
        for (int launch = 1; launch <= 13; launch++) {
            if (new RateTrigger().maybeShowRate(host)) shownAt.add(launch);
        }
        assertEquals(List.of(5, 10), shownAt);
        assertEquals(11, prefs.getRateCount());

        // one to four stars lead to feedback: a reason gives onFeedback, none onEmptyFeedback;
        // five stars lead to the like dialog; the negative buttons give onClose
        Answers answers = new Answers();
        // Two stars with a reason ticked give feedback; four stars sent with nothing ticked give
        // empty; the negative button on the feedback, like and rate dialogs gives close each time,
        // five entries in all.
        Dialog feedback = rateWith(host, R.id.rate_star_2, answers);
        ((CheckBox) feedback.findViewById(R.id.cb_bad_design)).setChecked(true);
        click(feedback, R.id.rate_btn_send);
        click(rateWith(host, R.id.rate_star_4, answers), R.id.rate_btn_send);
        click(rateWith(host, R.id.rate_star_4, answers), R.id.rate_btn_negative);
        click(rateWith(host, R.id.rate_star_5, answers), R.id.rate_btn_negative);
        RateManager.getInstance().showRate(host, false, answers);
        click(dialogWith(R.id.rate_star_1), R.id.rate_btn_negative);
        assertEquals(List.of("feedback", "empty", "close", "close", "close"), answers.got);

        // right to left the first star id is five stars
        Configuration rtl = new Configuration(host.getResources().getConfiguration());
        rtl.setLocale(new Locale("ar"));
        // The wrapper puts the app theme on the Arabic configuration, so the dialog inflates with
        // the app's own styles.
        Context arabic = new ContextThemeWrapper(host.createConfigurationContext(rtl), R.style.AppTheme);
        assertNotNull(rateWith(arabic, R.id.rate_star_1, answers).findViewById(R.id.rate_btn_positive));
        click(ShadowDialog.getLatestDialog(), R.id.rate_btn_positive);
        // The positive button of the follow-up dialog reports rate as the sixth entry.
        assertEquals("rate", answers.got.get(5));
        // In left-to-right order the same star id is one star, so the feedback dialog with its
        // send button follows.
        assertNotNull(rateWith(host, R.id.rate_star_1, answers).findViewById(R.id.rate_btn_send));
    }

    @Test
    public void homeThenBackShowsRateDialogThenAd() {
        ActivityController<? extends Activity> c = AppStart.launch();
        Activity main = c.get();
        // The rate flag is unset, the last full-ad time is 0 and the AppState flags are cleared,
        // so nothing left over from an earlier test or launch decides what shows.
        User.getInstance(main).setFirstDownloadRateUs(false);
        User.getInstance(main).setLastShowFullAdTime(0);
        AppState.pendingAd = AppState.pendingRate = AppState.stopped = false;
        // A stop and restart without the home broadcast must show nothing.
        c.pause().stop();
        comeBack(c);
        assertNull(dialogWith(R.id.rate_star_1));

        home(c);
        comeBack(c);
        Dialog rate = dialogWith(R.id.rate_star_1);
        assertTrue(((TextView) rate.findViewById(R.id.rate_title)).getText().toString().startsWith(main.getString(R.string.rate_review_title)));
        click(rate, R.id.rate_btn_negative);
        // Declining sets firstDownloadRateUs, and with it set the next return from home shows no
        // rate dialog but records an ad show call.
        assertTrue(User.getInstance(main).isFirstDownloadRateUs());

        AdSdk.calls.clear();
        home(c);
        comeBack(c);
        assertNull(dialogWith(R.id.rate_star_1));
        assertTrue(AdSdk.calls.contains("show event"));
    }

    @Test
    public void backShowsExitDialogWithAdThenMovesTaskToBack() {
        Activity main = AppStart.launch().get();
        // A new user gets the exit dialog, and showing it logs an exit ad view.
        User.getInstance(main).setNewUser(true);
        AdSdk.calls.clear();
        main.onBackPressed();
        assertTrue(AdSdk.calls.contains("view exit"));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("Are you sure?", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        // Confirming clears the new-user flag and moves the task to the back without finishing the
        // screen.
        positive(exit);
        assertFalse(User.getInstance(main).isNewUser());
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backRules() {
        ActivityController<? extends Activity> c = AppStart.launch();
        Activity main = c.get();
        // exit ad off: no dialog, straight to the back
        AppStart.setRemote(main, "{\"enable_exit_app_ad\":\"0\"}");
        Dialog before = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        // The same dialog object as before means no new one was shown.
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        // before API 26 the screen is torn down and finishes
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static that other tests read, so it is set by reflection and restored in
        // finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            main.onBackPressed();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(main.isFinishing());
        // The static mainVisible flag must be cleared by the teardown.
        assertFalse(BaseMainActivity.mainVisible);
    }

    @Test
    public void lowStorageWarnsUnderTenMegabytes() {
        // Robolectric's ShadowStatFs uses 4096-byte blocks, so 2560 free blocks are exactly
        // 10485760 bytes, 10 MB, and no warning shows; 2559 blocks are 10481664 bytes, just under,
        // which the message states as 9 MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 2560, 2560);
        ActivityController<? extends Activity> c = AppStart.launch();
        String warning = "Only 9 MB of storage is free";
        assertNull(dialogWith(android.R.id.message));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 2559, 2559);
        // Recreating reruns the start-up storage check with the lower figure.
        c.recreate();
        idle();
        Dialog d = dialogWith(android.R.id.message);
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith(warning));
    }

    /** A new short link is copied and the screen comes back: its dialog's button opens the how-to screen. */
    private static void shortLinkDialogOpensHowTo(ActivityController<? extends Activity> c) {
        // The nanoTime suffix makes each call copy a link not seen before.
        AppStart.copy("http://short.example/" + System.nanoTime());
        c.pause().resume();
        idle();
        positive(ShadowDialog.getLatestDialog());
        assertEquals(HowToActivity.class.getName(), nextStarted());
    }

    @Test
    public void howToOpensFromMenuAndInvalidLinkDialogs() {
        ActivityController<? extends Activity> c = AppStart.launch();
        Activity main = c.get();
        // Both the menu item and the permission button open the how-to screen.
        shadowOf(main).clickMenuItem(R.id.menu_download_way);
        assertEquals(HowToActivity.class.getName(), nextStarted());
        main.findViewById(R.id.permission_btn).performClick();
        assertEquals(HowToActivity.class.getName(), nextStarted());

        // a short link: its dialog's button opens the how-to screen, which asks nothing again
        shortLinkDialogOpensHowTo(c);
        Dialog shortLink = ShadowDialog.getLatestDialog();
        // Opening the how-to screen right after must not show the same link's dialog again, so the
        // latest dialog is still the earlier one.
        ActivityController<HowToActivity> h = Robolectric.buildActivity(HowToActivity.class).setup();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() == shortLink);

        // one copied while the how-to screen is open has its own dialog
        shortLinkDialogOpensHowTo(h);
        Activity howTo = h.get();
        assertEquals("How to save posts from the photo app", ((TextView) howTo.findViewById(R.id.text)).getText().toString());
        // No photo app is installed in this test, so the button opens the store page.
        howTo.findViewById(R.id.open_app_button).performClick();
        assertEquals(STORE, nextStarted());
        Toolbar bar = howTo.findViewById(R.id.toolBar);
        // The toolbar's ImageButton is its navigation button, and clicking it must finish the
        // screen.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue(howTo.isFinishing());
    }

    @Test
    public void frequentlyVisitedOpensWithTwoAccounts() throws Exception {
        SiteServer site = new SiteServer(Paths.get("stubs/site/posts.txt"));
        String prefix = AppStart.pointAt(site);
        try {
            ActivityController<? extends Activity> c = AppStart.launch();
            Activity main = c.get();
            // Remote settings that name the site prefix as a supported host and turn the accounts
            // list on.
            String on = "{\"support_instagram\":\"[\\\"" + prefix + "\\\"]\",\"is_enable_frequently_visited\":\"1\"}";
            AppStart.setRemote(main, on);
            // the posts' media are on the phone already, so no file download runs: this host
            // shares FileDownloader's snapshot receiver process-wide, and only the first test in a
            // run that downloads gets it
            for (String media : new String[]{"pier.jpg", "waves.jpg", "trail1.jpg", "trail2.jpg", "trail3.jpg"}) {
                new File(ShareHelper.getImageFilePath(main, prefix + "/media/" + media)).createNewFile();
                new File(ShareHelper.getVideoFilePath(main, prefix + "/media/" + media.replace("jpg", "mp4"))).createNewFile();
            }
            String[] posts = {"/p/BPier00001/", "/p/BWaves0002/", "/p/BTrail0003/"};
            for (int n = 0; n < posts.length; n++) {
                AppStart.copy(prefix + posts[n]);
                c.pause().resume();
                // Pier and waves share one account and trail adds a second; only with two accounts
                // does the menu item open the list instead of the store page.
                int saved = n + 1, albums = n < 2 ? 1 : 2;
                SavePostTest.waitFor(() -> HistoryRepository.getInstance().getHistoryPage(main, 8, 0).size() == saved
                        && HistoryRepository.getInstance().getFrequentlyVisited(main).size() == albums);
                shadowOf(main).clickMenuItem(R.id.menu_instagram);
                assertEquals(n < 2 ? STORE : FrequentlyVisitedActivity.class.getName(), nextStarted());
            }
            // the remote switch off: the store page again
            AppStart.setRemote(main, "{}");
            shadowOf(main).clickMenuItem(R.id.menu_instagram);
            assertEquals(STORE, nextStarted());

            // at start the albums are filled again from the downloaded history, once
            FinalDb.create(main, "frequently_visited.db", false).deleteByWhere(AlbumVo.class, "1 = 1");
            FitPrefs.putBoolean(main, FitPrefs.NEED_INIT_FREQUENTLY_VISIT_DB, true);
            HistoryRepository.getInstance().refreshFrequentlyVisited(main);
            HistoryRepository.getInstance().refreshFrequentlyVisited(main);

            // With the photo app's package installed, a row opens the account inside that app.
            PackageInfo app = new PackageInfo();
            app.packageName = "com.instagram.android";
            shadowOf(main.getPackageManager()).installPackage(app);
            Activity list = Robolectric.buildActivity(FrequentlyVisitedActivity.class).setup().visible().get();
            RecyclerView rows = list.findViewById(R.id.album_recycler_view);
            assertEquals(2, rows.getAdapter().getItemCount());
            View first = rows.getChildAt(0);
            // The failure message is the row's own description, in case it is not a ViewGroup.
            assertTrue(first.toString(), first instanceof ViewGroup);
            // Trail's account comes first.
            assertEquals("Hill Runner", ((TextView) ((ViewGroup) first).getChildAt(1)).getText().toString());
            first.performClick();
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("https://www.instagram.com/hill_runner", open.getDataString());
            assertEquals("com.instagram.android", open.getPackage());
        } finally {
            // Stopped in finally, because this test starts its own site.
            site.stop();
        }
    }

    @Test
    public void bannersShowOnceAfterHomeAndCloseForGood() {
        ActivityController<? extends Activity> c = AppStart.launch();
        Activity main = c.get();
        // Set so that the rate dialog does not show on the return from home.
        User.getInstance(main).setFirstDownloadRateUs(true);
        View top = main.findViewById(R.id.top_banner), bottom = main.findViewById(R.id.bottom_banner);
        // A plain pause and resume leaves the top banner hidden; only a return from home shows it.
        c.pause().resume();
        assertEquals(View.GONE, top.getVisibility());
        home(c);
        comeBack(c);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // Closing hides the bottom banner and turns off the tooltip pref, so the next return from
        // home keeps the top banner hidden too.
        main.findViewById(R.id.close_banner).performClick();
        assertEquals(View.GONE, bottom.getVisibility());
        assertFalse(FitPrefs.canShowInstagramTooltip(main));
        home(c);
        comeBack(c);
        assertEquals(View.GONE, top.getVisibility());
    }
}
