/*
 * Plays the fireworks raw resource as a looping animation sized to the full screen width and half
 * the screen height. The constructors decode the whole resource into a Movie through readStream.
 * onDraw picks the frame from the time since the first draw, scales it to the measured size and
 * invalidates itself, so drawing repeats frame after frame. If decoding fails, movie stays null
 * and the view draws nothing.
 */
package com.garnera.part;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

public class GIFView extends View {

	private InputStream movieStream;
	private Movie movie;
	private int movieWidth, movieHeight;
	private long movieDuration;
	private long playStartTime;
	WordSearchBaseActivity gameHelper = new WordSearchBaseActivity();

	public GIFView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		initMovie(paramContext);

		// Hardware acceleration is turned off for this view, so the Movie draws onto a software
		// canvas.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	}

	public GIFView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
		initMovie(paramContext);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	}

	private void initMovie(Context paramContext) {
		try {
			setFocusable(true);

			new Random().nextInt(3);

			this.movieStream = paramContext.getResources().openRawResource(R.drawable.fireworks);

			byte[] arrayOfByte = readStream(this.movieStream);
			this.movie = Movie.decodeByteArray(arrayOfByte, 0, arrayOfByte.length);
			this.movieWidth = this.movie.width();
			this.movieHeight = this.movie.height();
			this.movieDuration = this.movie.duration();

		} catch (Exception e) {
		}
	}

	/**
	 * Copies the stream in 1 KB chunks until read returns -1; if reading throws, it returns the
	 * bytes copied up to that point.
	 */
	private static byte[] readStream(InputStream paramInputStream) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
		int i = 0;
		byte[] arrayOfByte1 = new byte[1024];
		try {
			while ((i = paramInputStream.read(arrayOfByte1)) >= 0) {
				byteArrayOutputStream.write(arrayOfByte1, 0, i);
			}

		} catch (Exception e) {

		}
		byte[] arrayOfByte2 = byteArrayOutputStream.toByteArray();
		return arrayOfByte2;
	}

	public long getMovieDuration() {
		return this.movieDuration;
	}

	public int getMovieHeight() {
		return this.movieHeight;
	}

	public int getMovieWidth() {
		return this.movieWidth;
	}

	@Override
	protected void onDraw(Canvas paramCanvas) {
		long l = SystemClock.uptimeMillis();
		// The first draw fixes the start time, so playback begins at frame time 0 when the view
		// first appears.
		if (this.playStartTime == 0L) {
			this.playStartTime = l;
		}
		if (this.movie != null) {
			int i = this.movie.duration();
			int j = i;
			// A duration of 0 falls back to a 1000 ms cycle, which also keeps the modulo from
			// dividing by zero. For example, 2,500 ms after the start with a 1,000 ms cycle, frame
			// time 500 is shown.
			if (i == 0) {
				j = 1000;
			}
			int k = (int) ((l - this.playStartTime) % j);
			this.movie.setTime(k);
			// Stretch the movie over the full width and half of the screen height
			paramCanvas
					.scale(AppConfig.screenWidth / (this.movieWidth * 1.0f), AppConfig.screenHeight / 2 / (this.movieHeight * 1.0f));
			// For a 1080 px wide screen and a 360 px wide movie, the horizontal scale is 3.0.
			this.movie.draw(paramCanvas, 0, 0);

			// Invalidating from onDraw schedules the next frame, so the animation keeps running
			// for as long as the view is drawn.
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int paramInt1, int paramInt2) {
		// The measure specs are ignored, and the size always follows AppConfig's screen size.
		setMeasuredDimension(AppConfig.screenWidth, AppConfig.screenHeight / 2);
	}

}
