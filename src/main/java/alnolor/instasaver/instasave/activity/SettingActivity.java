/*
 * Builds a list of Setting rows and shows it through SettingAdapter. A tap is dispatched by the
 * row's title string id, not by its position. If ads are not removed and billing is allowed,
 * AdRemovalManager is set up. Its callback adds or reprices a remove-ads row at index 0, or after
 * a purchase resets state and restarts the app. settingList is shared by initData, the billing
 * callback, the click listener and onResume, and the adapter reads it directly, so each change is
 * followed by notifyDataSetChanged. initView must run before initData, because listView is used
 * there.
 */
package alnolor.instasaver.instasave.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.base.BaseCheckUrlActivity;
import alnolor.instasaver.instasave.iab.PurchaseConfig;
import alnolor.instasaver.instasave.util.AdRemovalManager;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.AppConfig;
import alnolor.instasaver.instasave.util.BrowserOpener;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.FeedbackUtil;
import alnolor.instasaver.instasave.util.FitPrefs;
import alnolor.instasaver.instasave.util.LanguageUtil;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.util.StorageDirs;
import alnolor.instasaver.instasave.vo.Setting;
import alnolor.instasaver.instasave.vo.User;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import unnamed.ErrorReporter;
import unnamed.LoginDialogLauncher;
import unnamed.SettingAdapter;
import unnamed.SettingsChangedEvent;

public class SettingActivity extends BaseCheckUrlActivity {
    /**
     * Backing list held by the adapter. Index 0 is where the remove-ads row is inserted, and the
     * billing callback inspects that slot.
     */
    private ArrayList<Setting> settingList = new ArrayList<>();
    private SettingAdapter settingAdapter;
    private AdRemovalManager iabManager;
    private ListView listView;

    /**
     * 在列表顶部插入去广告项
     */
    private void addRemoveAdsItem() {
        // Inserting at 0 shifts every other row down by one. Clicks are matched by title id, so
        // the shift does not change which case runs.
        Setting adSetting = new Setting();
        adSetting.setIconDrawableId(R.drawable.ic_ads);
        adSetting.setTitleId(R.string.remove_ads);
        adSetting.setSubTitle(getString(R.string.remove_ads_desc));
        adSetting.setHasIab(true);
        adSetting.setOldPrice(AdRemovalManager.getRemoveAdOriginalPrice(this));
        adSetting.setPrice(AdRemovalManager.getRemoveAdPrice(this));
        settingList.add(0, adSetting);
    }

