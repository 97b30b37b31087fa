package com.brilevan.ucanwell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

/**
 * 可下拉刷新的 ListView。构造时加入下拉头部，所以第一行数据的 position 是 1。
 * 在列表顶部向下拉出头部，松手时头部够高就进入刷新状态并回调 onRefresh()，
 * 刷新结束后调用 stopRefresh() 收起头部。打开 setPullLoadEnable 后底部显示“查看更多”，
 * 点击回调 onLoadMore()。
 */
public class PullDownListView extends ListView {

	/** 拉动距离按此比例变成头部高度 */
	private static final float PULL_RATIO = 1.8f;

	private View mHeaderContent;
	private TextView mHeaderText;
	private ProgressBar mHeaderProgress;
	private View mFooterView;
	private int mRefreshHeight;

	private OnPullDownListener mListener;
	private boolean mPullRefreshEnable = true;
	private boolean mPullLoadEnable;
	private boolean mRefreshing;
	private float mLastY = -1;

	public PullDownListView(Context context) {
		this(context, null);
	}

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.pull_down_header, this, false);
		mHeaderContent = header.findViewById(R.id.pull_down_header_content);
		mHeaderText = (TextView) header.findViewById(R.id.pull_down_header_text);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.pull_down_header_progress);
		mRefreshHeight = context.getResources().getDimensionPixelSize(R.dimen.pull_down_header_height);
		setHeaderHeight(0);
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.pull_down_footer, this, false);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onLoadMore();
				}
			}
		});
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
		if (!enable) {
			mRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		if (enable == mPullLoadEnable) {
			return;
		}
		mPullLoadEnable = enable;
		if (enable) {
			addFooterView(mFooterView);
		} else {
			removeFooterView(mFooterView);
		}
	}

	/**
	 * 刷新结束，收起头部。
	 */
	public void stopRefresh() {
		mRefreshing = false;
		setHeaderHeight(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPullRefreshEnable || mRefreshing) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY < 0) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int height = getHeaderHeight();
			if (getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
				setHeaderHeight((int) (height + deltaY / PULL_RATIO));
				setSelection(0);
				return true;
			}
			break;
		default:
			// 松手：头部够高就开始刷新，否则收起
			mLastY = -1;
			if (getHeaderHeight() >= mRefreshHeight) {
				mRefreshing = true;
				setHeaderHeight(mRefreshHeight);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else {
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		lp.height = height;
		mHeaderContent.setLayoutParams(lp);
		if (mRefreshing) {
			mHeaderText.setText(R.string.pull_down_refreshing);
			mHeaderProgress.setVisibility(View.VISIBLE);
		} else {
			mHeaderText.setText(height >= mRefreshHeight ? R.string.pull_down_release
					: R.string.pull_down_hint);
			mHeaderProgress.setVisibility(View.GONE);
		}
	}

	public interface OnPullDownListener {
		void onRefresh();

		void onLoadMore();
	}
}
