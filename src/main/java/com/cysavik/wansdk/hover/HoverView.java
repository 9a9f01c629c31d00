/*
 * Draws a draggable floating icon in its own overlay window and docks it to the left or right
 * screen edge. Dragging moves the window through layoutParams, and on release x snaps to 0 or
 * screenWidth and a TimerTask is scheduled. That task runs on the timer thread and only posts
 * MESSAGE_SWITCH_ICON to timerHandler, which swaps in the edge icon on the handler's own thread.
 * The canHide flag lets just the first tick after each show or release change the icon. Tapping
 * without dragging hides the icon and opens MineActivity.
 */
package com.cysavik.wansdk.hover;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cysavik.wansdk.mine.MineActivity;
import com.cysavik.wansdk.utils.ResourceUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @fileName : HoverView.java<br>
 * @description : SDK 浮标控件
 */



public class HoverView extends FrameLayout implements View.OnTouchListener {



	/**
	 * Message code shared by the timer task and hide(); destroy drops any copy still queued.
	 */
	private static final int MESSAGE_SWITCH_ICON = 10000;

	/** 上下文 */
	private Context context;
	/** 窗口布局参数 */
	private WindowManager.LayoutParams layoutParams;
	/** 窗口 */
	private WindowManager windowManager;
	/** 开始滑动的点 */
	private float touchStartX, touchStartY;
	/** 是否手拖动停靠在右边 */
	private boolean isRight;

	/**
	 * 屏幕宽度
	 */
	private int screenWidth;

	/**
	 * 屏幕高度
	 */
	private int screenHeight;

	/**
	 * 浮标图标控件
	 */
	private ImageView hoverIconImageView;

