// Plain stand-in for Umeng socialize in this project: share content for WeChat moments (data only).
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
