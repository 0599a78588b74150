/*
 * Describes one saved post file: its name, path, size, date, type and download state, the links it
 * came from, title, hashtag, author details, and the carousel items held in noteInfo. The class is
 * Serializable, and so are Note and NoteInfo, so the whole object graph including notes can be
 * serialized together.
 */
package alnolor.instasaver.instasave.vo;

import java.io.Serializable;
import java.util.ArrayList;

public class FileInfo implements Serializable {


    private String fileName = "";
    private String filePath = "";
    private String downloadLink = "";
    private String imageLink = "";
    private String videoLink = "";
    private String resLink = "";
    private String title = "";
    private String hashTag = "";
    /**
     * username, fullname and profile_pic_url start as null, unlike the empty-string fields above.
     */
    private String username;
    private String fullname;
    private String profile_pic_url;
    private long fileSize;
    private long date;
    private int fileType;
    private int downloadState;
    /**
     * noteArray is bound to noteInfo's list at construction, so field order matters: noteInfo must
     * be initialised first. Both names reach one list, and a note added through either is seen
     * through the other; if noteInfo is later replaced, noteArray keeps pointing at the old list.
     */
    public NoteInfo noteInfo = new NoteInfo();
    public ArrayList<Note> noteArray = noteInfo.noteArray;

    public long getDate() {
        return date;
    }

    /**
     * Only downloadLink, fileName and filePath turn null into ""; the other text getters return
     * whatever was stored.
     */
    public String getDownloadLink() {
        return downloadLink == null ? "" : downloadLink;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public String getFileName() {
        return fileName == null ? "" : fileName;
    }

    public String getFilePath() {
        return filePath == null ? "" : filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getFileType() {
        return fileType;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getResLink() {
        return resLink;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setResLink(String resLink) {
        this.resLink = resLink;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideoLink(String videoLink) {
        this.videoLink = videoLink;
    }

    public String getHashTag() {
        return hashTag;
    }
    public void setHashTag(String hashTag) {
        this.hashTag = hashTag;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getFullname() {
        return fullname;
    }
    public void setFullname(String fullname) {
        this.fullname = fullname;
    }
    public String getProfilePicUrl() {
        return profile_pic_url;
    }
    public void setProfilePicUrl(String profile_pic_url) {
        this.profile_pic_url = profile_pic_url;
    }
}
