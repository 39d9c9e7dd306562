// Plain stand-in for Umeng socialize in this project: share content for WeChat chats (data only).
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
}
