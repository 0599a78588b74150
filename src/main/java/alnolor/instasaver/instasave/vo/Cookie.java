/*
 * Maps a cookie header to one String field per cookie name and back, using reflection so that each
 * declared field name doubles as the cookie key. parseCookie fills the fields by regex,
 * toRequestHeader joins the non-null ones, and isSupportGetData checks that the three values it
 * needs are present.
 */
package alnolor.instasaver.instasave.vo;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cookie {
    private String sessionid;
    private String mid;
    private String csrftoken;
    private String ds_user_id;
    private String rur;
    private String urlgen;

    public static Cookie parseCookie(String header) {
        Matcher m;
        Cookie c = new Cookie();

        try {
            for (Field f : Cookie.class.getDeclaredFields()) {
                // Appending ';' lets the last pair match, and the lazy group stops at the first
                // ';'. For example, "csrftoken=abc; sessionid=xyz" yields csrftoken abc and
                // sessionid xyz, while names not found stay null.
                m = Pattern.compile(f.getName() + "=(.*?);").matcher(header + ";");
                if (m.find()) {
                    f.set(c, m.group(1));
                }
            }
        } catch (Exception ignored) {
        }
        return c;
    }

    public boolean isSupportGetData() {
        return (ds_user_id != null && sessionid != null && csrftoken != null);
    }

    /**
     * Pair order follows getDeclaredFields, whose order Java does not guarantee; pairs are joined
     * with "; ".
     */
    public String toRequestHeader() {
        ArrayList<String> values = new ArrayList<>();
        try {
            for (Field f : getClass().getDeclaredFields()) {
                String fieldValue = (String) f.get(this);
                if (fieldValue != null) {
                    values.add(f.getName() + "=" + fieldValue);
                }
            }
        } catch (Exception e) {
            TextUtils.join("; ", values);
        }
        return TextUtils.join("; ", values);
    }
}
