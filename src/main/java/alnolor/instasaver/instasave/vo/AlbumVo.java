/*
 * Holds one album entry as a plain bean: a numeric id and date, a link and an image link, three
 * user text fields, and sixteen spare slots (eight strings and eight ints) that the class itself
 * never interprets. Every field is private and reached only through its own getter and setter
 * pair. There are no checks, copies or derived values, so whatever a setter receives, including
 * null, comes back unchanged from the getter.
 */
package alnolor.instasaver.instasave.vo;

import java.io.Serializable;

/**
 * Serializable with Java's default form, which writes every non-transient field listed below;
 * renaming, retyping or removing one changes what previously serialized objects can be read back
 * into.
 */
public class AlbumVo implements Serializable {
    /**
     * A long with no unit fixed here; it stays 0 until setDate is called, since nothing else
     * assigns it.
     */
    private long date;
    private String url;
    private String imgUrl;
    /**
     * Starts at 0 and is changed only through setId; nothing here checks it for uniqueness.
     */
    private int id;
    /**
     * userName, portrait and nickName default to null, unlike the empty-string defaults used in
     * several sibling classes, so readers must handle null.
     */
    private String userName;
    private String portrait;
    private String nickName;
    /**
     * The eight backStr slots start as null and are stored and returned as given; no method here
     * reads them for any purpose, so their meaning rests entirely with the code calling the
     * setters.
     */
    private String backStr1;
    private String backStr2;
    private String backStr3;
    private String backStr4;
    private String backStr5;
    private String backStr6;
    private String backStr7;
    private String backStr8;
    /**
     * The eight backInt slots start at 0, so an unset slot cannot be told apart from one
     * explicitly set to 0.
     */
    private int backInt1;
    private int backInt2;
    private int backInt3;
    private int backInt4;
    private int backInt5;
    private int backInt6;
    private int backInt7;
    private int backInt8;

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

    public int getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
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

    public void setId(int id) {
        this.id = id;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
