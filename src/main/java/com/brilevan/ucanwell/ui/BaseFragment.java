/*
 * Fragment base that listens to the shared FitSystemWindowsHelper from onCreate to onDestroy. On
 * each update it pads the top of mContent by the reported height, so the title bar does not cover
 * the content.
 */
package com.brilevan.ucanwell.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brilevan.ucanwell.view.FitSystemWindowsHelper;

public class BaseFragment extends Fragment implements FitSystemWindowsHelper.OnSystemWindowsListener
{

    /**
     * Assigned by subclasses; while it is null, height updates are ignored.
     */
    public View mContent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FitSystemWindowsHelper.getInstance().addListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        FitSystemWindowsHelper.getInstance().removeListener(this);
    }

    @Override
    public void onUpdateTitleBarEmptyView(int emptyViewHeight)
    {
        //更新内容部分的Padding，目的是防止TitleBar遮挡内容
        if (mContent != null)
        {
            // Left, right and bottom padding are reset to 0; for example, a height of 48 gives
            // padding (0, 48, 0, 0).
            mContent.setPadding(0, emptyViewHeight, 0, 0);
        }
    }
}
