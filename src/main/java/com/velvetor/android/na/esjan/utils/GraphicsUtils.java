/*
 * Turns either a content URI or a drawable resource into a square bitmap of the given size that
 * shows the image inside a circle and leaves the corners transparent. Both public methods decode
 * first and then share toCircle.
 */
package com.velvetor.android.na.esjan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops an image to a circle of the given size, for contact pictures.
 */
public class GraphicsUtils {

	public static Bitmap getCircleBitmap(Context ctx, Uri uri, int size) throws IOException {
		// Failing to open the stream and failing to decode both surface as IOException, so callers
		// handle one exception type.
		InputStream in = ctx.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("No image at " + uri);
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				throw new IOException("Not an image: " + uri);
			}
			return toCircle(bitmap, size);
		} finally {
			// Runs when decoding throws too, so the stream is closed on every path.
			in.close();
		}
	}

	public static Bitmap getCircleBitmap(Context ctx, int drawableId, int size) {
		return toCircle(BitmapFactory.decodeResource(ctx.getResources(), drawableId), size);
	}

	private static Bitmap toCircle(Bitmap bitmap, int size) {
		// Stretched to size by size without keeping the aspect ratio, so a 200 by 100 picture with
		// size 96 is squashed to 96 by 96.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// With size 96 the circle is centred at 48,48 with radius 48; the new ARGB_8888 bitmap
		// starts transparent, so everything outside the circle stays see-through.
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}
}
