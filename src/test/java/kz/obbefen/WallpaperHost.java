/*
 * Hosts MoviesService without a device, both for tests and for a manual run. ShadowEngine answers
 * isPreview and getSurfaceHolder from its own fields, surface builds a SurfaceHolder whose canvas
 * draws into a Bitmap, and attach wires both into a fresh engine. The run test lists the declared
 * wallpapers and sends a boot broadcast. It then saves each posted frame as a PNG until the
 * expected number of frames has arrived.
 */
package kz.obbefen;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** The start: plays the system's part under Robolectric (picker, boot, an engine on a surface). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperHost.ShadowEngine.class)
public class WallpaperHost {

	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine {
		boolean preview;
		SurfaceHolder holder;

		@Implementation
		protected boolean isPreview() {
			return preview;
		}

		@Implementation
		protected SurfaceHolder getSurfaceHolder() {
			return holder;
		}
	}

	/** A surface on the bitmap (no canvas if null); onPost runs for each posted frame. */
	static SurfaceHolder surface(Bitmap bitmap, Runnable onPost) {
		// lockCanvas returns a new Canvas on the bitmap and unlockCanvasAndPost runs onPost. Every
		// other call returns null, and so does lockCanvas when there is no bitmap.
		return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					if (method.getName().equals("lockCanvas") && bitmap != null) {
						return new Canvas(bitmap);
					} else if (method.getName().equals("unlockCanvasAndPost")) {
						onPost.run();
					}
					return null;
				});
	}

	/** Starts the service and creates its engine on a surface of the bitmap. */
	static WallpaperService.Engine attach(Bitmap bitmap, boolean preview, Runnable onPost) {
		// setupService creates the service and runs its onCreate before the engine is made.
		WallpaperService.Engine engine = Robolectric.setupService(MoviesService.class).onCreateEngine();
		ShadowEngine shadow = Shadow.extract(engine);
		// Both fields are set before engine.onCreate, so the engine sees the preview flag and the
		// holder from its first callback.
		shadow.preview = preview;
		shadow.holder = surface(bitmap, onPost);
		engine.onCreate(shadow.holder);
		// Reports the bitmap's size as the surface size, so bitmap must not be null here even
		// though surface accepts null.
		engine.onSurfaceChanged(shadow.holder, PixelFormat.RGBA_8888, bitmap.getWidth(), bitmap.getHeight());
		return engine;
	}

	@Test
	public void run() throws Exception {
		// Sends Robolectric's log output, including the ad section lines, to standard output.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		for (ResolveInfo service : pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE),
				PackageManager.GET_META_DATA)) {
			WallpaperInfo info = new WallpaperInfo(context, service);
			System.out.println("Wallpaper " + info.loadLabel(pm) + ": " + info.getServiceName());
		}
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the main looper until it is idle, so receivers handle the broadcast before the
		// engine is attached.
		ShadowLooper.idleMainLooper();

		// The size comes from the wallpaper.size property as WIDTHxHEIGHT; the default "480x800"
		// gives width 480 and height 800.
		String[] size = System.getProperty("wallpaper.size", "480x800").split("x");
		int ticks = Integer.getInteger("wallpaper.ticks", 2);
		Bitmap bitmap = Bitmap.createBitmap(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
				Bitmap.Config.ARGB_8888);
		// Counts one frame for the first draw plus one per tick, so the default of 2 ticks waits
		// for three frames.
		CountDownLatch frames = new CountDownLatch(ticks + 1);
		WallpaperService.Engine engine = attach(bitmap, false, () -> {
			// The count is read before countDown, so with 2 ticks the files are frame-0, frame-1
			// and frame-2. The target directory must already exist, or the IO error is rethrown
			// unchecked.
			File file = new File("target/frame-" + (ticks + 1 - frames.getCount()) + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			System.out.printf("Frame %s, centre #%08x%n", file,
					bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
			frames.countDown();
		});
		engine.onVisibilityChanged(true);
		// Allows 15 s for the first frame and 20 s for each tick, which is 55 s with the default
		// ticks.
		assertTrue(frames.await(15 + 20L * ticks, TimeUnit.SECONDS));
	}
}
