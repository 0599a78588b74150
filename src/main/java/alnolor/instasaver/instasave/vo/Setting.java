/*
 * Holds the display data for one settings entry: a title and an icon given as int ids, subtitle
 * text, two price strings and three boolean flags, all reached through plain getters and setters.
 */
package alnolor.instasaver.instasave.vo;

public class Setting {
    private boolean hasSwitch;
    private boolean isSwitch;
    private boolean hasIab;
    /**
     * Prices are kept as ready-made text, not numbers, and start as null, while subTitle starts as
     * "".
     */
    private String oldPrice;
    private String price;
    private int iconDrawableId;

    private int titleId;
    private String subTitle = "";

    public int getIconDrawableId() {
        return iconDrawableId;
    }

    public String getOldPrice() {
        return oldPrice;
    }

    public String getPrice() {
        return price;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public int getTitleId() {
        return titleId;
    }

    public boolean isHasIab() {
        return hasIab;
    }

    public boolean isHasSwitch() {
        return hasSwitch;
    }

    /**
     * The getter for hasSwitch is isHasSwitch, while isSwitch and setSwitch read and write the
     * isSwitch field. The two flags are independent, and nothing here keeps them consistent.
     */
    public boolean isSwitch() {
        return isSwitch;
    }

    public void setHasIab(boolean hasIab) {
        this.hasIab = hasIab;
    }

    public void setHasSwitch(boolean hasSwitch) {
        this.hasSwitch = hasSwitch;
    }

    public void setIconDrawableId(int iconDrawableId) {
        this.iconDrawableId = iconDrawableId;
    }

    public void setOldPrice(String oldPrice) {
        this.oldPrice = oldPrice;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setSwitch(boolean aSwitch) {
        isSwitch = aSwitch;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }
}
