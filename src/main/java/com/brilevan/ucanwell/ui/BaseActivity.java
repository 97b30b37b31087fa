/*
 * Base class for the app's AppCompat screens. onCreate applies AppBaseTheme, drops the title bar,
 * registers the activity in Activitystack and, on API 19 and up, makes the status bar translucent.
 * onDestroy removes the activity from Activitystack and unsubscribes every network Subscription
 * collected through addNetSubscription. Each instance can also own a SystemBarTintManager that
 * colors the status and navigation bars. It keeps a set of animation ids that startActivity,
 * startActivityForResult and finish pass to overridePendingTransition. Subclasses must implement
 * onClick, and can override isTranslucentStatus or isSystemBarTintEnable to opt out.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.utils.Activitystack;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Set in each instance to the runtime class's simple name, so a subclass such as ClipActivity
     * logs under "ClipActivity" rather than "BaseActivity".
     */
    public String TAG;
    private SystemBarTintManager mTintManager; // 控制状态栏的管理器
    /**
     * Null until onCreate creates it, so addNetSubscription works only after super.onCreate has
     * run.
     */
    private CompositeSubscription compositeSubscription;
    
    private boolean hasStartAnim = true; // activity跳转的时候播放动画
    private boolean hasFinishAnim = true; // activity关闭的时候播放动画
    /**
     * The start pair is applied on startActivity and startActivityForResult, and the finish pair
     * on finish, each only while the matching hasStartAnim or hasFinishAnim flag is true; the
     * setters below replace them with any anim resource id.
     */
    private int startEnterAnim = R.anim.ui_enter_right_to_left;
    private int startExitAnim = R.anim.ui_exit_right_to_left;
    private int finishEnterAnim = R.anim.ui_enter_left_to_right;
    private int finishExitAnim = R.anim.ui_exit_left_to_right;
    
    public BaseActivity()
    {
        TAG = this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must run before any content view is set, or the window throws; setTheme also comes
        // before super.onCreate so that views created later use AppBaseTheme.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //无title
        this.setTheme(R.style.AppBaseTheme);
        super.onCreate(savedInstanceState);
        Activitystack.addActivity(this);
        
        if (isTranslucentStatus() && Build.VERSION.SDK_INT >= 19)// api19及以上，布局占满状态栏
        {
            Window win = getWindow();
            // FLAG_TRANSLUCENT_STATUS exists only from API 19, hence the version check; with the
            // flag set, the layout extends under the status bar.
            win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        Debugger.logD("Activity", "onCreate: " + this.getClass().getSimpleName());
        compositeSubscription = new CompositeSubscription();
    }

    public boolean isTranslucentStatus()//支持透明状态栏
    {
        return true;
    }

    public void setTitleBarBackgroud(int color)//设置状态栏颜色
    {
        // The tint manager is created on the first call and reused after that, and both bars get
        // the same color; when isSystemBarTintEnable returns false nothing happens, and
        // getSystemBarTintManager keeps returning null.
        if (isSystemBarTintEnable())
        {
            if (mTintManager == null)
            {
                mTintManager = new SystemBarTintManager(this);
            }
            mTintManager.setStatusBarTintEnabled(true);
            mTintManager.setNavigationBarTintEnabled(true);
            mTintManager.setTintColor(color);
        }
    }
    
    /**
     * Works like the color overload but tints with a drawable, sharing the same lazily created
     * manager.
     */
    public void setTitleBarBackgroud(Drawable bgImgDrawable)
    {
        //状态栏替换背景图
        if (isSystemBarTintEnable())
        {
            if (mTintManager == null)
            {
                mTintManager = new SystemBarTintManager(this);
            }
            mTintManager.setStatusBarTintEnabled(true);
            mTintManager.setNavigationBarTintEnabled(true);
            mTintManager.setTintDrawable(bgImgDrawable);
        }
    }

    protected void initViews()
    {
        
    }

    protected void initEvents()
    {
        
    }
    
    public boolean isSystemBarTintEnable()//子类重写该方法来决定要不要应用状态栏颜色
    {
        return true;
    }
    
    /**
     * 获取状态栏管理器,子类重写isSystemBarTintEnable()方法后，便可调用该方法
     * @return
     */
    public SystemBarTintManager getSystemBarTintManager()
    {
        return mTintManager;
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
        // overridePendingTransition has to directly follow the start call to change that
        // transition, so it runs after super.
        super.startActivity(intent);
        // 实现自定义的activity切换动画
        if (this.hasStartAnim)
        {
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
            this.overridePendingTransition(startEnterAnim, startExitAnim);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // The stack entry is removed and all added subscriptions are cancelled, so their callbacks
        // are no longer delivered to this destroyed activity.
        super.onDestroy();
        Activitystack.removeActivity(this);
        Debugger.logD("Activity", "onDestroy: " + this.getClass().getSimpleName());
        compositeSubscription.unsubscribe();
    }

    @Override
    public void finish()
    {
        // Same ordering rule as startActivity: the finish pair replaces the closing transition
        // only when applied right after super.finish().
        super.finish();
        // 实现自定义的activity切换动画
        if (hasFinishAnim)
        {
            this.overridePendingTransition(finishEnterAnim, finishExitAnim);
        }
    }

    /**
     * Subscriptions added here are all cancelled together in onDestroy; one added after that is
     * unsubscribed at once by CompositeSubscription.
     */
    protected void addNetSubscription(Subscription sub)
    {
        compositeSubscription.add(sub);
    }

    /**
     * Ignores the throwable and shows the same net_error toast for any failure; a subclass
     * overrides this for anything more specific.
     */
    public void netError(Throwable throwable)
    {
        ToastUtils.showToast(R.string.net_error);
    }
}
