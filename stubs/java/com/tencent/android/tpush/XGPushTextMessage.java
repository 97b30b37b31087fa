// Stand-in for the Tencent XG push SDK (not served by any registry; a remote push service):
// a pass-through text message.
package com.tencent.android.tpush;

public class XGPushTextMessage {
}
