// Stand-in for the Tencent XG push SDK (not served by any registry; a remote push service):
// a tap on a shown notification.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
