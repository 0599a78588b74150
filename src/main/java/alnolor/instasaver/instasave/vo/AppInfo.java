/*
 * Pairs a package name with a title and an optional subtitle, all plain text stored without
 * validation.
 */
package alnolor.instasaver.instasave.vo;

public class AppInfo {
    /**
     * The empty-string initializers are always overwritten by either constructor, so a null
     * argument ends up stored as null.
     */
    private String packageName = "";
    private String title = "";
    private String subTitle = "";

    /**
     * The two-argument form stores an empty subtitle, so getSubTitle returns "" for such objects
     * unless setSubTitle later stores something else.
     */
    public AppInfo(String packageName, String title) {
        setPackageName(packageName);
        setTitle(title);
        setSubTitle("");
    }

    public AppInfo(String packageName, String title, String subTitle) {
        setPackageName(packageName);
        setTitle(title);
        setSubTitle(subTitle);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
