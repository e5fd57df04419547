/*
 * Loads an image from a file path or content URI off the UI thread, scales it against the drawable
 * currently in an ImageView, and shows it there. onPreExecute records that drawable's intrinsic
 * size, doInBackground decodes and scales with it, and onPostExecute sets the result unless
 * cancelled.
 */
package com.velvirix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class AsyncSetImage extends AsyncTask<String, Void, Bitmap> {

	private WeakReference<Context> wrContext;
	private WeakReference<ImageView> wrImageView;
	private int orgWidth;
	private int orgHeight;
	
	public AsyncSetImage(Context context, ImageView imageView) {
		wrContext = new WeakReference<Context>(context);
		wrImageView = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Context context = wrContext.get();
		if (params.length > 0 && !TextUtils.isEmpty(params[0]) && context != null && !isCancelled()) {
			String path = params[0];
			try {
				InputStream is;
				
				// A leading slash means a filesystem path; anything else is opened as a URI
				// through the content resolver.
				if (path.startsWith("/")) {
					is = new FileInputStream(params[0]);
				} else {
					is = context.getContentResolver()
							.openInputStream(Uri.parse(params[0]));
				}
				
				Bitmap bm = BitmapFactory.decodeStream(is);
				is.close();
				
				float scale;
				float widthScale = (float) bm.getWidth() / orgWidth;
				float heightScale = (float) bm.getHeight() / orgHeight;
				
				// Dividing by the smaller ratio makes one side match the recorded size and the
				// other at least as large: a 400x300 bitmap against 200x100 gives ratios 2 and 3,
				// so scale 2 yields 200x150.
				if (widthScale < heightScale) {
					scale = widthScale;
				} else {
					scale = heightScale;
				}
				
				return Bitmap.createScaledBitmap(
						bm, 
						Math.round(bm.getWidth() / scale), 
						Math.round(bm.getHeight() / scale),
						false);
			} catch (Exception e) {
			}
		}
		// Also reached when any exception is swallowed above.
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		
		if (result != null && !isCancelled()) {
			ImageView imageView = wrImageView.get();
			if (imageView != null) {
				imageView.setImageBitmap(result);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		ImageView imageView = wrImageView.get();
		if (imageView != null) {

			// remember the current drawable's size to scale the new bitmap against
			orgWidth = imageView.getDrawable().getIntrinsicWidth();
			orgHeight = imageView.getDrawable().getIntrinsicHeight();
		}
	}
	
	
	
}
