// Stand-in for the Zigbee gateway SDK's scene record (com.eltezo.zllctl), which is not available here.
// The app only constructs it (scenes travel as broadcast extras), so it has no members.
package com.eltezo.zllctl;

public class SenceInfo {

	public SenceInfo() {
	}
}
