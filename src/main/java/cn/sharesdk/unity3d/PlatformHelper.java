/*
 * Maps an integer platform id to a platform name string with a single switch, logging every lookup
 * before returning the name. Ids that have no case fall through untouched and come back as the
 * empty string, so the result is never null but may be empty.
 */
package cn.sharesdk.unity3d;

public class PlatformHelper {

	/**
	 * Ids without a case return "" rather than null: 3, 4, 28, 29, 31–33, 49, 61, 62, zero,
	 * negatives and anything above 72. Callers must treat an empty result as an unknown platform.
	 */
	public static String getPlatformNameFromId(int id) {
		// The empty default is what survives when no case matches, so both the log line and the
		// return value always have a non-null string.
		String platformName = "";

		// Each case assigns and then breaks; dropping a break would fall through into the next
		// case and overwrite the name, so id 1 would return "TencentWeibo".
		switch (id) {
		case 1:
			platformName = "SinaWeibo";
			break;
		case 2:
			platformName = "TencentWeibo";
			break;
		case 5:
			platformName = "Douban";
			break;
		case 6:
			platformName = "QZone";
			break;
		case 7:
			platformName = "Renren";
			break;
		case 8:
			platformName = "KaiXin";
			break;
		case 9:
			platformName = "Pengyou";
			break;
		case 10:
			platformName = "Facebook";
			break;
		case 11:
			platformName = "Twitter";
			break;
		case 12:
			platformName = "Evernote";
			break;
		case 13:
			platformName = "FourSquare";
			break;
		case 14:
			platformName = "GooglePlus";
			break;
		case 15:
			platformName = "Instagram";
			break;
		case 16:
			platformName = "LinkedIn";
			break;
		case 17:
			platformName = "Tumblr";
			break;
		case 18:
			platformName = "Email";
			break;
		case 19:
			platformName = "ShortMessage";
			break;
		case 20:
			platformName = "Print";
			break;
		case 21:
			platformName = "Copy";
			break;
		case 22:
			platformName = "Wechat";
			break;
		case 23:
			platformName = "WechatMoments";
			break;
		case 24:
			platformName = "QQ";
			break;
		case 25:
			platformName = "Instapaper";
			break;
		case 26:
			platformName = "Pocket";
			break;
		case 27:
			platformName = "YouDao";
			break;
		case 30:
			platformName = "Pinterest";
			break;
		case 34:
			platformName = "Flickr";
			break;
		case 35:
			platformName = "Dropbox";
			break;
		case 36:
			platformName = "VKontakte";
			break;
		case 37:
			platformName = "WechatFavorite";
			break;
		case 38:
			platformName = "Yixin";
			break;
		case 39:
			platformName = "YixinMoments";
			break;
		case 40:
			platformName = "YiXinFav";
			break;
		case 41:
			platformName = "Mingdao";
			break;
		case 42:
			platformName = "Line";
			break;
		case 43:
			platformName = "WhatsApp";
			break;
		case 44:
			platformName = "KakaoTalk";
			break;
		case 45:
			platformName = "KakaoStory";
			break;
		case 46:
			platformName = "FacebookMessenger";
			break;
		case 47:
			platformName = "Telegram";
			break;
		case 48:
			platformName = "Bluetooth";
			break;
		case 50:
			platformName = "Alipay";
			break;
		case 51:
			platformName = "AlipayMoments";
			break;
		case 52:
			platformName = "Dingding";
			break;
		case 53:
			platformName = "Youtube";
			break;
		case 54:
			platformName = "Meipai";
			break;
		case 55:
			platformName = "CMCC";
			break;
		case 56:
			platformName = "Reddit";
			break;
		case 57:
			platformName = "Telecom";
			break;
		case 58:
			platformName = "Accountkit";
			break;
		case 59:
			platformName = "Douyin";
			break;
		case 60:
			platformName = "Wework";
			break;
		case 63:
			platformName = "HWAccount";//华为账号
			break;
		case 64:
			platformName = "Oasis";//OASIS
			break;
		case 65:
			platformName = "XMAccount";//小米账号
			break;
		case 66:
			platformName = "Snapchat";
			break;
		case 67:
			platformName = "Littleredbook";//小红书
			break;
		case 68:
			platformName = "Kuaishou";//快手
			break;
		case 69:
			platformName = "Watermelonvideo";//西瓜
			break;
		case 70:
			platformName = "Tiktok";//tiktok
			break;
		case 71:
			platformName = "Taptap";//taptap
			break;

		case 72:
			platformName = "HonorAccount";//荣耀账号
			break;
		}

		// Runs for matched and unmatched ids alike, so an unknown id shows up as an empty name,
		// e.g. id 3 logs "getPlatformNameFromId,id:3 platformName:".
		ShareSDKLog.d("getPlatformNameFromId,id:" + id + " platformName:" + platformName);
		return platformName;
	}

}
