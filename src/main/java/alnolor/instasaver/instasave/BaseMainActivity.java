/*
 * Base for the app's main screen, which picks up links from a share intent or the clipboard,
 * starts page downloads and schedules ads and the rate dialog. onCreate sets up the ad SDK and the
 * FileDownloader service; initView finds the views; initData registers with EventBus and builds a
 * one-page ViewPager holding a HistoryFragment. onResume does most of the work: it sends a new
 * share URL through ShareUrlEvent, or a new clipboard text straight to processUrl, which filters
 * the link and calls openUrl. It also acts on the AppState pending flags that onStop sets after
 * homeKeyReceiver has marked AppState.stopped. The receiver must be registered in onResume before
 * onPause unregisters it, and uiHandler chains the ad loads that follow the first resume.
 */
package alnolor.instasaver.instasave;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.FileDownloader;
import com.zjsoft.baseadlib.AdSdk;
import com.zjsoft.config.ConfigReader;

import alnolor.instasaver.instasave.activity.FrequentlyVisitedActivity;
import alnolor.instasaver.instasave.activity.HowToActivity;
import alnolor.instasaver.instasave.activity.SettingActivity;
import alnolor.instasaver.instasave.base.BaseActivity;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.util.ToastUtil;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.PageDownloader;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.FileCacheManager;
import alnolor.instasaver.instasave.util.StartupInitializer;
import alnolor.instasaver.instasave.util.CrashLogger;
import alnolor.instasaver.instasave.util.DebugLog;
import alnolor.instasaver.instasave.util.StorageUtil;
import alnolor.instasaver.instasave.util.DownloadTracker;
import alnolor.instasaver.instasave.util.StoragePermissions;
import alnolor.instasaver.instasave.util.RateManager;
import alnolor.instasaver.instasave.util.RateTrigger;
import alnolor.instasaver.instasave.util.AppConfig;
import alnolor.instasaver.instasave.util.RatePrefs;
import alnolor.instasaver.instasave.util.FitPrefs;
import alnolor.instasaver.instasave.vo.FileInfo;
import alnolor.instasaver.instasave.vo.HistoryVo;
import alnolor.instasaver.instasave.vo.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.StartupTaskRunner;
import unnamed.HistoryAddedEvent;
import unnamed.ShowProgressEvent;
import unnamed.LoginSuccessEvent;
import unnamed.ClearAllEvent;
import unnamed.DownloadStatusEvent;
import unnamed.CloseEvent;
import unnamed.ResumeEvent;
import unnamed.FileListAdapter;
import unnamed.MainPagerAdapter;
import unnamed.DownloadEvent;
import unnamed.LoginReminderEvent;
import unnamed.ShareUrlEvent;
import unnamed.RateCallback;
import unnamed.AppEventManager;
import unnamed.RedDotEvent;
import unnamed.AdManager;
import unnamed.ExitAdManager;
import unnamed.BannerAdManager;
import unnamed.AppVariant;
import unnamed.HistoryFragment;
import unnamed.HistoryRepository;
import unnamed.TaskCleaner;
import unnamed.ProgressHelper;
import unnamed.LowStorageNotifier;
import unnamed.ExitDialog;

public abstract class BaseMainActivity extends BaseActivity implements View.OnClickListener {
   /**
    * True until the first onResume of this instance, which starts the uiHandler chain; later
    * resumes use the resumeCount branch instead. A recreated activity starts the chain again.
    */
   private boolean firstResume = true;
   /**
    * Static, so it outlives any one instance; this class sets it true in initView and onResume and
    * false only in exitApp.
    */
   public  static boolean mainVisible;
   /**
    * Static, so its parity carries over to a recreated activity. Trace: the second resume reads 0
    * and takes case 0, then the count becomes 1; the third resume reads 1 and takes case 1.
    */
   private  static int    resumeCount;   // onResume 次数，用于轮换展示广告

