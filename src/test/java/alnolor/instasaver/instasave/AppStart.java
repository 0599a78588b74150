package alnolor.instasaver.instasave;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import alnolor.instasaver.instasave.activity.ShareJumpActivity;
import alnolor.instasaver.instasave.util.StorageDirs;
import alnolor.instasaver.instasave.vo.HistoryVo;
import site.SiteServer;
import unnamed.HistoryRepository;

/**
 * The app's start on Robolectric as its host: opens the launcher activity as Android does, follows
 * each activity it starts until the main screen is up, prints what that screen shows and writes
 * target/main-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The host's part that Robolectric leaves out: storage is mounted, the user grants the storage
     * permission, and a bind to FileDownloader's service reaches the real service, created in this
     * process as Android would.
     */
    public static void hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Class<? extends Service> type = FileDownloadService.SeparateProcessService.class;
        Intent intent = new Intent(app, type);
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        // Created in this process, the service took the downloader's message receiver: give it back.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    /**
     * Starts the site's stand-in on a free port and writes the remote settings that point the app
     * at it (what stubs/remote_config.json does for a run); returns the site's prefix.
     */
    public static String pointAt(SiteServer site) throws IOException {
        String prefix = "http://127.0.0.1:" + site.start(0);
        remote("{\"support_instagram\":\"[\\\"" + prefix + "\\\"]\"}");
        return prefix;
    }

    /** The remote settings file the service's stand-in answers with. */
    static void remote(String json) throws IOException {
        File config = File.createTempFile("remote_config", ".json");
        config.deleteOnExit();
        Files.write(config.toPath(), json.getBytes());
        System.setProperty("remote.config.file", config.getPath());
    }

    /** The remote settings as already fetched and kept by the app. */
    static void setRemote(Context context, String json) {
        context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit().putString("config_json", json).commit();
    }

    /** Copies the text to the clipboard, as a user copies a link. */
    static void copy(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /** Starts MainTabActivity and each activity started after it, up to MainActivity. */
    public static ActivityController<? extends Activity> launch() {
        hostServices();
        ActivityController<? extends Activity> controller = null;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainTabActivity.class.getName());
        Activity activity = null;
        while (intent != null && !(activity instanceof MainActivity)) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type, intent).setup();
                activity = controller.get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            System.out.println("started " + activity.getClass().getSimpleName());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return controller;
    }

    /** Runs the main looper with the clock for the given time, while downloads go on. */
    public static void runFor(Duration time) throws InterruptedException {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * Opens the app; then copies each link of -Dcopy and comes back to the app, and shares each
     * link of -Dshare to it (links separated by spaces); prints the main screen and draws it.
     */
    @Test
    public void start() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity main = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        for (String link : System.getProperty("copy", "").split(" ")) {
            if (!link.isEmpty()) {
                System.out.println("copied " + link);
                copy(link);
                controller.pause().resume();
                report();
            }
        }
        for (String link : System.getProperty("share", "").split(" ")) {
            if (!link.isEmpty()) {
                System.out.println("shared " + link);
                Robolectric.buildActivity(ShareJumpActivity.class, new Intent(Intent.ACTION_SEND)
                        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)).setup();
                controller.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
                report();
            }
        }
        View root = main.getWindow().getDecorView();
        print(root, "");
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getAbsolutePath());
    }

    /** What the user sees after a link: the toast or dialog it brought, and the saved files. */
    private static void report() throws Exception {
        runFor(Duration.ofSeconds(8));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView(), "  dialog ");
            dialog.dismiss();
        }
        for (HistoryVo row : HistoryRepository.getInstance().getHistoryPage(RuntimeEnvironment.getApplication(), 8, 0)) {
            System.out.println("  history row: " + row.getTitle() + " (state " + row.getBackInt1() + ")");
        }
        File dir = new File(StorageDirs.getDownloadDir(RuntimeEnvironment.getApplication()));
        for (File file : dir.listFiles()) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            System.out.println("  file " + file.getName() + " " + file.length() + " bytes, md5 " + String.format("%032x", new BigInteger(1, md5)));
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar) {
            System.out.println(indent + "toolbar: " + ((Toolbar) view).getTitle());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
