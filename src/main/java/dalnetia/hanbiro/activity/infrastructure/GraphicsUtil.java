/*
 * Converts images between files on disk, Base64 text and PNG bytes, and builds thumbnails that
 * keep the aspect ratio. Each image method swallows its own failures and returns null instead of
 * throwing.
 */
package dalnetia.hanbiro.activity.infrastructure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GraphicsUtil {

	public static int dpToPixel(Context context, float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float fpixels = metrics.density * dp;
		// Adding 0.5 before truncating rounds to the nearest pixel: density 1.5 and 11 dp give
		// 16.5 + 0.5, which truncates to 17 pixels.
		return (int) (fpixels + 0.5f);
	}

	public static byte[] createBitmapFromBase64(final String thumb) {
		ByteArrayOutputStream out = null;
		try {
			byte[] buffThum = Base64.decode(thumb, Base64.DEFAULT);
			// An undecodable payload makes bmp null, so compress throws and the method returns
			// null.
			Bitmap bmp = BitmapFactory.decodeByteArray(buffThum, 0, buffThum.length);
			out = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static String createBase64FromFile(final File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Sample size 1 decodes the file at full resolution before it is re-encoded as
			// lossless PNG.
			options.inSampleSize = 1;
			Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
			if (bmp != null) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	public static Bitmap getThumbnail(File orgFile, int thumbnailWidth, int thumbnailHeight) {
		Bitmap bitmap = null;
		try {

			// get the pixel size of the image file to be scaled
			InputStream in = new FileInputStream(orgFile);
			BitmapFactory.Options options = new BitmapFactory.Options();
			try {
				// The first pass reads only the dimensions; it uses up the stream, so a second
				// stream is opened for the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			int inWidth = options.outWidth;
			int inHeight = options.outHeight;

			// Calculate the scale ratio, and retrieve the scaled image data
			InputStream decodeIn = new FileInputStream(orgFile);
			Bitmap roughBitmap = null;
			try {
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				// Integer ratios are taken and the larger wins: 4000x3000 into 200x200 gives
				// max(20, 15) = 20. A zero target size throws ArithmeticException, which is caught
				// below and yields null.
				decodeOptions.inSampleSize = Math.max(inWidth / thumbnailWidth, inHeight / thumbnailHeight);
				roughBitmap = BitmapFactory.decodeStream(decodeIn, null, decodeOptions);
			} finally {
				decodeIn.close();
			}

			// Fit the rough image into the requested size, keeping its
			// aspect ratio.
			float[] values = new float[9];
			Matrix m = new Matrix();
			RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
			RectF outRect = new RectF(0, 0, thumbnailWidth, thumbnailHeight);
			// CENTER fits the whole image inside the target with one uniform scale, kept in
			// values[0] for x and values[4] for y: 200x150 into 200x200 scales by 1.0 and stays
			// 200x150.
			m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
			m.getValues(values);

			// Scale
			bitmap = Bitmap.createScaledBitmap(roughBitmap, (int) (roughBitmap.getWidth() * values[0]),
					(int) (roughBitmap.getHeight() * values[4]), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e){
			// Covers undecodable files, where roughBitmap is null, and zero target sizes; the
			// caller sees null.
			bitmap = null;
		}
		return bitmap;
	}
}
