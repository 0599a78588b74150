/*
 * Serializable holder of one album-list entry: plain getters and setters over seven fields with no
 * checks, so a field reads null or zero until set.
 */
package alnolor.instasaver.instasave.vo;

import java.io.Serializable;

/**
 * One frequently visited account as the album list shows it, built from an AlbumVo by
 * DownloadHelper.toAlbumInfo.
 */
public class AlbumInfo implements Serializable {
    /**
     * No serialVersionUID is declared, so adding, removing or retyping a field changes the
     * computed one, and copies serialized before the change will not read back.
     */
    private int fileType;
    private String imgUrl;
    /**
     * AlbumAdapter shows this after "@" and appends it to the profile link opened on a tap.
     */
    private String userName;
    private String nickName;
    /**
     * Image address that AlbumAdapter loads into the round avatar.
     */
    private String portrait;
    private String url;
    private long date;

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
