/*
 * Holds a profile URL, full name and user name as Serializable text.
 */
package alnolor.instasaver.instasave.vo;

import java.io.Serializable;

public class LoginInfo implements Serializable {

    /**
     * Fields start as "", but the setters store null unchanged, so the getters may still return
     * null.
     */
    private String profileUrl = "";
    private String fullname = "";
    private String username = "";

    public String getFullname() {
        return fullname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
