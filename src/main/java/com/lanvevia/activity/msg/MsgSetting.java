/*
 * Loads the user's message notification settings from the server and shows them as four switches:
 * a master switch followed by three per-category switches. The switches map to list entries by
 * position (0 master, 1 guanzhu, 2 consult, 3 comment), and every toggle writes its state back
 * into the shared msgBeans list. Switching the master off unchecks the others, and checking any
 * category checks the master. Leaving through the back arrow or the system back key posts all
 * states as a comma-separated string. It then sets push delivery days from the master flag and
 * finishes.
 */
package com.lanvevia.activity.msg;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lanvevia.R;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.MsgBean;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class MsgSetting extends BaseActivity {

    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.swc_notification)
    SwitchCompat notificationSwitch;
    @ViewInject(R.id.swc_guanzhu)
    SwitchCompat guanzhuSwitch;
    @ViewInject(R.id.swc_consult)
    SwitchCompat consultSwitch;
    @ViewInject(R.id.swc_comment)
    SwitchCompat commentSwitch;
    @ViewInject(R.id.rl_content)
    RelativeLayout contentLayout;
    @ViewInject(R.id.iv_load_image)
    ImageView loadImage;

    /**
     * Filled only by a successful load; stays empty if the request fails or the JSON cannot be
     * parsed.
     */
    private ArrayList<MsgBean> msgBeans = new ArrayList<>();

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.msg_setting);
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText("消息设置");
        registerView.setVisibility(View.INVISIBLE);

        // The loading animation keeps running until the settings arrive and are applied.
        startAnimation(loadImage);
        // The list argument carries the body parameters as "key=value" strings, as saveSettings
        // does; this read sends none.
        sendRequest(new RequestParams(ApiUrls.getUrl("Utils/getMsgSetting")), new ArrayList<String>(), new HttpCallback(activity,false,true) {
            @Override
            public void success(String json) {
              try {
                  JSONArray jsonArray = new JSONArray(json);
                  // Each array element is read back as a string and parsed into its own MsgBean.
                  for (int i = 0; i < jsonArray.length(); i++) {
                      String item = jsonArray.getString(i);
                      MsgBean msgBean = JsonUtils.fromJson(item, MsgBean.class);
                      msgBeans.add(msgBean);
                  }
                  // The master is applied first because it is index 0. Any setChecked that changes
                  // a switch runs the listeners below if they are registered by then.
                  applySwitchStates();
                  hideLoading(loadImage);
                  contentLayout.setVisibility(View.GONE);
              } catch (JSONException e) {
                  // On a parse error the animation stays on and msgBeans may hold only the entries
                  // parsed before the failure.
                  e.printStackTrace();
              }
            }
        });

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the master also unchecks the three categories, and their listeners
                // clear entries 1 to 3.
                msgBeans.get(0).checked = isChecked;
                if (!isChecked) {
                    guanzhuSwitch.setChecked(false);
                    consultSwitch.setChecked(false);
                    commentSwitch.setChecked(false);
                }
            }
        });

        guanzhuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                msgBeans.get(1).checked = isChecked;
                // Only checking forces the master on; unchecking a category leaves the master as
                // it is.
                if (isChecked) {
                    notificationSwitch.setChecked(true);
                }
            }
        });

        consultSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                msgBeans.get(2).checked = isChecked;
                if (isChecked) {
                    notificationSwitch.setChecked(true);
                }
            }
        });

        commentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                msgBeans.get(3).checked = isChecked;
                if (isChecked) {
                    notificationSwitch.setChecked(true);
                }
            }
        });

    }


    @Override
    protected void initEvent() {

    }

    /**
     * 应用switch的状态
     */
    private void applySwitchStates() {
        // Only the first four entries drive switches; any further entries keep their loaded flags
        // and are still sent on save.
        for (int i = 0; i < msgBeans.size(); i++) {
            switch (i) {
                case 0:
                    notificationSwitch.setChecked(msgBeans.get(i).checked);
                    break;
                case 1:
                    guanzhuSwitch.setChecked(msgBeans.get(i).checked);
                    break;
                case 2:
                    consultSwitch.setChecked(msgBeans.get(i).checked);
                    break;
                case 3:
                    commentSwitch.setChecked(msgBeans.get(i).checked);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With nothing loaded the activity exits normally; otherwise saveSettings both posts the
        // settings and finishes.
        if (msgBeans.size() == 0) {
            super.onBackPressed();
        } else {
            saveSettings();
        }
    }

    /**
     * 提交设置选项
     */
    private void saveSettings() {
        if (msgBeans == null || msgBeans.isEmpty()) {
            finish();
        } else {
            // Updates go to the same endpoint as the read, marked by update=1.
            RequestParams requestParams = new RequestParams(ApiUrls.getUrl("Utils/getMsgSetting"));
            ArrayList<String> temp = new ArrayList<>();
            requestParams.addBodyParameter("update", "1");
            temp.add("update=1");
            StringBuffer stringBuffer = new StringBuffer();
            // Writes one digit per entry, with a comma after all but the last. For example, flags
            // true, false, true, true become "1,0,1,1".
            for (int i = 0; i < msgBeans.size(); i++) {
                if (i == msgBeans.size() - 1) {
                    if (msgBeans.get(i).checked) {
                        stringBuffer.append("1");
                    } else {
                        stringBuffer.append("0");
                    }
                }else {
                    if (msgBeans.get(i).checked) {
                        stringBuffer.append("1,");
                    } else {
                        stringBuffer.append("0,");
                    }
                }
            }
            requestParams.addBodyParameter("setting", stringBuffer.toString());
            temp.add("setting=" + stringBuffer.toString());
            // The response is ignored, and finish() below runs without waiting for it.
            sendRequest(requestParams, temp, new HttpCallback(activity,false,true) {
                @Override
                public void success(String json) {
                }
            });

            // 当消息通知总开关打开时 开启推送消息
            if (msgBeans.get(0).checked) {
                // With the master on, pushes are allowed on days 1 to 5 for hours 0 through 23.
                Set<Integer> set = new HashSet<>();
                set.add(1);
                set.add(2);
                set.add(3);
                set.add(4);
                set.add(5);
                JPushInterface.setPushTime(getApplicationContext(), set, 0, 23);
            } else {
                // An empty day set allows no push day while the master is off.
                Set<Integer> set = new HashSet<>();
                JPushInterface.setPushTime(getApplicationContext(), set, 0, 23);
            }
            finish();
        }
    }

    /**
     * The back arrow always goes through saveSettings, which simply finishes when nothing was
     * loaded.
     */
    @Event(value = {R.id.iv_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                saveSettings();
                break;
        }
    }
}
