/*
 * Shows the category tags from Member/getAdeptOne as a grid of check boxes and opens a search
 * result screen for the tag that is tapped. A list of selected AddressBook entries travels through
 * the screen. It is read from the recommendselected extra and passed on to SearchResultActivity.
 * That screen's result under request code 123 replaces it, and back returns it to the caller under
 * recommendsall.
 */
package com.lanvevia.activity.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.AddressBook;
import com.lanvevia.bean.json.LoveTagBean;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class SearchTypeActivity extends BaseActivity {
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.iv_back)
    ImageView backView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.gv_love)
    GridView loveGrid;
    /**
     * Starts at 0 and is set only from the back extra of a result; when it is 1, initData skips
     * reading the extra.
     */
    private int selectType;
    List<LoveTagBean> loveTags = new ArrayList<>();
    private LoveTagAdapter adapter;
    private Intent intent;
    private List<AddressBook> selectedAddresses = new ArrayList<>();


    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.register_succeed);
    }

    @Override
    protected void initData() {

        intent = getIntent();

        // On first creation selectType is still 0, so the caller's selection is read from the
        // extra; a missing extra leaves the list null.
        if (selectType != 1) {
            selectedAddresses = (List<AddressBook>) intent.getSerializableExtra("recommendselected");
        }
        titleView.setText("分类查找");
        registerView.setVisibility(View.INVISIBLE);
        findViewById(R.id.ll_sign_up).setVisibility(View.GONE);

        loadLoveTags();
    }

    /**
     * 分类查询
     */
    private void loadLoveTags() {
        // Cleared before the request so a reload does not duplicate tags; the response is a JSON
        // array, and each element is appended as one LoveTagBean.
        loveTags.clear();
        RequestParams params = new RequestParams(ApiUrls.getUrl("Member/getAdeptOne"));
        List<String> requests = new ArrayList<>();
        sendRequest(params, requests, new HttpCallback(context) {
            @Override
            public void success(String result) {
                try {
                    JSONArray jArray = new JSONArray(result);
                    for (int i = 0; i < jArray.length(); i++) {
                        loveTags.add(JsonUtils.fromJson(jArray.getString(i), LoveTagBean.class));
                    }
                    // The adapter is created on the first response and only refreshed afterwards,
                    // since it wraps this same loveTags list.
                    if (adapter == null) {
                        adapter = new LoveTagAdapter(context, loveTags);
                        loveGrid.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }
        });
    }

    @Event(R.id.iv_back)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // Back returns the current selection with RESULT_OK, reusing the launching intent
                // as the result data.
                intent.putExtra("recommendsall", (Serializable) selectedAddresses);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                // Only results from SearchResultActivity, launched with 123, update the selection
                // and selectType.
                if (requestCode == 123) {
                    selectedAddresses = (List<AddressBook>) data.getSerializableExtra("recommendsall");
                    selectType = data.getIntExtra("back", 0);
                }
                break;
        }
    }

    private class LoveTagAdapter extends BaseListAdapter<LoveTagBean> {

        public LoveTagAdapter(Context context, List<LoveTagBean> list) {
            super(context, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_register_succeed, null);
            }
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb);
            cb.setText(list.get(position).name);
            // The checked state comes from is_selected, which is reset to false right after
            // binding below, so a tag shows as checked only in the rebind that follows a tap.
            cb.setChecked(loveTags.get(position).is_selected);
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap marks the tag and rebuilds the adapter so the grid redraws with it
                    // checked. It then opens the result screen with type 4 and the tag's id and
                    // name.
                    loveTags.get(position).is_selected = true;
                    adapter=new LoveTagAdapter(context,loveTags);
                    loveGrid.setAdapter(adapter);
                    Intent intent = new Intent(context, SearchResultActivity.class);
                    intent.putExtra("aid", list.get(position).id);
                    intent.putExtra("type", 4);
                    intent.putExtra("name", list.get(position).name);
                    intent.putExtra("recommendselected", (Serializable) selectedAddresses);
                    startActivityForResult(intent, 123);
                }
            });

            loveTags.get(position).is_selected = false;
            return convertView;
        }
    }
}
