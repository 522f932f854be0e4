/*
 * Runs AndroidV2 under Robolectric off-device: main passes the run length and PNG path as system
 * properties and runs Host through JUnitCore; Host makes the activity visible, pumps the main
 * looper until time is up, then draws the decor view into a bitmap saved as PNG.
 */
package com.RendaLor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts AndroidV2 in its host, Robolectric: create, start and resume, then keeps the main
 * looper running for the given seconds and writes a PNG of the window.
 * Arguments: seconds png-file.
 */
public class Launcher {
	public static void main(String[] args) {
		// Host takes no arguments, so the values travel as properties; the defaults are 5 seconds
		// and androidv2.png.
		System.setProperty("launcher.seconds", args.length > 0 ? args[0] : "5");
		System.setProperty("launcher.png", args.length > 1 ? args[1] : "androidv2.png");
		Result r = JUnitCore.runClasses(Host.class);
		r.getFailures().forEach(f -> System.err.println(f.getTrace()));
		// Exit status is 0 only when Host passed.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void run() throws Exception {
			AndroidV2 activity = Robolectric.buildActivity(AndroidV2.class).create().start().resume().visible().get();
			long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("launcher.seconds"));
			while (System.currentTimeMillis() < end) {
				// idleFor runs looper work falling due on a clock moved 20 ms ahead; the real
				// sleep lets other threads progress.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				Thread.sleep(20);
			}
			View root = activity.getWindow().getDecorView();
			Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bm));
			try (FileOutputStream out = new FileOutputStream(System.getProperty("launcher.png"))) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
