/*
 * Shows a horizontal list of frequently visited albums and a banner ad slot. initData uses the
 * recycler view and button that initView looks up, so initView has to run first. initData then
 * sets up the toolbar, list layout, spacing decoration and button, and loads the albums once. The
 * ad is refreshed on every resume and on each TabSwitchEvent of type 2 delivered on the main
 * thread. Both paths go through refreshAd, which does nothing until the ad container has been
 * found.
 */
package alnolor.instasaver.instasave.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import alnolor.instasaver.instasave.MainTabActivity;
import alnolor.instasaver.instasave.base.BaseCheckUrlActivity;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.vo.AlbumInfo;
import alnolor.instasaver.instasave.vo.AlbumVo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.BannerAdManager;
import unnamed.AlbumAdapter;
import unnamed.HistoryRepository;
import unnamed.TabSwitchEvent;

public class FrequentlyVisitedActivity extends BaseCheckUrlActivity {
    private LinearLayout adContainer;
    private AlbumAdapter albumAdapter;
    private View instagramButton;
    private RecyclerView albumRecyclerView;
    private ItemSpacingDecoration spacingDecoration;

    /**
     * Takes no extras, because the screen reads its data from HistoryRepository instead of the
     * intent.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, FrequentlyVisitedActivity.class));
    }

    @Override
    public void initData() {
        setupToolbar();
        // The layout is horizontal and not reversed, so layout position 0 is the leftmost item.
        // ItemSpacingDecoration relies on that for its extra left gap.
        albumRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        albumAdapter = new AlbumAdapter(this);
        // The first dimension resource becomes the gap before the first item, and the second
        // becomes the gap after every item.
        spacingDecoration = new ItemSpacingDecoration(getResources().getDimensionPixelSize(2131099809),
                getResources().getDimensionPixelSize(2131099810));
        // The count check keeps a repeated initData on the same view from stacking a second
        // decoration and doubling the gaps. It skips adding whenever any decoration is already
        // present.
        if (albumRecyclerView.getItemDecorationCount() == 0) {
            albumRecyclerView.addItemDecoration(spacingDecoration);
        }
        // The adapter is attached before loadAlbums, so setData reaches an adapter the list is
        // already showing.
        albumRecyclerView.setAdapter(albumAdapter);
        loadAlbums();
        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper.openInstagram(FrequentlyVisitedActivity.this);
            }
        });
    }

    @Override
    protected void showPermissionDialog() {
        super.showPermissionDialog();
    }

    @Override
    public void initView() {
        instagramButton = findViewById(2131231267);
        albumRecyclerView = findViewById(2131231142);
        adContainer = (LinearLayout) findViewById(2131231010);
    }

    @Override
    public int getLayoutResId() {
        return 2131427356;
    }

    /**
     * Converts each non-null AlbumVo from the repository into an AlbumInfo. A null list or null
     * entries are skipped, so the adapter always gets a list and never null. For example, three
     * stored albums with one null entry give two items.
     */
    private void loadAlbums() {
        List<AlbumInfo> albumInfos = new ArrayList<>();
        List<AlbumVo> albums = HistoryRepository.getInstance().getFrequentlyVisited(this);
        if (albums != null) {
            for (AlbumVo albumVo : albums) {
                if (albumVo != null) {
                    AlbumInfo albumInfo = DownloadHelper.toAlbumInfo(this, albumVo);
                    albumInfos.add(albumInfo);
                }
            }
        }
        albumAdapter.setData(albumInfos);
    }

    private void refreshAd() {
        // Does nothing before initView has found the container. The activity passed to the ad
        // manager comes from MainTabActivity.getInstanceOrRestart, not this screen.
        if (adContainer != null) {
            BannerAdManager.getInstance().show(MainTabActivity.getInstanceOrRestart(this), adContainer);
        }
    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(2131231255);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TabSwitchEvent event) {
        // Only events of type 2 refresh the ad; any other type is ignored.
        if (event.type == 2) {
            refreshAd();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupToolbar arrives as android.R.id.home and closes the screen.
        // Every item, handled or not, is reported as consumed.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAd();
    }

    /**
     * Adds a left gap only to the item at layout position 0 and a right gap to every item, so n
     * items get one left gap and n right gaps.
     */
    private static class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int leftSpacing;
        private final int rightSpacing;

        ItemSpacingDecoration(int leftSpacing, int rightSpacing) {
            this.leftSpacing = leftSpacing;
            this.rightSpacing = rightSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.left = leftSpacing;
            }
            outRect.right = rightSpacing;
        }
    }
}
