/*
 * Bridges Cordova web calls to native Android features: navigation-bar control, user and project
 * data, photo capture and gallery picking, payment SDKs, WeChat sharing, file Base64 encoding and
 * file preview. execute() wraps each call in a HandlerResult and posts it to a main-looper
 * Handler, whose handleMessage dispatches on the action string and sends a PluginResult.
 * Synchronous actions get one shared OK or ERROR result at the end of the handler. Asynchronous
 * actions return early and answer from their own callbacks, AsyncTasks or onActivityResult. The
 * picker flow stores its CallbackContext in a field, so onActivityResult can reply after the
 * picker activity returns.
 */
package com.talvifen.doorapp.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.doorapp.view.opendoor.LopeOpenDoorActivity;
import com.talvifen.doorapp.view.opendoor.VisitorTrafficActivity;
import com.talvifen.doorapp.view.setting.SettingActivity;
import com.talvifen.doorapp.wechat.WechatShareManager;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.ImageUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EbeiPlugins extends CordovaPlugin {

	/**
	 * Host activity cast once per execute() call; only assigned when the Cordova activity is a
	 * CordovaBaseActivity, so otherwise it stays null or keeps the last value. The navigation
	 * helpers and startActivity calls all go through it.
	 */
	private CordovaBaseActivity activity;

	/**
	 * CallbackContext of the most recent takePhoto action, read by onActivityResult; a later
	 * takePhoto call overwrites it before an earlier picker has returned.
	 */
	private CallbackContext callbackContext;

	/**
	 * Runs on Cordova's calling thread, so work is handed to the main looper and true is returned
	 * at once for any non-empty action, even one the handler does not recognise; the real answer
	 * arrives later through the CallbackContext.
	 */
	@Override
	public boolean execute(String action, final JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		// Refreshing the field on every call keeps it pointing at the activity hosting this plugin
		// instance now.
		if (cordova.getActivity() instanceof CordovaBaseActivity) {
			activity = (CordovaBaseActivity) cordova.getActivity();
		}
		boolean isSuccess = true;
		if (!StringUtil.isStringNullOrEmpty(action)) {
			HandlerResult handlerResult = new HandlerResult();
			handlerResult.setAction(action);
			handlerResult.setData(data);
			handlerResult.setCallbackContext(callbackContext);
			// Message.obtain reuses pooled messages; what=1 is not checked by handleMessage, which
			// reads only obj.
			Message message = Message.obtain();
			message.what = 1;
			message.obj = handlerResult;
			mHandler.sendMessage(message);
		} else {
			// An empty or null action skips the handler and uses CordovaPlugin's default, whose
			// boolean becomes the return value.
			isSuccess = super.execute(action, data, callbackContext);
		}
		return isSuccess;
	}

	/**
	 * Bound to the main looper so dialogs, toasts, navigation-bar changes and startActivity run on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(final Message msg) {
			HandlerResult handlerResult = (HandlerResult) msg.obj;
			String action = handlerResult.getAction();
			final JSONArray data = handlerResult.getData();
			final CallbackContext callbackContext = handlerResult
					.getCallbackContext();
			// Default OK result, sent at the end unless a branch replaces it or returns early; an
			// action matching no branch therefore also gets a plain OK.
			PluginResult pluginResult = new PluginResult(
					PluginResult.Status.OK);
			try {
				if ("showToast".equals(action)) {
					showToast(data.getString(0));
				} else if ("setNavigationBarHidden".equals(action)) {
					setNavigationBarHidden(data.getBoolean(0));
				} else if ("setNavigationRightButtons".equals(action)) {
					setNavigationRightButtons(data.getString(0));
				} else if ("cleanNavigationRightButton".equals(action)) {
					cleanNavigationRightButton();
				} else if ("setNavigationItemTitle".equals(action)) {
					setNavigationItemTitle(data.getString(0));
				} else if ("setBackButtonHidden".equals(action)) {
					setBackButtonHidden(data.getBoolean(0));
				} else if ("goBack".equals(action)) {
					cordova.getActivity().finish();
				} else if ("settingView".equals(action)) {
					cordova.getActivity().startActivity(
							new Intent(activity, SettingActivity.class));
				} else if ("getLocalUserInfo".equals(action)) {
					getLocalUserInfo(callbackContext);
				} else if ("takePhoto".equals(action)) {
					// Stored before any picker starts, because the result is sent from
					// onActivityResult rather than from this handler call.
					final Context context = cordova.getContext();
					EbeiPlugins.this.callbackContext = callbackContext;

					String param = data.getString(0);
					// The first argument is itself a JSON string; optBoolean yields false for a
					// missing key, so {"enabledcamera":true} alone goes straight to the camera.
					JSONObject jsonObject = new JSONObject(param);
					boolean enabledcamera = jsonObject
							.optBoolean("enabledcamera");
					boolean enabledphoto = jsonObject
							.optBoolean("enabledphoto");
					if (enabledcamera && enabledphoto) {
						new AlertDialog.Builder(context)
								.setTitle(
										context.getString(
												R.string.ebei_options_item, ""))
								.setItems(new String[] { "相机拍照", "从相册中选择" },
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Item 0 is the camera entry and item 1 the gallery
												// entry, in the order of the setItems array.
												if (which == 0) {
													takePhoto();
												} else {
													pickImage();
												}
											}
										})
								.setNegativeButton(R.string.ebei_cancel, null)
								.show();
					} else if (enabledcamera) {
						takePhoto();
					} else if (enabledphoto) {
						pickImage();
					} else {
						// With neither source enabled, an ERROR is sent here; the return below
						// still skips the shared send, so only one result goes out.
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
					}
					// a picker's result is delivered later from onActivityResult
					return;
				} else if ("networkStatusFunc".equals(action)) {
					// Returns the network availability boolean as the result's value instead of a
					// bare OK.
					pluginResult = new PluginResult(
							PluginResult.Status.OK,
							CommonUtil.isNetworkAvailable(cordova.getContext()));
				} else if ("showTokenInvalidAlert".equals(action)) {
					showTokenInvalidAlert();
				} else if ("showParamInvalidAlert".equals(action)) {
					showParamInvalidAlert(data.getString(0));
				} else if ("payByApp".equals(action)) {
					// Returns early because payByApp sends its own result; falling through would
					// send a second result on the same callback.
					payByApp(data.getString(0), data.getString(1), data.getString(2),
							callbackContext);
					return;
				} else if ("weatherView".equals(action)) {
					weatherView(data.getString(0));
				} else if ("getFileBase64".equals(action)) {
					getFileBase64(data.getString(0), callbackContext);
					return;
				} else if ("previewFile".equals(action)) {
					previewFile(data.getString(0), callbackContext);
					return;
				} else if ("openDoorView".equals(action)) {
					openDoorView();
				} else if ("visitorPassView".equals(action)) {
					visitorPassView();
				} else if ("setCurrentProject".equals(action)) {
					setCurrentProject(data.getString(0));
				} else if ("shareURLToWeixin".equals(action)) {
					shareURLToWeixin(data.getString(0), data.getString(1), data.getString(2),
							data.getString(3), callbackContext);
				} else if ("outUrlView".equals(action)){
					outUrlView(data.getString(0));
				} else if ("shareByApp".equals(action)){
					shareByApp(data.getString(0),data.getString(1),data.getString(2),callbackContext);
					return;
				}
			} catch (Exception e) {
				// Any exception from a branch, such as a missing JSON array index or a null
				// activity, becomes an ERROR carrying the exception message.
				e.printStackTrace();
				String errorMsg = e.getMessage();
				pluginResult = new PluginResult(
						PluginResult.Status.ERROR, errorMsg);
			}
			callbackContext.sendPluginResult(pluginResult);
		}
	};

	/**
	 * Carries the action, arguments and callback from execute() to handleMessage across the thread
	 * hop.
	 */
	class HandlerResult {
		private String action;

		private JSONArray data;

		private CallbackContext callbackContext;

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public JSONArray getData() {
			return data;
		}

		public void setData(JSONArray data) {
			this.data = data;
		}

		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		public void setCallbackContext(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

	}

	/**
	 * toast提示信息
	 * 
	 * @param msg
	 */
	private void showToast(String msg) {
		ViewUtil.toastMsg(cordova.getActivity(), msg);
	}

	/**
	 * 是否显示导航条
	 * 
	 * @param isHidden
	 */
	private void setNavigationBarHidden(boolean isHidden) {
		activity.setNavigationBarHidden(isHidden);
	}

	/**
	 * 导航条右按钮
	 * 
	 * @param data
	 */
	private void setNavigationRightButtons(String data) {
		activity.setNavigationRightButtons(data);
	}

	/**
	 * 清除导航条右按钮
	 * 
	 */
	private void cleanNavigationRightButton() {
		activity.cleanNavigationRightButton();
	}

	/**
	 * 设置导航条标题
	 * 
	 * @param title
	 */
	private void setNavigationItemTitle(String title) {
		activity.setNavigationItemTitle(title);
	}

	/**
	 * 是否显示导航条回退按钮
	 * 
	 * @param isHidden
	 */
	private void setBackButtonHidden(boolean isHidden) {
		activity.setBackButtonHidden(isHidden);
	}

	/**
	 * 获取本地用户信息
	 * 
	 * @param callbackContext
	 */
	private void getLocalUserInfo(CallbackContext callbackContext) {
		PluginResult pluginResult = null;
		try {
			// Any exception while building the object, including a null user, leads to the ERROR
			// branch below instead of propagating.
			User user = EbeiApplication.getUser();
			JSONObject jsonObject = new JSONObject();
			// The same user id is sent as both memberId and userId, and the account as both
			// userAccount and phoneNumber, so the page can read either key.
			jsonObject.put("memberId", user.getUserId());
			jsonObject.put("userId", user.getUserId());
			jsonObject.put("userAccount", user.getUserAccount());
			jsonObject.put("access_token", user.getToken());
			jsonObject.put("phoneNumber", user.getUserAccount());
			jsonObject.put("nickname", user.getUserName());
			jsonObject.put("fullName", user.getFullName());
			jsonObject.put("isAuthUser", user.getIsAssociation());
			pluginResult = new PluginResult(
					PluginResult.Status.OK,
					jsonObject);
		} catch (Exception e) {
			pluginResult = new PluginResult(PluginResult.Status.ERROR);
		}
		callbackContext.sendPluginResult(pluginResult);
	}

	/**
	 * 登录过期提示
	 */
	private void showTokenInvalidAlert() {
		activity.showTokenInvalidAlert();
	}

	/**
	 * 显示参数无效提示
	 */
	private void showParamInvalidAlert(String errCode) {
		activity.showParamInvalidAlert(errCode);
	}

	/**
	 * 支付
	 * 
	 * @param payType
	 * @param payData
	 * @param wapData
	 * @param callbackContext
	 */
	private void payByApp(String payType, String payData, String wapData,
			CallbackContext callbackContext) {
		PluginResult pluginResult = null;
		try {
			// payType "1" selects an in-app SDK by wapData; "2" with "mbupay" opens an intent URI;
			// any other combination toasts and returns ERROR.
			if ("1".equals(payType)) {
				if ("chinaums".equals(wapData)) {
					// OK only means the SDK request was handed off; the payment outcome is not
					// reported through this callback.
					payUPPay(payData);
					pluginResult = new PluginResult(PluginResult.Status.OK);
				} else if ("mbupay".equals(wapData)) {
					WechatShareManager wechatShareManager = WechatShareManager
							.getInstance(cordova.getContext());
					wechatShareManager.doPay(payData);
					pluginResult = new PluginResult(PluginResult.Status.OK);
				} else if ("swiftpass".equals(wapData)) {
					payWechat(payData);
					pluginResult = new PluginResult(PluginResult.Status.OK);
				} else {
					ViewUtil.toastMsg(cordova.getContext(), "支付方式未对接");
					pluginResult = new PluginResult(PluginResult.Status.ERROR);
				}
			} else if ("2".equals(payType)) {
				if ("mbupay".equals(wapData)) {
					Intent intent;
					// parseUri can throw URISyntaxException, which the catch below turns into a
					// toast and ERROR.
					intent = Intent.parseUri(payData, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Clearing component and selector after adding CATEGORY_BROWSABLE makes the
					// system resolve the intent by its action, data and categories, not by a class
					// named inside the URI.
					intent.setComponent(null);
					intent.setSelector(null);
					activity.startActivity(intent);
					pluginResult = new PluginResult(PluginResult.Status.OK);
				}else{
					ViewUtil.toastMsg(cordova.getContext(), "支付方式未对接");
					pluginResult = new PluginResult(PluginResult.Status.ERROR);
				}
			}else{
				ViewUtil.toastMsg(cordova.getContext(), "支付方式未对接");
				pluginResult = new PluginResult(PluginResult.Status.ERROR);
			}
		} catch (Exception e) {
			ViewUtil.toastMsg(cordova.getContext(), "支付出错");
			pluginResult = new PluginResult(PluginResult.Status.ERROR);
		}
		// A null callback still lets the payment start; only the reply is skipped.
		if (callbackContext != null) {
			callbackContext.sendPluginResult(pluginResult);
		}
	}

	/**
	 * 银联支付
	 * 
	 */
	private void payUPPay(String result) {
		String tn = "";
		try {
			// payData is expected to be JSON holding appPayRequest; if parsing fails, tn stays
			// empty and the request is still sent.
			JSONObject obj = new JSONObject(result);
			tn = obj.optString("appPayRequest");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnifyPayRequest payRequest = new UnifyPayRequest();
		// Channel code passed straight to UnifyPayRequest as "01"; its meaning is defined by that
		// SDK.
		payRequest.payChannel = "01";
		payRequest.payData = tn;
		UnifyPayPlugin.getInstance(activity).sendPayRequest(payRequest);
	}

	/**
	 * 微信支付
	 * 
	 */
	private void payWechat(String result) {
		String tokenId = "";
		try {
			// A parse failure leaves tokenId empty, and the toast and pay call below still run.
			JSONObject obj = new JSONObject(result);
			tokenId = obj.optString("tokenId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Toast.makeText(cordova.getContext(), R.string.get_prepayid_succ,
				Toast.LENGTH_LONG).show();
		RequestMsg msg = new RequestMsg();
		msg.setTokenId(tokenId);
		msg.setTradeType(MainApplication.WX_APP_TYPE);
		msg.setAppId("YOUR_WECHAT_APP_ID");
		PayPlugin.unifiedAppPay(activity, msg);
		
	}

	/**
	 *	天气预报
	 *	@param url
	 */
	private void weatherView(String url) {
		// Opens the URL in a new CordovaBaseActivity with a fixed title; outUrlView below does the
		// same with a different title.
		Intent intent = new Intent(cordova.getContext(), CordovaBaseActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("titleName","信息资讯");
		activity.startActivity(intent);
	}
	
	/**
	 * 打开url页面
	 * @param url
	 */
	
	private void outUrlView(String url){
		Intent intent = new Intent(cordova.getContext(), CordovaBaseActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("titleName","详情");
		activity.startActivity(intent);
	}

	/**
	 * 分享接口
	 * @param shareTarget
	 * @param contentType
	 * @param shareContent
	 * @param callbackContext
	 */
	private void shareByApp(String shareTarget,String contentType,String shareContent, final CallbackContext callbackContext){
		final WechatShareManager mShareManager = WechatShareManager
				.getInstance(cordova.getContext());
		WechatShareManager.ShareContent mShareContent = null;
		// contentType picks which fields of the shareContent JSON are read; an unknown type leaves
		// mShareContent null, and shareByWechat then sends OK without sharing anything.
		if("text".equals(contentType)){
			String text = StringUtil.getJsonString(shareContent, "text");
			if(StringUtil.isStringNullOrEmpty(text)){
				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"分享内容不能为空"));
				}
				return;
			}
			// Integer division floors the size in KB: 10239 bytes gives 9 and passes, while 10240
			// bytes gives 10 and is rejected.
			if(text.getBytes().length/1024 >= 10){
				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"文字长度必须小于10K"));
				}
				return;
			}
			mShareContent = mShareManager.getShareContentText(text);
		}else if("image".equals(contentType)){
			final String title = StringUtil.getJsonString(shareContent, "title");
			final String description = StringUtil.getJsonString(shareContent, "description");
			final String imageUrl = StringUtil.getJsonString(shareContent, "imageUrl");
			String imageData = StringUtil.getJsonString(shareContent, "imageData");
			// At least one of imageUrl or imageData is required; imageData wins when both are
			// given.
			if(StringUtil.isStringNullOrEmpty(imageUrl) && StringUtil.isStringNullOrEmpty(imageData)){
				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"图片对象不能为空"));
				}
				return ;
			}
			if(!StringUtil.isStringNullOrEmpty(imageData)){
				// imageData is turned into a stream by FileUtil and decoded directly, so no
				// download is needed.
				Bitmap bitmap = BitmapFactory.decodeStream(FileUtil
						.convertStringToStream(imageData));
				mShareContent = mShareManager.getShareContentPicture(title,
						description, bitmap);
			}else if(!StringUtil.isStringNullOrEmpty(imageUrl)){
				//先下载图片。
				Context context = cordova.getContext();
				String fileName = imageUrl;
				int index = imageUrl.lastIndexOf(".");
				if(index > -1 && index < imageUrl.length() -1){
					fileName = CommonUtil.getUUID() + "." + imageUrl.substring(index +1);
				}
				final String downloadFileT = CommonUtil
						.getCacheFile(context) + File.separator + fileName;
				File file = new File(downloadFileT);
				File parentFile = file.getParentFile();
				// Parent directories are created first so the download can write to downloadFileT.
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				// Sharing for a URL image happens in onSuccess after the download, which is why
				// this branch returns instead of reaching the shared call at the end.
				HttpService.getInstance().downloadFile(context, new HttpListener<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onError(EbeiErrorCode errorCode) {
						if (callbackContext != null) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"图片下载失败"));
						}	
					}

					@Override
					public void onSuccess(String result) {
						// Decodes the file written to downloadFileT, the same path passed as the
						// download target.
						Bitmap bitmap = BitmapFactory.decodeFile(downloadFileT);
						WechatShareManager.ShareContent shareContent = mShareManager.getShareContentPicture(title,
								description, bitmap);
						shareByWechat(shareContent, shareTarget, callbackContext);	
					}
				}, null, imageUrl, downloadFileT);
				return;
			}
		}else if("webpage".equals(contentType)){
			String webpageUrl = StringUtil.getJsonString(shareContent, "webpageUrl");
			String title = StringUtil.getJsonString(shareContent, "title");
			String description = StringUtil.getJsonString(shareContent, "description");
			if(StringUtil.isStringNullOrEmpty(webpageUrl)){
				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"分享对象不能为空"));
				}	
				return ;
			}
			mShareContent = mShareManager.getShareContentWebpag(title, description, webpageUrl,R.mipmap.ebei_ic_launcher);
		}else if("music".equals(contentType)){
			String musicUrl = StringUtil.getJsonString(shareContent, "musicUrl");
			if(StringUtil.isStringNullOrEmpty(musicUrl)){
				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"分享对象不能为空"));
				}
				return;
			}
			mShareContent = mShareManager.getShareContentVideo(musicUrl);
		}else if("video".equals(contentType)){
			String videoUrl = StringUtil.getJsonString(shareContent, "videoUrl");
			if(StringUtil.isStringNullOrEmpty(videoUrl)){
				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"分享对象不能为空"));
				}
				return;
			}
			mShareContent = mShareManager.getShareContentVideo(videoUrl);
		}
		shareByWechat(mShareContent, shareTarget, callbackContext);
	}

	/**
	 * Sends the built content to a WeChat chat for "wechatsession" or to the timeline for
	 * "wechattimeline". Null content or any other target shares nothing, yet the callback still
	 * receives OK.
	 */
	private void shareByWechat(WechatShareManager.ShareContent mShareContent,String shareTarget,CallbackContext callbackContext){
		WechatShareManager mShareManager = WechatShareManager
				.getInstance(cordova.getContext());
		if(mShareContent != null){
			if("wechatsession".equals(shareTarget)){
				mShareManager.shareByWebchat(mShareContent, WechatShareManager.WECHAT_SHARE_TYPE_TALK);
			}else if("wechattimeline".equals(shareTarget)){
				mShareManager.shareByWebchat(mShareContent, WechatShareManager.WECHAT_SHARE_TYPE_FRIENDS);
			}
		}
		if (callbackContext != null) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		}
	}
	
	
	/**
	 * 智能门禁
	 */
	private void openDoorView() {
		Intent intent = new Intent(cordova.getContext(), LopeOpenDoorActivity.class);
		activity.startActivity(intent);
	}
	
	/**
	 *  访客通行码
	 */
	private void visitorPassView() {
		Intent intent = new Intent(cordova.getContext(), VisitorTrafficActivity.class);
		activity.startActivity(intent);
	}
	
	/**
	 * 存本地当前项目信息
	 * @param project
	 */
	private void setCurrentProject(String project){
		// Stores the raw JSON under "project" and its projectId separately; a parse failure stores
		// an empty projectId instead of failing.
		SPManager.getInstance(cordova.getContext()).put("project",project);
		String projectId = "";
		try {
			JSONObject job = new JSONObject(project);
			projectId = job.optString("projectId");
		} catch (Exception e) {
		}
		SPManager.getInstance(cordova.getContext()).put("projectId",projectId);
	}
	
	/**
	 * Shares a webpage card with the launcher icon as thumbnail: type "0" goes to a chat and "1"
	 * to the timeline. Any other type sends OK without sharing, and an exception sends ERROR.
	 */
	public void shareURLToWeixin(String type, String title, String desc, String url, CallbackContext callbackContext) {
		try {
			WechatShareManager mShareManager = WechatShareManager.getInstance(cordova.getContext());
            if ("0".equals(type)) {
                WechatShareManager.ShareContent mShareContentwb = mShareManager.getShareContentWebpag(title, desc, url, R.mipmap.ebei_ic_launcher);
                mShareManager.shareByWebchat(mShareContentwb, WechatShareManager.WECHAT_SHARE_TYPE_TALK);
            } else if ("1".equals(type)) {
            	WechatShareManager.ShareContent mShareContentwb = mShareManager.getShareContentWebpag(title, desc, url, R.mipmap.ebei_ic_launcher);
                mShareManager.shareByWebchat(mShareContentwb, WechatShareManager.WECHAT_SHARE_TYPE_FRIENDS);
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		} catch (Exception e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "分享异常"));
		}
	}
	
	/**
	 * 拍照
	 */
	private void takePhoto(){
		Intent intent = new Intent(cordova.getContext(),QPIMediaActivity.class);
		// Request code 0x112 marks a camera result, which onActivityResult reads as a list of
		// media paths.
		cordova.startActivityForResult(this, intent, 0x112);
	}

	/**
	 * 选择图片
	 */
	private void pickImage() {
		Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT, null);
		intentFromGallery.setType("image/*"); // 设置文件类型
		// Request code 0x115 marks a gallery result, which onActivityResult reads as a single
		// content URI.
		cordova.startActivityForResult(this, intentFromGallery, 0x115);
	}
	
	/**
	 * base64 编码要显示的文件
	 * @param filePath
	 * @param callbackContext
	 */
	private void getFileBase64(final String filePath,final CallbackContext callbackContext){
		// The file read and Base64 encoding run off the UI thread; the result stored in the field
		// is delivered from onPostExecute on the UI thread.
		new AsyncTask<String, Void, String>() {
			private PluginResult pluginResult = null;

			@Override
			protected String doInBackground(String... params) {
				try {
					Context context =cordova.getContext();
					String path = filePath;
					// A Cordova-style path is rewritten to a real one: "<prefix>img/a.jpg" loses
					// the prefix, gains a leading "/" to become "/img/a.jpg", then gets the app
					// file directory prepended.
					if (path.contains(PublicUtil.getCordovaFilePrefix(context))) {
						path = path.substring(PublicUtil
								.getCordovaFilePrefix(context).length());
						if (!path.startsWith("/")) {
							path = "/" + path;
						}
						path = PublicUtil.getAppFile(context) + path;
					}
					// Paths that resolve outside the app file directory get ERROR without being
					// read.
					if (!isInAppFolder(context, path)) {
						pluginResult = new PluginResult(PluginResult.Status.ERROR);
						return null;
					}
					String result = FileUtil.encodeBase64File(path);
					pluginResult = new PluginResult(PluginResult.Status.OK,
							result);
				} catch (Exception e) {
					pluginResult = new PluginResult(PluginResult.Status.ERROR);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// The result is sent only when a callback exists; pluginResult is always set by
				// doInBackground before this runs.
				if(callbackContext != null){
					callbackContext.sendPluginResult(pluginResult);
				}
			}

		}.execute();
	}

	/**
	 * 判断路径是否位于应用文件目录内
	 */
	private static boolean isInAppFolder(Context context, String path) {
		// Canonical paths resolve ".." and symlinks before comparing, so "files/../x" cannot pass
		// as being inside "files".
		try {
			String base = new File(String.valueOf(PublicUtil.getAppFile(context))).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator blocks sibling folders: with base "/data/files",
			// "/data/files2/a" fails the "/data/files/" prefix test, while "/data/files" itself
			// matches through equals.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 预览文件
	 */
	private void previewFile(final String filePath, final CallbackContext callbackContext){
		// The loading dialog is only shown while the activity is alive; onPostExecute repeats that
		// check before dismissing it.
		final Context context = cordova.getContext();
		final CommonAlertDialogFragment  mProgressDialog;
		if (!activity.isFinishing()) {
			mProgressDialog = ViewUtil.showProgressDialog(context, -1,
					R.string.ebei_loading);
		} else {
			mProgressDialog = null;
		}
		new AsyncTask<String, Void, String>() {
			private String localPath;
			@Override
			protected String doInBackground(String... params) {
				this.localPath = filePath;
				if(!StringUtil.isStringNullOrEmpty(filePath)){
					// http and https locations are kept as they are; only Cordova-prefixed local
					// paths are mapped into the app file directory.
					if(filePath.contains("http://") || filePath.contains("https://")){
						this.localPath = filePath;
					} else if(filePath.contains(PublicUtil.getCordovaFilePrefix(context))){
						localPath = localPath.substring(PublicUtil.getCordovaFilePrefix(context).length());
						if (!localPath.startsWith("/")) {
							localPath = "/" + localPath;
						}
						localPath = PublicUtil.getAppFile(context) + localPath;
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(String result) {
				if(!activity.isFinishing()){
					ViewUtil.dismissDialog(mProgressDialog);
				}
				if(callbackContext != null){
					// Remote URLs are opened directly; a local path must exist and lie inside the
					// app file directory, otherwise "file not found" is toasted and returned as
					// ERROR.
					if(!StringUtil.isStringNullOrEmpty(this.localPath) && (localPath.contains("http://") || localPath.contains("https://") || (FileUtil.fileExist(this.localPath) && isInAppFolder(context, this.localPath)))){
						try{
							// A false return from openFile and an exception both produce the same
							// toast and ERROR message.
							boolean isSuccess = PublicUtil.openFile(context, this.localPath);
							if(isSuccess){
								callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
							}else{
								ViewUtil.toastMsg(context, R.string.ebei_activity_cannot_start);
								callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,context.getString(R.string.ebei_activity_cannot_start)));
							}
						}catch(Exception e){
							ViewUtil.toastMsg(context, R.string.ebei_activity_cannot_start);
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,context.getString(R.string.ebei_activity_cannot_start)));
						}
					}else{
						ViewUtil.toastMsg(context, "文件不存在");
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"文件不存在"));
					}
				}
			}
		}.execute();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the two picker request codes are handled; a cancelled picker usually returns a null
		// intent, and then no result is sent.
		if ((requestCode == 0x115 || requestCode == 0x112) && (null != intent)) {
			new AsyncTask<String, Void, String>() {
				private PluginResult pluginResult = null;
				@Override
				protected String doInBackground(String... params) {
					Uri uri = intent.getData();
					try {
						JSONArray jsonArray = new JSONArray();
						// The gallery branch writes an 800x800 compressed copy, then makes a
						// 100x100 thumbnail from that copy, and returns both under the Cordova
						// prefix with one shared imageId.
						if (requestCode == 0x115) {
							JSONObject jsonObject = new JSONObject();
							String picPath = FileUtil.getPathByUrl(
									cordova.getContext(), uri);
							String imageId = CommonUtil.getUUID();

							String fileName = imageId + ".jpg";
							String imageUrl = PublicUtil.getAppFile(cordova
									.getContext()) + "/" + fileName;
							ImageUtil.doCompress(picPath, imageUrl,
									800, 800);
							jsonObject
									.put("bigimageUrl",
											PublicUtil
													.getCordovaFilePrefix(cordova
															.getContext())
													+ fileName);

							fileName = imageId + "_small.jpg";
							String imageUrlSmall = PublicUtil
									.getAppFile(cordova.getContext())
									+ "/"
									+ fileName;
							ImageUtil.doCompress(imageUrl, imageUrlSmall,
									100, 100);
							jsonObject
									.put("imageUrl",
											PublicUtil
													.getCordovaFilePrefix(cordova
															.getContext())
													+ fileName);
							jsonObject.put("imageId", imageId);
							// mediaType is parsed from the thumbnail name, which always ends in
							// ".jpg" here.
							jsonObject.put("mediaType",
									CommonUtil.parseTypeByPath(fileName));
							jsonArray.put(jsonObject);
						} else {
							// Camera results may hold several files, and each becomes one JSON
							// entry with its own UUID imageId.
							List<String> mediaFiles = PublicUtil
									.getMediaPathsFromIntent(intent);
							for (String mediaFile : mediaFiles) {
								JSONObject jsonObject = new JSONObject();
								String picPath = mediaFile;
								String imageId = CommonUtil.getUUID();
								
								// bigimageUrl reuses the file's own name after the last "/", so
								// "/x/y/clip.mp4" yields "clip.mp4" under the Cordova prefix.
								String name = picPath.substring(
										picPath.lastIndexOf("/") + 1);
								String fileType = name.substring(name.lastIndexOf(".") + 1);
								jsonObject
										.put("bigimageUrl",
												PublicUtil
														.getCordovaFilePrefix(cordova
																.getContext())
														+ name);

								String imageUrl;
								String mediaType = CommonUtil.parseTypeByPath(name);
								jsonObject.put("mediaType", mediaType);
								// Type "1" gets a compressed 100x100 thumbnail that keeps the
								// original extension, while "2" and "3" point to bundled video and
								// audio icons; any other type has no imageUrl.
								if ("1".equals(mediaType)) {
									name = imageId + "_small." + fileType;
									imageUrl = PublicUtil.getAppFile(cordova
											.getContext())
											+ "/"
											+ name;
									
									ImageUtil.doCompress(picPath, imageUrl,
											100,
											100);
									
									jsonObject.put(
											"imageUrl",
											PublicUtil
													.getCordovaFilePrefix(cordova
															.getContext())
													+ name);
								} else if ("2".equals(mediaType)) {
									jsonObject
											.put("imageUrl",
													PublicUtil.getCordovaPrefix(cordova
															.getContext())
															+ "icon_video.png");
								} else if ("3".equals(mediaType)) {
									jsonObject
											.put("imageUrl",
													PublicUtil.getCordovaPrefix(cordova
															.getContext())
															+ "icon_audio.png");
								}
								jsonObject.put("imageId", imageId);
								jsonArray.put(jsonObject);
							}
						}
						pluginResult = new PluginResult(PluginResult.Status.OK,
								jsonArray);
					} catch (Exception e) {
						pluginResult = new PluginResult(
								PluginResult.Status.ERROR);
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					// Replies through the callback stored by the takePhoto action, because this
					// method receives no callback of its own.
					if (EbeiPlugins.this.callbackContext != null) {
						EbeiPlugins.this.callbackContext.sendPluginResult(pluginResult);
					}
				}
			}.execute();
		}
	}
}
