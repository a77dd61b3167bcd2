/*
 * Robolectric tests that log in through Main exactly as a user would and then drive the Videos it
 * starts against an IpCamera process on local port PORT. That process's output goes to LOG, and
 * tap reads its last line to see which command the camera accepted. picture polls the main looper
 * until Videos shows a bitmap, and pictureThreads counts the live PictureThread objects.
 * Videos.imageView and Videos.textView are static and shared by every test, and earlier Videos
 * stay open, so assertions look only at the latest state or compare against a baseline.
 */
package my.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {
	/**
	 * These must match the arguments given to IpCamera, which answers 401 to any other
	 * credentials.
	 */
	static final String PORT = "8765", USER = "admin", PASSWORD = "secret";
	/**
	 * Takes both stdout and stderr of the camera process, where each accepted command is printed
	 * as one line.
	 */
	static final File LOG = new File("target/camera.log");

	// The camera stand-in, started once for the whole test run: the tests leave their Videos open.
	@BeforeClass
	public static void camera() throws Exception {
		// The property records that the process was started in this JVM, so running this setup
		// again does not launch a second server on the same port.
		if (System.getProperty("camera") == null) {
			System.setProperty("camera", "up");
			Process camera = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/IpCamera.java", PORT, USER, PASSWORD).redirectErrorStream(true)
					.redirectOutput(LOG).start();
			Runtime.getRuntime().addShutdownHook(new Thread(camera::destroy));
		}
		// Tries to connect up to 301 times, 100 ms apart (about 30 s), and rethrows the last
		// IOException once i reaches 300.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(PORT))) {
				return;
			} catch (IOException e) {
				if (i == 300)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	// As a user does: log in on Main, then the Videos that it starts.
	static ActivityController<Videos> open(boolean ceiling) {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.address.setText("127.0.0.1");
		main.port.setText(PORT);
		main.username.setText(USER);
		main.password.setText(PASSWORD);
		main.diaozhuang.setChecked(ceiling);
		main.login.performClick();
		// The Intent that Main fired is reused to build Videos, so Videos is created with exactly
		// what the click produced.
		Intent started = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Videos.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(Videos.class, started).setup();
	}

	// The next picture shown, of the given width (0: any).
	static Bitmap picture(int width) throws InterruptedException {
		// Waits up to about 10 s. idleMainLooper runs the work that background threads posted, so
		// a new bitmap can reach the view. With width 320, earlier 640-wide pictures are skipped
		// until the zoom change shows.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			BitmapDrawable shown = (BitmapDrawable) Videos.imageView.getDrawable();
			if (shown != null && (width == 0 || shown.getBitmap().getWidth() == width))
				return shown.getBitmap();
		}
		throw new AssertionError("no picture " + width + " wide");
	}

	// Taps a button; the tap does not wait for the camera, whose answer shows later as a toast.
	static String tap(Videos videos, int button) throws Exception {
		int toasts = ShadowToast.shownToastCount();
		videos.findViewById(button).performClick();
		// The count must not change during the click itself, which proves the reply is delivered
		// later rather than inside performClick.
		assertEquals(toasts, ShadowToast.shownToastCount());
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == toasts; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// IpCamera prints only the commands it accepts, so a rejected command would leave the
		// previous line here and fail the caller's assertEquals.
		List<String> lines = Files.readAllLines(LOG.toPath());
		return lines.get(lines.size() - 1);
	}

	/**
	 * Counts threads across the whole JVM, including those of Videos left open by other tests.
	 */
	static int pictureThreads() {
		int threads = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof Videos.PictureThread)
				threads++;
		return threads;
	}

	@Test
	public void loginShowsTheCamerasPicture() throws Exception {
		int before = pictureThreads();
		ActivityController<Videos> videos = open(false);
		picture(0);
		assertEquals("连接正常", Videos.textView.getText().toString());

		// closed, Videos stops fetching pictures
		videos.destroy();
		// Waits up to about 10 s for the count to fall back to the baseline.
		for (int i = 0; i < 100 && pictureThreads() > before; i++)
			Thread.sleep(100);
		assertEquals(before, pictureThreads());
	}

	@Test
	public void tapOnPictureTogglesFullScreen() {
		Videos videos = open(false).get();
		videos.findViewById(R.id.imageView1).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, videos.getRequestedOrientation());
		assertEquals(videos.screenHeight, Videos.imageView.getLayoutParams().width);
		assertTrue((videos.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("单击屏幕可退出全屏模式", ShadowToast.getTextOfLatestToast());

		videos.findViewById(R.id.imageView1).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, videos.getRequestedOrientation());
		assertEquals(videos.screenWidth, Videos.imageView.getLayoutParams().width);
		// In portrait the picture keeps a 4:3 shape, for example a width of 480 gives a height of
		// 360.
		assertEquals((int) (videos.screenWidth * 0.75), Videos.imageView.getLayoutParams().height);
		assertEquals(0, videos.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void directionsReachCameraSwappedWhenHungFromCeiling() throws Exception {
		int[] buttons = { R.id.Up, R.id.Down, R.id.Left, R.id.Right, R.id.Stop };
		// Each frame ends in the sum of the five preceding bytes modulo 256, which IpCamera
		// checks, e.g. 01+00+10+00+00 = 0x11.
		String[] frames = { "FF010010000011", "FF010008000009", "FF010002000003", "FF010004000005",
				"FF010000000001" };
		for (boolean ceiling : new boolean[] { false, true }) {
			Videos videos = open(ceiling).get();
			for (int i = 0; i < buttons.length; i++) {
				// hung from the ceiling, Up/Down and Left/Right trade frames
				String frame = frames[ceiling && i < 4 ? i ^ 1 : i];
				assertEquals("/command/setu.cgi?com0=" + frame, tap(videos, buttons[i]));
			}
		}
	}

	@Test
	public void lightSceneBrightnessAndZoomReachCamera() throws Exception {
		Videos videos = open(false).get();
		int[] buttons = { R.id.Dg, R.id.shinei, R.id.shiwai, R.id.liangjia, R.id.liangjian, R.id.s320 };
		String[] commands = { "/command/setu.cgi?com0=FF011010000021", "/command/setu.cgi?envi=0",
				"/command/setu.cgi?envi=1", "/command/setu.cgi?brig=2", "/command/setu.cgi?brig=0",
				"/setu.cgi?zoom=0" };
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(commands[i], tap(videos, buttons[i]));
		}
		// IpCamera draws the height as width * 3 / 4, so zoom=0 gives 320x240 and zoom=1 gives
		// 640x480.
		assertEquals(240, picture(320).getHeight());
		assertEquals("/setu.cgi?zoom=1", tap(videos, R.id.s640));
		assertEquals(480, picture(640).getHeight());
	}
}
