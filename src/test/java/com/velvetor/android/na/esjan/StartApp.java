/*
 * Boots the app in a Robolectric runtime with native graphics and dumps its launcher screen twice:
 * as text lines on standard output and as a picture drawn from the window's decor view.
 */
package com.velvetor.android.na.esjan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvetor.stub.ContactsStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the application and the launcher activity from the manifest,
 * then prints the texts on its screen and writes target/start.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Registered before the launcher is built, so contact queries made while it sets up find a
		// provider.
		Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launch intent, so the run follows whichever activity
		// the manifest names.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		// Runs work still posted to the main looper, so the screen is read in its settled state.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Application: " + app.getClass().getName() + ", launcher: " + launcher.getName());
		System.out.println("Title: " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		printTexts(root);

		// visible() has laid out the decor view, so its size is real; a zero width or height would
		// make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory; the target folder must already
		// exist, since FileOutputStream does not create folders.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth first in child order, skipping a hidden view together with all its
	 * children. A TextView with text prints its text; any other view, an empty TextView included,
	 * prints its content description if it has one.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("Button: " + view.getContentDescription());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
