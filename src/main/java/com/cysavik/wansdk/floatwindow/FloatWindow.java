/*
 * Keeps one overlay view for the whole process in a static instance: build tears down any previous
 * window before creating the next, and get returns it. Nothing appears until the host calls
 * setCanShow(true) and then show, which adds the view lazily once the overlay permission holds.
 * The view's position lives in the shared LayoutParams, and every change, from a finger drag or
 * from the slide animation, goes through moveTo, which updates the params, relays the layout if
 * attached and reports the new position. hide only toggles visibility; only destroy removes the
 * view from the WindowManager.
 */
package com.cysavik.wansdk.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * A view floating over every screen: added to the WindowManager at the given size and position,
 * dragged by touch and, with MOVE_SLIDE, sliding to the nearer side of the screen on release.
 * Built once through with(context)...build() and reached through get().
 */
public class FloatWindow {
    /** The view slides to the nearer side when dropped. */
    public static final int MOVE_SLIDE = 3;
    /** setY's screen types: a share of the screen's width or height. */
    public static final int WIDTH = 0;
    public static final int HEIGHT = 1;

    /**
     * Null before the first build and again after destroy, so callers of get must expect null.
     */
    private static FloatWindow instance;

    private final Builder builder;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    /**
     * True only between a successful addView and removeView; it keeps addView from running twice
     * on the same view and keeps removeView and updateViewLayout off a view that was never added.
     */
    private boolean added;
    /**
     * False until setCanShow(true), so show does nothing before the host allows it.
     */
    private boolean canShow;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static FloatWindow get() {
        return instance;
    }

    /**
     * Removes the view and drops the instance; build calls it too, so a rebuilt window never
     * leaves the old view on screen. Does nothing when no window was built.
     */
    public static void destroy() {
        if (instance != null) {
            instance.dismiss();
            instance = null;
        }
    }

