/*
 * Walks through the app's start and prints each step instead of asserting. It first sets the
 * footer reply on the shared portal server. Then it launches Eko, has it start Appli, and follows
 * Appli to BrowserActivity. Last, it fires the WebView's page-finished callback so the footer
 * fetches its buttons. show draws each screen into a PNG, and native graphics mode makes Canvas
 * drawing produce real pixels.
 */
package jp.co.bririnix.eko_main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.eko_tw.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import portal.PortalServer;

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
		PortalServer portal = EkoHost.portal();
		// The footer JSON is set before the launch, so the footer request sent after
		// onPageFinished finds all six slots, each given by a url, img and mark entry.
		portal.footerData = new JSONObject("{def:'', url1:'http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage',"
				+ " url2:'http://sp.game-portal.example/rpgk/index.php?branchId=Eko&leafId=Collection', url3:'null', url4:'null',"
				+ " url5:'null', url6:'null', img1:102, img2:105, img3:103, img4:104, img5:108, img6:106,"
				+ " mark1:'8001', mark2:'7', mark3:'0', mark4:'0', mark5:'0', mark6:'0'}");
		Eko eko = EkoHost.launchEko();
		show("Eko", eko);
		System.out.println("app version " + AppInfo.getAppVersion() + ", connect app id " + AppInfo.getConnectAppId());

		eko.startActivityAppli();
		// follow consumes the intent Eko just started, so Appli must be followed before
		// BrowserActivity can be.
		Appli appli = EkoHost.follow(eko, Appli.class);
		show("Appli", appli);

		BrowserActivity browser = EkoHost.follow(appli, BrowserActivity.class);
		WebView webView = (WebView) browser.findViewById(R.id.webview);
		String url = shadowOf(webView).getLastLoadedUrl();
		System.out.println("browser loads " + url);
		// the page has loaded, as the WebView tells it; the footer asks the portal for its buttons
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		final View footer = browser.findViewById(R.id.layout_iconlink_base);
		// The footer turns visible only after the portal's answer comes back on another thread, so
		// await keeps running the main looper meanwhile, for up to ten seconds.
		EkoHost.await(() -> footer.getVisibility() == View.VISIBLE);
		show("BrowserActivity", browser);
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Before layout the decor view can measure zero, and Bitmap.createBitmap throws on a zero
		// width or height, so 480 by 800 is used instead.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; if target does not exist there,
		// FileOutputStream throws FileNotFoundException.
		File file = new File("target", name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(name + " shown: " + file.getPath());
	}
}
