/*
 * Loads images from URLs into ImageViews without blocking the calling thread. displayImage first
 * checks a weak in-memory cache of scaled bitmaps. On a miss it records which URL the view now
 * wants and queues a DownloadTask on a 15-thread pool. That task reads the disk-cache file or
 * fetches over HTTP into it, then posts a DisplayTask through the handler. The DisplayTask scales
 * the bitmap, sets it on the view and caches it. Both tasks drop a request whose view has since
 * been bound to another URL.
 */
package app.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	public Integer defaultSize                                                 = 100;

	/**
	 * Last sizes passed to displayImage; ImageRequest copies them when it is built, so each
	 * request keeps the sizes current at submit time.
	 */
	public Integer targetWidth		                                               = 0;
	public Integer targetHeight		                                             = 0;

	FileCache fileCache;
	/**
	 * Maps each view to the URL it should show. Keys are weak, so discarded views drop out. Access
	 * is synchronized on the map because pool threads read it.
	 */
	private WeakHashMap<ImageView, String> viewUrls 	                         = null;
	/**
	 * Scaled bitmaps keyed by URL. Values are WeakReferences, so a hit needs both the entry and a
	 * live referent.
	 */
	private WeakHashMap<String, WeakReference<Bitmap>> bitmapCache             = null;
	ExecutorService executor;
	/**
	 * Created when the loader is built, so it is bound to the constructing thread's Looper;
	 * DisplayTask runs there and touches the view on that thread.
	 */
	Handler handler                                                            = new Handler();
	private WordSearchBaseActivity app                                         = null;

	private class ImageRequest {
		public String url = null;
		public ImageView view = null;
		public Integer width = 0;
		public Integer height = 0;

		public ImageRequest(String url, ImageView view) {
			this.url = url;
			this.view = view;
			this.width = targetWidth;
			this.height = targetHeight;
		}
	}

	public ImageLoader(WordSearchBaseActivity app) {
		this.app = app;
		fileCache = new FileCache(app);
		executor = Executors.newFixedThreadPool(15);
		viewUrls = new WeakHashMap<ImageView, String>();
		bitmapCache = new WeakHashMap<String, WeakReference<Bitmap>>();
	}

	private void submitRequest(String url, ImageView view) {
		ImageRequest request = new ImageRequest(url, view);
		executor.submit(new DownloadTask(request));
	}

	class DisplayTask implements Runnable {
		Bitmap bitmap;
		ImageRequest request;

		public DisplayTask(Bitmap bitmap, ImageRequest request) {
			this.bitmap = bitmap;
			this.request = request;
		}

		public void run() {
			try {
				// Checked again because the view may have been rebound while the download ran.
				if (isStale(request)) return;
				if (bitmap != null) {
					try {
						showBitmap(bitmap, request);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) { }
		}

	}

	class DownloadTask implements Runnable {
		ImageRequest request;

		DownloadTask(ImageRequest request) {
			this.request = request;
		}

		public void run() {
			try {
				if (isStale(request)) return;
				// May be null when both the disk cache and the network fail; DisplayTask then does
				// nothing.
				Bitmap bmp = downloadBitmap(request.url);
				DisplayTask task = new DisplayTask(bmp, request);
				handler.post(task);
			} catch (Exception e) { }
		}
	}

	public Bitmap decodeFile(File f){
		try {
			FileInputStream stream2=new FileInputStream(f);
			Bitmap bitmap=BitmapFactory.decodeStream(stream2);
			stream2.close();
			return bitmap;
		} catch (Exception e) { e.printStackTrace(); }
		return null;
	}

	public void displayImage(Context ctx, String url, ImageView imageView, Integer width, Integer height) {
		this.targetWidth = width;
		this.targetHeight = height;
		// A hit sets the bitmap at once on the calling thread and queues no task.
		if (bitmapCache.get(url) != null && bitmapCache.get(url).get() != null) {
			imageView.setImageBitmap(bitmapCache.get(url).get());
		} else {
			// The binding is recorded before the task is queued, so isStale sees it when the task
			// starts.
			synchronized (viewUrls) { viewUrls.put(imageView, url); }
			submitRequest(url, imageView);
		}
	}

	public Bitmap downloadBitmap(String url) {
		// Disk cache first. A file that exists but fails to decode falls through to a new
		// download, which overwrites it.
		File file = fileCache.getFile(url);
		if (file != null && file.isFile()) {
			Bitmap bitmap = decodeFile(file);
			if (bitmap != null) return bitmap;
		}
		try {
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			// The response body goes into the cache file and is decoded from there. Any failure,
			// such as a timeout, an HTTP error or a write error, is swallowed and yields null.
			OutputStream os = new FileOutputStream(file);
			StreamUtils.copyStream(is, os);
			os.close();
			conn.disconnect();
			return decodeFile(file);
		} catch (Exception ex) {
		}
		return null;
	}

	// True when the view has since been bound to another URL (or to none)
	boolean isStale(ImageRequest request) {
		String tag;
		synchronized (viewUrls) { tag = viewUrls.get(request.view); }
		if (tag == null || !tag.equals(request.url)) {
			return true;
		} else {
			return false;
		}
	}

	public void showBitmap(Bitmap bitmap, ImageRequest request) {
		ImageView imageView = request.view;
		Bitmap bitmap1 ;
		// Wide images get their width set to app.scaleWidth(request.width) and their height kept
		// in ratio. Others get their height set to app.scaleWidth(request.height). For example, a
		// 400×200 bitmap with scaleWidth returning 100 becomes 100×round(100/400·200)=100×50.
		if (bitmap.getWidth() > bitmap.getHeight()) {
			float bHeight = (float) Math.round(((float) app.scaleWidth(request.width) / (float) bitmap.getWidth()) * (float) bitmap.getHeight());
			bitmap1 = Bitmap.createScaledBitmap(bitmap, app.scaleWidth(request.width), (int) bHeight, true);
		} else {
			float bWidth = (float) Math.round(((float) app.scaleWidth(request.height) / (float) bitmap.getHeight()) * (float) bitmap.getWidth());
			bitmap1 = Bitmap.createScaledBitmap(bitmap, (int) bWidth, app.scaleWidth(request.height), true);
		}
		imageView.setImageBitmap(bitmap1);
		// Only the scaled copy is cached, so later hits for this URL return this size whatever
		// sizes the caller passes.
		bitmapCache.put(request.url, new WeakReference<Bitmap>(bitmap1));
	}

}
