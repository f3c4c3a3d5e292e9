/*
 * Wraps one private SharedPreferences file for profile settings, named by PROFILE unless a caller
 * passes another name, and lets callers store strings and booleans under their own keys. Writes go
 * through apply, so they update memory at once and reach disk in the background.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * プロフィ―ル設定を保存するSharedPreferences
 */
public class ProfilePreferences {
    public static final String PROFILE = "91e16086-13df-4bc6-af7c-6b67e4040ae9";
    SharedPreferences pref;
    public ProfilePreferences(Context context){
        this(context,PROFILE);
    }
    public ProfilePreferences(Context context, String profilePref){
        pref = context.getSharedPreferences(profilePref, Context.MODE_PRIVATE);
    }
    public void setParameterStr(String key, String value){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }
    /**
     * A missing key reads as "".
     */
    public String getParameterStr(String key){
        return pref.getString(key,"");
    }
    public void setParameterBool(String key, boolean value){
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    public boolean getParameterBool(String key, boolean def){
        return pref.getBoolean(key,def);
    }
}
