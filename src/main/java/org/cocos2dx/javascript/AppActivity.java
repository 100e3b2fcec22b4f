/*
 * Hosts a web game inside a bridge-enabled WebView and connects it to a native SDK for login,
 * payment, ads and event reporting. Startup runs from onCreate to startGame, which begins an async
 * SDK login. The first login result is stored in the static loginData, and a sticky INIT event is
 * posted. The subscriber for that event inflates the web view and loads the entry page with the
 * game id from that result. The page calls native code through JavaScript interfaces, chiefly
 * joySdkHelper, and SDK replies come back as JSON strings passed to the page's onHandMessage
 * through sendToJSGame, while foreground changes go to the bridge handler gdOnResult.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.gson.reflect.TypeToken;
import com.gzsll.jsbridge.WVJBWebView;
import com.gzsll.jsbridge.WVJBWebViewClient;
import com.melleria.MelleRiaSdk;
import com.melleria.config.ConfigService;
import com.ltzm.shining.android.R;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.log.MLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

/**
 * Implements the permission-result callback so results of ActivityCompat.requestPermissions arrive
 * in onRequestPermissionsResult, which hands them to the SDK.
 */
public class AppActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = "MainActivity";
	/**
	 * Request code for the app-details settings screen opened from onRefusePermission; its result
	 * returns through onActivityResult and is passed to the SDK.
	 */
	private static final int REQUEST_SETTING = 110;
	/**
	 * Request code sent with the storage permission request in requestPermission.
	 */
	private static final int CODE_READ_PHONE_STATE = 2;
	/**
	 * Static reference to the most recently created instance, set in onCreate after the
	 * duplicate-launch check.
	 */
	private static Activity App = null;
	/**
	 * Permissions still missing; filled by requestPermission and pruned of granted entries by
	 * checkPermission.
	 */
	private List<String> mCheckPermissions = new ArrayList<>();
	/**
	 * Fallback shell version appended to the entry URL when the package version name cannot be
	 * read.
	 */
	private static String VERSION = "0.5.5";
	private WVJBWebView m_WebView = null;
	/**
	 * Last bitmap decoded from the page by onScreenCaptured; null after a failed decode.
	 */
	private Bitmap m_ScreenCaptureBitmap = null;
	/**
	 * Monitor that onScreenCaptured notifies after each capture attempt, whether or not decoding
	 * worked.
	 */
	private Object m_ScreenCaptureLock = new Object();
	private NumberProgressBar mProgress;
	private ImageView mLoading;
	/**
	 * Static, so it survives activity recreation within the same process; written by every login
	 * result and read by loadWebView and getLoginData.
	 */
	private static Map<String, String> loginData;
	/**
	 * True until the first login callback completes; only that first result posts INIT, and later
	 * results are pushed straight to the page.
	 */
	private static boolean isFirstLogin = true;
	private static int testCount;
	/**
	 * Notify address used by openPay; pay takes its address from the page instead.
	 */
	private static String NotifyUrl = "https://pay.example:30138/api/recharge/joy/notify";
	/**
	 * Prefix of the page URL: the game id and shell version are appended to it, and its scheme,
	 * host and port decide which links stay inside the web view.
	 */
	private static final String ENTRY_URL = "https://game.example/patch/windex.html?channel=joy&appid=";
	/**
	 * Set once the web view exists; lifecycle callbacks check it before touching m_WebView.
	 */
	private boolean isLoadWeb = false;



	/**
	 * Routes navigation, removes the splash cover after the first finished page, and offers every
	 * resource request to the cache interceptor.
	 */
	public class CustomWebViewClient extends WVJBWebViewClient {
		/**
		 * Splash overlay to remove; cleared after removal so later page loads skip it.
		 */
		private View coverView;

		public CustomWebViewClient(WVJBWebView webView, View coverView) {
			super(webView);
			this.coverView = coverView;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Web links to another origin open in an external app and are consumed here;
			// same-origin links load in this view. Other schemes go to whichever app accepts
			// ACTION_VIEW for them, then still reach the base client.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				if (!isEntryOrigin(url)) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						// With no app to take the link, startActivity throws
						// ActivityNotFoundException; the link is logged and dropped.
						Log.w("beetle", e.getMessage());
					}
					return true;
				}
				view.loadUrl(url);
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					Log.w("beetle", e.getMessage());
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		private boolean isEntryOrigin(String url) {
			Uri target = Uri.parse(url);
			Uri entry = Uri.parse(ENTRY_URL);
			return entry.getScheme() != null && entry.getScheme().equalsIgnoreCase(target.getScheme())
					&& entry.getHost() != null && entry.getHost().equalsIgnoreCase(target.getHost())
					&& entry.getPort() == target.getPort();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e(TAG, "onPageFinished" + url);
			// Only the first finished page removes the cover; the cast assumes the overlay is
			// still attached to a ViewGroup parent.
			if (coverView != null) {
				((ViewGroup) coverView.getParent()).removeView(coverView);
				coverView = null;
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			Log.i("beetle", "" + "shouldInterceptRequest :" + request.getUrl());
			// Each request, the entry page included, goes to the cache interceptor; when it
			// returns null the web view loads the resource itself.
			return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// String-URL overload used by older WebView versions, routed to the same interceptor.
			return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
		}

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 解决应用从后台被拉起问题
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			if (intent != null) {
				String action = intent.getAction();
				if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
					finish();
					return;
				}
			}
		}


		App = this;
		// Must come before any setContentView call, or requestWindowFeature throws
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置全屏
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN
		);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		//刘海屏处理
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();

			// Lets content extend into the display cutout on the short edges on Android 9 and
			// later.
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}

		//此处加活动启动画面
		setContentView(R.layout.splashscreen);
		// The splash layout holds the progress bar set up here; it is replaced when loadWebView
		// sets a new content view.
		mProgress = findViewById(R.id.number_progress_bar);
		mProgress.setVisibility(View.VISIBLE);
		mProgress.setProgressTextSize(45);
		mProgress.setUnreachedBarHeight(5);
		mProgress.setReachedBarHeight(10);

		//直接游戏,不检查权限
		startGame();
		// CookieSyncManager must be created here before onResume calls getInstance, which throws
		// if no instance was created.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();

	}




	/**
	 * Not called from onCreate, which starts the game directly. Below API 23 permissions are
	 * granted at install, so the game starts at once; otherwise missing permissions are collected
	 * and requested after one second on a Timer thread, and the game starts immediately if none
	 * are missing.
	 */
	private void requestPermission() {
		Log.e(TAG, "requestPermission");
		// 在6.0之前可以直接使用
		if(Build.VERSION.SDK_INT < 23) {
			startGame();
			return;
		}
		// 动态申请权限
		String[] permissions = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
		};

		for(String perm : permissions) {
			if(PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
				// 未取得权限
				mCheckPermissions.add(perm);
			}
		}
		if(mCheckPermissions.size() >0) {
			Timer timer = new Timer("requestPermission");
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's thread; the list is copied into the array
					// requestPermissions needs, all under one request code.
					ActivityCompat.requestPermissions(AppActivity.this, mCheckPermissions.toArray(new String[mCheckPermissions.size()]), CODE_READ_PHONE_STATE);
				}
			}, 1000);
		}
		else {
			// 需要请求的权限都已经被授权了
			// 直接进入游戏
			startGame();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results are only forwarded to the SDK; nothing here starts the game after a grant.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		MelleRiaSdk.onRequestPermissionsResult(this,requestCode,permissions,grantResults);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MelleRiaSdk.onConfigurationChanged(this, newConfig);
	}

	/**
	 * The settings button opens this app's details page with REQUEST_SETTING; the other button
	 * starts the game without the permission.
	 */
	private void onRefusePermission() {
		new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
				.setTitle("提示")
				.setMessage("没有开启相关权限,可能导致游戏无法正常运行。您可以选择前往设置，或尝试直接进入。")
				.setPositiveButton("前往设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// A package: URI makes the settings screen open on this application's
						// details page.
						Uri packageUri = Uri.parse("package:" + getPackageName());
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
						startActivityForResult(intent, REQUEST_SETTING);
					}
				})
				.setNegativeButton("直接进入", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						startGame();
					}
				}).create().show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MelleRiaSdk.onActivityResult(this,requestCode,resultCode,data);
	}

	private void checkPermission() {
		// The iterator's own remove lets granted entries be dropped while walking the list without
		// ConcurrentModificationException; afterwards only ungranted permissions remain.
		for (ListIterator<String> iterator = mCheckPermissions.listIterator(); iterator.hasNext();)
		{
			String permission = iterator.next();
			if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplicationContext(), permission))
			{
				iterator.remove();
			}
		}
	}

	/**
	 * Login starts before register; the first result is posted sticky, so it is still delivered
	 * even if it arrives before this subscriber exists.
	 */
	private void startGame() {
		loginJoySdk();
		EventBus.getDefault().register(this);
	}

	private void loginJoySdk(){
		// The silent-login switch is set synchronously so it is in place before the async login
		// call below.
		MelleRiaSdk.getService().executeSDKFuncSync("switchSilentLogin","1");
		Log.d("joysdk~~~", "joysdk loginJoySdk --- ");
		// Registered again on every login call, including reLogin from the page.
		addJoyListener();
		MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
			@Override
			public void onComplete(Object response, Object... extras) {
				// The response is a JSON string; status "1" means success, and any other value,
				// including a missing one, takes the failure branch.
				Map map = GsonUtil.fromJson((String) response,Map.class);
				Log.d("joysdk javascript~~~", "loginJoySdk status --- " + (String) map.get("status"));
				if ("1".equals(map.get("status"))) {
					String userId = (String) map.get("userId");
					String token = (String) map.get("token");
					String age = (String) map.get("age");
					// Success record with event switch and code 101, carrying the user fields that
					// getLoginData later forwards to the page.
					Map hashMap = new HashMap();
					hashMap.put("event", "switch");
					hashMap.put("code", "101");
					hashMap.put("userId", userId);
					hashMap.put("token", token);
					hashMap.put("age", age);
					hashMap.put("game", (String) map.get("game"));
					hashMap.put("channelNo", (String) map.get("channelNo"));
					hashMap.put("bind", (String) map.get("bind"));
					hashMap.put("isGuest", (String) map.get("isGuest"));
					// Stored before the INIT post below, so loadWebView can always read the game
					// id.
					loginData = hashMap;
					Log.d("joysdk javascript~~~", "joysdk login suc ---> " + userId);
					// Only later logins push the result at once; on the first login the page does
					// not exist yet and pulls the data itself through getLoginData.
					if(!isFirstLogin){
						sendToJSGame(GsonUtil.toJson(hashMap));
					}
				}else{
					// Failure record keeps code 102 and the game id from the local config, so the
					// entry URL can still be built.
					Map hashMap = new HashMap();
					hashMap.put("event", "login");
					hashMap.put("code", "102");
					hashMap.put("game", ConfigService.getService().getGameInfo().getGame());
					loginData = hashMap;
					// A failed relogin is reported to the page as a loginFail event with code 102.
					if(!isFirstLogin){
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("event","loginFail");
							jsonObject.put("code","102");
							Log.d("joysdk javascript~~~", "joysdk login fail ---> " + jsonObject.toString());
							sendToJSGame(jsonObject.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Posted sticky and only on the first result, so INIT loads the web view a single
				// time.
				if(isFirstLogin){
					EventBus.getDefault().postSticky(new MessageEvent("INIT"));
				}
				isFirstLogin = false;
			}

			@Override
			public void onError(Throwable e) {
				Log.d("joysdk javascript~~~", "joysdk onError --- " + e.toString());
				if (e.getMessage() != null) {
					Log.d("joysdk javascript~~~", "Error Message: " + e.getMessage());
				}
				e.printStackTrace();
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Log.e("joysdk javascript~~~", "Stack Trace: " + writer.toString());

				// A first login that errs ends as a failed one does, so the page still loads.
				if (isFirstLogin) {
					// An empty JSON object has no status, so it follows the failure path:
					// loginData gets code 102 and, since this is the first login, INIT is still
					// posted.
					onComplete("{}");
				}
			}

		}, "login");

	}

	/**
	 * Listens for account binding; each status "1" callback becomes a bind event carrying userId
	 * and channelType, and other statuses are ignored.
	 */
	private void addJoyListener(){
		MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
			@Override
			public void onComplete(Object response, Object... extras) {
				Log.d("joysdk javascript~~~", "joysdk bind msg --- " + response);
				Map map = GsonUtil.fromJson((String) response,Map.class);
				if ("1".equals(map.get("status"))) {
					String userId = (String) map.get("userId");
					String channelType = (String) map.get("channelType");
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("event","bind");
						jsonObject.put("userId",userId);
						jsonObject.put("channelType",channelType);
						sendToJSGame(jsonObject.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(Throwable e) {
				Log.d("joysdk javascript~~~", "joysdk onError --- " + e.toString());
				if (e.getMessage() != null) {
					Log.d("joysdk javascript~~~", "Error Message: " + e.getMessage());
				}
				e.printStackTrace();
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Log.e("joysdk javascript~~~", "Stack Trace: " + writer.toString());
			}
		}, "setBindAccountListener");
	}

	/**
	 * Sticky delivery hands over an INIT posted before register() as soon as registration happens;
	 * POSTING runs the handler on whichever thread posts or registers.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.POSTING)
	public void onInitStickyEvent(MessageEvent event){
		Log.d("joysdk~~~", "Stack onInitStickyEvent: " + event.getMessage());
		loadWebView();


	}

	private void loadWebView()
	{

		// The main layout replaces the splash content view; a second splash copy is added on top
		// as a cover whose image spins at a steady linear rate.
		View v = getLayoutInflater().inflate(R.layout.activity_main, null);
		setContentView(v);

		// add splash screen as overlay
		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
		);
		View tSplashcreenView = getLayoutInflater().inflate(R.layout.splashscreen, null);
		addContentView(tSplashcreenView, LayoutParameters);
		mLoading = tSplashcreenView.findViewById(R.id.imageView);
		mLoading.setVisibility(View.VISIBLE);
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		mLoading.startAnimation(operatingAnim);

		m_WebView = v.findViewById(R.id.webview);
		// Foreground and background changes from then on reach the page through this listener.
		AppBackgroundManager.getInstance().setAppStateListener(new AppStateChangeListener(m_WebView));

		// Set before the first web view call so onResume and onPause may use m_WebView from here
		// on.
		isLoadWeb = true;
		// Passing true also removes the web view's disk cache files, not just memory.
		m_WebView.clearCache(true);

		// Disable long click and set long click listener
		m_WebView.setLongClickable(true);
		// Returning true consumes every long click, so no text selection or context menu appears.
		m_WebView.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean 	onLongClick(View v) {
				return true;
			}
		});

		// Set the WebViewClient and WebChromeClient
		setupWebClient(tSplashcreenView);

		// Enable JavaScript and configure settings
		setupWebSettings();

		// Add JavaScript interfaces to the page
		setupJavaScriptInterfaces();

		// The local shadows the static field and keeps the fallback value if the package lookup
		// throws.
		String VERSION = this.VERSION;
		PackageManager man = this.getPackageManager();
		try {
			VERSION = man.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		 // loginData is non-null here because INIT is posted only after a login result is stored.
		 // Example: game g1 and version 1.2 load ENTRY_URL + "g1&shell=1.2".
		 String game = loginData.get("game");
		Log.d("joysdk~~~", "Stack ENTRY_URL: " + ENTRY_URL + game +  "&shell="+VERSION);
		m_WebView.loadUrl(ENTRY_URL + game +  "&shell="+VERSION);
		// Registers a bridge handler named gdCallBack that accepts calls and sends no reply.
		m_WebView.registerHandler("gdCallBack", new WVJBWebView.WVJBHandler() {
			@Override
			public void request(Object data, WVJBWebView.WVJBResponseCallback jsCallback) {
			}
		});
	}

	/**
	 * Immersive sticky mode hides the status and navigation bars; a swipe shows them briefly, and
	 * they hide again by themselves.
	 */
	public  void hideNavigationBar(){
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Re-applied whenever the window regains focus, for example after the exit dialog closes.
		if (hasFocus){
			hideNavigationBar();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// m_WebView is null until loadWebView runs, so the flag guards this call.
		if(isLoadWeb == true)
		{
			m_WebView.onResume();
		}

		// Cookie syncing runs only while the activity is resumed and stops again in onPause.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(isLoadWeb == true)
		{
			m_WebView.onPause();
		}

		CookieSyncManager.getInstance().stopSync();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Once the web view exists, stopping blocks the main thread for 100 ms.
		if(isLoadWeb == true)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("是否关闭游戏？");
		builder.setPositiveButton("我要离开", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				finish();
				// Ending the process also resets static state such as isFirstLogin and loginData,
				// so the next launch logs in and posts INIT again.
				System.exit(0);
			}
		});
		builder.setNegativeButton("继续游戏", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// do nothing...
			}
		});
		builder.show();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the register() call in startGame.
		EventBus.getDefault().unregister(this);
	}

	private void setupWebClient(View coverView) {
		// Set the WebViewClient and WebChromeClient
		m_WebView.setWebViewClient(new CustomWebViewClient(m_WebView, coverView));
		// Sends page console output to logcat under the tag beetle: TIP keeps the INFO default,
		// LOG becomes VERBOSE, and the other levels map to their matching levels.
		m_WebView.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {
				String log = cm.sourceId() + ": (" + cm.lineNumber() + ") " + cm.message();
				int level = Log.INFO;
				switch (cm.messageLevel()) {
					case TIP:
						break;
					case LOG:
						level = Log.VERBOSE;
						break;
					case DEBUG:
						level = Log.DEBUG;
						break;
					case ERROR:
						level = Log.ERROR;
						break;
					case WARNING:
						level = Log.WARN;
						break;
				}
				Log.println(level, "beetle", log);
				// True marks the message as handled, so the web view does not log it again.
				return true;
			}
		});
	}

	/**
	 * Appends a BEETLE/1.0 token listing brand and model, then each non-empty identifier from the
	 * Application object. Example: brand Acme, model X1, network WIFI, and empty IMEI, Android ID
	 * and serial give origin + " BEETLE/1.0 (Acme X1; Network/WIFI)".
	 */
	private String appendUserAgent(String originUserAgent) {
		List<String> info = new ArrayList<String>();

		info.add(Build.BRAND + " " + Build.MODEL);

		// The cast needs the manifest to use this package's Application class, and its getters
		// must not return null, because isEmpty is called on each.
		Application app = (Application)getApplication();
		String network = app.getNetwork();
		if (!network.isEmpty())
			info.add("Network/" + network);

		String imei = app.getImei();
		if (!imei.isEmpty())
			info.add("IMEI/" + imei);

		String android_id = app.getAndroidId();
		if (!android_id.isEmpty())
			info.add("Android_ID/" + android_id);

		String serial_id = app.getSerial();
		if (!serial_id.isEmpty())
			info.add("Serial/" + serial_id);

		// info always holds the brand entry, so index 0 exists; any further entries are joined
		// with "; ".
		String appendUserAgentString = "BEETLE/1.0 (" + info.get(0);
		for (int i = 1; i < info.size(); ++i) {
			appendUserAgentString += "; " + info.get(i);
		}
		appendUserAgentString += ")";

		return originUserAgent + " " + appendUserAgentString;
	}

	/**
	 * DOM storage stays on for the page, while file access, database storage, saved passwords and
	 * script-opened windows are off. LOAD_NO_CACHE makes the web view skip its own HTTP cache.
	 */
	private void setupWebSettings() {
		WebSettings settings = m_WebView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setAllowFileAccess(false);
		settings.setSavePassword(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(false);
		// Reads the web view's default agent and replaces it with the extended one.
		settings.setUserAgentString(appendUserAgent(settings.getUserAgentString()));
	}

	/**
	 * Exposes four objects to page script: beetleCallback, beetleStorage, beetleDevice and joySdk.
	 * Their methods are called on a WebView background thread, not the UI thread.
	 */
	private void setupJavaScriptInterfaces()
	{
		Object beetleCallback = new Object() {
			@JavascriptInterface
			public void onScreenCaptured(String data) {
				try {
					// The page sends the capture as Base64 text; a Base64 error lands in the
					// catch, while decodeByteArray returns null for bytes that are not an image.
					byte[] imageBytes = Base64.decode(data, Base64.DEFAULT);
					m_ScreenCaptureBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
				} catch (Exception e) {
					e.printStackTrace();
					m_ScreenCaptureBitmap = null;
				}
				// Notification follows the field write, so a woken waiter reads the new bitmap or
				// null.
				synchronized(m_ScreenCaptureLock) {
					m_ScreenCaptureLock.notifyAll();
				}
			}
		};
		m_WebView.addJavascriptInterface(beetleCallback, "beetleCallback");

		// Storage is handed the app-private files directory.
		LocalStorage beetleStorage = new LocalStorage(getFilesDir());
		m_WebView.addJavascriptInterface(beetleStorage, "beetleStorage");

		Device beetleDevice = new Device(this);
		m_WebView.addJavascriptInterface(beetleDevice, "beetleDevice");
		m_WebView.addJavascriptInterface(new joySdkHelper(), "joySdk");
	}

	/**
	 * Must run on the UI thread, as evaluateJavascript requires, and only after loadWebView has
	 * created m_WebView. JSONObject.quote turns {"event":"pay","result":1} into
	 * "{\"event\":\"pay\",\"result\":1}", so the page receives the whole JSON as one string
	 * argument.
	 */
	public void sendToJSGame(String message) {
		// Pass the message as a properly escaped JavaScript string literal
		String javaScriptCode = "javascript:onHandMessage(" + JSONObject.quote(message) + ")";
		Log.i("beetle", "onHandMessage length: " + (message == null ? 0 : message.length()));
		m_WebView.evaluateJavascript(javaScriptCode, null);
	}

	/**
	 * Object exposed to page script as joySdk; each method is a page command, and most results
	 * come back asynchronously as events through sendToJSGame.
	 */
	public class joySdkHelper {

		@JavascriptInterface
		public void getLoginData() {
			// Posted to the UI thread because bridge methods run on a background thread. isAdult
			// is always true and uniqueId repeats userId; after a failed login only code and game
			// are present, because put with a null value leaves the key out.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("event","login");
						jsonObject.put("code",loginData.get("code"));
						jsonObject.put("userId",loginData.get("userId"));
						jsonObject.put("uniqueId",loginData.get("userId"));
						jsonObject.put("isAdult",true);
						jsonObject.put("age",loginData.get("age"));
						jsonObject.put("game",loginData.get("game"));
						jsonObject.put("channelNo",loginData.get("channelNo"));
						jsonObject.put("bind",loginData.get("bind"));
						jsonObject.put("token",loginData.get("token"));
						sendToJSGame(jsonObject.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}


				}
			});
		}

		@JavascriptInterface
		public void showAccountCenter() {
			// These show methods call the SDK synchronously on the bridge thread and send nothing
			// back to the page.
			MelleRiaSdk.getService().executeSDKFuncSync("showAccountCenter");
		}

		@JavascriptInterface
		public void showBindAccountView() {
			MelleRiaSdk.getService().executeSDKFuncSync("showBindAccountView");
		}

		@JavascriptInterface
		public void showLicense() {
			MelleRiaSdk.getService().executeSDKFuncSync("PolicyPlugin", "showLicense");
		}

		@JavascriptInterface
		public void showPrivacy() {
			MelleRiaSdk.getService().executeSDKFuncSync("PolicyPlugin", "showPrivacy");
		}

		@JavascriptInterface
		public void openService() {
			MelleRiaSdk.getService().executeSDKFuncSync("CSPlugin", "showServiceCenter");
		}

		@JavascriptInterface
		public void reLogin() {
			// Starts a new login; isFirstLogin is false by now, so the result reaches the page as
			// a switch or loginFail event, and the bind listener is registered again.
			loginJoySdk();
		}

		@JavascriptInterface
		public void pay(String payParams,String productId, String notifyUrl) {

			// The single product id is wrapped as a one-element JSON array, such as ["gem_1"], for
			// the product lookup.
			List idList = new ArrayList<>();
			idList.add(productId);


			String idListJson = GsonUtil.gson().toJson(idList);


			Log.d("joysdk~~~", "Stack pay: " + idListJson);
			MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
				@Override
				public void onComplete(Object response, Object... extras) {
					Log.d("joysdk~~~", "Stack pay onComplete: " + response);
					try {
						Map map = GsonUtil.gson().fromJson(String.valueOf(response), Map.class);
						List<Map<String, Object>> result = GsonUtil.gson().fromJson(GsonUtil.toJson(map.get("data")), new TypeToken<List<Map<String, Object>>>() {
						}.getType());
						// An empty or missing product list ends the purchase with result 0.
						if (result == null || result.isEmpty()) {
							sendPayResult(0);
							Log.d("joysdk~~~", "joysdk 商品详情解析失败");
							return;
						}
						Log.d("joysdk~~~", "joysdk openPay: " + payParams);
						// Order fields come from the page's payParams JSON; zoneId is fixed at 1,
						// and notifyUri is the page's notifyUrl argument.
						Map payParamsMap = GsonUtil.fromJson(payParams, Map.class);
						String userId = (String) payParamsMap.get("userId");
						String orderId = (String) payParamsMap.get("orderId");
						String roleId = (String) payParamsMap.get("roleId");
						String roleName = (String) payParamsMap.get("roleName");
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("userId",userId);
						jsonObject.put("zoneId",1);
						// Micros divided by 10000, so 4990000 micros become 499, in hundredths of
						// the currency unit. Converting through String and Double accepts the
						// price whether it was parsed as a number or a string.
						jsonObject.put("money", Double.valueOf(String.valueOf(result.get(0).get("price_amount_micros"))).longValue() / 10000L);
						jsonObject.put("currency",result.get(0).get("price_currency_code"));
						jsonObject.put("notifyUri",notifyUrl);
						jsonObject.put("orderId",orderId);
						jsonObject.put("roleId",roleId);
						jsonObject.put("roleName",roleName);
						jsonObject.put("productId",result.get(0).get("productId"));
						jsonObject.put("productName",result.get(0).get("title"));
						jsonObject.put("extInfo","");
						String json = jsonObject.toString();
						// Pay results map to 1 for status "1", 0 for any other status, and -1 for
						// an SDK error.
						MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack<Object>() {
							@Override
							public void onComplete(Object payResponse, Object... payExtras) {
								Log.d("joysdk~~~", "joysdk 支付结果: " + payResponse);
								Map result = GsonUtil.fromJson((String) payResponse, Map.class);
								if ("1".equals(result.get("status"))) {
									sendPayResult(1);
								} else {
									sendPayResult(0);
								}
							}

							@Override
							public void onError(Throwable e) {
								try {
									sendPayResult(-1);
								} catch (Exception exception) {
									exception.printStackTrace();
								}
							}
						}, "pay",json);
					} catch (Exception e) {
						// Parse or JSON errors are only logged; the page gets no pay event in this
						// case.
						Log.d("joysdk~~~", "Stack pay Exception: " + e.getMessage());
						// 打印堆栈信息
						StackTraceElement[] stackTrace = e.getStackTrace();
						for (StackTraceElement element : stackTrace) {
							Log.d("joysdk~~~", "Stack pay Exception element: " + element.toString());
						}
					}

				}

				@Override
				public void onError(Throwable e) {
					// A failed product lookup reports -1 to the page.
					sendPayResult(-1);
					Log.d("joysdk~~~", "Stack pay onError: " );
				}
			}, "getProductByIds",idListJson);
		}

		@JavascriptInterface
		public void getProductInfos(String list) {
			// Ids arrive as one string split on semicolons, so "a;b" becomes ["a","b"].
			List<String> idList = Arrays.asList(list.split(";"));

			String idListJson = GsonUtil.gson().toJson(idList);


			MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
				@Override
				public void onComplete(Object response, Object... extras) {
					try {
						Map map = GsonUtil.gson().fromJson(String.valueOf(response), Map.class);
						List<Map<String, Object>> result = GsonUtil.gson().fromJson(GsonUtil.toJson(map.get("data")), new TypeToken<List<Map<String, Object>>>() {
						}.getType());
						// Builds one infos event that maps each productId to its price string,
						// such as {"event":"infos","a":"0.99"}; a product missing from the reply
						// is simply absent.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									int length = result.size();
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("event","infos");
									for (int i = 0; i < length; i++) {
										jsonObject.put((String) result.get(i).get("productId"),(String) result.get(i).get("price"));
									}
									sendToJSGame(jsonObject.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						Log.d("joysdk~~~", "Stack pay Exception: " + e.getMessage());
						// 打印堆栈信息
						StackTraceElement[] stackTrace = e.getStackTrace();
						for (StackTraceElement element : stackTrace) {
							Log.d("joysdk~~~", "Stack pay Exception element: " + element.toString());
						}
					}

				}

				@Override
				public void onError(Throwable e) {
					// Lookup errors are only logged; the page gets no infos event.
					Log.d("joysdk~~~", "Stack pay onError: " );
				}
			}, "getProductByIds",idListJson);
		}

		/**
		 * Builds the same order as pay for a product that has already been looked up, but takes
		 * zoneId from payParams and the notify address from NotifyUrl.
		 */
		private void openPay(String payParams, Map<String, Object> product) {
			MLog.d("joysdk openPay:" + payParams);
			try {
				Map payParamsMap = GsonUtil.fromJson(payParams, Map.class);
				String userId = (String) payParamsMap.get("userId");
				String zoneId = (String) payParamsMap.get("zoneId");
				String orderId = (String) payParamsMap.get("orderId");
				String roleId = (String) payParamsMap.get("roleId");
				String roleName = (String) payParamsMap.get("roleName");
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userId",userId);
				jsonObject.put("zoneId",zoneId);
				jsonObject.put("money", Double.valueOf(String.valueOf(product.get("price_amount_micros"))).longValue() / 10000L);
				jsonObject.put("currency",product.get("price_currency_code"));
				jsonObject.put("notifyUri",NotifyUrl);
				jsonObject.put("orderId",orderId);
				jsonObject.put("roleId",roleId);
				jsonObject.put("roleName",roleName);
				jsonObject.put("productId",product.get("productId"));
				jsonObject.put("productName",product.get("title"));
				jsonObject.put("extInfo","");
				String json = jsonObject.toString();
				MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack<Object>() {
					@Override
					public void onComplete(Object payResponse, Object... payExtras) {
						MLog.d("joysdk 支付结果:" + payResponse);
						Map result = GsonUtil.fromJson((String) payResponse, Map.class);
						if ("1".equals(result.get("status"))) {
							sendPayResult(1);
						} else {
							sendPayResult(0);
						}
					}

					@Override
					public void onError(Throwable e) {
						sendPayResult(-1);
					}
				}, "pay",json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Posts a pay event to the page on the UI thread: 1 means paid, 0 means failed or not
		 * found, and -1 means an SDK error.
		 */
		private void sendPayResult(int result) {
			  runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      try {
                          JSONObject jsonObject = new JSONObject();
                          jsonObject.put("event","pay");
                          jsonObject.put("result",result);
                          sendToJSGame(jsonObject.toString());
                      } catch (Exception e) {
                          e.printStackTrace();
                      }
                  }
              });
		}

		/**
		 * Sends an ad event with the given code, or "-1" for any failure in playAd.
		 */
		private void sendAdResult(String status) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("event","ad");
				jsonObject.put("result",status);
				sendToJSGame(jsonObject.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void reportEvent(String json) {
			// eventKey is removed to become the event name, and media from the SDK is added, so
			// {"eventKey":"k","a":"b"} sends event k with {"a":"b","media":...}. The same payload
			// and one shared callback go to two reporting plugins, and failures are only logged.
			Map eventParamsMap = GsonUtil.fromJson(json, Map.class);
			String eventKey = (String) eventParamsMap.get("eventKey");
			eventParamsMap.remove("eventKey");
			Object media = MelleRiaSdk.getService().executeSDKFuncSync("getMedia");
			eventParamsMap.put("media",String.valueOf(media));
			Log.d("joysdk~~~", "Stack reportEvent: " + json);
				OptCallBack back = new OptCallBack() {
					@Override
					public void onError(Throwable throwable) {
						MLog.e(throwable);
					}

					@Override
					public void onComplete(Object o, Object... objects) {
					}
				};
				String val = GsonUtil.toJson(eventParamsMap);
				MelleRiaSdk.getService().executeSDKFuncAsync(back, "reportEvent", "AppsflyerLogPlugin", eventKey, val);
				MelleRiaSdk.getService().executeSDKFuncAsync(back, "reportEvent", "FirebasePlugin", eventKey, val);
		}

		@JavascriptInterface
		public void shuShuReport(String eventName,String data) {
			// Re-serializes data through a map before passing it with eventName to the SDK's game
			// report call; both callbacks only log.
			Log.d("joysdk~~~", "Stack playAd shuShuReport 1 --- " + eventName);
			Map dataMap = GsonUtil.fromJson(data,Map.class);
			MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
				@Override
				public void onComplete(Object o, Object... objects) {
					Log.d("joysdk~~~", "Stack playAd shuShuReport --- ");
				}

				@Override
				public void onError(Throwable throwable) {
					Log.d("joysdk~~~", "Stack playAd shuShuReport error --- ");
				}
			}, "ShushuReportPlugin", "gameReport",eventName,GsonUtil.toJson(dataMap));
		}

		@JavascriptInterface
		public void playAd(String userId, String business, String place) {
			Log.d("joysdk~~~", "Stack playAd start --- ");
			// adPlatform and adType are fixed at "1"; only place, userId and business come from
			// the page.
			Map jsonObject = new HashMap<>();
			jsonObject.put("adPlatform","1");
			jsonObject.put("adType","1");
			jsonObject.put("place",place);
			jsonObject.put("userId",userId);
			jsonObject.put("business",business);
			MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
				@Override
				public void onComplete(Object response, Object... extras) {
					try {
						// Status "1" forwards data.code as the ad result; any other status, a
						// missing field or a parse error sends "-1".
						JSONObject jsonObject = new JSONObject((String) response);
						String status = jsonObject.getString("status");
						if ("1".equals(status)) {
							JSONObject data = jsonObject.getJSONObject("data");
							String code = data.getString("code");
							sendAdResult(code);
						}else{
							sendAdResult("-1");
						}
					} catch (Exception e) {
						sendAdResult("-1");
					}
				}

				@Override
				public void onError(Throwable e) {
					// 处理错误情况
					sendAdResult("-1");

				}
			}, "OfficialAdPlugin","handleIronsource",GsonUtil.toJson(jsonObject));
		}

		// 广告上报事件
		@JavascriptInterface
		public void reportAdLog(String data) {
			Log.d("joysdk~~~", "Stack reportAdLog --- " + data);
			// Copies status, place and userId from the page's JSON into a fixed-platform record
			// with an empty extend; the SDK reply is only logged, and errors are ignored.
			Map map = GsonUtil.fromJson(data,Map.class);
			Map jsonObject = new HashMap<>();
			jsonObject.put("status",map.get("status"));
			jsonObject.put("adPlatform","1");
			jsonObject.put("adType","1");
			jsonObject.put("place",(String)map.get("place"));
			jsonObject.put("userId",(String)map.get("userId"));
			jsonObject.put("extend","");
			MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
				@Override
				public void onComplete(Object response, Object... extras) {
					MLog.d("飞天上报返回数据：" + response);
				}

				@Override
				public void onError(Throwable e) {
					// 处理错误情况
				}
			}, "FlyingAdLogPlugin","eventReport",GsonUtil.toJson(jsonObject));
		}
	}


	private void setupJavaScriptTrackingIO(String userID)
	{
	}


	/**
	 * Forwards app foreground changes to the page's gdOnResult bridge handler, sending onresume
	 * when the app comes to the foreground and onstop when it goes to the background, through the
	 * activity's m_WebView.
	 */
	public class AppStateChangeListener implements AppBackgroundManager.IAppStateChangeListener
	{
		private WebView m_webView;

		public AppStateChangeListener(WebView webView)
		{
			m_webView = webView;
		}

		@Override
		public void onAppStateChanged(boolean isForeground) {
			Log.e(TAG, "onAppStateChanged isAppForceground: " + isForeground);
			if(isForeground == true)
			{
				m_WebView.callHandler("gdOnResult", "onresume");
			}
			else
			{
				m_WebView.callHandler("gdOnResult", "onstop");
			}
		}
	}


}
