// Stand-in for SwipeRecyclerView 1.0.x (the registry serves only 1.1.x, which dropped this API):
// an opened swipe menu that can be closed.
package com.yanzhenjie.recyclerview.swipe;

public interface Closeable {
	void smoothCloseMenu();
}
