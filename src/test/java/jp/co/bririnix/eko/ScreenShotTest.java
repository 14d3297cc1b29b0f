/*
 * Feeds ScreenShot.savePicture a raw RGBA file and reads back what it stored through a media store
 * provider registered under MediaStore.AUTHORITY. MediaProvider numbers each insert and backs each
 * row URI with its own file in the files dir, so the test can decode what was written. The frame
 * in the file runs bottom row first. savePicture must store it upright, and must fail without
 * inserting when the file is missing or too short.
 */
package jp.co.bririnix.eko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import jp.co.bririnix.eko_main.Eko;
import jp.co.bririnix.eko_main.EkoHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** ScreenShot.savePicture: the game's raw RGBA frame (bottom row first) into the media store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShotTest {

	/** The media store as Android has it: inserted images get a row id and a file of their own. */
	public static class MediaProvider extends ContentProvider {
		int rows;
		Uri last;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// ++rows gives the first insert id 1, and last keeps its URI for the test.
			return last = Uri.withAppendedPath(uri, String.valueOf(++rows));
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// parseMode turns the mode string into the flags that open needs.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		File file(Uri uri) {
			// Row n maps to a media file of its own in the files dir, used by both openFile and
			// delete.
			return new File(getContext().getFilesDir(), "media" + uri.getLastPathSegment() + ".jpg");
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Reports one row updated without storing the values.
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return file(uri).delete() ? 1 : 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private Eko eko;
	private MediaProvider media;
	private File raw;

	@Before
	public void setUp() {
		eko = EkoHost.launchEko();
		// Registered under MediaStore.AUTHORITY so savePicture's media store calls land here.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		raw = new File(eko.getCacheDir(), "shot.raw");
	}

	@Test
	public void savesFrameUpright() throws Exception {
		// 16x16 RGBA, bottom row first: eight blue rows, then eight red ones
		byte[] frame = new byte[16 * 16 * 4];
		for (int i = 0; i < frame.length; i += 4) {
			// The first half of the bytes is the bottom eight rows, where offset 2 (blue) is set;
			// offset 0 (red) is set after that, and offset 3 is alpha.
			frame[i + (i < frame.length / 2 ? 2 : 0)] = (byte) 255;
			frame[i + 3] = (byte) 255;
		}
		write(frame);
		assertTrue(ScreenShot.savePicture(eko, raw.getPath(), 16, 16));

		Bitmap saved = BitmapFactory.decodeFile(media.file(media.last).getPath());
		assertEquals(16, saved.getHeight());
		// Upright means red on top: y 2 is red and y 13 is blue.
		assertTrue(Color.red(saved.getPixel(8, 2)) > 200 && Color.blue(saved.getPixel(8, 2)) < 50);
		assertTrue(Color.blue(saved.getPixel(8, 13)) > 200 && Color.red(saved.getPixel(8, 13)) < 50);
	}

	@Test
	public void missingOrShortFileFails() throws Exception {
		// No file has been written yet, so this is the missing-file case.
		assertFalse(ScreenShot.savePicture(eko, raw.getPath(), 2, 2));
		// 15 bytes is one short of 2 × 2 × 4 = 16.
		write(new byte[15]);
		assertFalse(ScreenShot.savePicture(eko, raw.getPath(), 2, 2));
		// Neither failure inserted a row.
		assertNull(media.last);
	}

	private void write(byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(raw);
		out.write(bytes);
		out.close();
	}
}
