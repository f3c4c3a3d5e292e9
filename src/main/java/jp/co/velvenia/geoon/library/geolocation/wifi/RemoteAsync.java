/*
 * Runs one HTTP request through RemoteServices off the main thread and passes the response text to
 * the listener on the main thread. execute takes three strings: the URL, the method ("GET" or
 * "POST") and a JSON body. Any other method, a malformed URL or unparsable JSON yields null, which
 * the listener still receives.
 */
package jp.co.velvenia.geoon.library.geolocation.wifi;

import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.net.URL;

import jp.co.velvenia.geoon.library.geolocation.RemoteServices;

import org.json.JSONException;
import org.json.JSONObject;

class RemoteAsync extends AsyncTask<String, Void, String> {
    private OnRemoteAsyncListener listener;

    public RemoteAsync(OnRemoteAsyncListener listener){
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... strings) {
        // Expects at least three arguments in the order url, method, body. The body must parse as
        // a JSON object, even for GET.
        String url = strings[0];
        String method = strings[1];
        String postData = strings[2];
        try
        {
            if(method.equals("GET")) {
                return RemoteServices.getRequest(new URL(url), new JSONObject(postData));
            } else if(method.equals("POST")) {
                return RemoteServices.postRequest(new URL(url), new JSONObject(postData));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(String result) {
        // Runs on the main thread once the background work ends, so the handler can touch views.
        // It must accept a null result.
        this.listener.completionHandler(result);
    }

    /**
     * コールバックするためのインターフェース定義
     */
    public interface OnRemoteAsyncListener {
        public void completionHandler(String result);
    }
}
