/*
 * Shows a live picture by repeatedly downloading one image over HTTP and sends control commands to
 * the same host and port. onCreate binds the views and buttons, then starts PictureThread.
 * PictureThread calls getHttpBitmap roughly every 100 ms, and getHttpBitmap posts each result to
 * mHandler, which updates the static text and image views. Button clicks go through listener,
 * which builds a command URL from Declare and hands it to sendGetRequest. sendGetRequest performs
 * the request on its own thread and shows the outcome as a toast on the UI thread.
 */
package my.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class Videos extends Activity {

	private static final int MSG_SUCCESS = 0;// 获取图片成功的标识
	private static final int MSG_FAILURE = 1;// 获取图片失败的标识
	static TextView textView;
	static ImageView imageView;
	/**
	 * Set to 1 when a fetch starts and back to 0 only after a successful fetch; PictureThread
	 * skips polling while it is 1. After an exception it stays 1, so no further fetch starts
	 * before the delayed exit.
	 */
	static volatile int busy = 0;
	static int counter = 0;
	/**
	 * Captured once in onCreate while the screen is locked to portrait, then reused by the image
	 * click handler to size the view.
	 */
	int screenWidth;
	int screenHeight;
	int spare;
	PictureThread pictureThread;
	Button Up, Down, Left, Right, Stop, shinei, shiwai, liangjia, liangjian,
			s320, s640, Dg;
	/**
	 * Built when the instance is created, so Declare.address and Declare.port must already be set
	 * before this activity is constructed.
	 */
	String pictureUrl = "http://" + Declare.address + ":" + Declare.port
			+ "/image.jpg";

	/**
	 * Receives the results that getHttpBitmap posts from the polling thread and applies them to
	 * the static views assigned in onCreate.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS: {
				textView.setText("连接正常");
				// The bitmap can be null when the response body could not be decoded, which clears
				// the image.
				imageView.setImageBitmap((Bitmap) msg.obj);
			}
				break;
			case MSG_FAILURE: {
				textView.setText("连接失败");
				// After a failed fetch the whole process exits after a one-second delay, which
				// leaves time for the status text to be seen.
				TimerTask task = new TimerTask() {
					public void run() {
						System.exit(0);
					}
				};
				Timer timer = new Timer();
				long delay = 1000;// 延迟启动1秒
				timer.schedule(task, delay);// 启动TimeTask线程
			}
				break;
			}
		}
	};

	/**
	 * Runs synchronously on the caller's thread: it downloads the URL, decodes the body into a
	 * Bitmap, posts either a success or a failure message, and also returns the bitmap, or null on
	 * any exception.
	 */
	public static Bitmap getHttpBitmap(String url) {
		busy = 1;
		Bitmap bitmap = null;
		try {
			URL myFileURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileURL
					.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// Declare.KEY is sent as-is after the Basic prefix, so it must already be in the
			// encoded credential form.
			String authorization = "Basic " + Declare.KEY;
			conn.setRequestProperty("Authorization", authorization);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			mHandler.obtainMessage(MSG_SUCCESS, bitmap).sendToTarget();
			busy = 0;
		} catch (Exception e) {
			mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
		}
		return bitmap;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because window features cannot be requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 取消标题栏

		setContentView(R.layout.videos);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 固定屏幕竖向
		DisplayMetrics displaysMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
		screenHeight = displaysMetrics.heightPixels;
		screenWidth = displaysMetrics.widthPixels;
		// 文字框状态设置
		textView = (TextView) findViewById(R.id.State);
		textView.setBackgroundColor(Color.rgb(50, 50, 50));
		// 图片框设置
		imageView = (ImageView) findViewById(R.id.imageView1);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {

					// Switches to landscape with width and height swapped from the portrait
					// measurements. For example, a 1080x1920 screen gives a view 1920 wide and
					// 1080 tall, scaled with FIT_XY to fill it.
					imageView.getLayoutParams().height = screenWidth;
					imageView.getLayoutParams().width = screenHeight;
					imageView.setAdjustViewBounds(true);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);

					Toast.makeText(Videos.this, "单击屏幕可退出全屏模式",
							Toast.LENGTH_SHORT).show();
				} else {
					// Restores a 4:3 frame in portrait: a 1080-pixel-wide screen gives a height of
					// 810.
					imageView.getLayoutParams().height = (int) (screenWidth * 0.75);
					imageView.getLayoutParams().width = screenWidth;
					imageView.setAdjustViewBounds(true);
					getWindow().setFlags(0,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}

			}
		});
		// 操作画面
		Dg = (Button) findViewById(R.id.Dg);
		Up = (Button) findViewById(R.id.Up);
		Down = (Button) findViewById(R.id.Down);
		Left = (Button) findViewById(R.id.Left);
		Right = (Button) findViewById(R.id.Right);
		Stop = (Button) findViewById(R.id.Stop);
		shinei = (Button) findViewById(R.id.shinei);
		shiwai = (Button) findViewById(R.id.shiwai);
		liangjia = (Button) findViewById(R.id.liangjia);
		liangjian = (Button) findViewById(R.id.liangjian);
		s320 = (Button) findViewById(R.id.s320);
		s640 = (Button) findViewById(R.id.s640);
		Dg.setOnClickListener(listener);
		Up.setOnClickListener(listener);
		Down.setOnClickListener(listener);
		Left.setOnClickListener(listener);
		Right.setOnClickListener(listener);
		Stop.setOnClickListener(listener);
		shinei.setOnClickListener(listener);
		shiwai.setOnClickListener(listener);
		liangjia.setOnClickListener(listener);
		liangjian.setOnClickListener(listener);
		s320.setOnClickListener(listener);
		s640.setOnClickListener(listener);
		// 开始刷新图片
		pictureThread = new PictureThread();
		// Polling starts only after the views are bound, because mHandler writes to textView and
		// imageView.
		pictureThread.start();

	}

	@Override
	protected void onDestroy() {
		// Only clears the flag. The thread finishes any fetch in progress and stops at its next
		// loop check.
		pictureThread.isRunning = false;// 停止刷新图片
		super.onDestroy();
	}

	public class PictureThread extends Thread {
		volatile boolean isRunning = true;

		@Override
		public void run() {
			// Each pass sleeps 100 ms before the busy check. An interrupt is ignored, and the loop
			// keeps going until isRunning is false.
			while (isRunning) {
				try {
					Thread.sleep(100);
					// 上一次读取结束后才读取下一张图片
					if (busy == 0)
						getHttpBitmap(pictureUrl);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	// 在后台线程发送命令，结果在界面线程提示
	public void sendGetRequest(final String uri) {
		// Each call starts a new thread, so rapid clicks issue concurrent requests with no
		// ordering between them.
		new Thread() {
			@Override
			public void run() {
				String result;
				try {
					URL commandURL = new URL(uri);
					HttpURLConnection conn = (HttpURLConnection) commandURL
							.openConnection();
					conn.setConnectTimeout(6000);// 设置超时的时间
					String authorization = "Basic " + Declare.KEY;
					conn.setRequestProperty("Authorization", authorization);
					// getResponseCode performs the request. Only status 200 counts as success; any
					// other status gives the failure text, and any exception gives the error text.
					if (conn.getResponseCode() == 200) {
						result = "操作成功";
					} else {
						result = "操作失败";
					}
				} catch (Exception e) {
					result = "发生错误";
				}
				final String text = result;
				// Toasts must be shown from the UI thread, so the result is handed over with
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(Videos.this, text, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}

	/**
	 * Maps each button id to a command URL on the configured host. The query strings are sent
	 * unchanged.
	 */
	private View.OnClickListener listener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.Up: {
				// When Declare.diaozhuang is true, Up and Down swap their command strings. Left
				// and Right below do the same.
				if (Declare.diaozhuang == false) {
					String myurl = "http://" + Declare.address + ":"
							+ Declare.port
							+ "/command/setu.cgi?com0=FF010010000011";
					sendGetRequest(myurl);
				} else {
					String myurl = "http://" + Declare.address + ":"
							+ Declare.port
							+ "/command/setu.cgi?com0=FF010008000009";
					sendGetRequest(myurl);
				}
			}
				break;
			case R.id.Down: {
				if (Declare.diaozhuang == false) {
					String myurl = "http://" + Declare.address + ":"
							+ Declare.port
							+ "/command/setu.cgi?com0=FF010008000009";
					sendGetRequest(myurl);
				} else {
					String myurl = "http://" + Declare.address + ":"
							+ Declare.port
							+ "/command/setu.cgi?com0=FF010010000011";
					sendGetRequest(myurl);
				}
			}
				break;
			case R.id.Left: {
				if (Declare.diaozhuang == false) {
					String myurl = "http://" + Declare.address + ":"
							+ Declare.port
							+ "/command/setu.cgi?com0=FF010002000003";
					sendGetRequest(myurl);
				} else {
					String myurl = "http://" + Declare.address + ":"
							+ Declare.port
							+ "/command/setu.cgi?com0=FF010004000005";
					sendGetRequest(myurl);
				}
			}
				break;
			case R.id.Right: {
				if (Declare.diaozhuang == false) {
					String myurl = "http://" + Declare.address + ":"
							+ Declare.port
							+ "/command/setu.cgi?com0=FF010004000005";
					sendGetRequest(myurl);
				} else {
					String myurl = "http://" + Declare.address + ":"
							+ Declare.port
							+ "/command/setu.cgi?com0=FF010002000003";
					sendGetRequest(myurl);
				}
			}
				break;
			case R.id.Stop: // 发自定义的数据；
			{
				// Stop and Dg send the same fixed command whatever the value of
				// Declare.diaozhuang.
				String myurl = "http://" + Declare.address + ":" + Declare.port
						+ "/command/setu.cgi?com0=FF010000000001";
				sendGetRequest(myurl);
			}
				break;
			case R.id.Dg: {
				String myurl = "http://" + Declare.address + ":" + Declare.port
						+ "/command/setu.cgi?com0=FF011010000021";
				sendGetRequest(myurl);
			}
				break;
			case R.id.shinei: {
				String myurl = "http://" + Declare.address + ":" + Declare.port
						+ "/command/setu.cgi?envi=0";
				sendGetRequest(myurl);
			}
				break;
			case R.id.shiwai: {
				String myurl = "http://" + Declare.address + ":" + Declare.port
						+ "/command/setu.cgi?envi=1";
				sendGetRequest(myurl);
			}
				break;
			case R.id.liangjian: {
				String myurl = "http://" + Declare.address + ":" + Declare.port
						+ "/command/setu.cgi?brig=0";
				sendGetRequest(myurl);
			}
				break;
			case R.id.liangjia: {
				String myurl = "http://" + Declare.address + ":" + Declare.port
						+ "/command/setu.cgi?brig=2";
				sendGetRequest(myurl);
			}
				break;
			case R.id.s320: {
				// The s320 and s640 commands use the setu.cgi path without the /command prefix
				// used by the other buttons.
				String myurl = "http://" + Declare.address + ":" + Declare.port
						+ "/setu.cgi?zoom=0";
				sendGetRequest(myurl);
			}
				break;
			case R.id.s640: {
				String myurl = "http://" + Declare.address + ":" + Declare.port
						+ "/setu.cgi?zoom=1";
				sendGetRequest(myurl);
			}
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press event ends the process, and held-key repeats are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			System.exit(0);
		}
		// Returning false for every key leaves all events unconsumed, so default key handling
		// still runs.
		return false;
	}// 捕获返回按钮的动作

}
