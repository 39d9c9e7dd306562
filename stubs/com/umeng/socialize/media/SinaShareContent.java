// Plain stand-in for Umeng socialize in this project: share content for Sina (data only).
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
