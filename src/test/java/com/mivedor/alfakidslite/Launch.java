/*
 * Starts the launcher activity the way the system finds it, from the package's launch intent, and
 * brings it up through Robolectric; the activity tests use it to start each run, and launch
 * renders the window into an ARGB bitmap saved as a PNG.
 */
package com.mivedor.alfakidslite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a phone's launcher does and writes its window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Starts the package's launcher activity, found through the package manager. */
	@SuppressWarnings("unchecked")
	static ActivityController<AlfakidsActivity> start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The manifest must declare a launcher activity; with none, this returns null and the next
		// line fails.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<AlfakidsActivity> activity = (Class<AlfakidsActivity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup();
	}

	@Test
	public void launch() throws Exception {
		View window = start().get().getWindow().getDecorView();
		// The bitmap size comes from the laid-out decor view, so setup must already have run.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// The target directory must already exist; PNG is lossless, so the quality of 100 has no
		// effect.
		try (FileOutputStream out = new FileOutputStream(new File("target", "screenshot.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
