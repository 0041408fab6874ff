package com.ixtatia.mobile.app.util;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system UI (status bar and navigation bar) around an anchor view, and tells
 * a listener when the system reports that it became visible or hidden.
 */
public class SystemUiHider implements View.OnSystemUiVisibilityChangeListener {

    /**
     * Hide the status bar as well as dimming the system UI.
     */
    public static final int FLAG_FULLSCREEN = 0x2;

    /**
     * Hide the navigation bar too; implies {@link #FLAG_FULLSCREEN}.
     */
    public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    /**
     * Called when the system UI is shown or hidden.
     */
    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private View mAnchorView;
    private int mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private boolean mVisible = true;
    private OnVisibilityChangeListener mOnVisibilityChangeListener;

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(anchorView, flags);
    }

    private SystemUiHider(View anchorView, int flags) {
        mAnchorView = anchorView;
        if ((flags & FLAG_FULLSCREEN) != 0) {
            mHideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((flags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
            mHideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    public void setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(this);
    }

    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
    }

    public void show() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mOnVisibilityChangeListener = listener;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Visible again once the system has dropped any of the flags set by hide().
        mVisible = (visibility & mHideFlags) != mHideFlags;
        if (mOnVisibilityChangeListener != null) {
            mOnVisibilityChangeListener.onVisibilityChange(mVisible);
        }
    }
}