   private DrawerLayout drawerLayout;
   /**
    * Message codes: 2 shows the low-storage notice with the free megabytes in arg1; 8, 5, 6 and 7
    * form a chain, each step posted 300 ms after the last. onResume already delays 8 by 300 ms, so
    * 5 runs at about 600 ms, 6 at 900 ms and 7 at 1200 ms.
    */
   private Handler uiHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case 2:
               // Concatenating with an empty string turns the integer megabyte count into the text
               // the notifier gets, e.g. 7.
               new LowStorageNotifier().show(BaseMainActivity.this, "" + msg.arg1);
               break;
            case 5:
               try {
                  // The banner is loaded only when the current module is 0 or the Facebook video
                  // dialog has already been shown.
                  if (User.getInstance(BaseMainActivity.this).getCurrentModule() == 0
                          || User.getInstance(BaseMainActivity.this).isHasShowFacebookVideoDialog()) {
                     BannerAdManager.getInstance().onFirstResume(MainTabActivity.getInstanceOrRestart(BaseMainActivity.this));
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               } finally {
                  // In finally, so a failed load still lets the chain go on to the list ad step.
                  uiHandler.sendEmptyMessageDelayed(6, 300);
               }
               break;
            case 6:
               // With try/finally and no catch, an exception from loadAd still schedules step 7
               // and then propagates.
               try {
                  AdManager.getInstance().loadAd(MainTabActivity.getInstanceOrRestart(BaseMainActivity.this));
               } finally {
                  uiHandler.sendEmptyMessageDelayed(7, 300);
               }
               break;
            case 7:
               ExitAdManager.getInstance().loadAd(MainTabActivity.getInstanceOrRestart(BaseMainActivity.this));
               break;
            case 8:
               // Only a delay step, so the banner load in case 5 starts a further 300 ms after
               // this message.
               uiHandler.sendEmptyMessageDelayed(5, 300);
               break;
         }
      }
   };

   /**
    * Newest entries are inserted at index 0, so the list shows the latest download first.
    */
   private ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
   private View closeButton;
   private ViewPager viewPager;
   private ClipboardManager clipboardManager;
   protected TextView debugInfoView;
   private FileListAdapter fileAdapter;
   private ListView listView;
   /**
    * Starts as an empty string, so equals is safe to call in onResume. It keeps the last share_url
    * seen, so the same intent is not processed again on every resume.
    */
   private String lastShareUrl = "";

   /**
    * Reset at the start of every onResume. It is set true only when a new share URL was scheduled,
    * and then the clipboard check is skipped for that resume.
    */
   private boolean shareUrlHandled;
   private View topBanner, bottomBanner;   // 顶部/底部引导条

   @Override
   public void finish() {
      super.finish();
      CrashLogger.log(this, "退出程序");
   }

   @Override
   public void initData() {
      CrashLogger.log(this, "进入主页面oncreate" + buildDeviceInfo());
      if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);  // 注册 EventBus 订阅者
      DownloadTracker.getInstance().loadUnfinished(this);
      if (StoragePermissions.requestStoragePermission(this, null)) {
         RateTrigger rateTrigger = new RateTrigger();
         if (!rateTrigger.maybeShowRate(this)) {
            AdSdk.setAppLabel(this, "\"" + getString(R.string.app_name) + "\" - \"" + getString(R.string.google_play) + "\"");
         }
      }

      // Free space is truncated to an int for the message, e.g. 7.6 MB gives arg1 = 7.
      float freeSpaceMb = new StorageUtil().getFreeSpaceMb(); // 简单空间检测：可用空间低于 10MB 时警告
      if (freeSpaceMb < 10) {
         Message msg = Message.obtain();
         msg.what = 2;
         msg.arg1 = (int) freeSpaceMb;
         uiHandler.sendMessage(msg);
         AnalyticsLogger.logEventWithValue(this, "内部空间检测", "内存小于10M");
      }
      new StartupTaskRunner().run(this);

      // One empty title matches the one fragment, so the pager has a single page with a blank
      // title.
      ArrayList<String> titles = new ArrayList<>(); // 初始化 ViewPager
      titles.add("");
      ArrayList<Fragment> fragments = new ArrayList<>();
      // 初始化历史列表
      fragments.add(HistoryFragment.newInstance(0));
      MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments, titles);
      // viewPager is assigned in initView, so initView must have run before this line.
      viewPager.setAdapter(pagerAdapter);
   }

   protected void showHowTo() {
      startActivity(new Intent(this, HowToActivity.class));
   }

   /**
    * Always writes the version line. The card and full-screen lines are added only when their User
    * values are non-empty.
    */
   protected void updateDebugInfo() {
      if (debugInfoView == null) return;
      StringBuilder sb = new StringBuilder();
      sb.append(ShareHelper.getVersion(this)).append("\n");
      if (!TextUtils.isEmpty(User.getInstance(this).getBigCard())) {
         sb.append("卡片 ").append(User.getInstance(this).getBigCard()).append("\n");
      }
      if (!TextUtils.isEmpty(User.getInstance(this).getFull())) {
         sb.append("全屏 ").append(User.getInstance(this).getFull()).append("\n");
      }
      debugInfoView.setText(sb.toString());
   }

   /**
    * The url must be non-null, since startsWith is called on it. Anything not starting with "http"
    * (https passes) or containing "/stories/" is dropped without a message. A link that fails
    * isTrustedUrl is logged and gets the invalid-URL dialog, e.g. "abc" is dropped silently but an
    * unrecognised http link opens the dialog.
    */
   private synchronized void processUrl(String url) {
      if (!url.startsWith("http") || url.contains("/stories/")) { // 排除 story 链接
         return;
      }
      if (ShareHelper.isTrustedUrl(this, url)) { // 校验 URL 格式，通过则开始处理
         openUrl(url);
      } else {
         AnalyticsLogger.logEventWithLabel(this, "下载页面", "用户提供的URL格式不正确:" + url, "");
         showInvalidUrlDialog();
      }
   }

   @Override
   public void onBackPressed() {
      handleBackPress();
   }

   @SuppressLint("WrongConstant")
   @Override
   public void onClick(View view) {
      switch (view.getId()) {
         case R.id.left_btn:
            // Closes the drawer before the dialog opens. A confirmed OK only posts a
            // ClearAllEvent.
            drawerLayout.closeDrawer(GravityCompat.START);
            showConfirmDialog();
            break;
         case R.id.menu_btn: // 打开抽屉
            AnalyticsLogger.logEventWithLabel(this, "首页-抽屉", "点击菜单", "");
            drawerLayout.openDrawer(GravityCompat.START);
            break;
         case R.id.left_btn_2: // 抽屉内设置入口
            drawerLayout.closeDrawers();
            startActivity(new Intent(this, SettingActivity.class));
            AnalyticsLogger.logEventWithLabel(this, "首页-抽屉", "点击Setting", "");
            break;
         case R.id.permission_btn:
            showHowTo();
            break;
         case R.id.close_banner: // 关闭引导条
            // Hides both banners. The hide is recorded in FitPrefs, which updateBannerVisibility
            // and onStop read through canShowInstagramTooltip.
            setBannerVisible(false);
            // 隐藏后标记：已关闭提示
            FitPrefs.hideInstagramTooltip(this);
            break;
         case R.id.debug_info:
            // showPermissionDialog is empty in this class, so the debug view click does nothing
            // unless a subclass overrides it.
            showPermissionDialog();
            break;
         default:
            break;
      }
   }

   @Override
   protected void onCreate(Bundle bundle) {
      try {
         // 仅创建 AsyncTask 实例，不执行
         new AsyncTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... params) {
               return null;
            }
         };
      } catch (Exception e) {
         e.printStackTrace();
      }
      super.onCreate(bundle);
      AdSdk.Config adConfig = new AdSdk.Config();
      if (AppVariant.isFacebookVariant(this)) {
         adConfig.serverUrl = "https://ads.example/fb_downloader";
      } else {
         adConfig.serverUrl = "https://ads.example/instasave";
      }
      adConfig.config = ConfigReader.read(this);
      adConfig.debug = false;
      AdSdk.init(this, adConfig);
      if (!FileDownloader.getImpl().isServiceConnected()) {
         FileDownloader.getImpl().bindService();
      }
      if (!FileDownloader.isEnabledAvoidDropFrame()) {
         FileDownloader.enableAvoidDropFrame();
      }
      // FileDownloader's interval for posting progress to the UI thread, in milliseconds.
      FileDownloader.setGlobalPost2UIInterval(15);
      // A null bundle means a fresh start rather than a restore from saved state, so the
      // StartupInitializer steps run once per fresh creation.
      if (bundle == null) {
         StartupInitializer.prepare(this);
         StartupInitializer.setup(this);
         StartupInitializer.warmUp(this);
      }
   }

   @SuppressLint("RestrictedApi")
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      new SupportMenuInflater(this).inflate(R.menu.menu_intro_screen, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy() {
      // Undoes the EventBus registration made in initData.
      super.onDestroy();
      EventBus.getDefault().unregister(this);
      CrashLogger.log(this, "maintab destory");
      Glide.get(this).clearMemory();                  // 释放 Glide 内存缓存
      // Glide's memory cache and the app file cache are both cleared when this screen is
      // destroyed.
      FileCacheManager.getInstance().clearCache(this);
   }

   /** 关闭页面事件 */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onEventMainThread(CloseEvent event) {
      finish();
   }

   /** 新意图到达（复用 singleTop/singleTask 时） */
   @Override
   protected void onNewIntent(Intent intent) {
      // setIntent makes the onResume that follows read share_url from the new intent rather than
      // the old one.
      super.onNewIntent(intent);
      setIntent(intent);
   }

   /** Toolbar 菜单项点击处理 */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The menu_instagram item shows the frequently-visited screen only when that feature is
      // enabled and the history has enough albums; otherwise ShareHelper.openInstagram runs. Both
      // paths first record the tooltip as hidden.
      switch (item.getItemId()) {
         case R.id.menu_download_way:
            showHowTo();
            break;
         case R.id.menu_instagram:
            FitPrefs.hideInstagramTooltip(this);
            if (AppConfig.isEnableFrequentlyVisited(this)
                    && HistoryRepository.getInstance().hasEnoughAlbums(this)) {
               FrequentlyVisitedActivity.launch(this);
            } else {
               ShareHelper.openInstagram(this);
            }
            break;
      }
      return super.onOptionsItemSelected(item);
   }

   /** 离开前台时注销 Home 键广播 */
   @Override
   protected void onPause() {
      super.onPause();
      // Matches the registerReceiver call at the end of onResume; the two must stay paired.
      unregisterReceiver(homeKeyReceiver);
   }

   /** 回到前台：按天记录用户数量，加载各种提示/广告 */
   @Override
   protected void onResume() {
      // Zero-padded year-month-day strings sort in date order, so compareTo < 0 means the stored
      // day is earlier, and the user-count event is sent at most once per calendar day.
      String nowDate = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
      if (User.getInstance(this).getSendEventTime().compareTo(nowDate) < 0) {
         // 以天维度上报用户数量事件
         AnalyticsLogger.logEventWithValue(this, "数据统计", "用户数量");
         User.getInstance(this).setSendEventTime(nowDate);
         User.getInstance(this).save(this);
      }

      // Clears the home-key mark that homeKeyReceiver set, now that onStop has already turned it
      // into pending flags.
      if (AppState.stopped) {
         AppState.stopped = false;
      }

      updateBannerVisibility(); // 刷新引导条显示
      mainVisible = true;
      EventBus.getDefault().post(new ResumeEvent());  // 发送 Resume 事件

      shareUrlHandled = false; // 从系统分享或外部链接跳入的 URL 优先处理

      String shareUrl = getIntent().getStringExtra("share_url");
      // A new share URL cancels the pending ad and rate for this resume and posts ShareUrlEvent
      // after 500 ms. That event's handler calls processUrl.
      if (!TextUtils.isEmpty(shareUrl) && !lastShareUrl.equals(shareUrl)) {
         shareUrlHandled = true;
         AppState.pendingAd = false;
         AppState.pendingRate = false;
         new Handler().postDelayed(new Runnable() {
            public void run() { EventBus.getDefault().post(new ShareUrlEvent(shareUrl)); }
         }, 500L);
      }

      // Remembered even when unchanged, so a later resume with the same intent skips it.
      if (!TextUtils.isEmpty(shareUrl)) {
         lastShareUrl = shareUrl;
      }

      // 仅当 Activity 没有刚处理过外部分享/意图链接时，才自动重试剪切板
      String clipText = ShareHelper.readClipboard(this);
      // AppState.lastClipboardText must be non-null, since equals is called on it. The same
      // clipboard text is processed only once across resumes.
      if (!TextUtils.isEmpty(clipText) && !shareUrlHandled
              && !AppState.lastClipboardText.equals(clipText)) {
         processUrl(clipText);
      }
      if (!TextUtils.isEmpty(clipText)) {
         AppState.lastClipboardText = clipText; // 记录防重复处理
      }

      // 评分：仅当被标记 pendingRate 时才尝试弹出，并受首次标志控制
      if (AppState.pendingRate) {
         // If the new rate plan is off, or the first-download rate flag is already set,
         // pendingRate stays true here, and that also blocks the ad block below.
         RatePrefs ratePrefs = new RatePrefs(this);
         // Every callback except onClose also sets the rate count to 100. All four mark the user
         // as having seen the rate dialog and clear pendingRate.
         if (AppConfig.isEnableNewRatePlan(this) && !User.getInstance(this).isFirstDownloadRateUs()) {
            AnalyticsLogger.logEventWithValue(this, "评分方案-新", "对话框打开");
            RateManager.getInstance().showRate(this, true, new RateCallback() {
               @Override public void onClose() {
                  DebugLog.logDebug("AD+cancelDialog");
                  User.getInstance(BaseMainActivity.this).setFirstDownloadRateUs(true);
                  User.getInstance(BaseMainActivity.this).save(BaseMainActivity.this);
                  AppState.pendingRate = false; // 用户取消后不再重复触发
                  AnalyticsLogger.logEventWithValue(BaseMainActivity.this, "评分方案-新", "对话框关闭");
               }
               @Override public void onEmptyFeedback() {
                  DebugLog.logDebug("AD+manualFeedback");
                  User.getInstance(BaseMainActivity.this).setFirstDownloadRateUs(true);
                  User.getInstance(BaseMainActivity.this).save(BaseMainActivity.this);
                  ratePrefs.setRateCount(100);
                  AppState.pendingRate = false;
               }
               @Override public void onFeedback() {
                  DebugLog.logDebug("AD+haveSendFeedback");
                  User.getInstance(BaseMainActivity.this).setFirstDownloadRateUs(true);
                  User.getInstance(BaseMainActivity.this).save(BaseMainActivity.this);
                  ratePrefs.setRateCount(100);
                  AppState.pendingRate = false;
                  AnalyticsLogger.logEventWithValue(BaseMainActivity.this, "评分方案-新", "发送反馈");
                  AnalyticsLogger.logEventWithValue(BaseMainActivity.this, "评分弹窗实验打分数", "新评分_打分次数");
                  AnalyticsLogger.logClickStarTotal(BaseMainActivity.this);
               }
               @Override public void onRate() {
                  DebugLog.logDebug("AD+rateUs");
                  User.getInstance(BaseMainActivity.this).setFirstDownloadRateUs(true);
                  User.getInstance(BaseMainActivity.this).save(BaseMainActivity.this);
                  ratePrefs.setRateCount(100);
                  AppState.pendingRate = false;
                  AnalyticsLogger.logEventWithValue(BaseMainActivity.this, "评分方案-新", "五星评分");
                  AnalyticsLogger.logEventWithValue(BaseMainActivity.this, "评分弹窗实验5星数对比", "新评分_5星数");
                  AnalyticsLogger.logEventWithValue(BaseMainActivity.this, "评分弹窗实验打分数", "新评分_打分次数");
                  AnalyticsLogger.logFiveStarClick(BaseMainActivity.this);
                  AnalyticsLogger.logClickStarTotal(BaseMainActivity.this);
               }
            });
         }
      }

      // 广告：仅在不处于 pendingRate 时才弹
      if (AppState.pendingAd && !AppState.pendingRate) {
         // Sends app event 3 only when an ad is pending and no rate prompt is pending, then clears
         // both ad-related flags.
         AppEventManager.getInstance().sendEvent(this, 3);
         AppState.stopped = false;
         AppState.pendingAd = false;
      }

      super.onResume();
      CrashLogger.log(this, "进入主页面onResume");

      // 首次 resume：延后启动消息链；之后轮流处理
      if (firstResume) {
         firstResume = false;
         uiHandler.sendEmptyMessageDelayed(8, 300);
      } else {
         // Alternates by parity: even counts check the banner (module 0 only) and load an exit ad
         // when ExitAdManager.shouldShow returns false; odd counts reload the AdManager ad.
         switch (BaseMainActivity.resumeCount % 2) {
            case 0:
               if (User.getInstance(this).getCurrentModule() == 0) {
                  BannerAdManager.getInstance().onResumeCheck(MainTabActivity.getInstanceOrRestart(this));
               }
               if (!ExitAdManager.getInstance().shouldShow(this)) {
                  ExitAdManager.getInstance().loadAd(MainTabActivity.getInstanceOrRestart(this));
               }
               break;
            case 1:
               AdManager.getInstance().reloadAd(MainTabActivity.getInstanceOrRestart(this));
               break;
         }
         BaseMainActivity.resumeCount++;
      }

      // The system sends CLOSE_SYSTEM_DIALOGS when the home or recent-apps key is pressed, with
      // the cause in the "reason" extra read by homeKeyReceiver.
      IntentFilter filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
      registerReceiver(homeKeyReceiver, filter);
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Reads bottomBanner, so initView must have run. A banner that was on screen when the
      // activity left the foreground is recorded as hidden.
      if (FitPrefs.canShowInstagramTooltip(this) && bottomBanner.getVisibility() == View.VISIBLE) {
         // 引导条可见时进入后台，记录为已关闭
         FitPrefs.hideInstagramTooltip(this);
      }
      // Pending flags are set only when homeKeyReceiver marked AppState.stopped, so leaving for
      // another activity of the app does not queue an ad or rate prompt.
      if (AppState.stopped) {
         AppState.pendingAd = true;
         if (!User.getInstance(this).isFirstDownloadRateUs()) {
            // 尚未评分时标记待弹评分
            AppState.pendingRate = true;
         }
      }
   }

   /** Toolbar、抽屉按钮、引导条等布局初始化 */
   @Override
   public void initView() {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
      toolbar.setTitle(R.string.app_label);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      drawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);

      findViewById(R.id.menu_btn).setOnClickListener(this);
      findViewById(R.id.left_btn_2).setOnClickListener(this);
      findViewById(R.id.left_btn).setOnClickListener(this);
      findViewById(R.id.permission_btn).setOnClickListener(this);
      topBanner = findViewById(R.id.top_banner);
      bottomBanner = findViewById(R.id.bottom_banner);
      closeButton = findViewById(R.id.close_banner);
      closeButton.setOnClickListener(this);
      LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.normal_bottom);
      viewPager = (ViewPager) findViewById(R.id.viewPager);

      debugInfoView = (TextView) findViewById(R.id.debug_info);
      debugInfoView.setText(ShareHelper.getVersion(this));
      debugInfoView.setOnClickListener(this);
      if (User.getInstance(this).isDebugEnable()) {
         updateDebugInfo();
      }
      clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      Intent intent = getIntent();
      if (intent != null) {
         String from = intent.getStringExtra("from");
         if (!TextUtils.isEmpty(from) && from.equals("from_touch_floating_window")) {
            mainVisible = true;
         }
      }
      if (User.getInstance(this).isShowRedDot()) {
         EventBus.getDefault().post(new RedDotEvent(true));
      }
      if (intent != null) {
         String from = intent.getStringExtra("from");
         // Launches from the intent dialog or a notification post ShowProgressEvent with value 1.
         if (!TextUtils.isEmpty(from) && (from.equals("from_intent_dialog") || from.equals("from_notification"))) {
            EventBus.getDefault().post(new ShowProgressEvent(1));
         }
      }
      mainVisible = true;
   }

   public void openUrl(String url) {
      // A URL already in the history gets only a toast and a log line; otherwise the progress view
      // is shown and PageDownloader fetches the page.
      if (!HistoryRepository.getInstance().isDownloaded(this, url)) {
         // 正常流程：开始解析/下载
         ProgressHelper.showProgress(this);
         new PageDownloader().downloadPage(this, url);
      } else {
         ToastUtil.showToast(this, getString(R.string.had_in_library), Toast.LENGTH_LONG);
         CrashLogger.log(this, "url已存在历史记录中，不显示悬浮按钮");
      }
   }

   protected void showPermissionDialog() {}

   /** 业务事件：下载状态更新 */
   @Override
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onEventMainThread(DownloadStatusEvent event) {
      // Progress is forwarded only when the event carries a URL and the list and adapter exist.
      if (!TextUtils.isEmpty(event.url) && fileInfos != null && fileAdapter != null && listView != null) {
         fileAdapter.refreshItemProgress(event, listView);
      }
   }

   /** 业务事件：历史记录新增（清空剪切板并刷新列表） */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onEventMainThread(HistoryAddedEvent event) {
      // After cleanup the clipboard text is cleared, so the same link is not picked up again by
      // the clipboard checks. The new entry is then placed at the top of the list.
      TaskCleaner.cleanupAll();
      if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
         clipboardManager.setPrimaryClip(clipboardManager.getPrimaryClip());
         clipboardManager.setText(null);
      }

      if (fileInfos != null && fileAdapter != null && event.historyVo != null) {
         fileInfos.add(0, DownloadHelper.getFileInfo(this, event.historyVo));
         fileAdapter.notifyDataSetChanged();
      }
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onEventMainThread(LoginReminderEvent event) {
      TaskCleaner.cleanupAll();
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onEventMainThread(ShareUrlEvent event) {
      processUrl(event.url);
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onEventMainThread(DownloadEvent event) {
      // Unlike onResume, this path does not compare against lastClipboardText, so a link already
      // seen is processed again; openUrl's history check then shows the toast instead.
      checkClipboard(); // 再次检查剪切板
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onEventMainThread(LoginSuccessEvent event) {
      String inputText = event.text;
      String readClipboard = ShareHelper.readClipboard(this); // 剪切板内容与事件文本不同时，重新处理
      // The clipboard is processed again only when it differs from the event text.
      if (!TextUtils.equals(inputText, readClipboard)) {
         processUrl(readClipboard);
      }
   }

   private void checkClipboard() {
      try {
         String clipText = ShareHelper.readClipboard(this);
         // Rejects a null clipboard and the literal text "null"; any exception is logged to
         // analytics rather than thrown.
         if (clipText != null && !clipText.equals("null")) {
            processUrl(clipText);
         }
      } catch (Exception e) {
         AnalyticsLogger.logException(this, "tools-getStringFromClipboard", e, false);
         e.printStackTrace();
      }
   }

   /** 拼装设备信息（版本/机型/系统/分辨率/语言/时区） */
   private String buildDeviceInfo() {
      // Catches Error as well as Exception and returns whatever was built so far. Output shape:
      // "(App <version>,Model <model>,OS v<release>,Screen 1080x1920, en _ US, <time zone>)".
      StringBuffer sb = new StringBuffer();
      try {
         sb.append("\n\n");
         sb.append(getString(R.string.device_info));
         sb.append("(App " + ShareHelper.getVersion(this));
         sb.append(",Model " + android.os.Build.MODEL);
         sb.append(",OS v" + android.os.Build.VERSION.RELEASE);
         sb.append(",Screen ");
         sb.append(getResources().getDisplayMetrics().widthPixels + "x" + getResources().getDisplayMetrics().heightPixels);
         sb.append(", ");
         Locale locale = getResources().getConfiguration().locale;
         String language = locale.getLanguage() + " _ " + locale.getCountry();
         sb.append(language);
         sb.append(", ");
         sb.append(TimeZone.getDefault().getDisplayName());
         sb.append(")");
      } catch (Exception e) {
         e.printStackTrace();
      } catch (Error er) {
         er.printStackTrace();
      }
      return sb.toString();
   }

   // home键广播接收器
   private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) { // 接收广播
         if (intent == null) return;
         try {
            String reason = intent.getStringExtra("reason"); // 获取关闭系统对话框的原因
            if (!TextUtils.isEmpty(reason)) { // homekey代表home按键，recentapps代表最近任务列表键
               // The reason values are compared ignoring case. splashDone lets the next resume
               // show the banners, and stopped lets onStop set the pending flags.
               if (reason.equalsIgnoreCase("homekey") || reason.equalsIgnoreCase("recentapps")) {
                  App.splashDone = true;
                  AppState.stopped = true;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   };

   private void exitApp() {
      // Clears the static state held for this session, unbinds the FileDownloader service bound in
      // onCreate, then finishes.
      mainVisible = false;
      AppConfig.clearTrustedUrls();
      DownloadTracker.getInstance().reset();
      FileDownloader.getImpl().unBindService();
      finish();
   }

   private void finishOrBackground() {
      // Set so that the banners can show on the next resume. The new-user flag is cleared and
      // saved the first time this runs.
      App.splashDone = true;
      if (User.getInstance(this).isNewUser()) { // 新用户标记已经走过首次退出
         User.getInstance(this).setNewUser(false);
         User.getInstance(this).save(this);
      }
      // When DownloadHelper.isOreoOrLater returns true the task only moves to the back and the
      // activity stays alive; otherwise exitApp finishes it.
      if (DownloadHelper.isOreoOrLater()) { // 满足条件时仅退到后台，否则退出程序
         moveTaskToBack(true);
      } else {
         exitApp();
      }
   }

   private void showConfirmDialog() {
      // Skipped while the activity is finishing, so no dialog is attached to a closing window.
      if (!isFinishing()) {
         try {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseMainActivity.this);
            builder.setTitle(getString(R.string.clear_all));
            builder.setMessage(getString(R.string.are_you_sure));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  EventBus.getDefault().post(new ClearAllEvent());
               }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // The button colours are set after show, because getButton returns null until the
            // dialog has been shown.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xff8d43ff);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xff8d43ff);
         } catch (Exception e) { e.printStackTrace(); }
      }
   }

   private void showInvalidUrlDialog() {
      if (!isFinishing()) {
         try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.short_url_dialog_title);
            builder.setMessage(getString(R.string.short_url_dialog_content));
            builder.setPositiveButton(R.string.short_url_dialog_positive, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // The positive button opens the how-to screen through showHowTo.
                  showHowTo();
               }
            });
            // A null listener still dismisses the dialog, which is AlertDialog's default for its
            // buttons.
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   private void handleBackPress() {
      // With an exit ad to show, the dialog decides: its exit callback or the back key both lead
      // to finishOrBackground. The key listener returns true, which consumes the back key.
      if (ExitAdManager.getInstance().shouldShow(BaseMainActivity.this)) {
         Dialog dialog = new ExitDialog(BaseMainActivity.this, new ExitDialog.Callback() {
            @Override
            public void onExit() {
               finishOrBackground();
            }
         }).create();
         dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
               if (keyCode == KeyEvent.KEYCODE_BACK) {
                  d.dismiss();
                  finishOrBackground();
                  return true;
               }
               return false;
            }
         });
         dialog.show();
      } else {
         finishOrBackground();
      }
   }

   private void updateBannerVisibility() {
      // Shows the banners once for each time splashDone is set, then clears the flag. Trace: a
      // home press sets it true, the next resume shows the banners and resets it, and the resume
      // after that hides them.
      if (FitPrefs.canShowInstagramTooltip(this) && App.splashDone) {
         setBannerVisible(true);
         App.splashDone = false;
      } else {
         setBannerVisible(false);
      }
   }

   private void setBannerVisible(boolean visible) {
      // GONE rather than INVISIBLE, so hidden banners take no layout space.
      int v = visible ? View.VISIBLE : View.GONE;
      topBanner.setVisibility(v);
      bottomBanner.setVisibility(v);
   }

   @Override
   public int getLayoutResId() {
      return R.layout.activity_main;
   }
}
