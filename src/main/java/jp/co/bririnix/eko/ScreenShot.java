/*
 * Turns a raw RGBA dump file into a Bitmap and saves it to the device image gallery through
 * MediaStore under a timestamped title. Each stage runs only if the earlier ones succeeded, and
 * any failure makes savePicture return false.
 */
package jp.co.bririnix.eko;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class ScreenShot {
	/**
	 * Expects fname to hold w*h pixels of 4 bytes each in R,G,B,A order with the bottom row first.
	 * A file too short for that throws inside the conversion, and the method returns false.
	 */
	public static boolean savePicture(Context context, String fname, int w, int h) {
		boolean rc = true;


		int[] pix = null;
		byte[] buf = null;
		try (FileInputStream fis = new FileInputStream(fname)) {
			buf = new byte[fis.available()];
			fis.read(buf);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			rc = false;
		} catch (IOException e) {
			e.printStackTrace();
			rc = false;
		}

		Bitmap bmp = null;
		if( rc ){
			try {
				pix = new int[w * h];
				// 上下を反転しながら RGBA を ARGB に詰め替える
				int zz = h -1;
				// zz counts down as yy counts up, so with h=2 source row 0 lands in bitmap row 1
				// and source row 1 in row 0.
				for( int yy=0; yy<h; yy++, zz--) {
					for( int xx=0; xx<w; xx++ ) {
						int dstIndex  = zz * w + xx;
						int srcIndex  = yy * w + xx;
						int srcOffset = srcIndex * 4;
						pix[dstIndex]  = 0x00000000;
						pix[dstIndex] |= ((0xff & buf[srcOffset+3]) << 24);	//A
						pix[dstIndex] |= ((0xff & buf[srcOffset+0]) << 16);	//R
						pix[dstIndex] |= ((0xff & buf[srcOffset+1]) << 8);	//G
						pix[dstIndex] |= ((0xff & buf[srcOffset+2]) << 0);	//B
					}
				}

				bmp = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
				bmp.setPixels( pix, 0, w, 0, 0, w, h );
			}
			catch(Exception e) {
				e.printStackTrace();
				rc = false;
			}
		}

		if( rc ) {
			try {
				Date dat = new Date();
				// Builds yyyyMMddHHmmss, giving each part under 10 a leading zero. Date counts the
				// year from 1900 and the month from 0.
				String current_time = "" + (dat.getYear()+1900);
				if( dat.getMonth() + 1 < 10 ){
					current_time += "0";
				}
				current_time += dat.getMonth()+1;
				if( dat.getDate() < 10 ){
					current_time += "0";
				}
				current_time += dat.getDate();
				if( dat.getHours() < 10 ){
					current_time += "0";
				}
				current_time += dat.getHours();
				if( dat.getMinutes() < 10 ){
					current_time += "0";
				}
				current_time += dat.getMinutes();
				if( dat.getSeconds() < 10 ){
					current_time += "0";
				}
				current_time += dat.getSeconds();

				String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, "EkoImage" + current_time, "");
				Log.i("ScreenShot", "File Write Success " + uri);
				// insertImage returns null when the insert fails, and the log line above runs
				// before this check.
				if( uri == null ) {
					rc = false;
				}
			}
			catch(UnsupportedOperationException e) {
				e.printStackTrace();
				rc = false;
			}
			catch(Exception e) {
				e.printStackTrace();
				rc = false;
			}
			Log.i("ScreenShot", "Complete savePicture : " + rc);
		}

		return rc;
	}
}
