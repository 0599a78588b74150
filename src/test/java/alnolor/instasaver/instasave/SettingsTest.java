/*
 * Drives the settings screen under Robolectric: it opens SettingActivity, finds rows in its list
 * by title resource, taps them through the list's item click, then checks the saved preferences,
 * started intents and dialogs that follow. Each test starts from the state that reset leaves and
 * ends by running reset again. That state has no remove-ads flag, cover flag, prices, chosen
 * language, recorded purchase or offered purchase screen, and the store's services count as
 * present. Each helper that acts also idles the main looper, so posted work and dialogs have
 * settled before the assertions. The remove-ads tests vary the store app, a remote switch,
 * recorded purchases and the purchase screen's answer to pin down when the row appears and what a
 * purchase leaves behind.
 */
package alnolor.instasaver.instasave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zjsoft.baseadlib.AdSdk;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import alnolor.instasaver.instasave.activity.EmptyActivity;
import alnolor.instasaver.instasave.activity.SettingActivity;
import alnolor.instasaver.instasave.iab.PurchaseConfig;
import alnolor.instasaver.instasave.util.FitPrefs;
import alnolor.instasaver.instasave.util.StorageDirs;
import alnolor.instasaver.instasave.vo.User;

/** The settings rows, each tapped as a user would, and the rules of the remove-ads row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.PlayServices.class)
public class SettingsTest {

    /** The host's part: whether the device has the store's services (Robolectric's has none). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        /**
         * The shadow reads this flag on every availability check. Tests set it to false to act as
         * a device without the services, and reset sets it back so later tests see them again.
         */
        static boolean present = true;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // 0 is ConnectionResult.SUCCESS and 1 is SERVICE_MISSING, so the flag maps straight
            // onto available or missing.
            return present ? 0 : 1;
        }
    }

    /**
     * Robolectric's application, used by the helpers for preferences, the package manager and the
     * queue of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs the @After cleanup first as well, so a test starts from the cleared state whatever
        // ran before it; hostServices is then called on that state.
        reset();
        AppStart.hostServices();
    }

    @After
    public void reset() {
        User user = User.getInstance(app);
        user.setRemoveAd(false);
        user.setDownloadVideoCover(false);
        user.setRemoveAdPrice("");
        user.setRemoveAdOriginalPrice("");
        // save persists the cleared fields, so a new SettingActivity, and any direct read of the
        // stored user, sees them too.
        user.save(app);
        // -1 means no language is chosen; the language test relies on it to expect no checked item
        // in the dialog.
        FitPrefs.putInt(app, FitPrefs.LANGUAGE_INDEX, -1);
        // With no recorded purchase and no purchase screen offered, a remove-ads tap behaves as
        // for an unpaid user with nothing to launch.
        InAppBillingService.clearPurchasesForTest();
        InAppBillingService.offerPurchaseScreenForTest(null);
        PlayServices.present = true;
    }

    private void storeAppInstalled() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Registers a package under the store's name in Robolectric's package manager; without it
        // the remove-ads row stays hidden.
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    private static SettingActivity open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Idling for a second lets work that the activity posted with a delay run before the test
        // looks at the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Compares each adapter item's title id and returns the first matching position, or -1 when no
     * row has that title; tests use -1 to assert that a row is hidden.
     */
    private static int row(Activity settings, int titleId) {
        ListView list = settings.findViewById(R.id.lv_content);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((alnolor.instasaver.instasave.vo.Setting) list.getAdapter().getItem(i)).getTitleId() == titleId) {
                return i;
            }
        }
        return -1;
    }

    /** The row as drawn. */
    private static View rowView(Activity settings, int titleId) {
        ListView list = settings.findViewById(R.id.lv_content);
        // getView with no recycled view builds a new row from the adapter's current data, whatever
        // the ListView itself has laid out.
        return list.getAdapter().getView(row(settings, titleId), null, list);
    }

    /** The shown texts of a row, joined by " | ". */
    private static String texts(View view) {
        // Hidden or gone views add nothing, so a hidden price or subtitle never shows up in the
        // joined text.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // SwitchCompat extends TextView but is handled as a non-text view here, so its own text is
        // left out. A plain TextView ends the recursion with its text and the separator.
        if (view instanceof TextView && !(view instanceof SwitchCompat)) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder text = new StringBuilder();
        // A view that is neither a text view nor a group fails the loop condition at once and
        // gives "". For the remove-ads row this yields "Remove ads | Enjoy the app without ads |
        // $1.99 | 9.95 | ".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static SwitchCompat coverSwitch(Activity settings) {
        // The switch is the fourth child of the download-cover row, so reordering that row's
        // layout breaks this cast.
        return (SwitchCompat) ((ViewGroup) rowView(settings, R.string.setting_download_cover)).getChildAt(3);
    }

    private static void tap(Activity settings, int titleId) {
        ListView list = settings.findViewById(R.id.lv_content);
        int position = row(settings, titleId);
        // Goes through the ListView's item listener, the path a touch takes, with the position
        // used as both position and id. If the title is absent, row returns -1 and getView is
        // called with it.
        list.performItemClick(rowView(settings, titleId), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts, so an earlier dismissed dialog reads as
        // null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private Intent nextStarted() {
        // Each call removes one intent from the application's queue of started activities, so
        // consecutive calls see successive starts.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void languageIsChosenAppliedAndKeptAcrossRestart() {
        SettingActivity settings = open();
        tap(settings, R.string.languages);
        AlertDialog dialog = (AlertDialog) shownDialog();
        // The dialog lists 23 languages. Entry 12 is picked, and the later locale check expects
        // German for it.
        assertEquals(23, dialog.getListView().getCount());
        assertEquals(-1, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, 12, 12);

        // Reads the raw preference file and key directly, so renaming either one breaks this
        // check.
        assertEquals(12, app.getSharedPreferences("thirtyDayFit", Context.MODE_PRIVATE).getInt("langage_index", -1));
        assertTrue(settings.isFinishing());
        Intent restart = nextStarted();
        assertEquals(EmptyActivity.class.getName(), restart.getComponent().getClassName());
        // EmptyActivity, run with the restart intent, must in turn start MainTabActivity, which
        // completes the restart.
        Robolectric.buildActivity(EmptyActivity.class, restart).setup();
        assertEquals(MainTabActivity.class.getName(), nextStarted().getComponent().getClassName());

        SettingActivity again = open();
        // A new settings screen must take the saved index as its locale, show the language's own
        // name in the row, and mark entry 12 when the dialog opens again.
        assertEquals("de", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(texts(rowView(again, R.string.languages)).contains("Deutsch"));
        tap(again, R.string.languages);
        assertEquals(12, ((AlertDialog) shownDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void downloadPathShowsAndCoverSwitchIsSaved() throws Exception {
        SettingActivity settings = open();
        // The download-path row's subtitle is the folder path itself; tapping the row shows no
        // dialog and starts nothing.
        assertEquals("Download folder | " + StorageDirs.getDownloadDir(app) + " | ",
                texts(rowView(settings, R.string.setting_download_path)));
        tap(settings, R.string.setting_download_path);
        assertNull(shownDialog());
        assertNull(nextStarted());

        assertFalse(coverSwitch(settings).isChecked());
        tap(settings, R.string.setting_download_cover);
        assertTrue(User.getInstance(app).isDownloadVideoCover());
        // The flag is checked on the cached user and inside the JSON stored under user_info, so
        // the tap has to persist it and not only change memory.
        assertTrue(new org.json.JSONObject(app.getSharedPreferences("instaget", Context.MODE_PRIVATE).getString("user_info", ""))
                .getBoolean("download_video_cover"));
        settings.finish();
        SettingActivity again = open();
        // A second screen reads the persisted flag back into the switch, and one more tap turns it
        // off again.
        assertTrue(coverSwitch(again).isChecked());
        tap(again, R.string.setting_download_cover);
        assertFalse(User.getInstance(app).isDownloadVideoCover());
    }

    @Test
    public void feedbackAndFeatureRequestOpenMail() {
        SettingActivity settings = open();
        tap(settings, R.string.feed_back);
        Intent feedback = nextStarted();
        // Feedback uses ACTION_SENDTO with a mailto URI, while the feature request uses
        // ACTION_SEND with the address in EXTRA_EMAIL; their subjects differ by the " (video)"
        // suffix.
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:support@mail.example", feedback.getDataString());
        assertEquals("Feedback on Insta Save", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        tap(settings, R.string.request_feature);
        Intent request = nextStarted();
        assertEquals(Intent.ACTION_SEND, request.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, request.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback on Insta Save (video)", request.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void privacyPolicyShowsThroughTheAdLibrary() {
        SettingActivity settings = open();
        tap(settings, R.string.privacy_policy);
        // The policy arrives as an alert dialog whose title and message are compared verbatim.
        ShadowAlertDialog policy = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Privacy policy", policy.getTitle().toString());
        assertEquals("contact@app.example", policy.getMessage().toString());
    }

    @Test
    public void removeAdsShowsPriceAndUnpaidTapEndsInFailureDialog() throws Exception {
        storeAppInstalled();
        SettingActivity settings = open();
        // The row appears only after the store check finishes, so the test waits until it is at
        // position 0.
        SavePostTest.waitFor(() -> row(settings, R.string.remove_ads) == 0);
        assertEquals("Remove ads | Enjoy the app without ads | $1.99 | 9.95 | ",
                texts(rowView(settings, R.string.remove_ads)));
        assertFalse(User.getInstance(app).isRemoveAd());

        // With no purchase screen offered, the tap ends in the failure dialog and the user stays
        // unpaid.
        tap(settings, R.string.remove_ads);
        Dialog failed = shownDialog();
        assertEquals("The purchase could not be completed. Please try again later or contact us.",
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        assertFalse(User.getInstance(app).isRemoveAd());
        failed.dismiss();
        settings.finish();

        SettingActivity again = open();
        // After a failed purchase a new settings screen still offers the row.
        SavePostTest.waitFor(() -> row(again, R.string.remove_ads) == 0);
    }

    @Test
    public void recordedPurchaseRemovesRowAndAdsAfterRestart() throws Exception {
        // The remove-ads product is recorded as bought before launch, so the first opening of
        // settings already finds it.
        InAppBillingService.recordPurchaseForTest(PurchaseConfig.getRemoveAdsSku(app));
        storeAppInstalled();
        Activity main = AppStart.launch().get();
        // left_btn_2 on the main screen opens settings; the intent it starts is used to build
        // SettingActivity.
        main.findViewById(R.id.left_btn_2).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, nextStarted()).setup().get();
        SavePostTest.waitFor(settings::isFinishing);
        // Finding the owned product sets the remove-ads flag, closes both settings and the main
        // screen, and restarts through EmptyActivity.
        assertTrue(User.getInstance(app).isRemoveAd());
        assertTrue(main.isFinishing());
        assertEquals(EmptyActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A list-ad call must show up before the purchase, so the later check that none is made
        // means something; clearing the log keeps the second launch's calls apart.
        assertTrue(AdSdk.calls.toString(), AdSdk.calls.toString().contains("list"));
        AdSdk.calls.clear();
        main = AppStart.launch().get();
        main.findViewById(R.id.left_btn_2).performClick();
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, nextStarted()).setup().get();
        // Five seconds of idling gives delayed ad and billing work time to run before the test
        // checks that the row is gone and that no splash or list ad was requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(-1, row(again, R.string.remove_ads));
        for (String call : AdSdk.calls) {
            assertFalse(call, call.contains("splash") || call.contains("list"));
        }
    }

    @Test
    public void removeAdsRowNeedsStoreAppIabSwitchAndAdsNotRemoved() throws Exception {
        // With no store app the row is absent.
        assertEquals(-1, row(open(), R.string.remove_ads));

        storeAppInstalled();
        // An is_enable_iab of "0" hides the row even when the store app is installed.
        AppStart.setRemote(app, "{\"is_enable_iab\":\"0\"}");
        assertEquals(-1, row(open(), R.string.remove_ads));

        // An empty remote config brings the switch back to its default, yet a user already marked
        // ad-free still gets no row.
        AppStart.setRemote(app, "{}");
        User.getInstance(app).setRemoveAd(true);
        assertEquals(-1, row(open(), R.string.remove_ads));

        // Only the remove-ads product counts as owned.
        User.getInstance(app).setRemoveAd(false);
        InAppBillingService.recordPurchaseForTest("another.product");
        SettingActivity settings = open();
        SavePostTest.waitFor(() -> row(settings, R.string.remove_ads) == 0);
        assertFalse(User.getInstance(app).isRemoveAd());
    }

    /** Taps the remove-ads row and gives the store's purchase screen's answer. */
    private static void buyAndAnswer(SettingActivity settings, int resultCode, Intent answer) {
        tap(settings, R.string.remove_ads);
        // The tap must have started an activity for result. Its intent is fed back with the given
        // code and extras as the purchase screen's answer, and the looper is idled so the result
        // handler runs.
        Intent screen = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(screen, resultCode, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseFlowCancelShowsNoDialogAndUnsignedPurchaseFails() throws Exception {
        storeAppInstalled();
        // An immutable PendingIntent for the purchase action gives the tap a purchase screen to
        // launch.
        InAppBillingService.offerPurchaseScreenForTest(PendingIntent.getActivity(app, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        SettingActivity settings = open();
        SavePostTest.waitFor(() -> row(settings, R.string.remove_ads) == 0);

        // RESULT_CANCELED with RESPONSE_CODE 1 is the user backing out, and no dialog follows.
        buyAndAnswer(settings, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertNull(shownDialog());

        // An OK answer naming the remove-ads product, but with a signature the app does not
        // accept, still shows the failure dialog and leaves the user unpaid.
        buyAndAnswer(settings, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + PurchaseConfig.getRemoveAdsSku(app) + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk"));
        Dialog failed = shownDialog();
        assertTrue(failed != null);
        assertFalse(User.getInstance(app).isRemoveAd());
        failed.dismiss();

        // Without the store's services the flow stops at the failure dialog, before billing.
        PlayServices.present = false;
        tap(settings, R.string.remove_ads);
        // The new dialog must differ from the dismissed one, and no activity is started for
        // result.
        assertTrue(shownDialog() != null && shownDialog() != failed);
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
    }
}
