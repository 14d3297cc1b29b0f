package jp.co.bririnix.eko_main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.bririnix.android.connect.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Android launches Eko, the game's script calls startActivityAppli(), and the
 * browser opens the portal. Prints each step and writes a PNG of each screen under target/.
 * Not a test: surefire's default includes leave it out; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		EkoHost.portal();
		Eko eko = EkoHost.launchEko();
		show("Eko", eko);
		System.out.println("app version " + AppInfo.getAppVersion() + ", connect app id " + AppInfo.getConnectAppId());

		eko.startActivityAppli();
		Appli appli = EkoHost.follow(eko, Appli.class);
		show("Appli", appli);

		BrowserActivity browser = EkoHost.follow(appli, BrowserActivity.class);
		String url = shadowOf((android.webkit.WebView) browser.findViewById(jp.co.bririnix.eko_tw.R.id.webview)).getLastLoadedUrl();
		System.out.println("browser loads " + url);
		show("BrowserActivity", browser);
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(name + " shown: " + file.getPath());
	}
}
