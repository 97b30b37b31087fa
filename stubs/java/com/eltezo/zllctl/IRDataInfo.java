// Stand-in for the Zigbee gateway SDK's stored-IR-code record (com.eltezo.zllctl), which is not
// available here; written from how the app reads and fills it.
package com.eltezo.zllctl;

import java.io.Serializable;

/**
 * An IR code stored on the gateway under an id and a name, for the IR blaster with uid uId.
 */
public class IRDataInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public short IRDataId;
	public String IRDataName;
	public int uId;

	public IRDataInfo() {
	}
}
