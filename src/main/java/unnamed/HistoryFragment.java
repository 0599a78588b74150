/*
 * Shows the download history as a paged list with ad placeholder rows mixed in, and keeps it
 * current through events posted on the default EventBus. onCreateView loads the first page into
 * files, binds it to a FileListAdapter that shares selectedFiles, and registers for events.
 * Scrolling to the bottom and coming to rest loads the next page. Events add entries at the top,
 * drop deleted ones, refresh progress, or queue every real entry for deletion on a worker thread,
 * which messages the handler so the list reloads. After each change to files, insertAdPlaceholders
 * rebuilds the placeholder rows.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import alnolor.instasaver.instasave.R;

import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.LoadingDialog;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.util.StoragePermissions;
import alnolor.instasaver.instasave.vo.FileInfo;
import alnolor.instasaver.instasave.vo.HistoryVo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryFragment extends Fragment {

    private ListView listView;
    private FileListAdapter adapter;

    private ArrayList<FileInfo> files = new ArrayList<>();
    private ArrayList<FileInfo> selectedFiles = new ArrayList<>();

    public int selectedCount = 0;
    private boolean atEnd = false;
    private int pageIndex = 0;
    /**
     * A Handler built with no Looper binds to the thread that creates the fragment. That lets
     * message 1 from the delete thread run here, where it closes the dialog and reloads the
     * current page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                LoadingDialog.dismissQuietly(getContext());
                if (adapter != null) {
                    loadHistory();
                    insertAdPlaceholders();
                }
            }
        }
    };

    /**
     * Removes every placeholder row, then places new ones based on the count of real entries, so
     * repeated calls never pile up placeholders.
     */
    private void insertAdPlaceholders() {
        if (getActivity() == null || files == null || adapter == null) {
            return;
        }
        if (!AdManager.getInstance().isEnabled()) {
            return;
        }
        // file type 1000 marks an ad placeholder row
        for (int i = 0; i < files.size(); i ++) {
            // After a removal, i is set to -1 so the loop restarts from index 0, because the
            // removal shifted every later index.
            if (i >= 0 && files.get(i).getFileType() == 1000) {
                files.remove(i);
                i = -1;
            }
        }
        int size = files.size();
        if (size > 0) {
            // A single entry gets its placeholder appended after it. Two to six entries get one
            // placeholder at index 1.
            if (size <= 1) {
                FileInfo file = new FileInfo();
                file.setFileType(1000);
                files.add(file);
            } else if (size < 7) {
                FileInfo file = new FileInfo();
                file.setFileType(1000);
                files.add(1, file);
            } else {
                FileInfo file = new FileInfo();
                file.setFileType(1000);
                files.add(1, file);
                // index counts the placeholders already added, so each new position allows for
                // that shift. With 14 entries: one goes at 1, i=7 inserts at 8 and i=13 at 15,
                // which puts one after the first entry and then one after each further run of six.
                int index = 1;
                for (int i = 0; i < size; i++) {
                    if (i > 1 && ((i - 1) % 6) == 0) {
                        FileInfo placeholder = new FileInfo();
                        placeholder.setFileType(1000);
                        files.add(i + index, placeholder);
                        index ++;
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void refreshOptionsMenu() {
        FragmentActivity activity = getActivity();
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment add to the options menu, which refreshOptionsMenu later rebuilds when
        // the selection or settings change.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, null);

        // A missing view or activity restarts the app through DownloadHelper and returns early,
        // leaving listView and adapter null. Several later handlers check adapter before using it
        // for this reason.
        if (rootView == null || getActivity() == null) {
            DownloadHelper.restartApp(getActivity(), rootView == null ? "finished fragment view=null" : "finished getActivity = null");
            return rootView;
        }

        Bundle params = getArguments();
        // A fragment created without newInstance has no arguments and takes the same restart path.
        // The index value itself is not read here.
        if (params == null) {
            DownloadHelper.restartApp(getActivity(), "finished fragment getArguments = null");
            return rootView;
        }
        // Loads the first page of 8 entries; a recreated view starts again from page 0.
        files.clear();
        pageIndex = 0;
        List<HistoryVo> historyList = HistoryRepository.getInstance().getHistoryPage(getActivity(), 8, pageIndex);
        if (historyList != null) {
            for (HistoryVo history : historyList) {
                if (history != null) {
                    FileInfo file = DownloadHelper.getFileInfo(getActivity(), history);
                    files.add(file);
                }
            }
        }

        // A new view starts with nothing selected, so the adapter and menu do not open in
        // selection mode.
        selectedCount = 0;
        LinearLayout emptyView = (LinearLayout)rootView.findViewById(R.id.empty);
        setupHeader(rootView);

        listView = (ListView)rootView.findViewById(R.id.listView);
        listView.setEmptyView(emptyView);

        adapter = new FileListAdapter(this, files, selectedFiles);
        listView.setAdapter(adapter);

        // This runs after the adapter is set, because insertAdPlaceholders returns early while
        // adapter is null.
        insertAdPlaceholders();

        // Paired with the unregister in onDestroy; a recreated view is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.requestOpen(position);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen. For example, rows 12 to 19 visible out of
                // 20 gives 12 + 8 == 20.
                atEnd = firstVisibleItem + visibleItemCount == totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A page is requested only when scrolling stops at the bottom. pageIndex rises
                // even when the page comes back empty, so each later stop asks for the page after
                // that.
                if (atEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    pageIndex++;
                    loadHistory();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Glide's memory cache is cleared along with the fragment, the same step loadHistory takes
        // after adding a page.
        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        AdManager.getInstance().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads resume only when the view was set up, while pause always reaches AdManager.
        if (files != null && adapter != null) {
            adapter.notifyDataSetChanged();
            AdManager.getInstance().resume();
        }
    }

    /**
     * Deletion runs on a worker thread; a delete that throws skips only its own file. Message 1 is
     * sent and selectedFiles is cleared in finally.
     */
    private void deleteSelected() {
        AnalyticsLogger.logEventWithLabel(getActivity(), "Finished Fragment", "Multi Select Delete", "");

        // Selection state resets and the menu refreshes before any file is deleted, so the screen
        // leaves selection mode right away.
        selectedCount = 0;
        adapter.notifyDataSetChanged();
        refreshOptionsMenu();

        // With nothing selected, no dialog or thread starts and message 1 is never sent.
        if (selectedFiles.size() != 0) {
            LoadingDialog.show(getContext(), getString(R.string.delete).toLowerCase() + "...", false);

            Thread thread = new Thread() {
                public void run() {
                    try {
                        for(int i = 0; i < selectedFiles.size(); ++i) {
                            // One failed delete does not stop the rest.
                            try {
                                adapter.deleteItem(selectedFiles.get(i));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (handler != null) {
                            handler.sendEmptyMessage(1);
                        }
                        // The list is cleared on the worker thread after the message is sent, so
                        // the next delete starts from an empty selection.
                        selectedFiles.clear();
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Stores index in the arguments. onCreateView only needs the arguments to be non-null.
     */
    public static HistoryFragment newInstance(int index) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fetches page pageIndex of 8 entries and appends only those whose date is not already in
     * files. The date serves as identity, so a page that overlaps rows already shown, such as
     * after new entries push older ones down a page, adds no duplicates. An empty or null page
     * changes nothing.
     */
    private void loadHistory() {
        List<HistoryVo> historyList = HistoryRepository.getInstance().getHistoryPage(getActivity(), 8, pageIndex);
        if (historyList != null && historyList.size() > 0) {
            ArrayList<Long> dates = new ArrayList<>();
            for (FileInfo fileInfo : files) {
                dates.add(fileInfo.getDate());
            }
            for (HistoryVo history : historyList) {
                if (history != null && !dates.contains(history.getDate())) {
                    FileInfo file = DownloadHelper.getFileInfo(getActivity(), history);
                    files.add(file);
                }
            }
            adapter.notifyDataSetChanged();
            // Placeholders are rebuilt after appending, because the added rows change where they
            // belong.
            insertAdPlaceholders();
            Glide.get(getContext()).clearMemory();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadStatusEvent event) {
        String localPath = event.path;
        // Events without a path, or ones arriving after the fragment is detached, are dropped.
        if (getActivity() == null || TextUtils.isEmpty(localPath) || files == null) {
            return;
        }
        if (adapter != null && listView != null) {
            adapter.refreshItemProgress(event, listView);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HistoryAddedEvent event) {
        if (getActivity() == null || files == null || adapter == null) {
            return;
        }
        if (event.historyVo != null) {
            FileInfo file = DownloadHelper.getFileInfo(getActivity(), event.historyVo);
            // New entries go to the top. Rebuilding the placeholders then keeps the first one
            // right after this new entry.
            files.add(0, file);
            adapter.notifyDataSetChanged();
            insertAdPlaceholders();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClearAllEvent event) {
        // Queues every real entry for deletion, skipping placeholder rows and entries already
        // selected.
        for (FileInfo file : files) {
            if (file.getFileType() != 1000 && !selectedFiles.contains(file)) {
                selectedFiles.add(file);
            }
        }

        if (getActivity() != null) {
            // Deletion runs at once when this call returns true, or later from onPermissionGranted
            // when access is granted after a prompt.
            if ( StoragePermissions.requestStoragePermission(getActivity(), new StoragePermissions.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    deleteSelected();
                }
            }) ) {
                deleteSelected();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadDeletedEvent event) {
        final long date = event.date;
        // A date of 0 is ignored. Otherwise only the first entry with that date is removed, and
        // the break stops the iterator from being used after insertAdPlaceholders has changed the
        // list.
        if (getActivity() == null || date == 0) {
            return;
        }
        if (files != null && adapter != null) {
            Iterator<FileInfo> it = files.iterator();
            while (it.hasNext()) {
                FileInfo fileInfo = it.next();
                if (fileInfo.getDate() == date) {
                    it.remove();
                    adapter.notifyDataSetChanged();
                    insertAdPlaceholders();
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TabSwitchEvent event) {
        // Placeholders are rebuilt only when the event's index is 0.
        if (event.index == 0) {
            insertAdPlaceholders();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SettingsChangedEvent event) {
        refreshOptionsMenu();
    }

    /**
     * Fills the header text from two string resources and makes the open button launch the app
     * through ShareHelper, guarded against a detached fragment.
     */
    private void setupHeader(View rootView) {
        TextView textView = (TextView)rootView.findViewById(R.id.text);
        textView.setText(getString(R.string.save_and_repost_up_to, getString(R.string.versions_of_3posts)));
        rootView.findViewById(R.id.btnOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ShareHelper.openInstagram(getActivity());
                }
            }
        });
    }
}
