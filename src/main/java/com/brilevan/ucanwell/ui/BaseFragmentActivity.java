/*
 * FragmentActivity counterpart of BaseActivity, with the same Activitystack registration, API-19
 * translucent status bar and configurable start and finish transitions. It has no theme switch,
 * tint manager, logging or subscription handling, and does not require subclasses to handle
 * clicks. The animation flags and resource ids are plain per-instance fields, read at the moment
 * startActivity, startActivityForResult or finish runs, so a setter affects only later
 * transitions.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.utils.Activitystack;

public class BaseFragmentActivity extends FragmentActivity
{
    
    private boolean hasStartAnim = true; // activity跳转的时候播放动画
    private boolean hasFinishAnim = true; // activity关闭的时候播放动画
    private int startEnterAnim = R.anim.ui_enter_right_to_left;
    private int startExitAnim = R.anim.ui_exit_right_to_left;
    private int finishEnterAnim = R.anim.ui_enter_left_to_right;
    private int finishExitAnim = R.anim.ui_exit_left_to_right;

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Requested before super.onCreate and before any content view exists, as the window
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //无title
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy.
        Activitystack.addActivity(this);
        
        // A subclass returns false from isTranslucentStatus to keep an opaque status bar; below
        // API 19 the flag is never set.
        if (isTranslucentStatus() && Build.VERSION.SDK_INT >= 19)// api19及以上，布局占满状态栏
        {
            Window win = getWindow();
            win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
    
    public boolean isTranslucentStatus()//支持透明状态栏
    {
        return true;
    }

    
    public boolean isSystemBarTintEnable()//子类重写该方法来决定要不要应用状态栏颜色
    {
        return true;
    }

    
    /**
     * 是否需要在startActivity或startActivityForResult后执行动画效果，默认是打开
     * 
     * @param hasStartAnim
     */
    public void setHasStartAnim(boolean hasStartAnim)
    {
        this.hasStartAnim = hasStartAnim;
    }
    
    /**
     * 设置自定义启动时新activity的进入动画
     * 
     * @param startEnterAnim
     */
    public void setStartEnterAnim(int startEnterAnim)
    {
        this.startEnterAnim = startEnterAnim;
    }
    
    /**
     * 设置自定义启动新activity时当前avtivity的退出动画
     * 
     * @param startExitAnim
     */
    public void setStartExitAnim(int startExitAnim)
    {
        this.startExitAnim = startExitAnim;
    }
    
    /**
     * 设置是否在finish后执行动画效果，默认为打开
     * 
     * @param hasFinishAnim
     */
    public void setHasFinishAnim(boolean hasFinishAnim)
    {
        this.hasFinishAnim = hasFinishAnim;
    }
    
    /**
     * 设置退出时前一个activity的进入动画
     * 
     * @param finishEnterAnim
     */
    public void setFinishEnterAnim(int finishEnterAnim)
    {
        this.finishEnterAnim = finishEnterAnim;
    }
    
    /**
     * 设置退出时当前activity的退出动画
     * 
     * @param finishExitAnim
     */
    public void setFinishExitAnim(int finishExitAnim)
    {
        this.finishExitAnim = finishExitAnim;
    }
    
    
    @Override
    public void startActivity(Intent intent)
    {
        super.startActivity(intent);
        // 实现自定义的activity切换动画
        if (this.hasStartAnim)
        {
            // Applied right after super.startActivity so it replaces the default transition for
            // this launch; setHasStartAnim(false) keeps the system default.
            this.overridePendingTransition(startEnterAnim, startExitAnim);
        }
    }
    
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        super.startActivityForResult(intent, requestCode);
        // 实现自定义的activity切换动画
        if (this.hasStartAnim)
        {
            // Screens opened for a result get the same pair, so they animate like ordinary
            // launches.
            this.overridePendingTransition(startEnterAnim, startExitAnim);
        }
    }

    
    
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Called after super.onDestroy, in the same order as BaseActivity.
        Activitystack.removeActivity(this);
    }

    
    @Override
    public void finish()
    {
        super.finish();
        // 实现自定义的activity切换动画
        if (hasFinishAnim)
        {
            // Following overridePendingTransition's (enter, exit) order, finishEnterAnim animates
            // the screen being returned to and finishExitAnim animates this one.
            this.overridePendingTransition(finishEnterAnim, finishExitAnim);
        }
    }
}
