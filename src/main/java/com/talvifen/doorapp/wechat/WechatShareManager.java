/*
 * Sends WeChat share requests and payment requests through one IWXAPI registered with the build's
 * WeChat app id. Callers get the shared instance with getInstance, pick a ShareContent subtype
 * through the getShareContent factory methods, and pass it to shareByWebchat. That method asks the
 * content for its message and type label before sending. doPay instead parses a JSON payment
 * string into a PayReq and hands it to XcxyzApi, which wraps the same IWXAPI. A missing WeChat
 * app, bad payment data or a failed payment launch is reported by toast rather than returned.
 */
package com.talvifen.doorapp.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norviren.miniprogram.XcxyzApi;
import com.talvifen.doorapp.BuildConfig;
import com.talvifen.library.util.ViewUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 微信分享与小程序支付
 */
public class WechatShareManager {

	/**
	 * Public aliases of the SDK scene codes, so callers can pass them to shareByWebchat without
	 * touching the SDK request class.
	 */
	public static final int WECHAT_SHARE_TYPE_TALK = SendMessageToWX.Req.WXSceneSession;

	public static final int WECHAT_SHARE_TYPE_FRIENDS = SendMessageToWX.Req.WXSceneTimeline;

	/**
	 * Edge length in pixels of the square thumbnails built for picture and webpage shares.
	 */
	private static final int THUMB_SIZE = 150;

	/**
	 * Shared instance, replaced whenever a caller's application context differs from the one it
	 * holds.
	 */
	private static WechatShareManager mInstance;

	private Context mContext;

	private IWXAPI mWXApi;

	private WechatShareManager(Context context) {
		// Keeping the application context means the shared instance holds no reference to
		// whichever Activity created it.
		mContext = context.getApplicationContext();
		mWXApi = WXAPIFactory.createWXAPI(mContext, BuildConfig.wxAppId, true);
		mWXApi.registerApp(BuildConfig.wxAppId);
	}

	public static WechatShareManager getInstance(Context context) {
		if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
			mInstance = new WechatShareManager(context);
		}
		return mInstance;
	}

	/**
	 * 分享到微信，scene 0 会话，1 朋友圈
	 */
	public void shareByWebchat(ShareContent shareContent, int scene) {
		if (!mWXApi.isWXAppInstalled()) {
			ViewUtil.toastMsg(mContext, "您还未安装微信客户端");
			return;
		}
		WXMediaMessage msg = shareContent.buildMessage(mContext);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is the content type followed by the current milliseconds, for example
		// "img" plus the clock value. Ids therefore differ between sends of different types or at
		// different times.
		req.transaction = shareContent.getType() + System.currentTimeMillis();
		req.message = msg;
		// Any scene other than the timeline code falls back to a chat session, so an unknown value
		// such as 7 still sends to a chat.
		req.scene = scene == WECHAT_SHARE_TYPE_FRIENDS ? WECHAT_SHARE_TYPE_FRIENDS
				: WECHAT_SHARE_TYPE_TALK;
		mWXApi.sendReq(req);
	}

	/**
	 * 通过小程序支付
	 */
	public void doPay(String payData) {
		PayReq req = new PayReq();
		try {
			// Missing keys become empty strings. Only input that does not parse as a JSON object
			// reaches the catch, which stops with a toast.
			JSONObject json = new JSONObject(payData);
			req.appId = json.optString("appid");
			req.partnerId = json.optString("partnerid");
			req.prepayId = json.optString("prepayid");
			req.timeStamp = json.optString("timeStamp");
			req.nonceStr = json.optString("nonceStr");
			req.packageValue = json.optString("package");
			req.sign = json.optString("sign");
			req.extData = json.optString("extData");
		} catch (Exception e) {
			ViewUtil.toastMsg(mContext, "支付参数错误");
			return;
		}
		// A false return from sendReq is treated as a failure to launch payment and shown as a
		// toast; success gives no feedback here.
		if (!new XcxyzApi(mWXApi).sendReq(req)) {
			ViewUtil.toastMsg(mContext, "调起支付失败");
		}
	}

	public ShareContent getShareContentText(String content) {
		return new ShareContentText(content);
	}

	public ShareContent getShareContentPicture(String title, String description, Bitmap bitmap) {
		return new ShareContentPicture(title, description, bitmap);
	}

	public ShareContent getShareContentWebpag(String title, String content, String url, int pictureResource) {
		return new ShareContentWebpage(title, content, url, pictureResource);
	}

	public ShareContent getShareContentVideo(String url) {
		return new ShareContentVideo(url);
	}

	/**
	 * Each subtype supplies a type label, used as the transaction prefix, and builds the
	 * WXMediaMessage to send. buildMessage receives the manager's application context.
	 */
	public abstract static class ShareContent {
		protected abstract String getType();

		protected abstract WXMediaMessage buildMessage(Context context);
	}

	public static class ShareContentText extends ShareContent {
		private String content;

		public ShareContentText(String content) {
			this.content = content;
		}

		@Override
		protected String getType() {
			return "text";
		}

		@Override
		protected WXMediaMessage buildMessage(Context context) {
			WXTextObject textObj = new WXTextObject();
			textObj.text = content;
			WXMediaMessage msg = new WXMediaMessage(textObj);
			// The same text is also set as the message description.
			msg.description = content;
			return msg;
		}
	}

	public static class ShareContentPicture extends ShareContent {
		private String title;
		private String description;
		private Bitmap bitmap;

		public ShareContentPicture(String title, String description, Bitmap bitmap) {
			this.title = title;
			this.description = description;
			this.bitmap = bitmap;
		}

		@Override
		protected String getType() {
			return "img";
		}

		@Override
		protected WXMediaMessage buildMessage(Context context) {
			// The image object wraps the full bitmap, while the thumbnail below is a scaled copy.
			WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
			msg.title = title;
			msg.description = description;
			if (bitmap != null) {
				// The thumbnail is scaled to exactly 150x150 without keeping the aspect ratio, so
				// a 600x300 image gives a horizontally squeezed thumb. A null bitmap skips the
				// thumbnail.
				msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
			}
			return msg;
		}
	}

	public static class ShareContentWebpage extends ShareContent {
		private String title;
		private String content;
		private String url;
		private int pictureResource;

		public ShareContentWebpage(String title, String content, String url, int pictureResource) {
			this.title = title;
			this.content = content;
			this.url = url;
			this.pictureResource = pictureResource;
		}

		@Override
		protected String getType() {
			return "webpage";
		}

		@Override
		protected WXMediaMessage buildMessage(Context context) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = content;
			// decodeResource returns null when the resource cannot be decoded as a bitmap, and the
			// message then goes out without a thumbnail.
			Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), pictureResource);
			if (thumb != null) {
				msg.setThumbImage(Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true));
			}
			return msg;
		}
	}

	public static class ShareContentVideo extends ShareContent {
		private String url;

		public ShareContentVideo(String url) {
			this.url = url;
		}

		@Override
		protected String getType() {
			return "video";
		}

		@Override
		protected WXMediaMessage buildMessage(Context context) {
			WXVideoObject video = new WXVideoObject();
			video.videoUrl = url;
			WXMediaMessage msg = new WXMediaMessage(video);
			// The URL doubles as the title, and no description or thumbnail is set.
			msg.title = url;
			return msg;
		}
	}
}
