/*
 * Shows a paged, pull-to-refresh list of person cards fetched from the "Find/daren_list" endpoint,
 * each with a cover, avatar, price and skill tags. initViews wires the list listener and starts
 * the first load. loadData advances the shared page counter and appends parsed beans to darens,
 * which the adapter holds by reference, so notifyDataSetChanged is enough to show new rows. The
 * adapter is created on the first successful response and reused after that. The title-bar action
 * opens a search screen, a cover tap opens the card's web page, and an avatar tap opens the user's
 * profile.
 */
package com.lanvevia.activity.consult;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.WebActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.FindHomeDarenBean;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.xList.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ServiceMoreActivity extends BaseActivity {
    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.tv_register)
    TextView registerView;

    @ViewInject(R.id.lv)
    XListView listView;

    /**
     * Stays null until the first successful load creates it in loadData, so callers check for null
     * before notifying it.
     */
    DarenAdapter adapter;

    /**
     * Backing list shared with the adapter by reference; loadData changes it in place instead of
     * replacing it, which is why notifyDataSetChanged shows the new rows.
     */
    private List<FindHomeDarenBean> darens=new ArrayList<>();

    /**
     * Number of the last requested page; 0 means none yet, because loadData pre-increments before
     * sending, so the first request asks for page 1.
     */
    private int page=0;

    @Override
    protected void initLayout(Bundle bundle) {
        setContentView(R.layout.service_more);
    }

    @Override
    protected void initViews() {
        titleView.setText("更多服务");
        registerView.setText("搜索");

        // Turns on the load-more footer gesture, which reaches onLoadMore.
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                loadData(true);
                listView.stopRefresh();
            }

            @Override
            public void onLoadMore() {
                loadData(false);
                listView.stopRefresh();
            }
        });

        // The first load runs as a refresh, so page starts at 0 and the request sends page 1.
        loadData(true);
    }

    /**
     * refresh=true restarts from page 1 and empties the list; refresh=false asks for the next page
     * and appends. Example: after two loads page is 2, so load-more sends 3; a refresh then resets
     * page to 0 and sends 1.
     */
    private void loadData(boolean refresh){
        if(refresh){
            page=0;
            // Clearing and notifying here empties the visible list before the response arrives, so
            // rows from the old pages are not left on screen.
            darens.clear();
            if(adapter!=null){
                adapter.notifyDataSetChanged();
            }
        }


        RequestParams params=new RequestParams(ApiUrls.getUrl("Find/daren_list"));
        // page is advanced before the request is sent, so it already holds the number being
        // requested when the callback runs.
        params.addBodyParameter("page",""+(++page));
        sendRequest(params,new HttpCallback(context,false,!refresh){

            @Override
            public void success(String result) {
                try {
                    // The response must be a JSON array; each element is read back as a string and
                    // mapped to a FindHomeDarenBean, then appended. If parsing fails partway, the
                    // elements read before the failure stay in darens.
                    JSONArray array=new JSONArray(result);
                    int len=array.length();
                    for(int i=0;i<len;i++){
                        darens.add(JsonUtils.fromJson(array.getString(i),FindHomeDarenBean.class));
                    }

                    // The adapter wraps darens itself, so later pages need only a notify, not a
                    // new adapter.
                    if(adapter==null){
                        adapter=new DarenAdapter(context,darens);
                        listView.setAdapter(adapter);
                    }else{
                        adapter.notifyDataSetChanged();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // Runs whether or not parsing succeeded, so the refresh header is dismissed
                    // even when the data is malformed.
                    listView.stopRefresh();
                }
            }

            @Override
            public void error(String msg) {
                // Keeps the base error handling, then adds a toast asking the user to refresh and
                // try again.
                super.error(msg);
                app.toast("加载失败请刷新重试");
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Event({R.id.iv_back,R.id.tv_register})
    public void onClick(View view){
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_register:
                startActivityForResult(new Intent(context,ConsultSearchActivity.class)
                        .putExtra("isPerson",true),88);
                break;
        }
    }

    /**
     * Binds FindHomeDarenBean rows into item_two_person views and reuses them through
     * DarenViewHolder.
     */
    private class DarenAdapter extends BaseListAdapter<FindHomeDarenBean>{

        public DarenAdapter(Context context, List<FindHomeDarenBean> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DarenViewHolder darenViewHolder;
            // The view lookups run once per inflated row and are cached in the tag; recycled rows
            // read the holder back instead.
            if(convertView==null){
                darenViewHolder=new DarenViewHolder();
                convertView=View.inflate(ServiceMoreActivity.this.context, R.layout.item_two_person,null);
                darenViewHolder.darenLayout= (LinearLayout) convertView.findViewById(R.id.ll_daren);
                darenViewHolder.darenMsg= (TextView) convertView.findViewById(R.id.tv_daren_msg);

                darenViewHolder.rootLayout= (RelativeLayout) convertView.findViewById(R.id.rl_daren);
                darenViewHolder.location= (TextView) convertView.findViewById(R.id.tv_location);
                darenViewHolder.title= (TextView) convertView.findViewById(R.id.tv_title);
                darenViewHolder.money= (TextView) convertView.findViewById(R.id.tv_money);
                darenViewHolder.avatar= (CircleImageView) convertView.findViewById(R.id.civ_header);
                darenViewHolder.username= (TextView) convertView.findViewById(R.id.tv_username);
                darenViewHolder.background= (ImageView) convertView.findViewById(R.id.iv_bg);
                darenViewHolder.gender= (ImageView) convertView.findViewById(R.id.iv_gender);
                darenViewHolder.profession= (TextView) convertView.findViewById(R.id.tv_profession);
                darenViewHolder.labelLayout= (LinearLayout) convertView.findViewById(R.id.ll_label);


                convertView.setTag(darenViewHolder);

            }else{
                darenViewHolder= (DarenViewHolder) convertView.getTag();
            }

            // Visibility is set again on each bind because a recycled row may still carry the
            // state of another position.
            darenViewHolder.darenMsg.setVisibility(View.GONE);
            final FindHomeDarenBean bean=list.get(position);
            darenViewHolder.darenLayout.setVisibility(View.VISIBLE);
            darenViewHolder.rootLayout.setVisibility(View.VISIBLE);
            // Location is hidden when incity is null or empty and shown otherwise.
            if(TextUtils.isEmpty(bean.incity)){
                darenViewHolder.location.setVisibility(View.GONE);
            }else{
                darenViewHolder.location.setVisibility(View.VISIBLE);
                darenViewHolder.location.setText(bean.incity);
            }
            darenViewHolder.title.setText(bean.title);
            // Example: a price of 50 shows "￥50/单".
            darenViewHolder.money.setText("￥"+bean.price+"/单");
            darenViewHolder.username.setText(bean.username);
            // Only gender "1" picks icon_nan; any other value picks icon_nv.
            if(bean.gender.equals("1")){
                darenViewHolder.gender.setImageResource(R.drawable.icon_nan);
            }else{
                darenViewHolder.gender.setImageResource(R.drawable.icon_nv);
            }
            darenViewHolder.profession.setText(bean.profession);

            app.getImageLoader().displayImage(bean.cover,darenViewHolder.background);

            // The listener is reset on every bind so that a recycled row opens the url of the bean
            // it now shows.
            darenViewHolder.background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ServiceMoreActivity.this.context,WebActivity.class)
                            .putExtra("webUrl",bean.url));
                }
            });

            // With an empty avatar URL the image is cleared.
            if(!TextUtils.isEmpty(bean.avatar_img)){
                app.getImageLoader().displayImage(bean.avatar_img,darenViewHolder.avatar);
            }else{
                darenViewHolder.avatar.setImageDrawable(null);
            }

            // adept is a comma-separated tag list. Example: "a,,b" splits into "a", "" and "b",
            // and the empty piece is skipped below, giving two tags.
            String string=bean.adept;
            String[] str=string.split(",");


            // Old tags are removed first; without this, a recycled row would keep the previous
            // bean's tags and add the new ones after them.
            darenViewHolder.labelLayout.removeAllViews();
            for(String ss:str){
                if(!TextUtils.isEmpty(ss)){
                    TextView textView=new TextView(ServiceMoreActivity.this.context);
                    textView.setBackground(getResources().getDrawable(R.drawable.rectangle_border_gray));
                    textView.setTextColor(Color.parseColor("#787E97"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10f);
                    // Padding and margins are raw pixels while the text size is in dp, so tag
                    // spacing changes with screen density.
                    textView.setPadding(24,8,24,8);
                    LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0,0,14,0);
                    textView.setText(ss);
                    darenViewHolder.labelLayout.addView(textView,layoutParams);
                }
            }

            // Reset on every bind like the cover listener, so the tap opens the profile for the
            // uid of the bean now shown.
            darenViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserInfo(bean.uid);
                }
            });

            return convertView;
        }
    }

    /**
     * Caches one row's child views; darenLayout, darenMsg and rootLayout only have their
     * visibility set, and the rest are filled from each bean.
     */
    public class DarenViewHolder{
        public LinearLayout darenLayout;
        public TextView darenMsg;

        public RelativeLayout rootLayout;
        public TextView location;
        public TextView title;
        public TextView money;
        public CircleImageView avatar;
        public TextView username;
        public ImageView background;
        public ImageView gender;
        public TextView profession;
        public LinearLayout labelLayout;
    }
}
