/*
 * Wraps one Toast that shows the custom toast_view layout centered on screen, with its text in the
 * TextMessage view. Callers construct it, optionally style the text view with the chained setters,
 * choose message and duration with Short, Long or IndefiniteDuration, and then call show. The same
 * Toast and view are reused, so each call replaces the previous text and duration.
 */
package com.zalvidor.shentu.yqwb.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvidor.shentu.yqwb.R;

public class ToastUtil {
	
	private Context  context;
	private Toast toast;
	
	private TextView TextMessage;

	/**
	 * The layout is inflated with no parent because the toast takes it as its own view. The Toast
	 * itself is built on the application context.
	 */
	public ToastUtil(Context context) {
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_view, null);
		toast = new Toast(context.getApplicationContext());
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		TextMessage = layout.findViewById(R.id.TextMessage);
	}
	
	public void setMessage(String msg) {
		TextMessage.setText(msg);
	}
	
	/** 设置字体颜色 */
	public ToastUtil setMessageColor(int color) {
		if(TextMessage != null)
			TextMessage.setTextColor(color);
		return this;
    }
	
	/** 设置背景颜色 */
    public ToastUtil setBackgroudColor(int color){
        if (TextMessage != null) 
            TextMessage.setBackgroundColor(color);
        return this;
    }
    
    /** 设置背景图片 */
    public ToastUtil setBackgroundImg(int resId) {
        if(TextMessage != null ) 
            TextMessage.setBackgroundResource(resId); 
        return this;
    }    
	
    /** 设置短时显示 */
    public ToastUtil Short(String msg) {
        // Toast.setText is accepted only for toasts built by makeText, so the custom view set in
        // the constructor takes the text through setMessage.
        if(toast == null) 
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        else {
            setMessage(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        return this;
    }
    
    /** 设置长时显示 */
    public ToastUtil Long(String msg) {
        if(toast == null) 
            toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        else {
            setMessage(msg);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        return this;
    }
    
    /**
     * The duration is passed to Toast.setDuration unchanged. Toast.LENGTH_SHORT and
     * Toast.LENGTH_LONG are the standard values.
     */
    public ToastUtil IndefiniteDuration(String msg, int duration) {
        if(toast == null) 
            toast = Toast.makeText(context, msg, duration);
        else {
            setMessage(msg);
            toast.setDuration(duration);
        }
        return this;
    }
    
    /**
     * Shows whatever text and duration were set last; calling it again reuses the same Toast.
     */
    public ToastUtil show() {
        toast.show();
        return this;
    }
    
    
    /**
     * Exposes the underlying Toast for callers that need direct control, such as cancel.
     */
    public Toast getToast() {
    	return toast;
    }
}
