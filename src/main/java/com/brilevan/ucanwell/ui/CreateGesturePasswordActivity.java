/*
 * Records a gesture as the order in which the nine grid buttons are tapped. Each button's tag
 * holds its index 0 to 8, while its label shows 1 to 9. Confirm keeps a copy of the first drawing
 * and asks for a second. It saves through LockPatternUtils only when both lists match, then sets
 * the key_gesture_password preference and closes the screen. A mismatch goes back to the first
 * pass, while redraw clears only the current drawing.
 */
package com.brilevan.ucanwell.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.utils.SharedPreferencesUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.LockPatternUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置手势密码：依次点选九宫格（格子编号 0~8）画出手势，再画一次确认后保存
 */
public class CreateGesturePasswordActivity extends BaseActivity {

    private View mVBack;
    private TextView mTvTip;
    private GridLayout mGrid;
    private View mVRedraw;
    private View mVConfirm;

    /**
     * The drawing in progress, reused on both passes; clearPattern empties it and re-enables every
     * cell.
     */
    private final List<Integer> mPattern = new ArrayList<Integer>();
    /**
     * 第一次画出的手势；为 null 时还在画第一次
     */
    private List<Integer> mFirstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_gesture_password);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.iv_back);
        mTvTip = (TextView) findViewById(R.id.tv_tip);
        mGrid = (GridLayout) findViewById(R.id.gesture_grid);
        mVRedraw = findViewById(R.id.btn_redraw);
        mVConfirm = findViewById(R.id.btn_confirm);
        for (int i = 0; i < 9; i++) {
            Button cell = (Button) getLayoutInflater().inflate(R.layout.item_gesture_cell, mGrid, false);
            cell.setText(String.valueOf(i + 1));
            // The Integer tag marks a cell in onClick's default branch and is the stored index,
            // one less than the label.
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
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_redraw:
                clearPattern();
                break;
            case R.id.btn_confirm:
                confirm();
                break;
            default:
                // Any other clicked view without an Integer tag is ignored.
                if (v.getTag() instanceof Integer) {
                    // 手势每个点只经过一次
                    mPattern.add((Integer) v.getTag());
                    v.setEnabled(false);
                }
                break;
        }
    }

    private void confirm() {
        // An empty drawing does nothing on either pass, so no empty gesture is stored or compared.
        if (mPattern.isEmpty()) {
            return;
        }
        if (mFirstPattern == null) {
            // A copy is needed because mPattern is cleared below and refilled on the second pass.
            mFirstPattern = new ArrayList<Integer>(mPattern);
            mTvTip.setText(R.string.draw_gesture_again);
        } else if (mFirstPattern.equals(mPattern)) {
            if (!LockPatternUtils.getInstance(this).saveLockPattern(mPattern)) {
                ToastUtils.showToast(R.string.save_failed);
                // The first drawing is kept after a failed save, so only the confirming drawing is
                // redrawn.
                clearPattern();
                return;
            }
            SharedPreferencesUtils.editBoolean(this, "key_gesture_password", true);
            ToastUtils.showToast(R.string.gesture_saved);
            finish();
            return;
        } else {
            // Dropping the first drawing makes the next confirm record a new one.
            mFirstPattern = null;
            ToastUtils.showToast(R.string.gesture_not_same);
            mTvTip.setText(R.string.draw_gesture);
        }
        // Runs after the first pass and after a mismatch, leaving an empty, fully enabled grid.
        clearPattern();
    }

    private void clearPattern() {
        mPattern.clear();
        for (int i = 0; i < mGrid.getChildCount(); i++) {
            mGrid.getChildAt(i).setEnabled(true);
        }
    }
}
