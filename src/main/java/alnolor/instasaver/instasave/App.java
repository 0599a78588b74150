/*
 * Initializes process-wide services when the application starts. attachBaseContext installs
 * multidex before onCreate runs. onCreate then configures FileDownloader, adding a
 * foreground-service notification on Oreo and later and falling back to a bare setup if that
 * throws. It also starts a worker thread for crash reporting, the shared HTTP client and the
 * frequently visited history, and installs a default uncaught-exception handler. splashDone is a
 * static flag that the splash screens set when they hand off to MainActivity.
 */
package alnolor.instasaver.instasave;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDex;

import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.DownloadMgrInitialParams;
import com.liulishuo.filedownloader.services.ForegroundServiceConfig;

import alnolor.instasaver.instasave.util.CrashHandler;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.vo.User;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import unnamed.ConnectionCreator;
import unnamed.FabricInit;
import unnamed.HistoryRepository;
import unnamed.HttpManager;

public class App extends Application {

    /**
     * Starts false in each new process; the splash screens' goToMain sets it to true just before
     * starting MainActivity.
     */
    public static boolean splashDone = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so secondary dex files are available before onCreate touches
        // any class in them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        com.zjsoft.baseadlib.a.a(App.this);

        try {
            // On Oreo and later the downloader's service runs in the foreground, which needs a
            // visible notification on a named channel.
            if (DownloadHelper.isOreoOrLater()) {
                RemoteViews remoteViews =
                        new RemoteViews(getPackageName(), R.layout.view_download_notification);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(App.this, "Downloader");
                notificationBuilder.setContent(remoteViews);
                notificationBuilder.setSmallIcon(R.drawable.file_downloading_1);
                notificationBuilder.setContentTitle(getString(R.string.app_name));
                notificationBuilder.setContentText(getString(R.string.meta_description));
                // Tapping the notification opens MainActivity, marked as coming from the
                // notification so it shows the download progress; request code 0 with
                // FLAG_UPDATE_CURRENT reuses a single PendingIntent, immutable as API 31+ requires.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                notificationBuilder.setContentIntent(PendingIntent.getActivity(App.this, 0, new Intent(App.this, MainActivity.class).putExtra("from", "from_notification"), flags));
                Notification notification = notificationBuilder.build();

                // The channel id matches the one given to the notification builder above, so the
                // notification is posted on the channel FileDownloader creates; 1001 is the id the
                // foreground notification is posted under.
                ForegroundServiceConfig.Builder builder = new ForegroundServiceConfig.Builder();
                builder.notification(notification);
                builder.notificationId(1001);
                builder.notificationChannelId("Downloader");
                builder.notificationChannelName("DownloaderService");
                builder.needRecreateChannelId(true);
                ForegroundServiceConfig serviceConfig = builder.build();

                // Settings on the custom maker take effect only when commit() is called.
                DownloadMgrInitialParams.InitCustomMaker customMaker = FileDownloader.setupOnApplicationOnCreate(App.this);
                customMaker.connectionCreator(new ConnectionCreator());
                customMaker.foregroundServiceConfig(serviceConfig);
                customMaker.commit();
            } else {
                FileDownloader.setupOnApplicationOnCreate(App.this).connectionCreator(new ConnectionCreator());
            }
        } catch (Exception e) {
            // If setup throws, falls back to FileDownloader.setup with the application context
            // only, without the connection creator or notification.
            FileDownloader.setup(getApplicationContext());
            e.printStackTrace();
        }

        // Startup work runs off the main thread so onCreate returns sooner; each block has its own
        // catch, so a failure in crash-reporting setup doesn't skip HTTP setup.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    if (User.getInstance(App.this).isEnableFabric()) {
                        FabricInit.start(App.this, new com.crashlytics.android.Crashlytics());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // Connect and read each time out after 20 seconds, and OkHttp retries when a
                    // connection fails.
                    builder.connectTimeout(20000, TimeUnit.MILLISECONDS);
                    builder.readTimeout(20000, TimeUnit.MILLISECONDS);
                    builder.retryOnConnectionFailure(true);
                    HttpManager.init(builder.build());

                    HistoryRepository.getInstance().refreshFrequentlyVisited(App.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        try {
            // Catching Error as well as Exception keeps a failure while building the handler from
            // aborting application startup.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(App.this));
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        com.zjsoft.firebase_analytics.a.a(new com.zjsoft.firebase_analytics.a.a_2() {
            @Override
            public boolean a() {
                return !com.zjsoft.baseadlib.a.a((Context) App.this);
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Empties Glide's in-memory cache when the system reports low memory; files cached on disk
        // stay.
        Glide.get(App.this).clearMemory();
    }
}
