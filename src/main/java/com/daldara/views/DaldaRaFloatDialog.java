/*
 * Shows a draggable floating button as a non-modal dialog over an activity. onCreate places the
 * window at the left or right edge at a fraction of the screen height, starts the fade timer and
 * asks the server about phone binding. The first tap slides the button fully into view. A second
 * tap that moves under 10 px opens ContainerActivity with function code 6 and the access token. A
 * drag moves the window, and release snaps it to the nearer edge and restarts the timer. Timer
 * ticks reach the handler, which fades the button and finally tucks it partly off-screen.
 * setAccessToken has to run before show(), since onCreate sends the token.
 */
package com.daldara.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.views.activitys.ContainerActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DaldaRaFloatDialog extends Dialog {

	private Activity activity;
	
	private View view;
	private ImageView floatButton;
	/**
	 * Counts presses since the button was last tucked away: 1 means a reveal tap, 2 or more means
	 * an open tap. The handler resets it to 0.
	 */
	private int secondTouchOnFloatView = 0;
	private float initialTouchX;
	private float initialTouchY;
	/**
	 * Display size taken in onCreate; half the width decides which edge the button belongs to.
	 */
	private Point windowSize = new Point();
	private WindowManager.LayoutParams params;
	private Timer timer;
	/**
	 * Fade steps left; startTimer resets it to 20.
	 */
	private int timeCount = 8;
	/**
	 * 1 places the button at the left edge, any other value at the right.
	 */
	private int jh_x;
	/**
	 * Fraction of screen height for the start position, e.g. 0.3 on a 2000 px screen gives y =
	 * 600.
	 */
	private float jh_y;
	private String accessToken = "";
	/**
	 * Vertical gap between params.y and the view's on-screen top, measured on press and subtracted
	 * while dragging so the button does not jump under the finger.
	 */
	private int Y_PianYi = 0;
	
	public DaldaRaFloatDialog(Activity activity, int daldara_activity_operating_float_x, float daldara_activity_operating_float_y) {
		super(activity, activity.getResources().getIdentifier("DaldaRa_Dialog", "style",activity.getPackageName()));
		this.activity = activity;
		jh_x = daldara_activity_operating_float_x;
		jh_y = daldara_activity_operating_float_y;
	}
	
	/**
	 * Cancels any running timer, then ticks every 50 ms after a 1500 ms delay. Ticks run on the
	 * Timer thread, so each one only posts a Message and the handler does the view work on its
	 * looper.
	 */
	private void startTimer()
	{
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timeCount = 20;
        timer.schedule(new TimerTask() {
                @Override
                public void run() {
                        Message msg = new Message();
                        msg.arg1 = 0;
                        handler.sendMessage(msg);
                }
        }, 1500, 50);
	}
	
	public void setAccessToken(String str)
	{
		accessToken = str;
	}
	
	@Override
	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		
		view = LayoutInflater.from(activity).inflate(activity.getResources().getIdentifier("daldara_float_dialog", "layout",activity.getPackageName()), null);
		this.setContentView(view);
		floatButton = (ImageView)findViewById(activity.getResources().getIdentifier("daldara_floatButton", "id", activity.getPackageName()));
		floatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		floatButton.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch stops the fade and restores alpha 200.
				if(timer != null)
				{
					timer.cancel();
					timer = null;
				}
				floatButton.getBackground().setAlpha(200);
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						secondTouchOnFloatView++;
						// Only the first press of a round plays the reveal slide, from the tucked
						// offset (-40 on the left, width-30 on the right) back to 0.
						if(secondTouchOnFloatView < 2)
						{
							if(params.x <= windowSize.x/2)
							{
								AnimationSet animationSet = new AnimationSet(true);
						        TranslateAnimation translateAnimation = new TranslateAnimation(-40, 0, 0, 0);
						        animationSet.setDuration(100);
						        animationSet.addAnimation(translateAnimation);
						        animationSet.setFillAfter(true);
						        view.startAnimation(animationSet);
							}
							else
							{
								AnimationSet animationSet = new AnimationSet(true);
						        TranslateAnimation translateAnimation = new TranslateAnimation(view.getWidth() - 30, 0, 0, 0);
						        animationSet.setDuration(100);
						        animationSet.addAnimation(translateAnimation);
						        animationSet.setFillAfter(true);
						        view.startAnimation(animationSet);
							}
							
						}
						
						int[] view_coordinates = new int[2];
						view.getLocationOnScreen(view_coordinates);
						
						initialTouchX = event.getRawX();
		                initialTouchY = event.getRawY();
		                Y_PianYi = Math.abs(params.y - view_coordinates[1]);
				break;
				case MotionEvent.ACTION_UP:
					// Snaps to the nearer edge by reapplying the same params object; for example,
					// x=300 on a 1080 px screen goes to 0.
					if(params.x <= windowSize.x/2)
					{
						params.x = 0;
						
						Window window = getWindow();
						window.setAttributes(params);
					}
					else
					{
						params.x = windowSize.x;
						Window window = getWindow();
						window.setAttributes(params);
					}
					
					timeCount = 20;
					startTimer();
					
					// A tap moves under 10 px on both axes, e.g. down at (100,500) and up at
					// (105,507). Only the second such press opens the container.
					if(Math.abs((event.getRawX() - initialTouchX))<10
		                    && Math.abs((event.getRawY() - initialTouchY)) < 10){
					    Log.i("kxd", "button no移动");
		              if(secondTouchOnFloatView >= 2)
		              {
		            	  Intent intent = new Intent();
	                      Bundle bundle = new Bundle();
	                      bundle.putInt("FUNCTION_CODE", 6);
	                      bundle.putString("DaldaRa_AccessToken", accessToken);
	                      intent.putExtras(bundle);
	                      intent.setClass(activity, ContainerActivity.class);
	                      activity.startActivity(intent);
	                      activity.overridePendingTransition(0, 0);
		              }
		            }else{
		                Log.i("kxd", "button已移动");
		            }
					
					
					// UP returns true, which consumes the event; DOWN and MOVE return false and
					// pass through.
					return true;
				case MotionEvent.ACTION_MOVE:
					// Centres the window on the finger, less the offset measured on press.
					params.x = (int) event.getRawX() - view.getWidth() / 2;
					params.y = (int) event.getRawY() - view.getHeight() / 2 -Y_PianYi;
					Window window = getWindow();
					window.setAttributes(params);
					break;
				}
				
				return false;
			}
		});
		this.setCancelable(false);
		
		Window window = getWindow();
		
		// The window's own LayoutParams, kept in a field and changed and reapplied on every drag
		// and snap. FLAG_NOT_TOUCH_MODAL lets touches outside the button reach the activity below.
		params = window.getAttributes();
	    params.format = PixelFormat.RGBA_8888;
	    params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	    params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
	    params.gravity = Gravity.TOP | Gravity.LEFT;
	    
	    Display display = window.getWindowManager().getDefaultDisplay();
	    windowSize.x = display.getWidth();
	    windowSize.y = display.getHeight();
	    Log.d("kxd", "windowSize.x = " + windowSize.x);
	    Log.d("kxd", "windowSize.y = " + windowSize.y);
	    
	    if(jh_x == 1)
	    	params.x = 0;
	    else
	    	params.x = windowSize.x;
	    
	    // Truncated to whole pixels.
	    params.y = (int) (windowSize.y * jh_y);
	    
	    window.setAttributes(params);
		
	    startTimer();
	    startCheckPhone();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if(msg.arg1 == 0){
                        if(timeCount > 0)
                        {
                        	timeCount--;
	                        // Alpha falls by 7 per tick: 193 at count 19 down to 67 at count 1.
	                        // The timer stops there, so count 0 is never reached, about 2.4 s
	                        // after release.
	                        floatButton.getBackground().setAlpha(200-(20-timeCount)*7);
	                        if(timeCount == 1)
	                        {
	                        	// Slides the button partly off its edge over 500 ms; setFillAfter
	                        	// keeps it there. The press counter then resets, so the next press
	                        	// reveals it again.
	                        	if(params.x<=windowSize.x/2)
	                        	{
	                        		AnimationSet animationSet = new AnimationSet(true);
							        TranslateAnimation translateAnimation = new TranslateAnimation(0, -40, 0, 0);
							        animationSet.setDuration(500);
							        animationSet.addAnimation(translateAnimation);
							        animationSet.setFillAfter(true);
							        view.startAnimation(animationSet);
	                        	}
	                        	else if(params.x>windowSize.x/2)
	                        	{
	                        		Log.d("kxd", "params.x 右" + view.getWidth());
	                        		AnimationSet animationSet = new AnimationSet(true);
							        TranslateAnimation translateAnimation = new TranslateAnimation(0, view.getWidth() - 30, 0, 0);
							        animationSet.setDuration(500);
							        animationSet.addAnimation(translateAnimation);
							        animationSet.setFillAfter(true);
							        view.startAnimation(animationSet);
	                        	}
	                        	secondTouchOnFloatView = 0;
	                        	if(timer != null)
	                        		timer.cancel();
	                    		timer = null;
	                        }
                        }
                        
                }
        }
	};
	
	/**
	 * If the reply JSON has neither an "error" nor an "ok" key, the image changes to the "nobind"
	 * drawable on the UI thread. A reply that fails to parse is printed and the image stays.
	 */
	private void startCheckPhone()
	{
		DaldaRaWebApi.getInstance().daldaraCheckPhone(accessToken, new DaldaRaWebResult() {
			
			@Override
			public void result(String str) {
				try
				{
					JSONObject json = new JSONObject(str);
					if(!json.has("error") && !json.has("ok"))
					{
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								floatButton.setImageResource(activity.getResources().getIdentifier("daldara_float_nobind", "drawable",activity.getPackageName()));
							}
						});
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	
}
