/*
 * Each launcher entry goes through the same fixtures that ScreenTestBase uses: one HTTP server,
 * and one AudioService and one AudioCacheService that every screen binds to. For each entry the
 * activity is built from a copy of the launcher intent and taken through setup(). The services it
 * started are then run, so its rows show the loaded or expanded playlist before they are read and
 * drawn. Each screen is torn down before the next one starts, and the shared services are
 * destroyed only once, after the loop.
 */
package com.ValraDex.SouratAlBaqara;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start command here: `mvn test -Dtest=LaunchScreens`. Starts each screen the manifest
 * lists under MAIN/LAUNCHER as the launcher would, prints its title and track rows, and writes a
 * screenshot to target/screens/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreens {

	@Test
	public void launchEachScreen() throws Exception {
		// startServer also resets the feed to two episodes, so every expandable screen lists the
		// same rows.
		HttpServer server = ScreenTestBase.startServer();
		try {
			AudioService service = ScreenTestBase.bindAudioService();
			AudioCacheService cache = ScreenTestBase.bindCacheService();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
			// Guards against a manifest with no launcher entry, which would make the loop run zero
			// times and pass without checking anything.
			assertFalse(screens.isEmpty());
			File dir = new File("target/screens");
			dir.mkdirs();
			for (ResolveInfo info : screens) {
				String name = info.activityInfo.name;
				// asSubclass throws ClassCastException if a launcher entry is not an Activity.
				Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
				Intent launch = new Intent(main).setClassName(info.activityInfo.packageName, name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
				Activity screen = controller.get();
				// The screen's playlist managers and AudioService commands only run here, so the
				// rows are empty until this call.
				ScreenTestBase.runServices(service);
				List<String> rows = ScreenTestBase.rows(screen);
				System.out.println(cls.getSimpleName() + ": " + screen.getTitle());
				for (String row : rows)
					System.out.println("  " + row);
				assertFalse(name + " shows no tracks", rows.isEmpty());

				View decor = screen.getWindow().getDecorView();
				// The decor view has zero size until it is measured and laid out, and
				// Bitmap.createBitmap throws on a zero width or height.
				ScreenTestBase.layout(screen);
				Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				decor.draw(new Canvas(bitmap));
				File png = new File(dir, cls.getSimpleName() + ".png");
				try (OutputStream out = new FileOutputStream(png)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("  screenshot: " + png.getPath());
				// Destroying this screen first keeps its receivers from hearing the next one;
				// runServices then handles whatever the teardown started.
				controller.pause().stop().destroy();
				ScreenTestBase.runServices(service);
			}
			service.onDestroy();
			cache.onDestroy();
		}
		finally {
			// In the finally block, so port 8089 is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
