/*
 * Runs a live wallpaper whose engine shows drawables named t0 to t10 as a timed slideshow.
 * onCreate loads two ad notifications, fills the name list and starts a timer that draws the next
 * image 5 seconds later and then every 20 seconds. onVisibilityChanged paints a fixed background
 * whenever the wallpaper becomes visible. Both paths lock the surface into the shared canvas field
 * and draw scaled to the size saved by onSurfaceChanged, then post it. They hold the engine's lock
 * so they don't interleave, and onDestroy cancels the timer.
 */
package kz.obbefen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.pad.android.xappad.AdController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MoviesService extends WallpaperService {

	@Override
	public WallpaperService.Engine onCreateEngine() {

		return new BatmanEngine();
	}

	class BatmanEngine extends Engine {

		private SurfaceHolder holder;
		private Canvas canvas;
		private int height;
		private int width;
		private Bitmap mBackground, logo;

		private String uri;
		private AdController mController, myController;

		/**
		 * Names looked up as drawable resources at runtime; filled once in onCreate.
		 */
		private List<String> logopathList = new ArrayList<String>();
		public boolean isSlideShowRunning;
		private Timer mTimer;
		private int count;
		private TimerTask mTimerTask;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			setTouchEventsEnabled(true);

			myController = new AdController(getApplicationContext(), "YOUR_AD_SECTION_ID_2");

			myController.loadNotification();

			mController = new AdController(getApplicationContext(), "YOUR_AD_SECTION_ID_1");
			mController.loadNotification();

			if (logopathList == null

			|| logopathList.size() == 0) {

				// Eleven names, t0 through t10, so indexes 0 to 10 are valid for count.
				for (int i = 0; i < 11; i++) {

					uri = "t" + i;

					logopathList.add(uri);

				}

			}

			isSlideShowRunning = true;

			count = 0;

			mTimer = new Timer();

			// cycles through the drawables t0..t10, one image per tick
			mTimerTask = new TimerTask() {

				public void run() {
					synchronized (BatmanEngine.this) {

						// From 0 the first tick shows t1, and the tenth tick shows t10; on the
						// eleventh, count is 10, so the else branch resets it to 0 and shows t0.
						if (count < 10) {

							count++;

							final int resid = getResources().getIdentifier(
									logopathList.get(count), "drawable",
									getPackageName());

							Drawable draw = getResources().getDrawable(resid);
							Bitmap logo = ((BitmapDrawable) draw).getBitmap();

							holder = getSurfaceHolder();
							// lockCanvas can return null when no surface is ready; drawMainLogo
							// then draws nothing and the check below skips posting.
							canvas = holder.lockCanvas();

							drawMainLogo(logo);

							if (canvas != null) {
								holder.unlockCanvasAndPost(canvas);

							} else {
								System.out.println("Canvas null");
							}

						} else {
							count = 0;

							final int resid = getResources().getIdentifier(
									logopathList.get(count), "drawable",
									getPackageName());

							Drawable draw = getResources().getDrawable(resid);
							Bitmap logo = ((BitmapDrawable) draw).getBitmap();

							holder = getSurfaceHolder();
							canvas = holder.lockCanvas();

							drawMainLogo(logo);

							if (canvas != null) {
								holder.unlockCanvasAndPost(canvas);

							} else {
								System.out.println("Canvas null");
							}

						}

					}
				}

			};

			// Runs on the timer's own thread, which is why run synchronizes on the engine.
			mTimer.schedule(mTimerTask, 5000, 20000);

		}

		@Override
		public synchronized void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);

			// Both branches repaint the same background; nothing is drawn when the wallpaper is
			// hidden.
			if (visible && isPreview()) {
				holder = getSurfaceHolder();
				canvas = holder.lockCanvas();
				drawBackground();
				if (canvas != null) {

					holder.unlockCanvasAndPost(canvas);
				} else {
					System.out.println("Canvas null");
				}
				
			} else if (visible && !isPreview()) {
				holder = getSurfaceHolder();
				canvas = holder.lockCanvas();
				drawBackground();
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				} else {
					System.out.println("Canvas null");
				}
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {

			// Kept for the destination rectangle used by both draw methods.
			this.width = width;
			this.height = height;

			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onDestroy() {

			// Stops further ticks from locking the surface after the engine is gone.
			mTimer.cancel();
			super.onDestroy();
		}

		private synchronized void drawBackground() {
			try {

				if (canvas != null) {
					// Decoded once and reused on later visibility changes.
					if (mBackground == null) {
						mBackground = BitmapFactory.decodeResource(
								getResources(), R.drawable.t1);
					}

					// A null source rectangle takes the whole bitmap, stretched to the surface
					// size without keeping its aspect ratio.
					canvas.drawBitmap(mBackground, null, new RectF(0, 0, width,
							height), null);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private synchronized void drawMainLogo(Bitmap logo) {

			try {
				if (canvas != null) {
					if (logo != null) {
						canvas.drawBitmap(logo, null, new RectF(0, 0,

						width, height), null);

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
