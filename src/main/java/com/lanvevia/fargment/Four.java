/*
 * The discover tab fragment. initView inflates the layout and initData sets the title, and one
 * click handler sends four views to their activities. Tapping the right icon also sets a stored
 * "isRead" flag to false before it opens messages. The push receiver sets a flag of the same name
 * to true when a notification arrives.
 */
package com.lanvevia.fargment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.find.AddressBookActivity;
import com.lanvevia.activity.find.GaoCircleActivity;
import com.lanvevia.activity.find.NewPersonActivity;
import com.lanvevia.activity.msg.MessageActivity;
import com.lanvevia.base.BaseFragment;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 发现页面
 */
public class Four extends BaseFragment{
    @ViewInject(R.id.iv_right)public ImageView iv_right;
    @ViewInject(R.id.tv_title)TextView tv_title;
    @Override
    public void initData(Bundle savedInstanceState) {
        tv_title.setText("发现");
    }

    @Override
    public View initView(LayoutInflater inflater) {
        View v = View.inflate(mContext,R.layout.four_fragment,null);
        return v;
    }

    /**
     * Only the ids listed here are wired to onClick, so a new entry needs both an id here and a
     * case in the switch.
     */
    @OnClick({R.id.tv_gaopquan, R.id.tv_new_person, R.id.tv_address_book, R.id.iv_right})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_gaopquan:
                //圈子
                startActivity(new Intent(mContext, GaoCircleActivity.class));
                break;
            case R.id.tv_new_person:
                //新人
                startActivity(new Intent(mContext, NewPersonActivity.class));
                break;
            case R.id.tv_address_book:
                //通讯录
                startActivity(new Intent(mContext, AddressBookActivity.class));
                break;
            case R.id.iv_right:
                // commit writes synchronously, so the unread flag is already false by the time the
                // message screen starts.
                app.getSetting().edit().putBoolean("isRead", false).commit();
                //邮递消息
                Intent message = new Intent(mContext, MessageActivity.class);
                startActivity(message);
                break;
          
            default:
                break;
        }
    }
}
