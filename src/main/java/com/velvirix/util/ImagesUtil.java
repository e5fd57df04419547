/*
 * Decodes, scales and decorates book cover bitmaps, rebuilds missing cover files from the books
 * themselves, and loads size-limited images into ImageViews. Icons are made by getIconFromStream,
 * which decodes and hands off to getIconFromBitmap, which scales and then calls getDropShadow
 * before centering the result in a square. setImageFromFile uses calculateInSampleSize and
 * getPixels to size the view and subsample the decoded image. restoreImages writes covers through
 * the FB2 parser or epublib and clears the stored image URL through ItemsOpenHelper when nothing
 * is written. Every member is static and no state is shared between calls.
 */
package com.velvirix.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

import com.crashlytics.android.Crashlytics;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.parsers.getDataXmlToDb;
import com.velvirix.store.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public abstract class ImagesUtil {
	/**
	 * Gives the subsampling factor from a bounds-only decode: 1 when the image fits both requested
	 * sizes, otherwise the shorter source side divided by its requested size, rounded. For
	 * 1200x800 into 300x400, width is larger, so the factor is round(800/400) = 2; a result of 0
	 * is treated by BitmapFactory like 1.
	 */
	private static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * Converts dp to pixels for this device's density, truncating the fraction; at density 2.0, 8
	 * dp gives 16.
	 */
	private static int getPixels(Context ctx, int dp) {
		Resources r = ctx.getResources();
		return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
				dp, r.getDisplayMetrics());
	}

	/**
	 * Returns null when the bytes do not decode to a bitmap. It also returns null when decoding
	 * runs out of memory; that error goes to Crashlytics.logException instead of propagating.
	 */
	public static Bitmap getBitmapFromBinar(String encodedImage) {
		Bitmap bmp = null;
		try {
			byte[] bmdata = Base64.decode(encodedImage, Base64.DEFAULT);
			bmp = BitmapFactory.decodeByteArray(bmdata, 0, bmdata.length);
		} catch (OutOfMemoryError e){
			Crashlytics.logException(e);
		}
		return bmp; 
	}

	/**
	 * Returns a bitmap the size of original whose right and bottom shadowWidth-pixel bands hold a
	 * light-gray-to-transparent gradient, with original squeezed unfiltered into the rest; for
	 * 100x150 and shadowWidth 5 the content area is 95x145.
	 */
	public static Bitmap getDropShadow(Bitmap original, int shadowWidth){
		if (original == null) {
			return null;
		}
		final int bitmapWidth = original.getWidth();
		final int bitmapHeight = original.getHeight();
		final int contentWidth = bitmapWidth-shadowWidth;
		final int contentHeight = bitmapHeight-shadowWidth;
		
		final Bitmap shadowedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		final Bitmap iconBitmap = Bitmap.createScaledBitmap(original, contentWidth, contentHeight, false);
		
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Canvas c = new Canvas(shadowedBitmap);

		int gray=Color.LTGRAY, white=Color.TRANSPARENT;
		final Shader gradientshader = new LinearGradient(
				contentWidth, 0, bitmapWidth, 0, gray, white, Shader.TileMode.CLAMP);
		paint.setShader(gradientshader);
		// The right band stops at contentHeight and the bottom band at contentWidth, so the
		// bottom-right corner square stays transparent.
		c.drawRect(contentWidth, 0, bitmapWidth, contentHeight, paint);

		final Shader gradientshaderbottom = new LinearGradient(0, contentHeight, 0, bitmapHeight, gray, white, Shader.TileMode.CLAMP);
		paint.setShader(gradientshaderbottom);
		c.drawRect(0, contentHeight, contentWidth, bitmapHeight, paint);

		c.drawBitmap(iconBitmap, 0, 0, null);
		
		return shadowedBitmap;
	}
	
	/**
	 * Scales original by k so its longer side equals iconSize, adds a 5-pixel shadow, and draws it
	 * top-aligned and horizontally centered in a transparent square; for 300x600 and iconSize 120,
	 * k is 0.2, the copy is 60x120 and sits at x = 30.
	 */
	public static Bitmap getIconFromBitmap(Bitmap original, int iconSize){
		float k = iconSize * 1f / 
		        	(original.getHeight()>original.getWidth()?original.getHeight():original.getWidth());
		final Bitmap shadowedBitmap = getDropShadow(Bitmap.createScaledBitmap(original,
				Math.round(original.getWidth()*k*1), 
				Math.round(original.getHeight()*k*1), 
				false), 5);
		
		final Bitmap iconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(iconBitmap);
		c.drawBitmap(shadowedBitmap, (iconSize - shadowedBitmap.getWidth())/2, 0 , null);
		return iconBitmap;
	}
	
	public static Bitmap getIconFromStream(InputStream is, int iconSize){
		// An undecodable stream yields a null bitmap, which getIconFromBitmap cannot take, so it
		// gives no icon.
		Bitmap bmp = BitmapFactory.decodeStream(is);
		return bmp == null ? null : getIconFromBitmap(bmp, iconSize);
	}
	
	/**
	 * Writes b, stretched to 100x150 whatever its aspect ratio, as a PNG at path/name after
	 * creating missing directories; errors are printed, not thrown.
	 */
	public static void getNameFileSave(String path, String name, Bitmap b){
    	File dir = new File(path);
    	if (!dir.exists()) {
    		dir.mkdirs();
		}
        OutputStream os;
		try {
			os = new FileOutputStream(path+"/"+name);
			Bitmap b1 = Bitmap.createScaledBitmap(b, 100, 150, true);
			b1.compress(Bitmap.CompressFormat.PNG, 90, os);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * For each item that has a picture whose image file no longer exists, re-extracts the cover
	 * from the book into that file; a reference starting with "/" is a plain path, anything else
	 * is parsed as a URI. Failures for one item are swallowed so the rest are still processed.
	 */
	public static void restoreImages(Item[] items, Context ctx) {
		String imgFileName;
		boolean restored;
		ItemsOpenHelper helper = new ItemsOpenHelper(ctx);
		for (Item item : items) {
			if (item.haveAPicture()){
				imgFileName = item.getImageStrUri();
				if(android.text.TextUtils.isEmpty(imgFileName)) continue;
				File imgFile = imgFileName.startsWith("/")
						?new File(imgFileName)
						:new File(Uri.parse(imgFileName).getPath());
				if( !imgFile.exists() ) try {
					restored = false;
					final InputStream  bookIS = item.getInputStream(ctx);
					int fileType = item.getBookType();
					// type 7 is gzip-packed fb2, type 1 plain fb2
					if (fileType == 7 || fileType == 1) {
						InputStream wis = fileType == 7
											?new GZIPInputStream(bookIS)
											:bookIS;
						try {
							Item throwaway = new Item();
							FileOutputStream cover = new FileOutputStream(imgFile);
							getDataXmlToDb.getFB2InfoItem(throwaway, wis, 
									cover, item.getEncoding());
							cover.close();
							// Opening the stream has created the file, so only written bytes count.
							restored = imgFile.length() > 0;
						} catch (Exception e) {
						}
					} else if (fileType == 4) {
						EpubReader epub = new EpubReader();
						try {
							Book book = epub.readEpub(bookIS, item.getEncoding());
							InputStream coverIS = book.getCoverImage().getInputStream();
							FileOutputStream cover = new FileOutputStream(imgFile);
							org.apache.commons.io.IOUtils.copy(coverIS, cover);
							cover.close();
							restored = imgFile.length() > 0;
						} catch (Exception e) {
						}
					}
					bookIS.close();
					// The item keeps no cover URL unless extraction wrote to the file. An exception
					// thrown before this point, such as failing to open the book, skips this
					// cleanup.
					if( !restored ) {
						helper.clearImgUrl(item.getId());
						item.setImage_url("");
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sizes iv to 1/partOfScreen of the display height, with the width following the current
	 * drawable's aspect ratio, then loads the named image subsampled to fit that box.
	 */
	public static void setImageFromFile(Context ctx, ImageView iv, String uriFileName, double partOfScreen){
		Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int pictHeight = (int)(display.getHeight() / partOfScreen);
		// iv must already hold a drawable. The product is divided as integers before Math.floor:
		// for a 1280-pixel display, partOfScreen 4 and a 200x300 drawable, pictHeight is 320 and
		// pictWidth 64000/300 = 213.
		int pictWidth =(int)Math.floor(iv.getDrawable().getIntrinsicWidth() * pictHeight/iv.getDrawable().getIntrinsicHeight());
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(pictWidth, pictHeight);
		int margin = getPixels(ctx, 8);
		int topMargin = getPixels(ctx, 2);
		int minMargin = getPixels(ctx, 4);
		int botMargin = getPixels(ctx, 0);
		llp.setMargins(margin, topMargin, minMargin, botMargin); 
		iv.setLayoutParams(llp);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The layout is applied even when no file is named; an empty name likewise loads nothing.
		if( uriFileName == null ) return;
		InputStream is = null;
		InputStream is1;
		try {
			if (uriFileName.length() > 0) {
				int channel = 0; // local
				// A "/assets/" prefix reads from the app's assets and "cache/" from its private
				// files via openFileInput, each with the prefix removed; any other name is opened
				// as a file path.
				if( uriFileName.startsWith("/assets/")){
					uriFileName = uriFileName.substring(8);
					channel = 1; // assets
				} else if( uriFileName.startsWith("cache/") ){
					uriFileName = uriFileName.substring(6);
					channel = 2; // cache
				}
				switch (channel) {
				case 0:
					is = new FileInputStream(uriFileName);
					is1 = new FileInputStream(uriFileName);
					break;
				case 1:
					is = ctx.getAssets().open(uriFileName);
					is1 = ctx.getAssets().open(uriFileName);
					break;
				case 2:
					is = ctx.openFileInput(uriFileName);
					is1 = ctx.openFileInput(uriFileName);
					break;
				default:
					is1 = null;
				}
				if (is != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, options);
					is.close();
					options.inSampleSize = calculateInSampleSize(options, pictWidth, pictHeight);
					options.inJustDecodeBounds = false;
					iv.setImageBitmap(BitmapFactory.decodeStream(is1, null,	options));
					is1.close();
				}
			}
		} catch (Exception e) {
		}
	}
}
