// Plain stand-in for Umeng socialize in this project: share content for QQ (data only).
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
