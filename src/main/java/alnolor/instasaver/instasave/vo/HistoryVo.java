/*
 * Holds one history record: title, page and media links, hashtags, resource link, id, type and
 * date, plus eight spare int slots and eight spare string slots. Several named accessors are views
 * over those slots rather than fields of their own: download state lives in backInt1, user name in
 * backStr1, profile picture URL in backStr2, file name in backStr4 and nick name in backStr5.
 * Writing through either the named setter or the slot setter therefore changes the same value. The
 * class is Serializable with the default form, so the slot layout is what gets stored.
 */
package alnolor.instasaver.instasave.vo;

import java.io.Serializable;

public class HistoryVo implements Serializable {
    private String title;
    private String url;
    private String imgUrl;
    private String videoUrl;
    private String hashTags;
    private String resLink;
    private int id;
    /**
     * type and date start at 0; nothing here gives them units or fixes which type values are
     * valid.
     */
    private int type;
    private long date;
    private int backInt1;
    private int backInt2;
    private int backInt3;
    private int backInt4;
    private int backInt5;
    private int backInt6;
    private int backInt7;
    private int backInt8;
    /**
     * backStr3, backStr6 to backStr8 and backInt2 to backInt8 have no named view here and start as
     * null or 0.
     */
    private String backStr1;
    private String backStr2;
    private String backStr3;
    private String backStr4;
    private String backStr5;
    private String backStr6;
    private String backStr7;
    private String backStr8;

    public int getBackInt1() {
        return backInt1;
    }

    public int getBackInt2() {
        return backInt2;
    }

    public int getBackInt3() {
        return backInt3;
    }

    public int getBackInt4() {
        return backInt4;
    }

    public int getBackInt5() {
        return backInt5;
    }

    public int getBackInt6() {
        return backInt6;
    }

    public int getBackInt7() {
        return backInt7;
    }

    public int getBackInt8() {
        return backInt8;
    }

    public String getBackStr1() {
        return backStr1;
    }

    public String getBackStr2() {
        return backStr2;
    }

    public String getBackStr3() {
        return backStr3;
    }

    public String getBackStr4() {
        return backStr4;
    }

    public String getBackStr5() {
        return backStr5;
    }

    public String getBackStr6() {
        return backStr6;
    }

    public String getBackStr7() {
        return backStr7;
    }

    public String getBackStr8() {
        return backStr8;
    }

    public long getDate() {
        return date;
    }

    /**
     * Reads backInt1, e.g. after setDownloadState(2) both getDownloadState() and getBackInt1()
     * return 2; an unset state reads 0.
     */
    public int getDownloadState() {
        return getBackInt1();
    }

    /**
     * Shares backStr4 with setBackStr4, so a later setBackStr4 call overwrites the file name.
     */
    public String getFileName() {
        return getBackStr4();
    }

    public String getHashTags() {
        return hashTags;
    }

    public int getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * No named setter exists for nick name, user name or profile picture URL; they are filled
     * through setBackStr5, setBackStr1 and setBackStr2.
     */
    public String getNickName() {
        return getBackStr5();
    }

    public String getProfilePicUrl() {
        return getBackStr2();
    }

    public String getResLink() {
        return resLink;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return getBackStr1();
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setBackInt1(int backInt1) {
        this.backInt1 = backInt1;
    }

    public void setBackInt2(int backInt2) {
        this.backInt2 = backInt2;
    }

    public void setBackInt3(int backInt3) {
        this.backInt3 = backInt3;
    }

    public void setBackInt4(int backInt4) {
        this.backInt4 = backInt4;
    }

    public void setBackInt5(int backInt5) {
        this.backInt5 = backInt5;
    }

    public void setBackInt6(int backInt6) {
        this.backInt6 = backInt6;
    }

    public void setBackInt7(int backInt7) {
        this.backInt7 = backInt7;
    }

    public void setBackInt8(int backInt8) {
        this.backInt8 = backInt8;
    }

    public void setBackStr1(String backStr1) {
        this.backStr1 = backStr1;
    }

    public void setBackStr2(String backStr2) {
        this.backStr2 = backStr2;
    }

    public void setBackStr3(String backStr3) {
        this.backStr3 = backStr3;
    }

    public void setBackStr4(String backStr4) {
        this.backStr4 = backStr4;
    }

    public void setBackStr5(String backStr5) {
        this.backStr5 = backStr5;
    }

    public void setBackStr6(String backStr6) {
        this.backStr6 = backStr6;
    }

    public void setBackStr7(String backStr7) {
        this.backStr7 = backStr7;
    }

    public void setBackStr8(String backStr8) {
        this.backStr8 = backStr8;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDownloadState(int state) {
        setBackInt1(state);
    }

    public void setFileName(String fileName) {
        setBackStr4(fileName);
    }

    public void setHashTags(String hashTags) {
        this.hashTags = hashTags;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setResLink(String resLink) {
        this.resLink = resLink;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    @Override
    public String toString() {
        // Includes only title, imgUrl, videoUrl, type and date; url, id, hashtags, resLink and the
        // slots are left out.
        return "HistoryVo{" +
                "title='" + title + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", type=" + type +
                ", date=" + date +
                '}';
    }
}
