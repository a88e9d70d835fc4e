/*
 * Checks the live wallpaper end to end under Robolectric by driving MoviesService's engine through
 * WallpaperHost onto small bitmaps and reading their pixels. Each of the eleven drawables in T is
 * known only by its top-left colour, so assertShows compares points on the surface with that
 * colour to tell which frame was drawn. The tests cover discovery through the package manager,
 * drawing on visibility changes, the timed slideshow order, and which ad sections are logged when
 * the engine starts and after a boot broadcast.
 */
package kz.obbefen;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperHost.ShadowEngine.class)
public class MoviesServiceTest {

	/**
	 * Index i holds drawable ti, and assertions name frames by this index; the slideshow test
	 * expects tick i to show index i % 11.
	 */
	private static final int[] T = { R.drawable.t0, R.drawable.t1, R.drawable.t2, R.drawable.t3,
			R.drawable.t4, R.drawable.t5, R.drawable.t6, R.drawable.t7, R.drawable.t8, R.drawable.t9,
			R.drawable.t10 };

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Only pixel (0,0) of the decoded resource is read, so assertShows passes only where the drawn
	 * image has that colour at every point it checks.
	 */
	private int colourOf(int index) {
		return BitmapFactory.decodeResource(context.getResources(), T[index]).getPixel(0, 0);
	}

	private void assertShows(int index, Bitmap surface) {
		int colour = colourOf(index), w = surface.getWidth() - 1, h = surface.getHeight() - 1;
		// Checks the four corners and the centre. On the 30x50 surface these are (0,0), (29,0),
		// (0,49), (29,49) and (14,24), so the image must cover the whole surface.
		for (int[] p : new int[][] { { 0, 0 }, { w, 0 }, { 0, h }, { w, h }, { w / 2, h / 2 } }) {
			assertEquals("t" + index, colour, surface.getPixel(p[0], p[1]));
		}
	}

	private static Bitmap newSurface() {
		return Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void pickerFindsTheWallpaperWithItsLabelAndThumbnail() throws Exception {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> found = pm.queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one wallpaper service must be declared with its meta-data, or WallpaperInfo has
		// nothing to parse.
		assertEquals(1, found.size());
		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(MoviesService.class.getName(), info.getServiceName());
		assertEquals(context.getString(R.string.app_name), info.loadLabel(pm).toString());
		assertNotNull(info.loadThumbnail(pm));
	}

	@Test
	public void visibleDrawsT1OverTheWholeSurfaceHiddenOrWithoutCanvasNothing() {
		// Runs once as preview and once not, so drawing must not depend on isPreview.
		for (boolean preview : new boolean[] { true, false }) {
			Bitmap surface = newSurface();
			WallpaperService.Engine engine = WallpaperHost.attach(surface, preview, () -> {});
			engine.onVisibilityChanged(true);
			assertShows(1, surface);
			// Clearing the surface to 0 first means any pixel drawn after hiding would show as
			// non-zero.
			surface.eraseColor(0);
			engine.onVisibilityChanged(false);
			assertEquals(0, surface.getPixel(15, 25));
		}
		WallpaperService.Engine engine = WallpaperHost.attach(newSurface(), false, () -> {});
		WallpaperHost.ShadowEngine shadow = Shadow.extract(engine);
		// Swapping the holder after attach makes lockCanvas return null. The engine must then skip
		// posting, or onPost fails the test.
		shadow.holder = WallpaperHost.surface(null, () -> fail("posted without a canvas"));
		engine.onVisibilityChanged(true);
	}

	@Test
	public void slideshowShowsT1After5SecondsThenT2ToT10T0AndRoundAgain() throws Exception {
		// All eleven colours must differ, or assertShows could not tell the frames apart.
		assertEquals(T.length,
				IntStream.range(0, T.length).map(this::colourOf).distinct().count());

		Bitmap surface = newSurface();
		Semaphore posted = new Semaphore(0), destroyed = new Semaphore(0);
		// This engine is destroyed at once, and any frame it still posts releases a permit on
		// destroyed. The final assertion requires that none was posted.
		WallpaperHost.attach(newSurface(), false, destroyed::release).onDestroy();
		long start = System.nanoTime();
		WallpaperService.Engine engine = WallpaperHost.attach(surface, false, posted::release);
		// The first frame must arrive within 15 s but no earlier than about 5 s; the 4900 ms bound
		// leaves 100 ms for clock slack.
		assertTrue(posted.tryAcquire(15, TimeUnit.SECONDS));
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(4900));
		assertShows(1, surface);

		// getDeclaredField searches only the engine's own class, so the field must be declared
		// there under this name. Running the task directly draws the next frame without waiting
		// for the timer.
		Field field = engine.getClass().getDeclaredField("mTimerTask");
		field.setAccessible(true);
		TimerTask tick = (TimerTask) field.get(engine);
		// i = 2..10 expects t2..t10, then 11 % 11 = 0 expects t0 and 12 % 11 = 1 expects t1, so
		// the loop covers one full round back to the first frame.
		for (int i = 2; i <= 12; i++) {
			tick.run();
			assertShows(i % 11, surface);
		}
		assertEquals("destroyed engine drew", 0, destroyed.availablePermits());
	}

	@Test
	public void engineRequestsAdSections2And1AndBootSections1And2() {
		WallpaperHost.attach(newSurface(), false, () -> {});
		// Attaching logs section 2 and then 1. The boot broadcast, delivered once the main looper
		// idles, appends 1 and then 2.
		assertEquals("21", adSections());
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals("2112", adSections());
	}

	/**
	 * Joins the messages of every AdController log entry with the prefix removed, so sections 2
	 * then 1 read as "21".
	 */
	private static String adSections() {
		return ShadowLog.getLogsForTag("AdController").stream()
				.map(log -> log.msg.replace("loadNotification YOUR_AD_SECTION_ID_", ""))
				.collect(Collectors.joining());
	}
}
