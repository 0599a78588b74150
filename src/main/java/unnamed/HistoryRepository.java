/*
 * Keeps download history and a list of frequently visited accounts with FinalDb: history in the
 * default database, album rows in frequently_visited.db. saveHistory copies a parsed HtmlVo into a
 * HistoryVo, marks or queues its download, saves it and posts EventBus events.
 * refreshFrequentlyVisited can seed the album database from history, and saveAlbum keeps one album
 * per username. A history row's creation time in milliseconds is its key for lookup, update and
 * delete, and URL lookups drop tracking suffixes.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import alnolor.instasaver.instasave.util.CrashLogger;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.DownloadTracker;
import alnolor.instasaver.instasave.util.FitPrefs;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.vo.AlbumVo;
import alnolor.instasaver.instasave.vo.HistoryVo;
import alnolor.instasaver.instasave.vo.HtmlVo;
import alnolor.instasaver.instasave.vo.User;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.utils.ClassUtils;

import org.greenrobot.eventbus.EventBus;

public class HistoryRepository {

    private static HistoryRepository instance;

    public static HistoryRepository getInstance() {
        if (instance == null) instance = new HistoryRepository();
        return instance;
    }

    public void saveHistory(Context context, HtmlVo data) {
        HistoryVo history = new HistoryVo();
        history.setTitle(data.title);
        history.setImgUrl(data.imageUrl);
        history.setVideoUrl(data.videoUrl);
        // This millisecond timestamp is the key used by deleteByDate, updateHistory and
        // getHistoryByDate, so rows saved in the same millisecond share it.
        history.setDate(System.currentTimeMillis());
        history.setUrl(data.url);
        history.setResLink(data.resLink);
        history.setHashTags(data.hashTag);
        // Account fields go into the generic columns backStr1 (username), backStr2 (profile
        // picture) and backStr5 (full name); refreshFrequentlyVisited reads them back from the
        // same columns.
        history.setBackStr1(data.username);
        history.setBackStr5(data.fullname);
        history.setBackStr2(data.profile_pic_url);
        history.setType(data.getType());

        // State 2 when the file is already present; otherwise state 1, and the row goes to
        // DownloadTracker as pending before it is saved.
        if (DownloadHelper.isDownloaded(context, history)) {
            history.setDownloadState(2);
        } else {
            history.setDownloadState(1);
            DownloadTracker.getInstance().addPending(context, history);
        }

        FinalDb.create(context).save(history);
        // The red dot flag is set, saved and announced only on its change from false to true, so
        // repeated saves post RedDotEvent once until the flag is cleared.
        if (!User.getInstance(context).isShowRedDot()) {
            User.getInstance(context).setShowRedDot(true);
            User.getInstance(context).save(context);
            EventBus.getDefault().post(new RedDotEvent(true));
        }

        CrashLogger.log(context,  "db save url = " + history.getUrl() + "... type = " + history.getType());
        EventBus.getDefault().post(new HistoryAddedEvent(history));
    }

    public List<HistoryVo> getDownloadedHistory(Context context) {
        return FinalDb.create(context).findAllByWhere(HistoryVo.class, "backInt1 = 1");
    }

    public void refreshFrequentlyVisited(Context context) {
        if (FitPrefs.consumeInitFrequentlyVisitedFlag(context)) {
            FinalDb.create(context).checkTableExist(HistoryVo.class);
            // The limit 1 probe must return a row before the grouped query runs, so an empty
            // history table adds no albums.
            if (FinalDb.create(context).findDbModelBySQL("select * from " + ClassUtils.getTableName(HistoryVo.class) + " limit 1") != null) {
                // Groups rows with backInt1 = 2 by username and keeps at most 8 groups, newest
                // first; with max(date) in the select list, SQLite fills the other columns of each
                // group from that user's newest row.
                String sql = "select *,max(date), count(" + "backStr1" + ") as totalDownloaded from " + ClassUtils.getTableName(HistoryVo.class) + " where " + "backInt1" + " = 2 group by " + "backStr1" + " order by date desc " + " limit 8";
                List<DbModel> data = FinalDb.create(context).findDbModelListBySQL(sql);
                // Each group becomes one AlbumVo saved into frequently_visited.db; rows are added,
                // not merged with albums already stored there.
                FinalDb albumDb = FinalDb.create(context, "frequently_visited.db", false);

                for (DbModel row : data) {
                    AlbumVo album = new AlbumVo();
                    album.setUrl(row.getString("url"));
                    album.setImgUrl(row.getString("imgUrl"));
                    album.setDate(row.getLong("date"));
                    album.setUserName(row.getString("backStr1"));
                    album.setPortrait(row.getString("backStr2"));
                    album.setNickName(row.getString("backStr5"));

                    albumDb.save(album);
                }
            }
        }
    }

    /**
     * True when findHistoryByUrl returns at least one row, whatever that row's download state; a
     * null list counts as false.
     */
    public synchronized boolean isDownloaded(Context context, String url) {
        List<HistoryVo> matches = findHistoryByUrl(context, url);
        if (matches != null && matches.size() != 0) {
            return true;
        }
        return false;
    }

    public void deleteByDate(Context context, long date) {
        FinalDb.create(context).deleteByWhere(HistoryVo.class, "date = " + date);
    }

    public void updateHistory(Context context, HistoryVo history) {
        // Matches by creation time rather than by id, so every row sharing history.getDate()
        // receives these values.
        FinalDb.create(context).update(history, "date = " + history.getDate());
    }

    public List<HistoryVo> getHistoryPage(Context context, int size, int page) {
        // page counts from zero: a size of 20 with page 2 gives offset 40, the 41st to 60th newest
        // rows.
        return FinalDb.create(context).findAll(HistoryVo.class, " date desc limit " + size + " offset " + (page * size));
    }

    public void saveAlbum(Context context, HtmlVo data) {
        FinalDb db = FinalDb.create(context, "frequently_visited.db", false);

        // quotes are doubled so the name stays a single SQL literal
        String userName = data.username == null ? null : data.username.replace("'", "''");
        List<AlbumVo> existed = db.findAllByWhere(AlbumVo.class, "userName = \'" + userName + "\'");

        AlbumVo album = new AlbumVo();
        album.setUrl(data.url);
        album.setImgUrl(data.imageUrl);
        // The current time makes this album sort first in getFrequentlyVisited.
        album.setDate(System.currentTimeMillis());
        album.setUserName(data.username);
        album.setPortrait(data.profile_pic_url);
        album.setNickName(data.fullname);

        // Only a single match is updated in place; no match, or several rows with the same name,
        // adds another row.
        if (existed != null && existed.size() == 1) {
            String existedName = existed.get(0).getUserName();
            db.update(album, "userName = \'" + (existedName == null ? null : existedName.replace("'", "''")) + "\'");
        } else {
            db.save(album);
        }
    }

    public boolean hasEnoughAlbums(Context context) {
        List<AlbumVo> albumVos = getFrequentlyVisited(context);
        if (albumVos.size() >= 2) {
            return true;
        }
        return false;
    }

    public List<HistoryVo> getHistoryByDate(Context context, long date) {
        return FinalDb.create(context).findAllByWhere(HistoryVo.class, "date = " + date);
    }

    public List<AlbumVo> getFrequentlyVisited(Context context) {
        FinalDb db = FinalDb.create(context, "frequently_visited.db", false);
        List<AlbumVo> data = db.findAll(AlbumVo.class, "date desc limit 8");
        // A null result becomes an empty list so callers such as hasEnoughAlbums can call size()
        // directly.
        if (data == null) {
            data = new ArrayList<>();
        }

        return data;
    }

    public List<HistoryVo> findHistoryByUrl(Context context, String url) {
        try {
            // A URL with a tracking suffix is cut before it and matched as a prefix: for
            // P?igshid=Q the condition becomes url like 'P%'. The utm_source marker is checked
            // first.
            if (!TextUtils.isEmpty(url) && url.contains("?utm_source")) {
                String trimmed = url.substring(0, url.indexOf("?utm_source"));
                return FinalDb.create(context).findAllByWhere(HistoryVo.class, "url like \'" + ShareHelper.escapeSql(trimmed) + "%\'");
            } else if (!TextUtils.isEmpty(url) && url.contains("?igshid=")) {
                String trimmed = url.substring(0, url.indexOf("?igshid="));
                return FinalDb.create(context).findAllByWhere(HistoryVo.class, "url like \'" + ShareHelper.escapeSql(trimmed) + "%\'");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty or null URL, one without either marker, or a failed trim is matched exactly.
        return FinalDb.create(context).findAllByWhere(HistoryVo.class, "url = \'" + ShareHelper.escapeSql(url) + "\'");
    }
}
