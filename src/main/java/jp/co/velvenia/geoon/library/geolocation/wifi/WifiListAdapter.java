/*
 * List adapter that shows one row per Wi-Fi spot with its facility name and passes row taps to an
 * OnConnectBtnClick listener. WifiActivityUtil registers itself as that listener and replaces the
 * list through setWifiList, followed by notifyDataSetChanged.
 */
package jp.co.velvenia.geoon.library.geolocation.wifi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velvenia.porrima.library.R;

class WifiListAdapter extends BaseAdapter {
    private Context ctx = null;
    private LayoutInflater layoutInflater = null;
    private List<WifiSolrDTO> wifiList = new ArrayList<>();
    private OnConnectBtnClick listener = null;

    public WifiListAdapter(Context ctx) {
        this.ctx = ctx;
        this.layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setWifiList(List<WifiSolrDTO> wifiList) {
        // Keeps the caller's list reference, so the rows show that list after
        // notifyDataSetChanged.
        this.wifiList = wifiList;
    }

    public void setListener(OnConnectBtnClick listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return wifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final WifiSolrDTO wifi = wifiList.get(position);
        // Inflates a new row on every call instead of reusing convertView.
        View view = layoutInflater.inflate(R.layout.ssid_list_layout, parent, false);
        TextView textView = view.findViewById(R.id.ssid);
        textView.setText(wifi.getFacility_name());
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing.
                if(listener != null) listener.onClick(wifi);
            }
        });
        return view;
    }

    public static interface OnConnectBtnClick {
        void onClick(final WifiSolrDTO dto);
    }

}
