// Stand-in for the JPush SDK (not served by any registry; a remote push service): the answer to a
// setTags request.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
