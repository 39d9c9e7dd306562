// Plain stand-in for the JPush client SDK in this project: the alias/tags result callback (never called).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