    private FloatWindow(Builder builder) {
        this.builder = builder;
        windowManager = (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
        // From Android O (API 26) overlays must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE is used
        // only on older releases.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so key and text input keep going to the app underneath; no-limits lets
        // the view sit partly past the screen edge, as a negative x needs.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.format = PixelFormat.RGBA_8888;
        // Top-left gravity makes params.x and params.y plain pixel offsets from the screen's
        // top-left corner, which the drag and slide arithmetic relies on.
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = builder.width;
        params.height = builder.height;
        params.x = builder.x;
        params.y = builder.y;
        // setView must have run before build, since the drag listener is set on the view here.
        builder.view.setOnTouchListener(new DragListener());
    }

    private boolean hasPermission() {
        // Below Android M (API 23) the overlay permission comes with installation, so only M and
        // later ask Settings.canDrawOverlays.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(builder.context);
    }

    /** Adds the view once the overlay permission is granted. */
    private boolean attach() {
        if (added) {
            return true;
        }
        if (!hasPermission()) {
            // The listener hears onFail on every show attempt made while the permission is
            // missing; nothing is added and show stops.
            if (builder.permissionListener != null) {
                builder.permissionListener.onFail();
            }
            return false;
        }
        // Uses params as they stand now, so a position set by moveTo before the view was added is
        // honoured.
        windowManager.addView(builder.view, params);
        added = true;
        if (builder.permissionListener != null) {
            builder.permissionListener.onSuccess();
        }
        return true;
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
        // Revoking hides at once, but granting does not show; the host must still call show.
        if (!canShow) {
            hide();
        }
    }

    public void show() {
        if (!canShow || !attach()) {
            return;
        }
        builder.view.setVisibility(View.VISIBLE);
        if (builder.viewStateListener != null) {
            builder.viewStateListener.onShow();
        }
    }

    public void hide() {
        // Only visibility changes; the view stays attached, so a later show needs no new addView.
        // It also runs before the view was ever added, still firing onHide.
        builder.view.setVisibility(View.GONE);
        if (builder.viewStateListener != null) {
            builder.viewStateListener.onHide();
        }
    }

    private void dismiss() {
        if (added) {
            // Reached only through destroy; onDismiss below fires even when the view was never
            // added.
            windowManager.removeView(builder.view);
            added = false;
        }
        if (builder.viewStateListener != null) {
            builder.viewStateListener.onDismiss();
        }
    }

    private void moveTo(int x, int y) {
        // params always keeps the latest position, even while detached, so a later attach places
        // the view there.
        params.x = x;
        params.y = y;
        if (added) {
            windowManager.updateViewLayout(builder.view, params);
        }
        if (builder.viewStateListener != null) {
            builder.viewStateListener.onPositionUpdate(x, y);
        }
    }

    private int screenWidth() {
        return builder.context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Slides to whichever side of the screen the view's centre is nearer. */
    private void slideToSide() {
        // Worked case on a 1080 px screen with a 100 px view at x = 600 and builder.x = 0: centre
        // 650 is not below 540, so the target is 1080 - 100 - 0 = 980, flush with the right edge.
        int centre = params.x + builder.view.getWidth() / 2;
        // Zero unless the configured start x was negative. With builder.x = -20 the left target is
        // -20 and the right target 1080 - 100 + 20 = 1000, so the view tucks 20 px past either
        // edge.
        int inset = Math.min(builder.x, 0);
        int target = centre < screenWidth() / 2 ? inset : screenWidth() - builder.view.getWidth() - inset;
        ValueAnimator animator = ValueAnimator.ofInt(params.x, target);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Every animation frame goes through moveTo, so listeners get onPositionUpdate for
                // each step while y stays put.
                moveTo((Integer) animation.getAnimatedValue(), params.y);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (builder.viewStateListener != null) {
                    builder.viewStateListener.onMoveAnimEnd();
                }
            }
        });
        if (builder.viewStateListener != null) {
            builder.viewStateListener.onMoveAnimStart();
        }
        animator.start();
    }

    /** Drags the window; a touch that does not move is left to the view, so clicks still work. */
    private class DragListener implements View.OnTouchListener {
        private float downX, downY;
        private int startX, startY;
        private boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    moved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // An 8 px move on either axis turns a tap into a drag; once set, moved stays
                    // true, so later small moves follow the finger too.
                    if (moved || Math.abs(dx) > 8 || Math.abs(dy) > 8) {
                        moved = true;
                        // Offsets come from the down point against the position saved then, not
                        // from frame to frame, so int truncation does not build up.
                        moveTo(startX + (int) dx, startY + (int) dy);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (moved && builder.moveType == MOVE_SLIDE) {
                        slideToSide();
                    }
                    // True after a drag consumes the release, so the view's own click does not
                    // fire; a tap returns false and the click goes through.
                    return moved;
                default:
                    break;
            }
            return moved;
        }
    }

    public static class Builder {
        private final Context context;
        private View view;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        private int x;
        private int y;
        /**
         * Slide is the default; any other value leaves the view where it was dropped.
         */
        private int moveType = MOVE_SLIDE;
        private ViewStateListener viewStateListener;
        private PermissionListener permissionListener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        /** y as a share of the screen's width (WIDTH) or height (HEIGHT): (HEIGHT, 0.5f) is mid-height. */
        public Builder setY(int screenType, float ratio) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Read from the display metrics at call time: on a 1920 px tall screen, (HEIGHT, 0.5f)
            // gives 960 and keeps it after rotation.
            this.y = (int) ((screenType == WIDTH ? dm.widthPixels : dm.heightPixels) * ratio);
            return this;
        }

        public Builder setMoveType(int moveType) {
            this.moveType = moveType;
            return this;
        }

        public Builder setViewStateListener(ViewStateListener listener) {
            this.viewStateListener = listener;
            return this;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.permissionListener = listener;
            return this;
        }

        /** Builds the one float window; a second build replaces the first. */
        public void build() {
            // The new window starts detached and with canShow false, so it stays hidden until
            // setCanShow(true) and show.
            destroy();
            instance = new FloatWindow(this);
        }
    }
}
