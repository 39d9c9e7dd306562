/*
 * Shows one consultation order, loaded by its cid, and drives the actions its status allows.
 * loadDetails fetches the order into the shared consult field. showDetails renders it: applicants
 * or the chosen taker, pictures, the action bar and the progress log. It then calls loadComments,
 * which pages replies into the shared comments list and hides the loading overlay when a page
 * arrives. onClick branches on the numeric status and the is_public flag; most actions confirm in
 * a dialog, post a request, replace consult with the server's reply and call showDetails again.
 * The needRefresh flag decides whether refreshData reloads, and the order with its list position
 * is returned as the result on exit.
 */
package com.lanvevia.activity.consult;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.App;
import com.lanvevia.R;
import com.lanvevia.activity.consult.recommend.MyJoinDetailsActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.ConsultCommentBean;
import com.lanvevia.bean.json.SendConsultBean;
import com.lanvevia.utils.ClipboardUtils;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.ShareUtils;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.MyScrollView;
import com.lanvevia.widght.NoScollerGridView;
import com.lanvevia.widght.NoScollerListView;
import com.lanvevia.widght.ReasonPopup;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class MyConsultDetailsActivity extends BaseActivity {

	@ViewInject(R.id.tv_content) TextView contentText;
	@ViewInject(R.id.tv_money) TextView moneyText;
	@ViewInject(R.id.tv_timer) TextView timerText;
	@ViewInject(R.id.ll_apply_header) LinearLayout applyHeader;
	@ViewInject(R.id.nslv_comment) NoScollerListView commentList;
	@ViewInject(R.id.sl_consult_details) MyScrollView scrollView;
	@ViewInject(R.id.rl_comment_null) RelativeLayout commentEmptyLayout;
	@ViewInject(R.id.ll_add_content) LinearLayout addContentLayout;
	@ViewInject(R.id.tv_comment_number) TextView commentCountText;
	@ViewInject(R.id.tv_add_content) TextView addContentText;
	@ViewInject(R.id.rl_comment) RelativeLayout commentLayout;
	@ViewInject(R.id.no_gv) NoScollerGridView picGrid;
	@ViewInject(R.id.tv_order) TextView orderText;
	@ViewInject(R.id.tv_time) TextView timeText;
	@ViewInject(R.id.rl_bottom) RelativeLayout bottomLayout;
	@ViewInject(R.id.tv_three) TextView thirdActionText;
	@ViewInject(R.id.tv_one) TextView firstActionText;
	@ViewInject(R.id.tv_two) TextView secondActionText;
	@ViewInject(R.id.rl_select) RelativeLayout selectLayout;
	@ViewInject(R.id.civ_select_header) CircleImageView selectHeader;
	@ViewInject(R.id.tv_select_username) TextView selectNameText;
	@ViewInject(R.id.tv_select_profession) TextView selectJobText;
	@ViewInject(R.id.iv_call) ImageView callIcon;
	@ViewInject(R.id.nslv_header_details) NoScollerListView logList;
	
	/**
	 * Order id from the launching intent; every request on this screen is keyed by it.
	 */
	private String consultId;
	/**
	 * List position of this order in the caller, or -1 when none was passed; the order is returned
	 * as the activity result only when this is not -1.
	 */
	private int position;
	@ViewInject(R.id.rl_content) RelativeLayout contentLayout;
	@ViewInject(R.id.iv_load_image) ImageView loadImage;
	@ViewInject(R.id.tv_title) TextView titleText;
	@ViewInject(R.id.tv_register) TextView shareText;
	@ViewInject(R.id.ll_add_header) LinearLayout addHeader;
	
	
	/**
	 * Number of the comment page last requested; loadComments pre-increments it, so 0 means
	 * nothing requested yet and the first request asks for page 1.
	 */
	private int pageIndex = 0;
	/**
	 * Backing list shared by CommentAdapter, so adding to it or clearing it and then calling
	 * notifyDataSetChanged updates the list view.
	 */
	List<ConsultCommentBean> comments = new ArrayList<ConsultCommentBean>();
	CommentAdapter commentAdapter; 
	/**
	 * Latest order state, replaced by the server's reply after each action and null until the
	 * first load succeeds.
	 */
	ConsultBean consult;
	/**
	 * Set before opening screens that may change the order and cleared before opening a user
	 * profile; refreshData reloads only while it is true.
	 */
	private boolean needRefresh = false;
	/**
	 * Reused across renders so PicAdapter, which is built over this same list, picks up new URLs
	 * through notifyDataSetChanged.
	 */
	List<String> picUrls;
	PicAdapter picAdapter;
	/**
	 * Refund-reason popup currently shown; both reason listeners dismiss it before acting.
	 */
	ReasonPopup actionPopup;
	private TextView replySendText;
	private EditText replyInput;
	private PopupWindow replyPopup;
	/**
	 * Kept as a field so the submit callback inside the rating dialog can dismiss the dialog that
	 * was created after the callback.
	 */
	private AlertDialog ratingDialog;
	

	@Override
	protected void initLayout(Bundle savedInstanceState) {
		setContentView(R.layout.my_consult_details);
	}

	@Override
	protected void initData() {
		// Long-pressing the order text copies it to the clipboard; returning true consumes the
		// event.
		contentText.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				ClipboardUtils.copyText(context,contentText);
				return true;
			}
		});
		consultId = getIntent().getStringExtra("cid");
		// Without a cid there is nothing to load, so the screen closes at once.
		if(TextUtils.isEmpty(consultId)){
			app.toast("传递cid");
			finish();
			return;
		}else{
			position = getIntent().getIntExtra("position",-1);
			// Shows the loading overlay; handler message 3000 hides it after a comment page
			// arrives.
			contentLayout.setVisibility(View.VISIBLE);
			startAnimation(loadImage);
			shareText.setText("分享");
			scrollView.smoothScrollTo(0, 0);
			titleText.setText("订单详情");
			scrollView.setScrollBottomListener(new MyScrollView.ScrollBottomListener() {
				@Override
				public void onScrollBottom() {
					// pageIndex 1 with no comments means the first page came back empty, so
					// reaching the bottom fetches nothing more; otherwise the next page is
					// appended.
					if(pageIndex==1&&comments.size()==0){
						return;
					}else{
						loadComments(false);
					}
				}
			});
			loadDetails();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
    
	@Override
	protected void refreshData() {
		// Reloads the whole order only when an action or child screen may have changed it; opening
		// a profile clears the flag, so coming back from one does not reload.
		if(needRefresh){
			loadDetails();
		}
	}

	/**
	 * Posts the cid to consult/view. On success it renders the order and then restarts comment
	 * paging from page 1, so comments always load after consult is set. On error it shows the
	 * message and closes the screen.
	 */
	private void loadDetails() {
		RequestParams params = new RequestParams(ApiUrls.getUrl("consult/view"));
		params.addBodyParameter("cid", consultId);
		sendRequest(params, new HttpCallback(context,false,true) {
			@Override
			public void success(String data) {
				consult = JsonUtils.fromJson(data, ConsultBean.class);
				showDetails();
				loadComments(true);
			}

			@Override
			public void error(String error) {
				app.toast(error);
				finish();
			}
		});
	}

	// 1000: close the reply popup, 2000: broadcast the order details, 3000: hide the loading layout
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1000:
				replyPopup.dismiss();
				break;
			case 2000:
				Intent intent = new Intent();
				intent.setAction("showDetails");
				intent.putExtra("showDetails", consult);
				LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
				break;
			case 3000:
				contentLayout.setVisibility(View.GONE);
				
				break;
			}
		}
	};
	
	
	/**
	 * Renders consult into every section. It runs after each load or action, so each branch sets
	 * visibility explicitly instead of relying on the previous render.
	 */
	private void showDetails() {
		// Public orders (is_public "1") show the share button and up to four applicant avatars.
		// Other orders show the single chosen taker, with the call icon hidden while status is
		// "2".
		if(consult.is_public.equals("1")){
			shareText.setVisibility(View.VISIBLE);
			addHeader.setVisibility(View.VISIBLE);
			selectLayout.setVisibility(View.GONE);
			// Cleared first so repeated renders do not stack duplicate avatars.
			applyHeader.removeAllViews();
			int size = consult.apply_user_info.size();
			for (int i = 0; i < size; i++) {
				// Only the first four applicants get an avatar. For example, with six applicants
				// indices 0 to 3 are drawn, and the count text comes from applynumber, not from
				// the list size.
				if(i>=4)break;
				final ConsultBean.apply_user_info applyUser = consult.apply_user_info.get(i);
				if(applyUser!=null){
					View view = View.inflate(context, R.layout.item_consult_apply, null);
					CircleImageView avatarView = (CircleImageView) view.findViewById(R.id.civ_usericon);
					ImageView selectBg = (ImageView) view.findViewById(R.id.iv_select_bg);
					// The badge marks the applicant flagged app_isselectme.
					if(applyUser.app_isselectme){
						selectBg.setVisibility(View.VISIBLE);
					}else{
						selectBg.setVisibility(View.GONE);
					}
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(10, 0, 0, 0);
					app.getImageLoader().displayImage(applyUser.app_avatar, avatarView);
					avatarView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Viewing a profile should not reload the order on return.
							needRefresh = false;
							openUserInfo(applyUser.app_uid);
						}
					});
					applyHeader.addView(view, params);
				}
			}
			commentCountText.setText(consult.applynumber+"人报名");
		}else{
			// INVISIBLE rather than GONE keeps the share button's space in the layout.
			shareText.setVisibility(View.INVISIBLE);
			addHeader.setVisibility(View.GONE);
			selectLayout.setVisibility(View.VISIBLE);
			commentLayout.setVisibility(View.GONE);
			if(consult.status.equals("2")){
				callIcon.setVisibility(View.INVISIBLE);
			}else{
				callIcon.setVisibility(View.VISIBLE);
			}
			// Private orders always show the chosen taker's avatar, name and profession.
			app.getImageLoader().displayImage(consult.selected_user.avatar_img, selectHeader);
			selectNameText.setText(consult.selected_user.username);
			selectJobText.setText(consult.selected_user.profession);
		}
		
		// Once the order has left status "2" and a taker has an avatar, the chosen-taker row
		// replaces the applicant row, even for public orders.
		if(!consult.status.equals("2")&&!TextUtils.isEmpty(consult.selected_user.avatar_img)){
			addHeader.setVisibility(View.GONE);
			selectLayout.setVisibility(View.VISIBLE);
			app.getImageLoader().displayImage(consult.selected_user.avatar_img, selectHeader);
			selectNameText.setText(consult.selected_user.username);
			selectJobText.setText(consult.selected_user.profession);
		}
		
		// Picture URLs arrive as one comma-separated string and empty pieces are dropped. For
		// example, "a.jpg,,b.jpg" yields two URLs and an empty string yields none.
		String[] imgArray = consult.imgs.split(",");
		if(picUrls==null){
			picUrls = new ArrayList<String>();
		}
		picUrls.clear();
    	for (String url : imgArray) {
    		if(!TextUtils.isEmpty(url)){
    			picUrls.add(url);
			}
		}
    	// The adapter is created once over picUrls; later renders refill that list and notify.
    	if(picAdapter==null){
    		picAdapter = new PicAdapter(context,picUrls);
    		picGrid.setAdapter(picAdapter);
    	}else{
    		picAdapter.notifyDataSetChanged();
    	}
    	contentText.setText(consult.content);
    	
    	// The supplementary-text block appears only when add_content is non-empty.
    	if(TextUtils.isEmpty(consult.add_content)){
    		addContentLayout.setVisibility(View.GONE);
    	}else{
    		addContentLayout.setVisibility(View.VISIBLE);
    		addContentText.setText(consult.add_content);
    	}
    	moneyText.setText(consult.advisory_fee);
    	timerText.setText(consult.end_time_zh);
    	timeText.setText(consult.dateline_zh);
    	orderText.setText("订单编号:"+consult.cid);
    	
		// All three action buttons are made visible again before the status switch hides or
		// relabels them. Statuses with no case keep them visible with their previous labels.
		bottomLayout.setVisibility(View.VISIBLE);
		firstActionText.setVisibility(View.VISIBLE);
		secondActionText.setVisibility(View.VISIBLE);
		thirdActionText.setVisibility(View.VISIBLE);
		// consult.status must hold an integer string for parseInt.
		switch (Integer.parseInt(consult.status)) {
		// Status 2, private: supplement and extra fee until is_over, after which the bar is
		// hidden. Status 2, public: refund, an optional 7-day extension and taker selection once
		// over, or supplement, extra reward and taker selection before. Any other is_public hides
		// the bar. onClick's status 2 branches follow these same cases.
		case 2:
			if(consult.is_public.equals("0")){
				if(consult.is_over){
					bottomLayout.setVisibility(View.INVISIBLE);
				}else{
					thirdActionText.setVisibility(View.INVISIBLE);
					firstActionText.setText("补充说明");
					secondActionText.setText("追加酬金");
				}
			}else if(consult.is_public.equals("1")){
				if(consult.is_over){
					firstActionText.setText("退款");
					if(consult.can_delay){
						secondActionText.setText("延长7天");
					}else{
						secondActionText.setVisibility(View.GONE);
					}
					thirdActionText.setText("选定接单人");
				}else{
					firstActionText.setText("补充说明");
					secondActionText.setText("追加悬赏");
					thirdActionText.setText("选定接单人");
				}
			}else{
				bottomLayout.setVisibility(View.GONE);
			}
			break;
		// Statuses 3, 4 and 7 show refund and confirm-complete. In onClick, 3 and 4 use the plain
		// completion call, 7 uses the agree variant, and status 7's second button submits
		// evidence.
		case 3:
			firstActionText.setVisibility(View.GONE);
			secondActionText.setText("退款");
			thirdActionText.setText("确定完成");
			break;
		case 4:
			firstActionText.setVisibility(View.GONE);
			secondActionText.setText("退款");
			thirdActionText.setText("确定完成");
			break;
		// Status 5 shows only the rate button, and only while can_evalutaion holds.
		case 5:
			if(consult.can_evalutaion){
				bottomLayout.setVisibility(View.VISIBLE);
				firstActionText.setVisibility(View.GONE);
				secondActionText.setVisibility(View.GONE);
				thirdActionText.setText("去评价");
			}else{
				bottomLayout.setVisibility(View.GONE);
			}
			break;
		// Status 6 leaves only the first button, as a closed-order label; onClick has no status 6
		// branch, so tapping it does nothing.
		case 6:
			firstActionText.setText("订单已关闭");
			secondActionText.setVisibility(View.GONE);
			thirdActionText.setVisibility(View.GONE);
			break;
		case 7:
			firstActionText.setVisibility(View.GONE);
			secondActionText.setText("退款");
			thirdActionText.setText("确定完成");
			break;
		// Statuses 8 and 9 show only a contact-support button, which opens a private chat with
		// kefu_id.
		case 8:
			firstActionText.setVisibility(View.GONE);
			secondActionText.setVisibility(View.GONE);
			thirdActionText.setText("联系客服");
			break;
		case 9:
			firstActionText.setVisibility(View.GONE);
			secondActionText.setVisibility(View.GONE);
			thirdActionText.setText("联系客服");
			break;
		}
		
		// The progress log and its divider view v are shown together, and only when log has
		// entries.
		if(consult.log!=null&&consult.log.size()>0){
			logList.setVisibility(View.VISIBLE);
			findViewById(R.id.v).setVisibility(View.VISIBLE);
			showLogs();
		}else{
			logList.setVisibility(View.GONE);
			findViewById(R.id.v).setVisibility(View.GONE);
		}
		
	}

	private void showLogs() {
		// Entries up to the current step (or only the first one if none is current) are marked as reached
		int colorPosition = 0;
		int size = consult.log.size();
		// For example, with is_now on index 2 of five entries, entries 0 to 2 get isShow and draw
		// the highlighted line, while 3 and 4 draw the plain one.
		for (int i = 0; i < size; i++) {
			if(consult.log.get(i).is_now){
				colorPosition = i;
				break;
			}
		}
		for (int j = 0; j <= colorPosition; j++) {
			consult.log.get(j).isShow = true;
		}
		// A new adapter is set each time, over the freshly parsed log list.
		logList.setAdapter(new LogAdapter(context,consult.log));
	}

	/**
	 * Renders one log step: its title, its time and the progress-line image chosen by isShow.
	 */
	private class LogAdapter extends BaseListAdapter<ConsultBean.Log>{
		
		public LogAdapter(Context context, List<ConsultBean.Log> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both branches below set color, text and visibility to
			// overwrite the previous row's state.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_consult_header, null);
			}
			TextView titleView = (TextView) convertView.findViewById(R.id.tv_title);
			TextView msgView = (TextView) convertView.findViewById(R.id.tv_msg);
			TextView timeView = (TextView) convertView.findViewById(R.id.tv_time);
			RelativeLayout lineView = (RelativeLayout) convertView.findViewById(R.id.iv_line);
			
			ConsultBean.Log log = list.get(position);
			titleView.setText(log.title);
			// Only the current step is drawn in orange with its mark text; other steps are grey
			// with the message hidden.
			if(log.is_now){
				msgView.setVisibility(View.VISIBLE);
				msgView.setText(log.mark);
				titleView.setTextColor(0xfffe8a3a);
			}else{
				titleView.setTextColor(0xff666666);
				msgView.setText("");
				msgView.setVisibility(View.GONE);
			}
			if(log.isShow){
				lineView.setBackgroundResource(R.mipmap.consult_details_line_y);
			}else{
				lineView.setBackgroundResource(R.mipmap.consult_details_line_n);
			}
			timeView.setText(log.add_time_cn);
			return convertView;
		}

	}

	/**
	 * Fetches one page of replies from consult/getReplyList and appends it to comments. With
	 * isInit true it first resets to page 0 and empties the list, so the view drops stale rows
	 * before the request.
	 */
	private void loadComments(final boolean isInit) {
		if(isInit){
			pageIndex = 0;
			comments.clear();
			if(commentAdapter!=null){
				commentAdapter.notifyDataSetChanged();
			}
		}
		RequestParams params = new RequestParams(ApiUrls.getUrl("consult/getReplyList"));
		params.addBodyParameter("cid", consultId);
		// Pre-increment: the first call after a reset sends page 1 and each later call the next
		// page. The counter advances even when the request fails.
		params.addBodyParameter("page", ++pageIndex+"");
		sendRequest(params, new HttpCallback(context,false,true) {
			@Override
			public void success(String data) {
				try {
					JSONArray array = new JSONArray(data);
					for (int i = 0; i < array.length(); i++) {
						// Each array element is parsed on its own into a ConsultCommentBean and
						// appended in server order.
						ConsultCommentBean comment = JsonUtils.fromJson(array.getString(i), ConsultCommentBean.class);
						comments.add(comment);
					}
					// The empty-state block is shown only for a public order whose first page has
					// no replies.
					if(pageIndex==1&&array.length()==0&&consult.is_public.equals("1")){
						commentEmptyLayout.setVisibility(View.VISIBLE);
					}else{
						commentEmptyLayout.setVisibility(View.GONE);
					}
					if(commentAdapter==null){
						commentAdapter = new CommentAdapter(context,comments);
						commentList.setAdapter(commentAdapter);
					}else{
						commentAdapter.notifyDataSetChanged();
					}
					
					// After a fresh load the list's growth can move the scroll view, so a one-shot
					// layout listener scrolls back to the top and removes itself on the first
					// layout pass.
					if(isInit){
						commentList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								commentList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								scrollView.smoothScrollTo(0, 0);
							}
						});
					}
					// Hides the loading overlay 200 ms later; on a JSONException this line is
					// skipped and the overlay stays.
					handler.sendEmptyMessageDelayed(3000, 200);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Renders a reply: avatar (a tap opens the author's profile), name, real-name badge, text and
	 * time.
	 */
	private class CommentAdapter extends BaseListAdapter<ConsultCommentBean>{
		
		public CommentAdapter(Context context, List<ConsultCommentBean> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_consult_details_reply, null);
			}
			
			CircleImageView headerView = (CircleImageView) convertView.findViewById(R.id.civ_header);
			TextView nameView = (TextView) convertView.findViewById(R.id.tv_nikename);
			ImageView realView = (ImageView) convertView.findViewById(R.id.iv_shiming);
			TextView contentView = (TextView) convertView.findViewById(R.id.tv_content);
			TextView timeView = (TextView) convertView.findViewById(R.id.tv_timer);
			
			final ConsultCommentBean comment = list.get(position);
			
			// A new listener is set on each bind, so a recycled row opens the profile of the
			// comment it now shows.
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(comment!=null){
						needRefresh = false;
						openUserInfo(comment.uid);
					}
				}
			});
			
			// realstatus toggles the real-name badge; both branches set it because rows are
			// recycled.
			if(comment.realstatus){
				realView.setVisibility(View.VISIBLE);
			}else{
				realView.setVisibility(View.GONE);
			}
			app.getImageLoader().displayImage(list.get(position).avatar_img, headerView);
			nameView.setText(list.get(position).username);
			contentView.setText(list.get(position).re_content);
			timeView.setText(list.get(position).dateline);
			return convertView;
		}

	}

	/**
	 * Grid of the order's pictures; tapping one opens the image browser at that index over the
	 * whole list.
	 */
	private class PicAdapter extends BaseListAdapter<String>{

		public PicAdapter(Context context, List<String> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_consult_picrure, null);
			}
			ImageView pictureView = (ImageView) convertView.findViewById(R.id.iv_publish_picture);
			app.getImageLoader().displayImage(list.get(position), pictureView);
			pictureView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					imageBrower(position,(ArrayList<String>)list,false);
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Click handler bound by xUtils to the listed view ids; it dispatches on the clicked view's
	 * id.
	 */
	@Event(value = { 2131558724, 2131558626, 2131559068, 2131559067, 2131559066, 2131559062,
			2131559053, 2131559060, 2131558730, 2131559059, 2131558956 })
	public void onClick(final View v) {
		// Nothing responds until consult has loaded, including the back icon.
		if(consult!=null){
			switch (v.getId()) {
			case R.id.iv_back:
				// Hands the current order and its list position back so the caller can update that
				// row.
				if(position!=-1&&consult!=null){
					Intent intent = new Intent();
					intent.putExtra("consultBean", consult);
					intent.putExtra("position",position);
					setResult(RESULT_OK, intent);
				}
				finish();
				break;
			case R.id.tv_register:
				// The share text carries the fee and the order content; the link is WEB_URL plus
				// "detail/" and the cid.
				ShareUtils.share(context, "酬金"+consult.advisory_fee+"元,请高手帮忙"+"\n——新中产付费办事互助平台", consult.content, null, ApiUrls.WEB_URL+"detail/"+consultId);
				break;
			case R.id.civ_select_header:
				// An empty uid means no taker data is present; the toast asks the user to re-enter
				// the screen.
				if(!TextUtils.isEmpty(consult.selected_user.uid)){
					openUserInfo(consult.selected_user.uid);
				}else{
					app.toast("请退出该页面重新进来");
				}
				break;
			case R.id.ll_add_header:
				// The applicant list opens for result 200; an OK result marks the order status 5
				// locally in onActivityResult.
				needRefresh = true;
				if(consult.is_public.equals("1")){
					startActivityForResult(new Intent(context,MyJoinDetailsActivity.class).putExtra("consultBean", consult), 200);
				}
				break;
			case R.id.iv_sixin:
				// Private message to the chosen taker, only for a logged-in user.
				if(app.isLogin()){
					SendConsultBean sendBean = new SendConsultBean();
					// The chat preview keeps at most the first 16 characters; for example, a
					// 40-character text becomes its first 16.
					if(consult.content.length()>=16){
						sendBean.content = consult.content.substring(0, 16);
					}else{
						sendBean.content = consult.content;
					}
					sendBean.status = consult.status;
					sendBean.cid = consult.cid;
					sendBean.uid = App.getInstance().getSetting().getString("uid", "");
					// A per-order preference keyed "cid:uid" defaults to true. The first tap
					// therefore sends an order card before opening the chat, and later taps open
					// the chat directly.
					boolean isDefaultMessage = app.getSetting().getBoolean(consult.cid+":"+consult.uid, true);
					
					if(isDefaultMessage){
						// The card text names the order number, and the SendConsultBean JSON
						// travels in the message extra.
						TextMessage text = new TextMessage("来自订单号:"+consult.cid+" "+sendBean.content);
						text.setExtra(JsonUtils.toJson(sendBean));
						io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(consult.selected_user.uid, Conversation.ConversationType.PRIVATE, text);
						if(message != null){
							
									RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
										
										@Override
										public void onSuccess(io.rong.imlib.model.Message arg0) {
											int[] mid = {arg0.getMessageId()};
											RongIM.getInstance().getRongIMClient().deleteMessages(mid);
											RongIM.getInstance().startPrivateChat(context, consult.selected_user.uid, consult.selected_user.username);
											MyConsultDetailsActivity.this.handler.sendEmptyMessageDelayed(2000, 500);
											app.getSetting().edit().putBoolean(consult.cid+":"+consult.uid, false).commit();
										}
										
										@Override
										public void onError(io.rong.imlib.model.Message arg0, RongIMClient.ErrorCode arg1) {
											
										}
										
										@Override
										public void onAttached(io.rong.imlib.model.Message arg0) {
											
										}
									});
						}
					}else{
						RongIM.getInstance().startPrivateChat(context, consult.selected_user.uid, consult.selected_user.username);
						MyConsultDetailsActivity.this.handler.sendEmptyMessageDelayed(2000, 500);
					}
				}
				break;
			case R.id.iv_call:
				try {
					// bind_phone must parse as a long; a missing or non-numeric value lands in the
					// catch, which suggests a private message instead.
					callPhone(Long.parseLong(consult.selected_user.bind_phone));
				} catch (NumberFormatException e1) {
					app.toast("对方还没有绑定手机号码,您可以私信他");
					e1.printStackTrace();
				}
				break;
			case R.id.tv_say:
				showCommentInput(consult.cid);
				break;
			case R.id.tv_three:
				// needRefresh is set so the order reloads when the user comes back from whatever
				// this opens.
				needRefresh = true;
				switch (Integer.parseInt(consult.status)) {
				// Status 2 opens the applicant list to choose a taker; unlike the header tap, it
				// is not started for result.
				case 2:
					needRefresh = true;
					startActivity(new Intent(context,MyJoinDetailsActivity.class).putExtra("consultBean", consult));
					break;
				case 3:
					confirmComplete(false);
					break;
				case 4:
					confirmComplete(false);
					break;
				case 5:
					if(consult.can_evalutaion){
						showRatingDialog();
					}
					break;
				// Status 7 confirms through the agree variant of doRequest rather than the plain
				// completion call.
				case 7:
					confirmComplete(true);
					break;
				case 8:
				case 9:
					if(app.isLogin()){
						RongIM.getInstance().startPrivateChat(context, consult.kefu_id, "示例平台客服");
						// Handler message 2000 broadcasts the order one second after the support
						// chat opens.
						handler.sendEmptyMessageDelayed(2000, 1000);
					}
					break;
				}
				break;
			case R.id.tv_two:
				needRefresh = true;
				switch (Integer.parseInt(consult.status)) {
				// Follows the second-button labels of status 2: private or not-yet-over public
				// orders open the extra-payment page, and over public orders ask to extend.
				case 2:
					if(consult.is_public.equals("0")){
						openAppendPage();
					}else if(consult.is_public.equals("1")){
						if(consult.is_over){
							confirmDelay();
						}else{
							openAppendPage();
						}
					}
					break;
				// Statuses 3, 4 and 8 open the user refund-reason popup; status 7 submits
				// evidence.
				case 3:
				case 4:
				case 8:
					showReasonPopup(false);
					break;
				case 7:
					submitEvidence();
					break;
				}
				break;
			case R.id.tv_one:
				needRefresh = true;
				// The first button acts only in status 2. Over public orders refund with the
				// company reasons; other status 2 orders open the supplement page.
				switch (Integer.parseInt(consult.status)) {
				case 2:
					if(consult.is_public.equals("0")){
						openExplainPage();
					}else if(consult.is_public.equals("1")){
						if(consult.is_over){
							showReasonPopup(true);
						}else{
							openExplainPage();
						}
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * Asks for confirmation, then posts Consult/from_sendComplate, or Consult/doRequest with way 1
	 * and aggree 1 when doRequest is true. The reply replaces consult and is rendered.
	 */
	private void confirmComplete( final boolean doRequest) {
		DialogUtils.showDialog(context, "提示", "确认后，您托管的酬金将支付给接单人。若事情已经办完，请点击确认。", "取消", "确定", new DialogUtils.DialogListener() {
			
			@Override
			public void onDismiss() {
			}
			
			@Override
			public void onConfirm() {
				RequestParams params;
				if(!doRequest){
					params = new RequestParams(ApiUrls.getUrl("Consult/from_sendComplate"));
				}else{
					params = new RequestParams(ApiUrls.getUrl("Consult/doRequest"));
					params.addBodyParameter("way", "1");
					params.addBodyParameter("aggree", "1");
				}
				params.addBodyParameter("cid", consult.cid);
				sendRequest(params, new HttpCallback(context) {
					@Override
					public void success(String data) {
						app.toast("操作成功");
						consult = JsonUtils.fromJson(data, ConsultBean.class);
						showDetails();
					}
				});
			}
			
			@Override
			public void onCancel() {
				
			}
		});
	}

	/**
	 * Confirms, then posts Consult/delay and renders the returned order.
	 */
	private void confirmDelay() {
		DialogUtils.showDialog(context, "提示", "您确定要延长订单时间吗?", "取消", "确定", new DialogUtils.DialogListener() {
			
			@Override
			public void onDismiss() {
			}
			
			@Override
			public void onConfirm() {
				RequestParams params = new RequestParams(ApiUrls.getUrl("Consult/delay"));
				params.addBodyParameter("cid", consult.cid);
				sendRequest(params, new HttpCallback(context) {
					@Override
					public void success(String data) {
						consult = JsonUtils.fromJson(data, ConsultBean.class);
						app.toast("操作成功");
						showDetails();
					}
				});
			}
			
			@Override
			public void onCancel() {
				
			}
		});
	}

	/**
	 * Opens MoreContentActivity with type "2" for result 111, only in status "2" or "0"; an OK
	 * result reloads the order.
	 */
	private void openAppendPage() {
		if(consult.status.equals("2")||consult.status.equals("0")){
			needRefresh = true;
			startActivityForResult(new Intent(context, MoreContentActivity.class).putExtra("consultBean", consult).putExtra("type", "2"), 111);
		}
	}
	
	/**
	 * Same as openAppendPage, but with type "1".
	 */
	private void openExplainPage() {
		if(consult.status.equals("2")||consult.status.equals("0")){
			needRefresh = true;
			startActivityForResult(new Intent(context, MoreContentActivity.class).putExtra("consultBean", consult).putExtra("type", "1"), 111);
		}
	}

	
	/**
	 * Reasons offered when refunding an over public order; each button dismisses the popup and
	 * asks for refund confirmation with its reason text.
	 */
	private View.OnClickListener companyReasonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (actionPopup != null && actionPopup.isShowing()) {
				actionPopup.dismiss();
			}
			switch (v.getId()) {
			case R.id.btn_ms_one:
				requestRefund("未找到合适人选");
				break;
			case R.id.btn_ms_two:
				requestRefund("问题已解决");
				break;
			case R.id.btn_ms_three:
				requestRefund("其他");
				break;
			}
		}
	};
	
	private void showCompanyReasonPopup() {
		actionPopup = new ReasonPopup(context, companyReasonListener);
		actionPopup.setButtonTexts("未找到合适人选", "问题已解决", "其他");
		actionPopup.showAtLocation(bottomLayout, Gravity.CENTER, 0, 0);
	}

	
	/**
	 * Reasons offered for refunds in statuses 3, 4 and 8, handled the same way.
	 */
	private View.OnClickListener userReasonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (actionPopup != null && actionPopup.isShowing()) {
				actionPopup.dismiss();
			}
			switch (v.getId()) {
			case R.id.btn_ms_one:
				requestRefund("我个人原因");
				break;
			case R.id.btn_ms_two:
				requestRefund("Ta答非所问");
				break;
			case R.id.btn_ms_three:
				requestRefund("Ta无答应");
				break;
			}
		}
	};
	
	/**
	 * After confirmation, the chosen reason is sent as msg to Consult/sendCancel together with the
	 * cid.
	 */
	private void requestRefund(final String string) {
		String message = "您确定真的要发起退款吗?";
		DialogUtils.showDialog(context, "警告--退款", message, "取消", "确定", new DialogUtils.DialogListener() {
			
			@Override
			public void onDismiss() {
			}
			
			@Override
			public void onConfirm() {
				RequestParams params = new RequestParams(ApiUrls.getUrl("Consult/sendCancel"));
				params.addBodyParameter("cid", consult.cid);
				params.addBodyParameter("msg", string);
				sendRequest(params, new HttpCallback(context) {
					@Override
					public void success(String data) {
						consult = JsonUtils.fromJson(data, ConsultBean.class);
						showDetails();
						// Hidden after showDetails, since showDetails may otherwise make the bar
						// visible again.
						bottomLayout.setVisibility(View.GONE);
					}
				});
			}
			
			@Override
			public void onCancel() {
				
			}
		});
		
	}
	
	/**
	 * Confirms, then posts Consult/doRequest with way 1 and aggree 0 to hand the order to support,
	 * and renders the reply.
	 */
	private void submitEvidence() {
		DialogUtils.showDialog(context, "提示","请在48小时内向客服发送有利证明,以便于客服对本订单的完成情况做出判断。", "取消", "确定", new DialogUtils.DialogListener() {
			@Override
			public void onDismiss() {
			}
			
			@Override
			public void onConfirm() {
				RequestParams params = new RequestParams(ApiUrls.getUrl("Consult/doRequest"));
				params.addBodyParameter("way", "1");
				params.addBodyParameter("aggree", "0");
				params.addBodyParameter("cid", consult.cid);
				sendRequest(params, new HttpCallback(context) {
					@Override
					public void success(String data) {
						app.toast("操作成功。客服准备介入");
						consult = JsonUtils.fromJson(data, ConsultBean.class);
						showDetails();
					}
				});
			}
			
			@Override
			public void onCancel() {
				
			}
		});
	}

	/**
	 * true selects the company reasons and false the user reasons; both popups show centered over
	 * the bottom bar.
	 */
	private void showReasonPopup(boolean isCompanyRefund) {
		if (isCompanyRefund) {
			showCompanyReasonPopup();
		} else {
			showUserReasonPopup();
		}
	}
	
	private void showUserReasonPopup() {
		actionPopup = new ReasonPopup(context, userReasonListener);
		actionPopup.setButtonTexts("我个人原因", "Ta答非所问", "Ta无答应");
		actionPopup.showAtLocation(bottomLayout, Gravity.CENTER, 0, 0);
	}
	
	 /**
	 * 打开评价框
	 */
	private void showRatingDialog() {
		// Repeats the caller's check, so the dialog opens only in status "5" with evaluation
		// allowed.
		if(!consult.status.equals("5")||!consult.can_evalutaion){
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = View.inflate(context, R.layout.ppp_consult_join, null);
		final EditText input = (EditText) view.findViewById(R.id.et_consult_join_mobile);
		final RatingBar ratingBar = (RatingBar)view.findViewById(R.id.ratingBar);
		final TextView MsgText = (TextView) view.findViewById(R.id.tv_msg);
		final TextView titleText = (TextView) view.findViewById(R.id.tv_title);
		TextView joinText = (TextView) view.findViewById(R.id.tv_consult_join_ok);
		TextView cancelText = (TextView) view.findViewById(R.id.tv_consult_join_cancle);
		LinearLayout llRecommend = (LinearLayout) view.findViewById(R.id.ll_recommend);
		llRecommend.setVisibility(View.VISIBLE);
		final RadioButton rbOne = (RadioButton) view.findViewById(R.id.rb_one);
		final RadioButton rbTwo = (RadioButton) view.findViewById(R.id.rb_two);
		final RadioButton rbThree = (RadioButton) view.findViewById(R.id.rb_three);
		final RadioButton rbFour = (RadioButton) view.findViewById(R.id.rb_four);
		// The four quick-comment buttons are kept mutually exclusive by hand. Checking one
		// unchecks the others, turns its own text white and theirs orange, and copies its label
		// into the comment box. The unchecks re-enter the other listeners with isChecked false,
		// which do nothing.
		rbOne.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					rbOne.setTextColor(0xffffffff);
					rbTwo.setTextColor(0xfffe8733);
					rbThree.setTextColor(0xfffe8733);
					rbFour.setTextColor(0xfffe8733);
					rbTwo.setChecked(false);
					rbThree.setChecked(false);
					rbFour.setChecked(false);
					input.setText(rbOne.getText().toString().trim());
				}
			}
		});
		rbTwo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					rbOne.setTextColor(0xfffe8733);
					rbTwo.setTextColor(0xffffffff);
					rbThree.setTextColor(0xfffe8733);
					rbFour.setTextColor(0xfffe8733);
					rbOne.setChecked(false);
					rbThree.setChecked(false);
					rbFour.setChecked(false);
					input.setText(rbTwo.getText().toString().trim());
				}
			}
		});
		rbThree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					rbOne.setTextColor(0xfffe8733);
					rbTwo.setTextColor(0xfffe8733);
					rbThree.setTextColor(0xffffffff);
					rbFour.setTextColor(0xfffe8733);
					rbOne.setChecked(false);
					rbTwo.setChecked(false);
					rbFour.setChecked(false);
					input.setText(rbThree.getText().toString().trim());
				}
			}
		});
		rbFour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					rbOne.setTextColor(0xfffe8733);
					rbTwo.setTextColor(0xfffe8733);
					rbThree.setTextColor(0xfffe8733);
					rbFour.setTextColor(0xffffffff);
					rbOne.setChecked(false);
					rbTwo.setChecked(false);
					rbThree.setChecked(false);
					input.setText(rbFour.getText().toString().trim());
				}
			}
		});
		
		
		MsgText.setVisibility(View.GONE);
		titleText.setText("印象评价");
		ratingBar.setVisibility(View.VISIBLE);
		cancelText.setVisibility(View.GONE);
		input.setHint("您可以在这里输入对接单人的评价");
		input.setSingleLine(false);
		joinText.setText("确定");
		joinText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// A zero rating is not submitted: it is raised to 1 and the user must tap
					// again. An empty comment also stops submission.
					if (ratingBar.getRating() == 0) {
						app.toast("您还是适当的打点分吧！自动选择1分");
						ratingBar.setRating(1);
					}else if(TextUtils.isEmpty(input.getText().toString().trim())){
						app.toast("TA办得好不好呢?简单说两句吧");
					}else {
						RequestParams params  = new RequestParams(ApiUrls.getUrl("consult/evalutaion"));
						params.addBodyParameter("cid", consult.cid);
						params.addBodyParameter("uid", consult.selected_user.uid+"");
						// The rating is sent as a float string; for example, four stars becomes
						// "4.0".
						params.addBodyParameter("star", ratingBar.getRating()+"");
						params.addBodyParameter("comment", input.getText().toString().trim());
						sendRequest(params, new HttpCallback(context) {
							@Override
							public void success(String data) {
								// ratingDialog is assigned below before the dialog is shown, so it
								// is set by the time this callback runs.
								ratingDialog.dismiss();
								bottomLayout.setVisibility(View.GONE);
								DialogUtils.showDialog(context, "提示", "评价成功", "关闭",null);
							}
						});
					}
			}
		});
		builder.setCancelable(true);
		ratingDialog = builder.create();
		ratingDialog.setView(view, 0, 0, 0, 0);
		ratingDialog.show();
	}

	@Override
	public void onBackPressed() {
		// Returns the same result as the back icon, so the caller gets the updated order either
		// way.
		if(position!=-1&&consult!=null){
			Intent intent = new Intent();
			intent.putExtra("consultBean", consult);
			intent.putExtra("position",position);
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}
	
	
	/**
	 * Builds a fresh reply popup on each call and stores its parts in fields; handler message 1000
	 * uses the popup field to dismiss it.
	 */
	protected void showCommentInput(final String cid) {
		View view = View.inflate(context, R.layout.ppp_comment, null);
        replyInput = (EditText) view.findViewById(R.id.et_comment_content);
        replySendText = (TextView) view.findViewById(R.id.tv_send_comment_content);
        replyPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        replySendText.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		if (TextUtils.isEmpty(replyInput.getText().toString())) {
					app.toast("评论内容不能为空");
				} else {
					RequestParams params = new RequestParams(ApiUrls.getUrl("consult/postReply"));
					params.addBodyParameter("cid", cid);
					params.addBodyParameter("re_content", replyInput.getText().toString().trim());
					sendRequest(params, new HttpCallback(context) {
						@Override
						public void success(String data) {
							commentEmptyLayout.setVisibility(View.GONE);
							ConsultCommentBean comment = JsonUtils.fromJson(data, ConsultCommentBean.class);
							// The posted reply goes to the top of the shared list, and handler
							// message 1000 closes the popup one second later.
							comments.add(0, comment);
							// The adapter is created here if no comment page has arrived yet.
							if(commentAdapter==null){
								commentAdapter = new CommentAdapter(context,comments);
								commentList.setAdapter(commentAdapter);
							}else{
								commentAdapter.notifyDataSetChanged();
							}
							handler.sendEmptyMessageDelayed(1000,1000);
						}
					});
				}
			}
		});
        // Focusable so the input gets the keyboard; the transparent background together with
        // outside touch lets a tap outside dismiss the popup.
        replyPopup.setFocusable(true);
        ColorDrawable cd = new ColorDrawable(0x00000000);
        replyPopup.setBackgroundDrawable(cd);
        replyPopup.setOutsideTouchable(true);
        replyPopup.showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
        replyPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// On dismiss, the window alpha is set back to fully opaque.
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1.0f;
				getWindow().setAttributes(params);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 200 from the applicant list: the order is treated as status 5 locally and
		// re-rendered without a request.
		if(resultCode==RESULT_OK&&requestCode==200){
			consult.status = "5";
			showDetails();
		}
		// Result 111 from MoreContentActivity: the order is reloaded from the server.
		if(requestCode==111&&resultCode==RESULT_OK)	{
			loadDetails();
		}
	}
}
