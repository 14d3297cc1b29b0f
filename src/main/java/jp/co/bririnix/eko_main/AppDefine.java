/*
 * Maps a numeric page index to a URL from one of two parallel tables and fills in the site id. The
 * table comes from the connection environment in UrlString.urlBase: the real table for
 * URL_BASE_REAL, the development table otherwise. Both tables are read by position, so they must
 * keep the same length, 44 entries, and the same order, or an index would point at a different
 * page in each environment. The URL_INDEX constants name a few of these positions. Slots 29 to 35
 * hold empty strings, which getUrl returns unchanged. Some entries end in a parameter name with an
 * empty value, such as cid= at 13 and connect_app_id= at 42, and getUrl adds nothing after them.
 */
package jp.co.bririnix.eko_main;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.UrlString;

public class AppDefine {
	
	//URL毎のインデックス定義
	public static int URL_INDEX_PLAY_DIARY_SITE_FROM_GAME_END = 13;
	/**
	 * Index 36 is the bare index.php? base in both tables, with no parameters after the question
	 * mark.
	 */
	public static int URL_INDEX_TEAM_EVENT = 36;
	/**
	 * Index 39 is the Location/ToHome page in both tables.
	 */
	public static int URL_INDEX_HOME_GLOBAL = 39;
	/**
	 * Index 41 holds the same address in both tables, so the environment makes no difference for
	 * this slot.
	 */
	public static int URL_INDEX_TSTORE = 41;
	
	//本番環境のURL
	private static String[] REAL_URLS = {
		"http://sp.game-portal.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",		//0
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",		//1
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",		//2
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",		//3
/**/	"http://pc.dress-up.example/avatar_ml/index_avatar_ml.php?branchId=General&leafId=Index&siteId=<SITE_ID>",			//4
/**/	"http://pc.dress-up.example/avatar_ml/index_avatar_ml.php?branchId=General&leafId=Index&siteId=<SITE_ID>",			//5
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//6
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//7
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//8
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//9
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//10
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//11
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=CharaList",									//12
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=PlayLogView&cid=",							//13
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//14
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//15
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//16
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//17
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//18
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Eko&leafId=PlayGuide",										//19
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//20
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//21
/**/	"http://comm.sp.game-portal.example/index_sns.php?branchId=BASE_Comment&leafId=CommentList&siteId=<SITE_ID>",		//22
/**/	"http://sp.game-portal.example/rpgk//index.php?branchId=Location&leafId=ToBuyPoint",								//23
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//24
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//25
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//26
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekogacha&siteId=<SITE_ID>",	//27
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",										//28
/**/	"",																													//29
/**/	"",																													//30
/**/	"",																													//31
/**/	"",																													//32
/**/	"",																													//33
/**/	"",																													//34
/**/	"",																													//35
/**/	"http://sp.game-portal.example/rpgk/index.php?",																	//36
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Eko&leafId=Others",											//37
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Eko&leafId=Collection",										//38
/**/	"http://sp.game-portal.example/rpgk//index.php?branchId=Location&leafId=ToHome",									//39
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=Event&leafId=EventAnnouncement",								//40
/**/	"http://m.theappsplay.com/gateway/application/YOUR_APP_ID/enter.do",												//41
/**/	"http://game-portal.example/index.php?siteId=<SITE_ID>&branchId=App&leafId=AppList&bid=Location&lid=ToAvatar&page=app_list&jump-no=site-ja08&connect_app_id=",	//42
/**/	"http://sp.game-portal.example/rpgk/index.php?branchId=News&lid=PadRecommend"										//43
		};
	
	
	//開発環境のURL
	private static String[] DEV_URLS = {
		"http://stage-sp.studio.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",	//0
/**/	"http://stage-sp.studio.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",	//1
/**/	"http://stage-sp.studio.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",	//2
/**/	"http://stage-sp.studio.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",	//3
/**/	"http://dev-common.studio.example/avatar/index_avatar.php?siteId=<SITE_ID>&bid=General&lid=Index",					//4
/**/	"http://dev-common.studio.example/avatar/index_avatar.php?siteId=<SITE_ID>&bid=General&lid=Index",					//5
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//6
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//7
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//8
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//9
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//10
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//11
/**/	"http://stage-sp.studio.example/rpgk/index.php?branchId=Profile&leafId=CharaList",									//12
/**/	"http://stage-sp.studio.example/rpgk/index.php?branchId=Profile&leafId=PlayLogView&cid=",							//13
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//14
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//15
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//16
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//17
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//18
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Eko&lid=PlayGuide",												//19
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//20
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//21
/**/	"http://dev-common.studio.example/sns/index.php?siteId=<SITE_ID>&branchId=BASE_Comment&leafId=CommentList",		//22
/**/	"http://stage-sp.studio.example/rpgk//index.php?branchId=Location&leafId=ToBuyPoint",								//23
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//24
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//25
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//26
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Location&lid=ToAvatar&page=ekogacha&siteId=<SITE_ID>",			//27
/**/	"http://stage-sp.studio.example/rpgk/index.php?bid=Profile&lid=MyPage",												//28
/**/	"",																													//29
/**/	"",																													//30
/**/	"",																													//31
/**/	"",																													//32
/**/	"",																													//33
/**/	"",																													//34
/**/	"",																													//35
/**/	"http://stage-sp.studio.example/rpgk/index.php?",																	//36
/**/	"http://stage-sp.studio.example/rpgk/index.php?branchId=Eko&leafId=Others",											//37
/**/	"http://stage-sp.studio.example/rpgk/index.php?branchId=Eko&leafId=Collection",										//38
/**/	"http://stage-sp.studio.example/rpgk/index.php?branchId=Location&leafId=ToHome",									//39
/**/	"http://stage-sp.studio.example/rpgk/index.php?branchId=Event&leafId=EventAnnouncement",							//40
/**/	"http://m.theappsplay.com/gateway/application/YOUR_APP_ID/enter.do",												//41
/**/	"http://dev-common.studio.example/connect/index.php?siteId=<SITE_ID>&branchId=App&leafId=AppList&bid=Location&lid=ToAvatar&page=app_list&jump-no=site-ja08&connect_app_id=",	//42
/**/	"http://stage-sp.studio.example/rpgk/index.php?branchId=News&lid=PadRecommend"										//43
		};


	//接続環境に応じたURLを取得し、<SITE_ID>を置換する
	public static String getUrl(int url_index, String site_id) {
		// Stays empty when the index is rejected, so callers get an empty string instead of an
		// exception.
		String ret_url = "";
		// Only the upper bound is checked, and only against REAL_URLS; DEV_URLS is read with the
		// same index, so it must never be shorter. Indexes 0 to 43 are served, and 44 or more logs
		// and returns an empty string.
		if (url_index >= REAL_URLS.length) {
			DebugLog.d("AppDefine", "url_index out of bounds");
		}
		else {
			// Any urlBase other than URL_BASE_REAL, whatever its value, selects the development
			// table.
			if (UrlString.urlBase == UrlString.URL_BASE_REAL) {
				ret_url = REAL_URLS[url_index];
			}
			else {
				ret_url = DEV_URLS[url_index];
			}
			// replace swaps every occurrence of the placeholder, and entries without it pass
			// through unchanged. e.g. index 0 with site_id "12" ends in siteId=12. The string
			// concatenation turns a null site_id into the text null.
			ret_url = ret_url.replace("<SITE_ID>", "" + site_id);
		}
		
		return ret_url;
	}
}
