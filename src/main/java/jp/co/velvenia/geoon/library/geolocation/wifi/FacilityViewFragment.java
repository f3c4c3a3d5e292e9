/*
 * Detail screen for one facility. newInstance stores the helper and the record directly in fields,
 * onCreateView inflates the detail layout, and onViewCreated has the helper fill it. onViewCreated
 * then wires the activity's back button to pop the back stack.
 */
package jp.co.velvenia.geoon.library.geolocation.wifi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velvenia.porrima.library.R;

/**
 * 施設詳細画面
 *
 */
public class FacilityViewFragment extends Fragment {

    private WifiActivityUtil wifiActivityUtil = null;
    private WifiSolrDTO wifiSolrDTO = null;

    /**
     * The arguments Bundle stays empty. Both objects live only in fields, so a fragment the system
     * recreates has them as null, a case onViewCreated handles.
     */
    public static FacilityViewFragment newInstance(WifiActivityUtil wifiActivityUtil, WifiSolrDTO wifiSolrDTO) {
        Bundle args = new Bundle();
        FacilityViewFragment fragment = new FacilityViewFragment();
        fragment.setArguments(args);
        fragment.wifiActivityUtil = wifiActivityUtil;
        fragment.wifiSolrDTO = wifiSolrDTO;
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.facility_detail_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment that the system recreated has no facility to show: it returns to the map.
        if (wifiActivityUtil == null) {
            getFragmentManager().popBackStack();
            return;
        }
        wifiActivityUtil.updateDetail(this.getView(), this.wifiSolrDTO);

        // The button is looked up in the activity, not in this fragment's layout. Setting the
        // listener replaces any earlier one on that button.
        getActivity().findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
    }

}
