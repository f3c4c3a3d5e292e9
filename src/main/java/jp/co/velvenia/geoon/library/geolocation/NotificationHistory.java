/*
 * Stores the three most recent POI notification records as one JSON array string in
 * ProfilePreferences under "history", and answers whether a URL's next_id was already seen. shared
 * must be called first because it sets the static preferences used by every other method. Each
 * operation reads and rewrites the whole string.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 履歴保存用
 */
public class NotificationHistory {
    private static final String KEY_HISTORY = "history";
    private static final int NUM_HISTORY = 3;
    private static NotificationHistory instance = new NotificationHistory();
    /**
     * Set only by the first shared call; contexts passed later are ignored.
     */
    private static ProfilePreferences pref;
    private static final String TAG = "NotificationHistory";

    /**
     * プリファレンスをフェッチ
     * @return
     */
    public static NotificationHistory shared(Context context) {
        if (pref == null) {
            pref = new ProfilePreferences(context);
        }
        return instance;
    }

    /**
     * 一つ追加
     * @param jsonObj　履歴
     */
    public void add(JSONObject jsonObj) {
        JSONArray jsonArray = getJsonDictionary();
        jsonArray.put(jsonObj);
        // Oldest entries sit at the front: with [a, b, c] stored, adding d gives [a, b, c, d],
        // then index 0 is dropped, leaving [b, c, d].
        jsonArray = keepStepOnPoiHistoryNum(jsonArray, NUM_HISTORY);
        //Preferenceにセット
        setJsonDictionary(jsonArray);
    }

    /**
     * 件数を制限する（古いものから削除）
     * @param jsonArray 入力
     * @param num 最大件数
     * @return
     */
    private JSONArray keepStepOnPoiHistoryNum(JSONArray jsonArray, int num) {
        while (jsonArray.length() > num) {
            jsonArray.remove(0);
        }
        return jsonArray;
    }

    /**
     * Compares only the next_id prefixes; an exception, such as an entry without "url", stops the
     * scan and returns false even if a later entry would match.
     */
    public boolean containPoiHistory(String tgUrl) {
        try {
            JSONArray jsonArray = getJsonDictionary();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                String url = jsonObj.getString("url");
                String nextId = getNextIdFromUrl(url);
                String targetNextId = getNextIdFromUrl(tgUrl);
                if (nextId.equals(targetNextId)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Preferenceの履歴情報を全消し
     */
    public void clearStepOnPoiHistory() {
        // The empty string is read back by getJsonDictionary as an empty array.
        pref.setParameterStr(KEY_HISTORY, "");
    }

    private String getNextIdFromUrl(String urlParam){
        try {
            String url = URLDecoder.decode(urlParam, "UTF-8");
            //next_idの長い桁数対応
            String targetNextId = url.substring(url.indexOf("next_id=") + 8, url.length());
            System.out.println("*************next_id:"+targetNextId.split("_")[0]);
            return targetNextId.split("_")[0];

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * プリファレンスから履歴の配列情報を取得する
     * @return
     */
    private JSONArray getJsonDictionary(){
        try {
            String jsonStr = pref.getParameterStr(KEY_HISTORY);
            // A missing, empty or unparseable string yields a new empty array.
            if (jsonStr != null && !jsonStr.equals("")) return new JSONArray(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    private void setJsonDictionary(JSONArray jsonArray){
        pref.setParameterStr(KEY_HISTORY, jsonArray.toString());
    }
}
