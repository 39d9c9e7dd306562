/*
 * Lists phone contacts in two groups: those the server matched to registered users, who can be
 * followed, and the remaining device contacts, who can be invited by SMS. Setup posts the stored
 * token to the matching endpoint. The reply is parsed at once into addressBooks through the
 * handler. A background thread then scans the device contacts into nativeAddressBooks, leaving out
 * numbers that match a server entry. That thread reports back only through mHandler messages,
 * which refresh the invite list, hide the loading area or, after an exception, hide both sections.
 */
package com.lanvevia.activity.find;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.AddressBook;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.NoScollerListView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AddressBookActivity extends BaseActivity {

	@ViewInject(value = R.id.iv_load_image)
	ImageView iv_load_image ;
	@ViewInject(value = R.id.tv_title)
	TextView tv_title ;
	
	@ViewInject(value = R.id.rl_content)
	RelativeLayout rl_content ;
	@ViewInject(value = R.id.tv_register)
	TextView tv_register ;
	
	@ViewInject(value = R.id.ll_attention)
	LinearLayout ll_attention ;
	@ViewInject(value = R.id.tv_attention_count)
	TextView tv_attention_count ;
	
	@ViewInject(value = R.id.ll_invite)
	LinearLayout ll_invite ;
	@ViewInject(value = R.id.tv_invite_count)
	TextView tv_invite_count ;
	
	@ViewInject(value = R.id.lv_invite)
	NoScollerListView lv_invite ;
	@ViewInject(value = R.id.lv_attention)
	NoScollerListView lv_attention ;
	
	
	/**
	 * Created on the first refresh and reused after that, so later refreshes only notify it.
	 */
	private InviteAdapter inviteAdapter ;
	/**
	 * Number of server matches not yet followed. It is raised in the parse step and never reset
	 * here.
	 */
	private int attentionCount = 0 ;
	private List<AddressBook> addressBooks = new ArrayList<AddressBook>() ;
	/**
	 * Device contacts left to invite. It is filled by readNumber on the worker thread and shown by
	 * InviteAdapter, which holds this same list.
	 */
	private List<AddressBook> nativeAddressBooks = new ArrayList<AddressBook>() ;
	
	/**
	 * Runs on the handler's thread after the scan. The count text and the adapter both read
	 * nativeAddressBooks as it stands then.
	 */
	public void updateView()
	{
		ll_invite.setVisibility(View.VISIBLE) ;
		tv_invite_count.setText(nativeAddressBooks.size() +"位好友可邀请");
		if(inviteAdapter == null)
		{
			inviteAdapter = new InviteAdapter(mActivity, nativeAddressBooks) ;
			lv_invite.setAdapter(inviteAdapter);
		}else
			inviteAdapter.notifyDataSetChanged() ;
	}
	
	/**
	 * Lets the worker thread hand results to the UI. 200 refreshes the invite list, 300 parses the
	 * server matches, 400 hides the loading area and -100 handles a scan failure.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:
					updateView() ;
				break;
			case 300:
				try {
					// msg.obj must be the JSON array text from the match request; each element
					// becomes one AddressBook.
					JSONArray jsonArray= new JSONArray(msg.obj.toString()) ;
					for (int i = 0; i < jsonArray.length(); i++) {
						addressBooks.add(JsonUtils.fromJson(jsonArray.get(i).toString(), AddressBook.class)) ;
					}
					
					// With no matches the follow section stays hidden, and readNumber then offers
					// every device contact for invitation.
					if(addressBooks.isEmpty())
					{
						ll_attention.setVisibility(View.GONE) ;
					}else
					{
						// Example: three matches with is_follow false, true, false give "2" in the
						// count text.
						for (int i = 0; i < addressBooks.size(); i++) 
						{
							if(!addressBooks.get(i).is_follow)
								attentionCount++ ;
						}
						ll_attention.setVisibility(View.VISIBLE) ;
						
						tv_attention_count.setText(attentionCount + "位好友待添加");
						
						lv_attention.setAdapter(new AttentionAdapter(mActivity, addressBooks));
					}
					
				} catch (JSONException e) {
					e.printStackTrace() ;
				}
				break ;
			// Sent right after 200, so the loading area hides only once the invite list has been
			// filled.
			case 400:
				rl_content.setVisibility(View.GONE) ;
				break ;
			// Any exception during the contact scan hides the whole invite section and the loading view.
			case -100:
				//出现了异常 
				ll_invite.setVisibility(View.GONE) ;
				rl_content.setVisibility(View.GONE) ;
				break ;
			}
		}
	} ;
	
	
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.four_address_book);
	}

	@Override
	protected void addListener() {
		super.addListener() ;
		
		// The loading image turns until 400 or -100 hides the content area around it.
		startAnimation(iv_load_image) ;
		
		ll_invite.setVisibility(View.GONE) ;
		
		tv_title.setText("添加通讯录好友");
		// INVISIBLE rather than GONE, so the title bar keeps its layout.
		tv_register.setVisibility(View.INVISIBLE) ;
		
		RequestParams params = new RequestParams() ;
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		newNetData("api/utils/addressbookmatch", params, new MyRequestCallBack(mActivity) {
			@Override
			public void success(String info_data) {
				// Cleared first so a repeated reply does not append the same matches twice.
				addressBooks.clear() ;
				Message msg = Message.obtain() ;
				msg.what = 300 ;
				msg.obj = info_data ;
				// Parsed at once, so the matches are in place before the contact scan reads them.
				mHandler.handleMessage(msg) ;
				
				// The contact scan queries a ContentResolver for each contact, so it runs off the
				// callback's thread and must not touch views directly.
				new Thread(new Runnable() {
					@Override
					public void run() {
						readNumber() ;
					}
				}).start() ;
			}
		}) ;
	}

	@Override
	protected void initDate() {}

	@Override
	@OnClick(value = { R.id.iv_back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			outFinsh() ;
			break;

		default:
			break;
		}
	}
	
	/**
	 * Builds nativeAddressBooks from the device contacts and compares each number with the server
	 * matches by exact string equality. It sends 200 then 400 when done, or -100 if anything
	 * throws.
	 */
	private void readNumber()
	{
		try {
			long startTime = System.currentTimeMillis() ;
			
			nativeAddressBooks.clear() ;
			ContentResolver cr = getContentResolver(); 
	        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null); 
	        while (cursor.moveToNext()) 
	        {
	        	AddressBook addressBook = new AddressBook() ; 
	            // The name is read by the PhoneLookup DISPLAY_NAME column from a Contacts cursor.
	            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME); 
	            addressBook.username = cursor.getString(nameFieldColumnIndex) ;
	            
	            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));  
                String strPhoneNumber="";  
                Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                		ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null); 
                // A contact with several numbers keeps only the last one, because each pass
                // overwrites account.
                while (phone.moveToNext()) 
                {  
                	strPhoneNumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));  
                   
                    // Dashes and spaces are stripped so numbers can be compared with the server's.
                    // For example, "12-34 56" becomes "123456".
                    char[] charArray = strPhoneNumber.toCharArray() ;
                    StringBuffer sb = new StringBuffer() ;
                    for (char charNumber : charArray) 
                    {
						if(charNumber != '-' && charNumber != ' ')
							sb.append(charNumber) ;
					}
                    addressBook.account = sb.toString() ;
                }
                phone.close() ;
                
                // With no server matches every contact is kept, including those without a number.
                if(addressBooks.size() == 0)
                {
                	nativeAddressBooks.add(addressBook) ;
                	continue ;
                }
                
                // 只邀请未注册的联系人
                boolean skip = false ;
                for (int i = 0; i < addressBooks.size(); i++) 
                {
                	// Contacts with no number are skipped whenever matches exist. This is checked
                	// inside the loop, so it runs on the first pass.
                	if(TextUtils.isEmpty(addressBook.account))
                	{
                		MLog.e("发现一个号码为空的东西，他的名字叫" + addressBook.username) ;
                		skip = true ;
                		break ;
                	}
                	else if(addressBook.account.equals(addressBooks.get(i).account))
                	{
                		skip = true ;
                		break ;
                	}
				}
                // Kept only if no match has the same account.
                if(!skip)
                	nativeAddressBooks.add(addressBook) ;
	        }
	        mHandler.sendEmptyMessage(200);
	        mHandler.sendEmptyMessage(400) ;
	        cursor.close();
	        
	        MLog.e("耗时:" + (System.currentTimeMillis() - startTime) + "-----通讯录:");
		} catch (Exception e) {
			e.printStackTrace();
			// The handler hides both sections, so a failed scan leaves no loading view on screen.
			mHandler.sendEmptyMessage(-100);
		}
	}
	
	//===============================================邀请
	private class InviteAdapter extends LVBaseAdapter<AddressBook>
	{
		public InviteAdapter(Context context, List<AddressBook> list) {
			super(context, list);
		}
		/**
		 * Reuses the row's InviteHolder through the view tag. It sets a fresh click listener on
		 * each bind so the button sends to the contact now at this position.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			InviteHolder holder = null ;
			if(v==null){
				holder = new InviteHolder() ;
				v = View.inflate(mActivity, R.layout.item_address_book_invite, null) ;
				holder.tv_nikename = (TextView) v.findViewById(R.id.tv_nikename) ;
				holder.tv_invite = (TextView) v.findViewById(R.id.tv_invite) ;
				v.setTag(holder) ;
			}
			else {
				holder = (InviteHolder) v.getTag() ;
			}
			holder.tv_nikename.setText(list.get(position).username);
			
			holder.tv_invite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
					// Opens the SMS composer addressed to the stripped number with a preset
					// message body; the user still has to send it.
					sendIntent.setData(Uri.parse("smsto:" + list.get(position).account));
	                sendIntent.putExtra("sms_body", "星桥,华人中产阶级价值社交平台,邀您加入一亿四千万华人中产阶级互助联盟\nhttp://www.download.example/invite.apk");
	                context.startActivity(sendIntent);
				}
			}) ;
			
			return v;
		}
	}
	//===============关注
	private class AttentionAdapter extends LVBaseAdapter<AddressBook>
	{
		public AttentionAdapter(Context context, List<AddressBook> list) {
			super(context, list);
		}
		/**
		 * Binds one matched user: avatar, badge, names and follow state. Tapping the avatar opens
		 * that user's space by id.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			AttentionHolder holder = null ;
			if(v==null){
				holder = new AttentionHolder() ;
				v = View.inflate(mActivity, R.layout.item_address_book_attention, null) ;
				holder.civ_header = (CircleImageView) v.findViewById(R.id.civ_header) ;
				holder.iv_is_v = (ImageView) v.findViewById(R.id.iv_is_v) ;
				holder.tv_nikename = (TextView) v.findViewById(R.id.tv_nikename) ;
				holder.tv_mobile_name = (TextView) v.findViewById(R.id.tv_mobile_name) ;
				holder.tv_is_attention = (TextView) v.findViewById(R.id.tv_is_attention) ;
				v.setTag(holder) ;
			}
			else {
				holder = (AttentionHolder) v.getTag() ;
			}
			
			final AddressBook addressBook = list.get(position) ;
			
			// The image URL is the avatar path plus the "-avatar" suffix. With no avatar, the
			// default picture is set.
			if(!TextUtils.isEmpty(addressBook.avatar_img))
				app.getImageLoader().displayImage(addressBook.avatar_img + "-avatar", holder.civ_header);
			else
				holder.civ_header.setImageResource(R.drawable.default_avatar);
			
			holder.civ_header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity,SpaceActivity.class);
					intent.putExtra("uid", addressBook.id) ;
					inActivity(intent, false) ;
				}
			}) ;
			
			// A level of "0" hides the badge. Any other value shows it, and m_level must not be
			// null.
			if(addressBook.m_level.equals("0"))
				holder.iv_is_v.setVisibility(View.GONE) ;
			else
				holder.iv_is_v.setVisibility(View.VISIBLE) ;
			
			holder.tv_nikename.setText(addressBook.username);
			holder.tv_mobile_name.setText(addressBook.addrname);
			
			// The text and colour are set in both branches, because a recycled row may still show
			// the previous user's state.
			if(addressBook.is_follow)
			{
				holder.tv_is_attention.setTextColor(0xff9fa0a0) ;
				holder.tv_is_attention.setText("已关注") ;
			}
			else
			{
				holder.tv_is_attention.setTextColor(0xffff8009) ;
				holder.tv_is_attention.setText("+ 关注") ;
			}
			
			// The inner listener needs a final reference to this row's holder.
			final AttentionHolder holder1 = holder ;
			holder.tv_is_attention.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A user who is already followed gets only a toast. Otherwise the follow
					// request is posted with the user's id as fid.
					if(addressBook.is_follow)
						app.toast("您已经关注过该用户了") ;
					else
					{
						RequestParams addFollow = new RequestParams() ;
						addFollow.addBodyParameter("token", app.getSetting().getString("token", "")) ;
						addFollow.addBodyParameter("fid", addressBook.id) ;
						newNetData("Api/group/addFollower", addFollow, new MyRequestCallBack(mActivity) {
							@Override
							public void success(String info_data) {
								// The flag is updated on the shared AddressBook, so the row stays
								// "followed" when it is bound again. The attention count text is
								// not changed.
								addressBook.is_follow = true ;
								holder1.tv_is_attention.setTextColor(0xff9fa0a0) ;
								holder1.tv_is_attention.setText("已关注") ;
								
								app.toast("关注成功") ;
							}
						}) ;
					}
				}
			}) ;
			
			return v;
		}
	}
	
	/**
	 * Caches the invite row's views so getView avoids calling findViewById on recycled rows.
	 */
	private class InviteHolder
	{
		public TextView tv_nikename ; //昵称
		public TextView tv_invite ; //邀请
	}
	/**
	 * Caches the follow row's views in the same way for AttentionAdapter.
	 */
	private class AttentionHolder
	{
		public CircleImageView civ_header ;
		public ImageView iv_is_v ;
		public TextView tv_nikename ; //昵称
		public TextView tv_mobile_name ; //手机名
		public TextView tv_is_attention ; //是否关注
	}
}