	/**
	 * 计时Handler
	 */
	final Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_SWITCH_ICON:
					// Clearing canHide makes the repeated 3-second ticks do nothing until
					// timerForHide sets it again; isRight picks which edge icon is shown.
					if(canHide) {
						canHide = false;
						int drawableId = 0;
						if(isRight) {
							drawableId = ResourceUtils.getDrawableId(context, "wan_hover_icon_right");
						}
						else {
							drawableId = ResourceUtils.getDrawableId(context, "wan_hover_icon_left");
						}
						hoverIconImageView.setImageResource(drawableId);
						windowManager.updateViewLayout(HoverView.this, layoutParams);
					}
					break;
			}
		}
	};

	/**
	 * 是否允许5秒后自动停靠侧边
	 */
	private boolean canHide;

	/**
	 * 计时任务
	 */
	private TimerTask timerTask;

	/**
	 * 计时器
	 */
	private Timer timer;

	/**
	 * 是否正在拖动
	 */
	private boolean isDragging;

	/**
	 * 构造方法<br>
	 */
	public HoverView(Context context) {
		super(context);
		this.context = context;
		this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		// Screen size is read once and later used for the docking midpoint and the starting
		// height.
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		layoutParams = new WindowManager.LayoutParams();
		// Window type depends on the API level: TYPE_APPLICATION_OVERLAY from API 26 up (the only
		// overlay type apps may add there), TYPE_TOAST from API 19, TYPE_PHONE below.
		layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT ? WindowManager.LayoutParams.TYPE_TOAST : WindowManager.LayoutParams.TYPE_PHONE;
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.x = 0;
		// Starts at the left edge, halfway down: on a 1920-pixel-high screen y is 960.
		layoutParams.y = screenHeight / 2;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		addView(createView(context));
		// The view is attached to the window during construction, so each instance stays in the
		// window until destroy removes it.
		windowManager.addView(this, layoutParams);

		timer = new Timer();

		// Leaves the new view gone with no timer task pending; show() makes it visible.
		hide();
	}

	/**
	 * 创建View
	 * @param context 上下文
	 * @return View
	 */
	private View createView(final Context context) {
		int layoutId = ResourceUtils.getLayoutId(context, "wan_hover_view");
		View v = LayoutInflater.from(context).inflate(layoutId, null);
		v.setOnTouchListener(this);
		int viewid = ResourceUtils.getId(context, "hoverIconImageView");
		hoverIconImageView = v.findViewById(viewid);
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// A move of more than 3 pixels sets isDragging, so the click that ends a drag does
				// not open the activity.
				if(!isDragging) {
					hide();
					Intent intent = new Intent(context, MineActivity.class);
					// Needed because the context here can be a non-Activity, as with the service
					// that creates this view.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});
		// Measured with unspecified specs so the inflated view has its natural size before it is
		// added.
		v.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		return v;
	}

	/**
	 * 移除计时<br>
	 */
	private void removeTimerTask() {
		// Only the task is cancelled; the Timer itself stays usable for the next schedule.
		if(timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * 移除浮标<br>
	 */
	private void removeFloatView() {
		try {
			windowManager.removeView(HoverView.this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 计时隐藏<br>
	 */
	private void timerForHide() {
		canHide = true;
		if(timerTask != null) {
			try{
				timerTask.cancel();
				timerTask=null;
			}catch(Exception e) {
			}
		}
		// A new task is made each time because a cancelled TimerTask cannot be scheduled again.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				Message message = timerHandler.obtainMessage();
				message.what = MESSAGE_SWITCH_ICON;
				timerHandler.sendMessage(message);
			}
		};
		if(canHide) {
			// First tick after 5000 ms, then every 3000 ms: released at 0 s, the icon docks at 5 s
			// and the ticks at 8 s and 11 s change nothing.
			timer.schedule(timerTask, 1000 * 5, 1000*3);
		}
	}

	/**
	 * 显示<br>
	 */
	public void show() {
		// Acting only when not already visible keeps repeated calls from restarting the countdown.
		if(this.getVisibility() != View.VISIBLE) {
			this.setVisibility(View.VISIBLE);
			int drawableId = ResourceUtils.getDrawableId(context, "wan_hover_icon");
			hoverIconImageView.setImageResource(drawableId);
			windowManager.updateViewLayout(HoverView.this, layoutParams);
			timerForHide();
		}
	}

	/**
	 * 隐藏<br>
	 */
	public void hide() {
		this.setVisibility(View.GONE);
		// The switch message is queued, not handled here: if canHide is still set, the edge icon
		// is applied later while the view is gone, and the task is cancelled so no more ticks
		// follow.
		Message message = timerHandler.obtainMessage();
		message.what = MESSAGE_SWITCH_ICON;
		timerHandler.sendMessage(message);
		removeTimerTask();
	}

	/**
	 * 销毁<br>
	 */
	public void destroy() {
		hide();
		removeFloatView();
		removeTimerTask();
		if(timer != null) {
			// A cancelled Timer ends its thread and cannot schedule again, so the field is
			// cleared.
			timer.cancel();
			timer = null;
		}
		try{
			// Drops the message hide() just queued, so it never updates the layout of a window
			// already removed.
			timerHandler.removeMessages(MESSAGE_SWITCH_ICON);
		}catch(Exception e) {
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// 获取相对屏幕的坐标，即以屏幕左上角为原点
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 获取相对View的坐标，即以此View左上角为原点
				if(!isRight){
					touchStartX = event.getX();
					touchStartY = event.getY();
				}else{
					touchStartX = hoverIconImageView.getWidth();
					touchStartY = event.getY();
				}
				// The pending dock tick is cancelled for the drag; ACTION_UP schedules it again.
				removeTimerTask();
				int drawableId = ResourceUtils.getDrawableId(context, "wan_hover_icon");
				hoverIconImageView.setImageResource(drawableId);
				windowManager.updateViewLayout(HoverView.this, layoutParams);
				// Reset on every press so a later tap without movement counts as a click.
				isDragging = false;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Snaps by the midpoint: with screenWidth 1080, an x of 600 becomes 1080 with
				// isRight true, and 300 becomes 0.
				if (layoutParams.x >= screenWidth / 2) {
					layoutParams.x = screenWidth;
					isRight = true;
				}else if(layoutParams.x < screenWidth / 2){
					isRight = false;
					layoutParams.x=0;
				}
				drawableId = ResourceUtils.getDrawableId(context, "wan_hover_icon");
				hoverIconImageView.setImageResource(drawableId);
				// Restarts the docking countdown from the release.
				timerForHide();
				windowManager.updateViewLayout(HoverView.this, layoutParams);
				touchStartX = touchStartY = 0;
				break;

			case MotionEvent.ACTION_MOVE:
				float moveX = event.getX();
				float moveY = event.getY();
				// Moves once either axis differs by more than 3 pixels from the down point.
				if (Math.abs(touchStartX - moveX) > 3 || Math.abs(touchStartY - moveY) > 3) {
					isDragging = true;
					// Window position is the raw finger point minus the grab offset, so the
					// grabbed spot stays under the finger: raw x 500 with offset 20 gives x 480.
					layoutParams.x = (int) (x - touchStartX);
					layoutParams.y = (int) (y - touchStartY);
					windowManager.updateViewLayout(HoverView.this, layoutParams);
				}
				break;
		}
		// Returning false lets the view's own touch handling still raise the click.
		return false;
	}


}
