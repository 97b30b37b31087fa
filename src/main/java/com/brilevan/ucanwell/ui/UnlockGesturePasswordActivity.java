/*
 * Asks the user to redraw the gesture password by tapping a 3×3 grid of numbered buttons, then
 * checks the result with LockPatternUtils. Each tap appends the cell's index to mPattern and
 * disables that cell. Redraw, or a failed check, empties the list and enables every cell again.
 * The extra_type value, read in onCreate, decides what a correct pattern does and where the forget
 * link leads. It also decides whether going back closes this screen or every open activity.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.utils.Activitystack;
import com.brilevan.ucanwell.utils.SharedPreferencesUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.LockPatternUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码解锁。extra_type：无 = 启动时解锁，1 = 关闭手势密码，3 = 验证后返回 RESULT_OK（修改手势密码）
 */
public class UnlockGesturePasswordActivity extends BaseActivity {

    public static final String EXTRA_TYPE = "extra_type";
    public static final int VALUE_TYPE_UNLOCK = 0;
    public static final int VALUE_TYPE_CLOSE = 1;
    public static final int VALUE_TYPE_VERIFY = 3;

    private View mVBack;
    private GridLayout mGrid;
    private View mVRedraw;
    private View mVConfirm;
    private View mVForget;

    /**
     * Holds cell indices 0–8 in the order they were tapped. A tapped cell is disabled, so each
     * index appears in the list at most once.
     */
    private final List<Integer> mPattern = new ArrayList<Integer>();
    private int mType = VALUE_TYPE_UNLOCK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_gesture_password);
        // If the extra is missing, the screen acts as the launch-time unlock.
        mType = getIntent().getIntExtra(EXTRA_TYPE, VALUE_TYPE_UNLOCK);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.iv_back);
        mGrid = (GridLayout) findViewById(R.id.gesture_grid);
        mVRedraw = findViewById(R.id.btn_redraw);
        mVConfirm = findViewById(R.id.btn_confirm);
        mVForget = findViewById(R.id.gesturepwd_unlock_forget);
        // Builds the nine cells. Each label shows 1–9 while its tag holds 0–8, and onClick records
        // the tag.
        for (int i = 0; i < 9; i++) {
            Button cell = (Button) getLayoutInflater().inflate(R.layout.item_gesture_cell, mGrid, false);
            cell.setText(String.valueOf(i + 1));
            cell.setTag(i);
            cell.setOnClickListener(this);
            mGrid.addView(cell);
        }
    }

    @Override
    protected void initEvents() {
        mVBack.setOnClickListener(this);
        mVRedraw.setOnClickListener(this);
        mVConfirm.setOnClickListener(this);
        mVForget.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                back();
                break;
            case R.id.btn_redraw:
                clearPattern();
                break;
            case R.id.btn_confirm:
                confirm();
                break;
            case R.id.gesturepwd_unlock_forget:
                // 忘记手势密码时改用数字密码
                Intent intent = new Intent(this, UnlockDigitallPasswordActivity.class);
                // Only the launch-time unlock keeps that role on the digit screen. Closing and
                // verifying both map to the digit screen's setting type.
                intent.putExtra(UnlockDigitallPasswordActivity.EXTRA_TYPE, mType == VALUE_TYPE_UNLOCK
                        ? UnlockDigitallPasswordActivity.VALUE_TYPE_UNLOCK
                        : UnlockDigitallPasswordActivity.VALUE_TYPE_SETTING);
                startActivity(intent);
                // Finishing here means back on the digit screen does not return to the gesture
                // grid.
                finish();
                break;
            default:
                // Grid cells have no id case of their own and are recognised by their Integer tag.
                // Other views without such a tag are ignored.
                if (v.getTag() instanceof Integer) {
                    mPattern.add((Integer) v.getTag());
                    v.setEnabled(false);
                }
                break;
        }
    }

    private void confirm() {
        LockPatternUtils lockPatternUtils = LockPatternUtils.getInstance(this);
        // A wrong pattern keeps the screen open and resets the grid for another try.
        if (!lockPatternUtils.checkPattern(mPattern)) {
            ToastUtils.showToast(R.string.gesture_incorrect);
            clearPattern();
            return;
        }
        if (mType == VALUE_TYPE_CLOSE) {
            // Clears both the stored pattern and the preference flag, so the two stay in step.
            lockPatternUtils.clearLock();
            SharedPreferencesUtils.editBoolean(this, "key_gesture_password", false);
        } else if (mType == VALUE_TYPE_VERIFY) {
            setResult(RESULT_OK);
        }
        // Every correct pattern closes the screen. For the launch-time unlock nothing else happens
        // and no result is set.
        finish();
    }

    private void clearPattern() {
        mPattern.clear();
        // Re-enables every grid child so each cell can be tapped again.
        for (int i = 0; i < mGrid.getChildCount(); i++) {
            mGrid.getChildAt(i).setEnabled(true);
        }
    }

    /**
     * 启动时解锁不能退回到被锁住的界面，返回即退出应用
     */
    private void back() {
        if (mType == VALUE_TYPE_UNLOCK) {
            Activitystack.finishAll();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same path as the back arrow. It is consumed, so the
        // default finish does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
