/*
 * Extends BradavanFragment to fill in its injected fields and view references. onCreate builds the
 * prefs and registers this fragment with a notifier. onCreateView keeps the root view, and
 * onViewCreated then fires onViewChanged, which looks up each bound view by id and finally calls
 * the base init(). findViewById searches only the kept root, and onDestroyView clears that root
 * and every bound view. loadAllDevices is moved onto a background thread, and the nested builder
 * creates this subclass with the builder's arguments.
 */
package com.brilevan.ucanwell.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.view.NetworkImageView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * This subclass binds the views, prefs and background work of BradavanFragment. Instances must come
 * from builder() or this class, otherwise those fields stay null.
 */
public final class BradavanFragment_
        extends BradavanFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Collects the listener registered in init_ and fires it once the fragment's view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is made current so the registration in init_ lands on it, and
        // the previous one is restored afterwards. init_ runs before super.onCreate, so prefs is
        // already set when the base onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Searches only this fragment's root, so it returns null before onCreateView and after
        // onDestroyView.
        return (contentView_ == null) ? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is preferred, and fragment_bradavan is inflated only when the base returns
        // null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_bradavan, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // References are dropped after the base teardown so the old view tree is not held;
        // onViewChanged binds them again on the next view creation.
        contentView_ = null;
        ivAdd = null;
        mGreetingTv = null;
        mLocationTv = null;
        mWeatherTv = null;
        mWeatherIcon = null;
        mMeetBradavanTv = null;
        mVEmptyView = null;
        tvTryAdd = null;
        expV = null;
        llViewPagerDots = null;
        viewPager = null;
        devicesLay = null;
        allDeviceRv = null;
        swipeRefreshLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Uses getActivity(), so the fragment must already be attached when onCreate runs.
        prefs = new DHomePrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the base onViewCreated, so base code there still sees the view fields
        // unbound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each result is cast to the field's type: a missing id leaves the field null, and a view
        // of another class throws ClassCastException. init() is called last, so it sees every
        // field assigned.
        ivAdd = (ImageView) hasViews.findViewById(R.id.iv_add);
        mGreetingTv = (TextView) hasViews.findViewById(R.id.tv_greeting);
        mLocationTv = (TextView) hasViews.findViewById(R.id.tv_location);
        mWeatherTv = (TextView) hasViews.findViewById(R.id.tv_weather);
        mWeatherIcon = (NetworkImageView) hasViews.findViewById(R.id.weatherIcon);
        mMeetBradavanTv = (TextView) hasViews.findViewById(R.id.tv_meet_bradavan);
        mVEmptyView = (LinearLayout) hasViews.findViewById(R.id.empty);
        tvTryAdd = hasViews.findViewById(R.id.tv_try_add);
        expV = hasViews.findViewById(R.id.rl_exp);
        llViewPagerDots = (LinearLayout) hasViews.findViewById(R.id.viewPagerCountDots);
        viewPager = (ViewPager) hasViews.findViewById(R.id.view_pager);
        devicesLay = hasViews.findViewById(R.id.ll_devices);
        allDeviceRv = (RecyclerView) hasViews.findViewById(R.id.rv_all_devices);
        swipeRefreshLayout = (SwipeRefreshLayout) hasViews.findViewById(R.id.swipe_refresh_layout);
        init();
    }

    @Override
    void loadAllDevices() {
        // The base loadAllDevices runs on a BackgroundExecutor thread instead of the caller's
        // thread, and this override returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BradavanFragment_.super.loadAllDevices();
                } catch (Throwable e) {
                    // Any Throwable goes to the default uncaught-exception handler for the worker
                    // thread, so it is reported rather than lost inside the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, BradavanFragment> {

        @Override
        public BradavanFragment build() {
            // Building this subclass rather than the base class is what makes the field wiring
            // above take effect; the builder's args are attached before it is returned.
            BradavanFragment_ fragment_ = new BradavanFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