    private void initIab() {
        // onComplete can run after initData has already shown the list. It therefore edits
        // settingList in place and refreshes the adapter itself.
        iabManager = new AdRemovalManager(this, PurchaseConfig.getRemoveAdsSku(this), new AdRemovalManager.RemoveAdsCallback() {
            @Override
            public void onComplete() {
                try {
                    // initIab is called only after initData has added its rows, so index 0 holds
                    // either the language row or the remove-ads row. The title id check below
                    // tells which one it is.
                    Setting adSetting = settingList.get(0);
                    if (AdRemovalManager.isAdRemoved(SettingActivity.this)) {
                        // 已购买去广告，去掉去广告标签
                        if (adSetting.getTitleId() == R.string.remove_ads) {
                            settingList.remove(0);
                        }
                        // After a purchase, state is reset, subscribers are notified and the app
                        // is restarted. finish removes this screen so it does not stay beneath the
                        // restarted app.
                        DownloadHelper.resetAppState(SettingActivity.this);
                        EventBus.getDefault().post(new SettingsChangedEvent());
                        DownloadHelper.restartApp(SettingActivity.this, "Setting iap success");
                        finish();
                    } else {
                        // Not purchased: an existing remove-ads row gets fresh prices. Otherwise
                        // the row is added only once a non-empty price is known, so a failed price
                        // lookup shows no purchase row.
                        if (adSetting.getTitleId() == R.string.remove_ads) {
                            adSetting.setPrice(AdRemovalManager.getRemoveAdPrice(SettingActivity.this));
                            adSetting.setOldPrice(AdRemovalManager.getRemoveAdOriginalPrice(SettingActivity.this));
                        } else if (!TextUtils.isEmpty(AdRemovalManager.getRemoveAdPrice(SettingActivity.this))) {
                            addRemoveAdsItem();
                        }
                    }

                    if (settingAdapter != null) {
                        settingAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(SettingActivity.this, e);
                    e.printStackTrace();
                }
            }
        });
        iabManager.setupBilling();
    }

    /**
     * All three conditions must hold: not already purchased, BrowserOpener reports that it is
     * available, and IAB is enabled in config. Otherwise initIab never runs and iabManager stays
     * null.
     */
    private boolean shouldShowIapItem() {
        return !AdRemovalManager.isAdRemoved(this) &&
                BrowserOpener.getInstance().isAvailable(this) && AppConfig.isEnableIab(this);
    }

    @Override
    public void initData() {
        AnalyticsLogger.logEventWithValue(this, "Setting", "页面打开");
        Setting languageItem = new Setting();
        languageItem.setIconDrawableId(R.drawable.ic_language);
        languageItem.setTitleId(R.string.languages);
        languageItem.setSubTitle(LanguageUtil.getCurrentLanguageName(this));
        settingList.add(languageItem);
        // 下载路径
        Setting downloadPath = new Setting();
        downloadPath.setIconDrawableId(R.drawable.ic_add_users);
        downloadPath.setTitleId(R.string.setting_download_path);
        downloadPath.setSubTitle(StorageDirs.getDownloadDir(this));
        settingList.add(downloadPath);
        if (AppConfig.isEnablePrivate(this)) {
            Setting privateSwitch = new Setting();
            privateSwitch.setIconDrawableId(R.drawable.ic_download_private);
            privateSwitch.setTitleId(R.string.download_private_video);
            privateSwitch.setHasSwitch(true);
            privateSwitch.setSwitch(User.getInstance(this).isDownloadPrivate());
            settingList.add(privateSwitch);
        }
        // 下载封面
        Setting settingFaceCover = new Setting();
        settingFaceCover.setIconDrawableId(R.drawable.ic_download_cover);
        settingFaceCover.setTitleId(R.string.setting_download_cover);
        settingFaceCover.setHasSwitch(true);
        settingFaceCover.setSwitch(User.getInstance(this).isDownloadVideoCover());
        settingList.add(settingFaceCover);
        // 反馈入口
        Setting feedback = new Setting();
        feedback.setIconDrawableId(R.drawable.ic_feedback);
        feedback.setTitleId(R.string.feed_back);
        settingList.add(feedback);
        // 需要一个功能建议
        Setting requestFeature = new Setting();
        requestFeature.setIconDrawableId(R.drawable.ic_request_feature);
        requestFeature.setTitleId(R.string.request_feature);
        settingList.add(requestFeature);
        // 政策链接
        Setting privacyPolicy = new Setting();
        privacyPolicy.setIconDrawableId(R.drawable.ic_privacy_policy);
        privacyPolicy.setTitleId(R.string.privacy_policy);
        settingList.add(privacyPolicy);
        // The adapter gets the same list object, so later in-place edits appear after
        // notifyDataSetChanged without building a new adapter.
        settingAdapter = new SettingAdapter(this, settingList);
        listView.setAdapter(settingAdapter);

        // 去广告
        if (shouldShowIapItem()) {
            initIab();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Setting item = settingList.get(position);

                switch (item.getTitleId()) {
                    case R.string.languages:
                        AnalyticsLogger.logEventWithLabel(SettingActivity.this, "Setting", "点击Languages", "");
                        // The default of -1 means no language is pre-checked in the dialog when
                        // none has been saved.
                        int oldLanguageIndex = FitPrefs.getIntValue(SettingActivity.this, "langage_index", -1);
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                            builder.setSingleChoiceItems(LanguageUtil.languageNames, oldLanguageIndex,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Choosing any entry, even the current one, stores it
                                            // and restarts the app. finish then removes this
                                            // screen.
                                            LanguageUtil.setLanguage(SettingActivity.this, which);
                                            dialog.dismiss();
                                            DownloadHelper.restartApp(SettingActivity.this, "change language");
                                            finish();
                                        }
                                    });
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.string.remove_ads:
                        AnalyticsLogger.logEventWithLabel(SettingActivity.this, "Setting", "点击iab", "");
                        // The remove-ads row is added only from the billing callback, which exists
                        // only after iabManager is created. The null check covers a tap that
                        // somehow comes without it.
                        if (iabManager != null) {
                            iabManager.startPurchaseFlow();
                        }
                        break;
                    case R.string.download_private_video:
                        // A rapid repeat tap returns before any state changes, so the switch is
                        // not flipped twice.
                        if (DownloadHelper.isRapidClick()) {
                            return;
                        }
                        // There are three cases. If private download is on, it is turned off. If
                        // it is off and no cookie is stored, the login dialog opens and the flag
                        // stays off. If it is off and a cookie exists, it is turned on.
                        if (User.getInstance(SettingActivity.this).isDownloadPrivate()) {
                            User.getInstance(SettingActivity.this).setDownloadPrivate(false);
                            AnalyticsLogger.logEventWithLabel(SettingActivity.this, "Setting", "Close Download Private", "");
                        } else if (TextUtils.isEmpty(User.getInstance(SettingActivity.this).getUserCookie())) {
                            // 未登录状态
                            new LoginDialogLauncher().launch(SettingActivity.this);
                            AnalyticsLogger.logEventWithLabel(SettingActivity.this, "Setting", "Login in the Setting Page", "");
                        } else {
                            User.getInstance(SettingActivity.this).setDownloadPrivate(true);
                            AnalyticsLogger.logEventWithLabel(SettingActivity.this, "Setting", "Reopen Download Private", "");
                        }

                        // In every branch the flag is saved and read back, so the row shows the
                        // stored value. In the login branch the row stays off until onResume reads
                        // the flag again.
                        User.getInstance(SettingActivity.this).save(SettingActivity.this);
                        item.setSwitch(User.getInstance(SettingActivity.this).isDownloadPrivate());
                        settingAdapter.notifyDataSetChanged();
                        break;
                    case R.string.setting_download_cover:
                        AnalyticsLogger.logEventWithLabel(SettingActivity.this, "Setting", "点击download setting", "");
                        // Flips the stored flag and saves it, then copies the new value into the
                        // row. The analytics label is chosen from that new value.
                        User.getInstance(SettingActivity.this).setDownloadVideoCover(!User.getInstance(SettingActivity.this).isDownloadVideoCover());
                        User.getInstance(SettingActivity.this).save(SettingActivity.this);
                        item.setSwitch(User.getInstance(SettingActivity.this).isDownloadVideoCover());
                        if (User.getInstance(SettingActivity.this).isDownloadVideoCover()) {
                            AnalyticsLogger.logEventWithLabel(SettingActivity.this, "download cover", "open", "");
                        } else {
                            AnalyticsLogger.logEventWithLabel(SettingActivity.this, "download cover", "close", "");
                        }
                        settingAdapter.notifyDataSetChanged();
                        break;
                    case R.string.feed_back:
                        FeedbackUtil.sendFeedback(SettingActivity.this);
                        AnalyticsLogger.logEventWithLabel(SettingActivity.this, "Setting", "点击反馈", "");
                        break;
                    case R.string.request_feature:
                        ShareHelper.sendFeedbackEmail(SettingActivity.this);
                        AnalyticsLogger.logEventWithLabel(SettingActivity.this, "Setting", "点击request new feature", "");
                        break;
                    case R.string.privacy_policy:
                        AnalyticsLogger.logEventWithLabel(SettingActivity.this, "Setting", "点击Policy", "");
                        com.zjsoft.baseadlib.a.a(SettingActivity.this, getString(R.string.privacy_policy),
                                -16689253, "contact@app.example");
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 104 go only to the billing manager, and they are dropped if
        // iabManager is null. Every other code goes to the superclass.
        if (requestCode == 104) {
            if (iabManager != null) {
                iabManager.handleActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An exception from dispose is printed and reported, so destroy still completes.
        try {
            if (iabManager != null) {
                iabManager.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.getInstance().report(this, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, not only home, so no menu selection is passed on to other
        // handlers.
        return true;
    }

    @Override
    public void initView() {
        // 设置toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.action_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.lv_content);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The private-download flag is read again on every resume, and only the first matching row
        // is updated. settingAdapter is used without a null check, so initData must already have
        // run.
        for (Setting setting : settingList) {
            if (setting.getTitleId() == R.string.download_private_video) {
                setting.setSwitch(User.getInstance(this).isDownloadPrivate());
                break;
            }
        }
        settingAdapter.notifyDataSetChanged();
    }
}
