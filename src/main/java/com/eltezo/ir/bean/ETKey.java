package com.eltezo.ir.bean;

/**
 * A key of a remote: its key code, name or image, the IR bytes it sends, and where it sits.
 */
public class ETKey {
    private long mKeyId;
    private String mKeyName;
    private int mKeyRes;
    private byte[] mKeyValue;
    private int mKey;
    private int mRow;
    private int mCol;
    private int mWidth;
    private int mHeight;
    private float mX;
    private float mY;
    private boolean mUsed;

    public long GetKeyId() {
        return mKeyId;
    }

    public void SetKeyId(long id) {
        mKeyId = id;
    }

    public String GetKeyName() {
        return mKeyName;
    }

    public void SetKeyName(String name) {
        mKeyName = name;
    }

    public int GetKeyRes() {
        return mKeyRes;
    }

    /**
     * A key with an image resource is an image key (isImage()).
     */
    public void SetKeyRes(int res) {
        mKeyRes = res;
    }

    public byte[] GetKeyValue() {
        return mKeyValue;
    }

    public void SetKeyValue(byte[] value) {
        mKeyValue = value;
    }

    public int GetKey() {
        return mKey;
    }

    public void SetKey(int key) {
        mKey = key;
    }

    public int GetRow() {
        return mRow;
    }

    public void SetRow(int row) {
        mRow = row;
    }

    public int GetCol() {
        return mCol;
    }

    public void SetCol(int col) {
        mCol = col;
    }

    public int GetWidth() {
        return mWidth;
    }

    public void SetWidth(int width) {
        mWidth = width;
    }

    public int GetHeight() {
        return mHeight;
    }

    public void SetHeight(int height) {
        mHeight = height;
    }

    public float GetX() {
        return mX;
    }

    public float GetY() {
        return mY;
    }

    public void SetPos(float x, float y) {
        mX = x;
        mY = y;
    }

    public boolean isImage() {
        return mKeyRes != 0;
    }

    /**
     * A key is in use once its code has been learnt or tested.
     */
    public boolean isUsed() {
        return mUsed;
    }

    public void SetUse() {
        mUsed = true;
    }

    public void SetNotUse() {
        mUsed = false;
    }
}
