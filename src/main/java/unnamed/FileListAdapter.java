/*
 * Binds a list of FileInfo records to ListView rows. Each row shows a thumbnail, the owner's
 * avatar and name, a download-status overlay, and menu and share buttons; rows of type 1000 show
 * only an ad slot. getView picks the thumbnail source from the file type and whether the local
 * file exists, then reads live status from FileDownloader. refreshItemProgress later repaints one
 * visible row from a DownloadStatusEvent without rebinding the list. Type 8 entries group several
 * Note children, and computeProgress merges their progress using per-child values kept in
 * progressCache between calls. requestOpen gets storage permission before openOrDownload opens,
 * starts or pauses a download.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import de.hdodenhof.circleimageview.CircleImageView;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.common.RoundProgressBar;
import alnolor.instasaver.instasave.myview.MyImageView;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.ApkIconLoader;
import alnolor.instasaver.instasave.util.CrashLogger;
import alnolor.instasaver.instasave.util.CustomToastHelper;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.DownloadManager;
import alnolor.instasaver.instasave.util.DownloadTracker;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.util.StoragePermissions;
import alnolor.instasaver.instasave.vo.AudioInfo;
import alnolor.instasaver.instasave.vo.FileInfo;
import alnolor.instasaver.instasave.vo.HistoryVo;
import alnolor.instasaver.instasave.vo.HtmlVo;
import alnolor.instasaver.instasave.vo.Note;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
    private Context context;
    private HistoryFragment fragment;
    private LayoutInflater inflater;
    /**
     * Holds the caller's list by reference, not a copy, so changes made there appear after
     * notifyDataSetChanged; getCount reports zero rows when it is null.
     */
    private ArrayList<FileInfo> items;
    /**
     * Kept by reference like items; this adapter only reads it.
     */
    private ArrayList<FileInfo> checkedItems;
    /**
     * Taken from the Activity once and handed to ThumbnailTask, which uses it to read APK icons
     * off the main thread.
     */
    private PackageManager packageManager;
    //图片内存缓存
    private HashMap<String, WeakReference<Drawable>> drawableCache = new HashMap<String, WeakReference<Drawable>>();
    /**
     * Audio metadata keyed by local file path; a hit lets a type 4 row show album art instead of
     * the placeholder.
     */
    private HashMap<String, AudioInfo> audioInfoCache = new HashMap<String, AudioInfo>();
    //记录父任务下子任务的进度
    private HashMap<String, HashMap<String, Float>> progressCache = new HashMap<>();

    /**
     * Reads the Activity from the fragment straight away, so the fragment must be attached; a null
     * Activity fails at getPackageManager.
     */
    public FileListAdapter(HistoryFragment fragment, ArrayList<FileInfo> data, ArrayList<FileInfo> checkedItems) {
        this.fragment = fragment;
        context = fragment.getActivity();
        packageManager = context.getPackageManager();
        items = data;
        this.checkedItems = checkedItems;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed through getItem, which returns null for every position; getView,
        // openOrDownload and refreshItemProgress index items directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Reuses a convertView that carries a ViewHolder tag, or inflates item_file_layout and caches
     * its child views in a new holder. Every container and overlay is reset before binding,
     * because a recycled row may still show another item's icons, progress or buttons. Type 1000
     * rows fill only the top container. All other rows choose a thumbnail source by type and local
     * file existence, then overlay download status. Finally they show menu and share only when the
     * file they point at exists on disk.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        final FileInfo info = items.get(position);
        final ViewHolder holderRef;
        // Only tagged views are reused; an untagged convertView is ignored and a fresh row is
        // inflated.
        if (convertView != null && convertView.getTag() != null) {
            view = convertView;
            holderRef = (ViewHolder) view.getTag();
        } else {
            // With a null parent, the inflater does not apply layout params from the XML root to
            // the new row.
            view = inflater.inflate(R.layout.item_file_layout, null);
            holderRef = new ViewHolder();
            view.findViewById(R.id.top_divider);
            holderRef.topContainer = (LinearLayout) view.findViewById(R.id.top_container);
            holderRef.bottomContainer = (LinearLayout) view.findViewById(R.id.bottom_container);
            holderRef.mainImage = (MyImageView) view.findViewById(R.id.image_item_icon);
            holderRef.secondaryImage = (MyImageView) view.findViewById(R.id.image_item_icon_left_small);
            holderRef.playIcon = view.findViewById(R.id.image_item_play);
            holderRef.progressBar = view.findViewById(R.id.progress);
            holderRef.statusText = view.findViewById(R.id.txt_item_count);
            holderRef.statusIcon = view.findViewById(R.id.item_status_icon);
            holderRef.avatar = view.findViewById(R.id.img_item_weibo_avatar);
            holderRef.fullNameText = view.findViewById(R.id.txt_item_fullname);
            holderRef.userNameText = view.findViewById(R.id.txt_item_desc);
            holderRef.menuButton = view.findViewById(R.id.menu);
            holderRef.shareButton = view.findViewById(R.id.share);
            holderRef.bottomIcon = view.findViewById(R.id.img_video);
            // Storing the holder as the tag lets later binds and refreshItemProgress reach the
            // child views without calling findViewById again.
            view.setTag(holderRef);
        }

        // Both containers are hidden on every bind, so a recycled ad row never keeps its content
        // visible for a file row, or the other way round.
        holderRef.bottomContainer.setVisibility(View.GONE);
        holderRef.topContainer.setVisibility(View.GONE);
        if (info.getFileType() == 1000) {
            try {

                // The container stays hidden when AdManager reports no ad. Any exception from the
                // ad code is printed, and the row is returned with both containers hidden.
                if (AdManager.getInstance().hasAd()) {
                    holderRef.topContainer.setVisibility(View.VISIBLE);
                    AdManager.getInstance().showAd(fragment.getActivity(), holderRef.topContainer);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holderRef.bottomContainer.setVisibility(View.VISIBLE);
            boolean isEmptyTitle = TextUtils.isEmpty(info.getTitle());
            // Every overlay starts hidden, so the branches below only switch on what their case
            // needs.
            holderRef.secondaryImage.setVisibility(View.GONE);
            holderRef.playIcon.setVisibility(View.GONE);
            holderRef.progressBar.setVisibility(View.GONE);
            holderRef.statusIcon.setVisibility(View.GONE);
            holderRef.statusText.setVisibility(View.GONE);
            holderRef.bottomIcon.setVisibility(View.GONE);

            // The avatar is loaded as a bitmap so that setResource can wrap it before display. The
            // same holder drawable covers both loading and failure.
            Glide.with(context)
                    .load(info.getProfilePicUrl())
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.drawable_circle_holder_noborder)
                    .error(R.drawable.drawable_circle_holder_noborder)
                    .into(new BitmapImageViewTarget(holderRef.avatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            holderRef.avatar.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            // Falls back to the username when the full name is null or empty.
            if (TextUtils.isEmpty(info.getFullname())) {
                holderRef.fullNameText.setText(info.getUsername());
            } else {
                holderRef.fullNameText.setText(info.getFullname());
            }

            // The second line shows the title, or the username when there is no title.
            holderRef.userNameText.setText(isEmptyTitle ? info.getUsername() : info.getTitle());

            // A new listener is set on every bind, so a recycled row's button acts on the item now
            // bound rather than on an earlier one.
            holderRef.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareHelper.showMenu(context, info);
                }
            });

            holderRef.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileInfo file = new FileInfo();
                    // A group is shared as its first note. For a note, type 1 marks a video and 0
                    // an image.
                    if (info.getFileType() == 8) {
                        if (info.noteArray.size() > 0) {
                            Note note = info.noteArray.get(0);
                            file.setFilePath(note.isVideo() ? note.getVideoPath(context) : note.getImagePath(context));
                            file.setVideoLink(note.getVideoUrl());
                            file.setImageLink(note.getImageUrl());
                            file.setFileType(note.isVideo() ? 1 : 0);
                            file.setDownloadLink(info.getDownloadLink());
                            file.setUsername(info.getUsername());
                            file.setHashTag(info.getHashTag());
                            file.setTitle(info.getTitle());
                            file.setDate(info.getDate());

                        }
                    } else {
                        file = info;
                    }

                    // The flag is set before the clipboard and share calls, and nothing in this
                    // class clears it.
                    AppState.isSharing = true;

                    // The caption goes to the clipboard, with a toast, only when there is a title.
                    // The share call always receives the caption and passes true for types 1 and
                    // 2, the same types that get a play overlay in getView.
                    if (!TextUtils.isEmpty(file.getTitle())) {
                        ShareHelper.copyToClipboard(context, "title", ShareHelper.buildRepostCaption(context, file.getUsername(), file.getTitle()));//自定义分享文字 Record Username Title
                        CustomToastHelper.showCustomToast(context, R.string.title_copyed, true);
                    }
                    ShareHelper.shareMedia(context, file.getFilePath(), file.getFileType() == 1 || file.getFileType() == 2, ShareHelper.buildRepostCaption(context, file.getUsername(), file.getTitle()));
                }
            });

            //更新下载网络中的空白图片
            holderRef.menuButton.setVisibility(View.GONE);
            // Both buttons start hidden here; the local-file check at the end of getView makes the
            // final choice.
            holderRef.shareButton.setVisibility(View.GONE);
            // A group's thumbnail comes from the image saved for its image link when that file
            // exists, and otherwise from the link itself.
            if (info.getFileType() == 8) {
                //本地存在图片
                File localImage = new File(ShareHelper.getImageFilePath(context, info.getImageLink()));
                if (localImage.exists()) {
                    loadInto(Glide.with(context).load(localImage), holderRef.mainImage);
                } else {
                    loadInto(Glide.with(context).load(info.getImageLink()), holderRef.mainImage);
                }
                // When every child file exists, the group counts as done. The bottom icon and both
                // buttons are shown, plus a play overlay when the first note is a video, which
                // requires a non-empty noteArray.
                if (countMissingFiles(info) == 0) {
                    holderRef.bottomIcon.setVisibility(View.VISIBLE);
                    holderRef.menuButton.setVisibility(View.VISIBLE);
                    holderRef.shareButton.setVisibility(View.VISIBLE);
                    if (info.noteArray.get(0).isVideo()) {
                        holderRef.playIcon.setVisibility(View.VISIBLE);
                        holderRef.statusIcon.setVisibility(View.VISIBLE);
                        holderRef.statusIcon.setImageResource(R.drawable.ic_main_play_normal);
                    }
                } else {
                    // A group in download state 1 passes 100 as the total, so the merged progress
                    // reads directly as a percentage. For example, 37.8 becomes 37 through
                    // longValue, and 37 * 100.0 / 100 gives 37%.
                    if (info.getDownloadState() == 1) {
                        //漏掉的Note如何显示
                        Pair<Byte, Float> pair = computeProgress(info.getDownloadLink(), info.noteArray);
                        updateStatusView(holderRef, pair.first, pair.second.longValue(), 100, 0);
                    } else {
                        // A group with missing files that is not downloading gets the same icons
                        // as a finished one; its buttons still depend on the final file check.
                        holderRef.bottomIcon.setVisibility(View.VISIBLE);
                        if (info.noteArray.get(0).isVideo()) {
                            holderRef.playIcon.setVisibility(View.VISIBLE);
                            holderRef.statusIcon.setVisibility(View.VISIBLE);
                            holderRef.statusIcon.setImageResource(R.drawable.ic_main_play_normal);
                        }
                    }
                }
            } else {
                // If the local file exists, previews are built from disk; otherwise the remote
                // branch below uses links and the live download status.
                File localImage = new File(info.getFilePath());
                if (localImage.exists()) {
                    //图片，视频，音频等
                    switch (info.getFileType()) {
                        // Types 0 and 3 decode straight from the local path.
                        case 0:
                        case 3:
                            loadInto(Glide.with(context).load(info.getFilePath()), holderRef.mainImage);
                            break;
                        case 1:
                        case 2:
                            holderRef.playIcon.setVisibility(View.VISIBLE);
                            holderRef.statusIcon.setVisibility(View.VISIBLE);
                            holderRef.statusIcon.setImageResource(R.drawable.ic_main_play_normal);
                            // Type 1 prefers the preview image saved for its image link and falls
                            // back to the local file itself. Type 2 always uses the local file.
                            if (info.getFileType() == 1) {
                                //显示远程预览
                                File remotePreview = new File(ShareHelper.getImageFilePath(context, info.getImageLink()));
                                if (remotePreview.exists()) {
                                    loadInto(Glide.with(context).load(remotePreview), holderRef.mainImage);
                                } else {
                                    loadInto(Glide.with(context).load(info.getFilePath()), holderRef.mainImage);
                                }
                            } else {
                                loadInto(Glide.with(context).load(info.getFilePath()), holderRef.mainImage);
                            }
                            break;
                        case 4:
                            holderRef.playIcon.setVisibility(View.VISIBLE);
                            holderRef.statusIcon.setVisibility(View.VISIBLE);
                            holderRef.statusIcon.setImageResource(R.drawable.ic_file_list_audio);
                            // Shows album art only on a cache hit. On a miss the placeholder
                            // stays, and nothing in this method fills the cache.
                            AudioInfo audioInfo = audioInfoCache.get(info.getFilePath());
                            if (audioInfo != null) {
                                //显示音乐专辑
                                loadInto(Glide.with(context).load(audioInfo.getAlbumUriById()), holderRef.mainImage);
                            } else {
                                //显示音乐标志
                                holderRef.mainImage.setImageResource(R.drawable.ic_placeholder);
                            }
                            break;
                        case 5:
                            //显示图标
                            Drawable iconDrawable = null;
                            WeakReference<Drawable> weakDrawable = drawableCache.get(info.getFilePath());
                            if (weakDrawable != null) {
                                iconDrawable = weakDrawable.get();
                            }
                            if (iconDrawable == null) {
                                holderRef.secondaryImage.setVisibility(View.VISIBLE);
                                holderRef.secondaryImage.setImageResource(R.drawable.ic_file_list_apk);
                                holderRef.mainImage.setImageResource(R.drawable.ic_placeholder);
                                holderRef.secondaryImage.setTag(info.getFilePath());
                                // execute() runs on AsyncTask's default executor, so icon loads
                                // for several rows are queued one after another, off the main
                                // thread.
                                new ThumbnailTask(holderRef.mainImage, holderRef.secondaryImage, info.getFilePath()).execute();
                            } else {
                                // A cached icon is drawn over a white background, matching what
                                // ThumbnailTask shows after a successful load.
                                holderRef.mainImage.setImageResource(R.drawable.ic_white_bg);
                                holderRef.secondaryImage.setVisibility(View.VISIBLE);
                                holderRef.secondaryImage.setImageDrawable(iconDrawable);
                            }
                            break;
                        // Types 6, 7 and 100 have no preview; each shows a fixed small icon over
                        // the placeholder.
                        case 6:
                            holderRef.secondaryImage.setVisibility(View.VISIBLE);
                            holderRef.secondaryImage.setImageResource(R.drawable.ic_file_list_rar);
                            holderRef.mainImage.setImageResource(R.drawable.ic_placeholder);
                            break;
                        case 7:
                            holderRef.secondaryImage.setVisibility(View.VISIBLE);
                            holderRef.secondaryImage.setImageResource(R.drawable.ic_file_list_other);
                            holderRef.mainImage.setImageResource(R.drawable.ic_placeholder);
                            break;
                        case 100:
                            holderRef.secondaryImage.setVisibility(View.VISIBLE);
                            holderRef.secondaryImage.setImageResource(R.drawable.ic_file_list_default);
                            holderRef.mainImage.setImageResource(R.drawable.ic_placeholder);
                            break;
                    }
                } else {
                    //网络
                    switch (info.getFileType()) {
                        // With no local file, a type 0 row loads its image link from the network.
                        case 0:
                            loadInto(Glide.with(context).load(info.getImageLink()), holderRef.mainImage);
                            break;
                        case 1:
                            File remotePreview = new File(ShareHelper.getImageFilePath(context, info.getImageLink()));
                            if (remotePreview.exists()) {
                                loadInto(Glide.with(context).load(remotePreview), holderRef.mainImage);
                            } else {
                                loadInto(Glide.with(context).load(info.getImageLink()), holderRef.mainImage);
                            }
                            // The play overlay appears only when the row is not downloading.
                            // Downloading rows get their status icon from updateStatusView below
                            // instead.
                            if (info.getDownloadState() != 1) {
                                holderRef.playIcon.setVisibility(View.VISIBLE);
                                holderRef.statusIcon.setVisibility(View.VISIBLE);
                                holderRef.statusIcon.setImageResource(R.drawable.ic_main_play_normal);
                            }
                            break;
                        case 2:
                            // Type 2 loads a cover file whose path DownloadTasks derives from the
                            // target file path, instead of a link.
                            File cache = new File(DownloadTasks.getCoverPath(info.getFilePath()));
                            loadInto(Glide.with(context).load(cache), holderRef.mainImage);
                            if (info.getDownloadState() != 1) {
                                holderRef.playIcon.setVisibility(View.VISIBLE);
                                holderRef.statusIcon.setVisibility(View.VISIBLE);
                                holderRef.statusIcon.setImageResource(R.drawable.ic_main_play_normal);
                            }
                            break;
                        // Type 3 loads its download link directly as the image.
                        case 3:
                            loadInto(Glide.with(context).load(info.getDownloadLink()), holderRef.mainImage);
                            break;
                        case 4:
                            holderRef.secondaryImage.setVisibility(View.VISIBLE);
                            holderRef.secondaryImage.setImageResource(R.drawable.ic_file_list_audio);
                            holderRef.mainImage.setImageResource(R.drawable.ic_placeholder);
                            break;
                        case 5:
                            holderRef.secondaryImage.setVisibility(View.VISIBLE);
                            holderRef.secondaryImage.setImageResource(R.drawable.ic_file_list_apk);
                            holderRef.mainImage.setImageResource(R.drawable.ic_placeholder);

                            break;
                        case 6:
                            holderRef.secondaryImage.setVisibility(View.VISIBLE);
                            holderRef.secondaryImage.setImageResource(R.drawable.ic_file_list_rar);
                            holderRef.mainImage.setImageResource(R.drawable.ic_placeholder);
                            break;
                        case 7:
                            holderRef.secondaryImage.setVisibility(View.VISIBLE);
                            holderRef.secondaryImage.setImageResource(R.drawable.ic_file_list_other);
                            holderRef.mainImage.setImageResource(R.drawable.ic_placeholder);
                            break;
                        case 100:
                            holderRef.secondaryImage.setVisibility(View.VISIBLE);
                            holderRef.secondaryImage.setImageResource(R.drawable.ic_file_list_default);
                            holderRef.mainImage.setImageResource(R.drawable.ic_placeholder);
                            break;
                    }
                    //检查是否正在下载
                    if (info.getDownloadState() == 1) {
                        // The task id comes from the same link and path used for the status query,
                        // so the byte counts and the status belong to the same download.
                        int id = DownloadTasks.generateId(DownloadHelper.getLinkByType(info), info.getFilePath());
                        byte status = FileDownloader.getImpl().getStatus(DownloadHelper.getLinkByType(info), info.getFilePath());
                        updateStatusView(holderRef, status, FileDownloader.getImpl().getSoFar(id), FileDownloader.getImpl().getTotal(id), 0);
                        // This log is written on every bind of a downloading row, not only when
                        // its status changes.
                        CrashLogger.log(context, "position = " + position + " , status = " + status + " , url = " + info.getDownloadLink());
                    }
                }
            }
            int selectedCount = fragment.selectedCount;
            //在批量管理模式
            if (selectedCount != 0) {
                checkedItems.contains(info);
            }

            //更新菜单状态
            //查询文件是否存在
            File localImage = null;
            // Groups are judged by the first note's local file, whether video or image. An empty
            // noteArray throws here.
            if (info.getFileType() == 8) {
                Note note = info.noteArray.get(0);
                localImage = new File(note.isVideo() ? note.getVideoPath(context) : note.getImagePath(context));
            } else {
                localImage = new File(info.getFilePath());
            }
            // This last check overrides any earlier button visibility for the row.
            if (localImage.exists()) {
                holderRef.menuButton.setVisibility(View.VISIBLE);
                holderRef.shareButton.setVisibility(View.VISIBLE);
            } else {
                holderRef.menuButton.setVisibility(View.GONE);
                holderRef.shareButton.setVisibility(View.GONE);
            }
        }


        return view;
    }

    /**
     * There is one holder per inflated row, stored as the view's tag. refreshItemProgress reads it
     * back to repaint a visible row in place.
     */
    private class ViewHolder {
        LinearLayout topContainer;
        LinearLayout bottomContainer;
        MyImageView mainImage;//主图标
        MyImageView secondaryImage;
        ImageView playIcon;
        RoundProgressBar progressBar;
        TextView statusText;
        ImageView statusIcon;
        CircleImageView avatar;
        TextView fullNameText;
        TextView userNameText;
        ImageView bottomIcon;
        ImageView menuButton;
        ImageView shareButton;
    }

    /**
     * An out-of-range position is ignored silently. For a group, a tap either opens it when
     * complete, or starts or pauses all missing children as one unit. For a single file, a tap
     * opens it, pauses an active download, or restarts an idle one.
     */
    private void openOrDownload(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        FileInfo info = items.get(position);
        if (info.getFileType() == 8) {
            // A group with any missing child counts as not downloaded. Its state is marked first
            // so the row and the database switch to downloading before tasks start.
            if (countMissingFiles(info) != 0) {
                //更新数据库的状态
                markDownloading(info);
                // A child is idle if its file is missing and FileDownloader reports no known task,
                // paused or error. The first idle child ends the scan.
                boolean hasIdleTask = false;//是否有未下载的子任务处于空闲状态
                for (Note note : info.noteArray) {
                    String downloadLink = "";
                    String localPath = "";
                    if (note.isVideo()) {
                        downloadLink = note.getVideoUrl();
                        localPath = note.getVideoPath(context);
                    } else {
                        downloadLink = note.getImageUrl();
                        localPath = note.getImagePath(context);
                    }
                    File file = new File(localPath);
                    byte status = FileDownloader.getImpl().getStatus(downloadLink, file.getAbsolutePath());
                    if (file.exists()) {
                        continue;
                    } else {
                        // Status is queried with the absolute form of the path, while the second
                        // loop pauses by an id built from the path as returned by the note.
                        if (status == FileDownloadStatus.INVALID_STATUS || status == FileDownloadStatus.paused || status == FileDownloadStatus.error) {
                            hasIdleTask = true;
                            break;
                        }
                    }
                }
                //有空闲子任务则启动下载，否则暂停全部任务
                for (Note note : info.noteArray) {
                    String downloadLink = "";
                    String localPath = "";
                    if (note.isVideo()) {
                        downloadLink = note.getVideoUrl();
                        localPath = note.getVideoPath(context);
                    } else {
                        downloadLink = note.getImageUrl();
                        localPath = note.getImagePath(context);
                    }
                    File file = new File(localPath);
                    if (file.exists()) {
                        continue;
                    } else {
                        // startDownload is called for every missing child when one is idle,
                        // including children whose tasks are still active. Only when none is idle
                        // does the tap pause them all.
                        if (hasIdleTask) {
                            DownloadManager.getInstance().startDownload(downloadLink, localPath, note.isVideo() ? 1 : 0, DownloadHelper.fileInfoToHtmlVo(info), true);
                        } else {
                            // Pauses by an id generated from the same link and path as the
                            // download started in the branch above.
                            int id = DownloadTasks.generateId(downloadLink, localPath);
                            FileDownloader.getImpl().pause(id);
                        }
                    }
                }
                return;
            } else {
                // Every child file exists, so the group opens like a single finished file.
                DownloadHelper.openFile(context, info);
            }
        } else {
            File localFileCopy = new File(info.getFilePath());
            if (localFileCopy.exists()) {
                DownloadHelper.openFile(context, info);
            } else {
                //如果是正在下载，暂停它
                byte status = FileDownloader.getImpl().getStatus(DownloadHelper.getLinkByType(info), info.getFilePath());
                // Active states pause the task. Idle states either restart it or, for an entry
                // without an image link, remove and re-submit it. Other statuses, such as
                // completed, blockComplete and warn, are not listed and do nothing.
                switch (status) {
                    case FileDownloadStatus.connected:
                    case FileDownloadStatus.progress:
                    case FileDownloadStatus.pending:
                    case FileDownloadStatus.started:
                    case FileDownloadStatus.retry:
                        int id = DownloadTasks.generateId(DownloadHelper.getLinkByType(info), info.getFilePath());
                        FileDownloader.getImpl().pause(id);
                        notifyDataSetChanged();
                        break;
                    case FileDownloadStatus.error:
                    case FileDownloadStatus.INVALID_STATUS:
                    case FileDownloadStatus.paused:
                    case FileDownloadStatus.toLaunchPool:
                    case FileDownloadStatus.toFileDownloadService:
                        // For types 0, 1 and 8 with an empty image link, there is no download. The
                        // entry is deleted, a ShowProgressEvent with 0 is posted, and the download
                        // link is copied to the clipboard. The link is also posted in a
                        // LoginSuccessEvent for that event's subscribers.
                        if (TextUtils.isEmpty(info.getImageLink()) && (info.getFileType() == 0 || info.getFileType() == 1 || info.getFileType() == 8)) {//远程资源删除,需要更新重试
                            deleteItem(info);
                            EventBus.getDefault().post(new ShowProgressEvent(0));
                            ShareHelper.copyToClipboard(context, "url", info.getDownloadLink());
                            EventBus.getDefault().post(new LoginSuccessEvent(info.getDownloadLink()));
                        } else {
                            // The state is marked before the download starts so the row redraws as
                            // downloading; the file type is passed unchanged to startDownload.
                            markDownloading(info);
                            DownloadManager.getInstance().startDownload(DownloadHelper.getLinkByType(info), info.getFilePath(), info.getFileType(), DownloadHelper.fileInfoToHtmlVo(info), true);
                            notifyDataSetChanged();
                        }
                        break;
                }
            }
        }
    }

    /**
     * 更新下载状态为进行中
     */
    private void markDownloading(FileInfo info) {
        // Acts only on a change into state 1, so repeated taps do not write the database again.
        // The row is redrawn at once, before the record lookup.
        if (info.getDownloadState() != 1) {
            info.setDownloadState(1);
            notifyDataSetChanged();
            //查询对应的数据库Record
            List<HistoryVo> records = HistoryRepository.getInstance().getHistoryByDate(context, info.getDate());
            if (records != null && records.size() > 0) {
                HistoryVo vo = records.get(0);
                if (vo != null) {
                    vo.setDownloadState(1);
                    DownloadTracker.getInstance().addPending(context, vo);
                    HistoryRepository.getInstance().updateHistory(context, vo);
                    // RefreshEvent is posted only after the record has been queued in
                    // DownloadTracker and updated in the repository.
                    EventBus.getDefault().post(new RefreshEvent());
                }
            }
        }
    }

    /**
     * 返回 status 和总进度
     */
    private Pair<Byte, Float> computeProgress(String url, ArrayList<Note> notes) {
        // Each group has a map of per-child percentage shares, keyed by the group URL and kept
        // across calls. A child that stops reporting progress keeps its last value in the sum. The
        // map is dropped only once every child file exists.
        if (!progressCache.containsKey(url)) {
            progressCache.put(url, new HashMap<String, Float>());
        }
        HashMap<String, Float> map = progressCache.get(url);
        if (map == null) {
            return new Pair<Byte, Float>(FileDownloadStatus.INVALID_STATUS, 0f);
        }
        int total = notes.size();
        int completedCount = 0;
        int errorCount = 0;
        byte status = FileDownloadStatus.INVALID_STATUS;
        // Each child's share of 100. For example, 4 notes give 25 each. An empty list gives an
        // infinite share, but then completedCount equals total and the result is completed with 0.
        float validPercentage = 100f / total;
        float averageProgress = 0f;
        for (Note note : notes) {
            String downloadUrl = "";
            String savePath = "";
            if (note.isVideo()) {
                downloadUrl = note.getVideoUrl();
                savePath = note.getVideoPath(context);
            } else {
                downloadUrl = note.getImageUrl();
                savePath = note.getImagePath(context);
            }
            File localPath = new File(savePath);
            int id = DownloadTasks.generateId(downloadUrl, savePath);
            // status is overwritten for each note, so after the loop it holds the last note's
            // status. Only the paused test below uses it.
            status = FileDownloader.getImpl().getStatus(downloadUrl, savePath);
            long totalBytes = FileDownloader.getImpl().getTotal(id);
            long currentBytes = FileDownloader.getImpl().getSoFar(id);
            if (localPath.exists()) {
                completedCount++;
            }
            if (status == FileDownloadStatus.progress || status == FileDownloadStatus.blockComplete) {
                // Scales the child's byte ratio by its share. For example, 300 of 1200 bytes with
                // a share of 25 gives 6.25; an unknown total counts as 0.
                map.put(downloadUrl, totalBytes > 0 ? validPercentage * (currentBytes * 1f / totalBytes) : 0f);
            } else if (status == FileDownloadStatus.connected) {
                // A connected child is reset to 0, which replaces any earlier partial value.
                map.put(downloadUrl, 0f);
            } else if (status == FileDownloadStatus.error) {
                // An error child keeps whatever value it had in the map and is counted toward the
                // error result.
                errorCount++;
            } else if (status == FileDownloadStatus.completed) {
                map.put(downloadUrl, validPercentage);
            }
        }
        // Sums the shares, for example 25 + 25 + 6.25 + 0 = 56.25 for two finished children, one
        // at 300 of 1200 bytes and one just connected.
        for (float value : map.values()) {
            averageProgress += value;
        }
        // Every file existing means completed. Existing plus failed children covering all notes
        // means error. Otherwise a paused last note gives paused, and anything else is reported as
        // progress.
        if (completedCount == total) {
            progressCache.remove(url);
            status = FileDownloadStatus.completed;
        } else if (completedCount + errorCount >= total) {
            status = FileDownloadStatus.error;
        } else if (status == FileDownloadStatus.paused) {//已暂停
            status = FileDownloadStatus.paused;
        } else {
            status = FileDownloadStatus.progress;
        }
        return new Pair<>(status, averageProgress);
    }

    /**
     * event.path is a local file path. It is matched against the first child path of each group,
     * or the file path of each single entry. The first matching item wins. Its state is set to 2
     * on completion, and only a visible matching row is repainted.
     */
    public void refreshItemProgress(DownloadStatusEvent event, ListView listView) {
        String url = event.path;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        //查找列表中对应项
        int firstIndex = listView.getFirstVisiblePosition();
        int lastIndex = listView.getLastVisiblePosition();
        int find = -1;
        for (int i = 0; i < items.size(); i++) {
            FileInfo fileInfo = items.get(i);
            if (fileInfo.getFileType() == 8) {
                for (Note note : fileInfo.noteArray) {
                    String filePath = note.isVideo() ? note.getVideoPath(context) : note.getImagePath(context);
                    if (url.equals(filePath)) {
                        find = i;
                        break;
                    }
                }
            } else {
                if (fileInfo.getFilePath().equals(url)) {
                    find = i;
                    // A single entry is marked finished as soon as its own download completes.
                    if (event.status == FileDownloadStatus.completed) {//更新
                        fileInfo.setDownloadState(2);
                    }
                    break;
                }
            }
            if (find != -1) {
                // A group is marked finished only when no child file is missing, not on each
                // child's completion.
                if (event.status == FileDownloadStatus.completed) {
                    if (countMissingFiles(fileInfo) == 0) {
                        //更新下载状态
                        fileInfo.setDownloadState(2);
                    }
                }
                break;
            }
        }
        //更新可见 item
        if (find >= firstIndex && find <= lastIndex) {
            // Visible rows map to child views by offset; for example, item 12 with first visible
            // 10 is child 2.
            View itemView = listView.getChildAt(find - firstIndex);
            ViewHolder holder = (ViewHolder) itemView.getTag();
            if (holder == null) {
                return;
            }
            // Group events carry their own note list and URL, which key computeProgress. As in
            // getView, the total passed is 100.
            if (event.htmlVo != null && event.htmlVo.getType() == 8) {
                HtmlVo htmlVo = event.htmlVo;
                //计算更新进度

                Pair<Byte, Float> pair = computeProgress(htmlVo.url, htmlVo.noteArray);
                if (pair != null) {
                    updateStatusView(holder, pair.first, pair.second.longValue(), 100l, event.fileSize);
                }
            } else {
                // Single files pass raw byte counts, which updateStatusView turns into a
                // percentage.
                updateStatusView(holder, event.status, event.soFarBytes, event.totalBytes, event.fileSize);
            }
        }
    }

    /**
     * 统计本地不存在的子文件数
     */
    private int countMissingFiles(FileInfo info) {
        int missedCount = 0;
        for (Note note : info.noteArray) {
            File targetFile = null;
            if (note.isVideo()) {
                targetFile = new File(note.getVideoPath(context));
            } else {
                targetFile = new File(note.getImagePath(context));
            }
            if (!targetFile.exists()) {
                missedCount++;
            }
        }
        return missedCount;
    }


    /**
     * Shows the play and status icons and hides the text and ring, then picks the icon, or the
     * percentage, from the status. The fileSize argument is not read here.
     */
    private void updateStatusView(ViewHolder holder, byte status, long current, long total, int fileSize) {
        holder.playIcon.setVisibility(View.VISIBLE);
        holder.statusIcon.setVisibility(View.VISIBLE);
        holder.statusText.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        switch (status) {
            case FileDownloadStatus.toLaunchPool:
            case FileDownloadStatus.toFileDownloadService:
            case FileDownloadStatus.INVALID_STATUS:
            case FileDownloadStatus.paused://准备下载
                // Idle, paused or unknown tasks show the download icon, inviting a tap to start.
                holder.statusIcon.setImageResource(R.drawable.ic_main_download_normal);
                break;
            case FileDownloadStatus.error:
                holder.statusIcon.setImageResource(R.drawable.ic_main_error_normal);
                break;
            case FileDownloadStatus.pending:
            case FileDownloadStatus.connected:
            case FileDownloadStatus.retry:
            case FileDownloadStatus.started:
                // Tasks that are queued, connecting or retrying show the pause icon, since a tap
                // would pause them.
                holder.statusIcon.setImageResource(R.drawable.ic_main_pause_normal);
                break;
            case FileDownloadStatus.progress:
            case FileDownloadStatus.blockComplete://正在下载
                int percent = 0;
                // Unknown totals or zero bytes read show 0%. For example, 300 of 1200 bytes gives
                // (int) 25.0, which is 25%.
                if (total > 0 && current > 0) {
                    percent = (int) (current * 100.0 / total);
                }
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(percent);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(percent + "%");
                holder.statusIcon.setVisibility(View.GONE);
                break;
            case FileDownloadStatus.completed:
                // On completion the whole list is rebound, so getView redraws the row from the
                // files now on disk.
                notifyDataSetChanged();
                break;
            // A warn status leaves whichever icon the row already had, now made visible.
            case FileDownloadStatus.warn:
                break;
            default:
                holder.statusIcon.setImageResource(R.drawable.ic_main_download_normal);
                break;
        }
    }

    /**
     * Opens right away when requestStoragePermission returns true. Otherwise it relies on the
     * callback to call openOrDownload for the same position later. Nothing happens without an
     * attached fragment.
     */
    public void requestOpen(final int position) {
        if (fragment != null && fragment.getActivity() != null && StoragePermissions.requestStoragePermission(fragment.getActivity(), new StoragePermissions.PermissionCallback() {//需要读写权限
            @Override
            public void onPermissionGranted() {
                openOrDownload(position);
            }
        })) {
            openOrDownload(position);
        }
    }

    /**
     * Passes false as the last flag to deleteDownload and records an analytics event for the
     * delete.
     */
    public void deleteItem(FileInfo info) {
        DownloadHelper.deleteDownload(context, info, false);
        AnalyticsLogger.logEventWithValue(context, "历史页面", "删除按钮");
    }

    /**
     * While the placeholder shows, the image is stretched with FIT_XY. When the resource is ready,
     * the view switches to CENTER_CROP. On error the placeholder stays, with FIT_XY.
     */
    private static <ModelType> void loadInto(DrawableTypeRequest<ModelType> request, ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        request.placeholder(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder).listener(new RequestListener<ModelType, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, ModelType model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, ModelType model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Clears the placeholder before Glide sets the loaded drawable; returning false
                // leaves that setting to Glide's target.
                imageView.setImageResource(0);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return false;
            }
        }).centerCrop().into(imageView);
    }

    /**
     * Loads an APK icon in the background and shows it only if the row's tag still names the same
     * file. A row recycled for another file in the meantime is left alone.
     */
    private class ThumbnailTask extends AsyncTask<String, Void, Drawable> {
        private ImageView imageView;
        private ImageView tagView;
        /**
         * Set by the constructor; the execute arguments are not used.
         */
        private String filePath = "";

        public ThumbnailTask(ImageView imageView, ImageView tagView, String path) {
            super();
            this.imageView = imageView;
            this.tagView = tagView;
            filePath = path;
        }

        @Override
        protected Drawable doInBackground(String... params) {

            // Ignores params and loads the icon for the path given to the constructor.
            return ApkIconLoader.loadApkIcon(context,
                    packageManager, filePath);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // A null icon leaves the generic APK icon and placeholder set by getView.
            if (result != null && !TextUtils.isEmpty(filePath)) {
                if (tagView.getTag() != null
                        && tagView.getTag().toString().equals(filePath)) {
                    // The icon is cached only when it is shown, so an icon for a row that was
                    // scrolled away is discarded and loaded again on the next bind.
                    drawableCache.put(filePath, new WeakReference<Drawable>(
                            result));
                    imageView.setImageResource(R.drawable.ic_white_bg);
                    tagView.setVisibility(View.VISIBLE);
                    tagView.setImageDrawable(result);
                } 
            }
        }

    }
}
