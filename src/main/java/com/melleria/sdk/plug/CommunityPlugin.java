/*
 * Opens a community page in an external app for the game. followCommunity parses a JSON parameter
 * into a map, and excMethod picks Facebook or Discord by its communityName value. The chosen
 * branch then starts a view intent with the context saved by init. The mIsOpen flag, set in init
 * from the remote community config, gates each request, so init must run first. Replies go back
 * through notifyGame as JSON with status, message and data, while thrown exceptions go to
 * callback.onError instead.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.Toast;

import com.melleria.base.utils.ApkUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.CommunityConfig;
import com.melleria.sdk.utils.SeaResUtil;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;

@APlug
public class CommunityPlugin extends Plug {
    private Context mActivity;
    /**
     * False until init runs. init sets it to true and clears it only when the config's openSwitch
     * is exactly "0". A missing config, a missing switch or a failed config read leaves the
     * feature enabled.
     */
    private boolean mIsOpen;

    private final String FACEBOOK_URL = "https://www.facebook.com/";
    private final String DISCORD_URL = "https://discord.gg";
    /**
     * Used both for the installed-app check and for reading the app's version code.
     */
    private final String FACEBOOK_PKG_NAME = "com.facebook.katana";


    @Override
    public void init(Context context) {
        mActivity = context;
        mIsOpen = true;
        try {
            // Any exception here is only logged, so init never fails and mIsOpen stays true.
            CommunityConfig communityConfig = ConfigService.getService().getConfigInfo().getCommunityConfig();
            if (communityConfig != null) {
                String openSwitch = communityConfig.getOpenSwitch();
                if ("0".equals(openSwitch)) {
                    mIsOpen = false;
                }
            }
        } catch (Exception e) {
            MLog.e("初始化失败", e);
        }
    }

    @Override
    public void initOnApplication(Application application) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Checks run in order, and the first failing one decides the reply. A null callback is only
     * logged, with no reply. A disabled feature gets status "30". A blank param gets status "2". A
     * param such as "{}" parses to an empty map and gets status "2" with message fail[-101]. Only
     * a non-empty map reaches excMethod.
     */
    @APlugFunc("followCommunity")
    public void community(OptCallBack<Object> callback, String param) {
        try {
            if (callback == null) {
                MLog.e("传入回调为空！");
                return;
            }
            if (!mIsOpen) {
                MLog.e("功能不可用！");
                notifyGame("30", "close", param, callback);
                return;
            }
            if (PreCheck.isAnyBlankOrNull(param)) {
                MLog.e("param 参数不能为空！");
                notifyGame("2", "fail", param, callback);
                return;
            }

            // Malformed JSON makes fromJson throw, and the catch sends that to onError, not a
            // status reply.
            Map<String, Object> paramMap = GsonUtil.gson().fromJson(param, Map.class);
            if (paramMap == null || paramMap.size() < 1) {
                notifyGame("2", "fail[-101]", param, callback);
                return;
            }
            excMethod(paramMap, callback);

        } catch (Exception e) {
            MLog.e("调用community异常", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    private void excMethod(Map<String, Object> paramMap, OptCallBack<Object> callback) {
        try {
            // A missing key becomes the text "null", and matching is case-sensitive. So "Facebook"
            // or no key at all falls to the default branch with status "2".
            String communityName = String.valueOf(paramMap.get("communityName"));
            switch (communityName) {
                case "facebook":
                    gotoFacebook(paramMap, callback);
                    break;
                case "discord":
                    gotoDiscord(paramMap, callback);
                    break;
                default:
                    String msg = "找不到指定方法,请重新确认";
                    MLog.e(msg + "!!");
                    notifyGame("2", msg, paramMap, callback);
                    break;
            }
        } catch (Exception e) {
            MLog.e("执行方法异常", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * When the app is not installed, it shows the localized not-installed text, or an English
     * fallback if the resource is blank. That same text is sent as the message with status "2".
     */
    private void gotoFacebook(Map<String, Object> paramMap, OptCallBack<Object> callback) {
        try {
            //FaceBook
            boolean isAppInstalled = ApkUtil.hasInstallApp(mActivity, FACEBOOK_PKG_NAME);
            if (isAppInstalled) {
                toFacebookFans(paramMap, callback);
            } else {
                String notInstallTip = SeaResUtil.getString("lt_other_common_uninstall_app");
                if (PreCheck.isAnyBlankOrNull(notInstallTip)) {
                    notInstallTip = "App not installed";
                }
                // Guarded separately so a toast failure still lets the game receive its reply.
                try {
                    Toast.makeText(mActivity, notInstallTip, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    MLog.e(e);
                }
                notifyGame("2", notInstallTip, paramMap, callback);
            }
        } catch (Exception e) {
            MLog.e(e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * With communityParam "abc" the URL becomes the base plus "/abc". Without it, the bare base is
     * opened. Status "1" is sent once startActivity returns, which only means the intent was
     * started. If no app handles the URL, startActivity throws and onError is called instead.
     */
    private void gotoDiscord(Map<String, Object> paramMap, OptCallBack<Object> callback) {
        try {
            String discordUrl = DISCORD_URL;
            String id = (String) paramMap.get("communityParam");
            if (!PreCheck.isAnyBlankOrNull(id)) {
                discordUrl = discordUrl + "/" + id;
            }
            MLog.e("跳转到discord " + "discordUrl=" + discordUrl);
            Intent openUrl = new Intent();
            openUrl.setAction(Intent.ACTION_VIEW);
            openUrl.setData(Uri.parse(discordUrl));
            mActivity.startActivity(openUrl);

            notifyGame("1", "success", paramMap, callback);
        } catch (Exception e) {
            MLog.e(e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }


    private void toFacebookFans(Map<String, Object> paramMap, OptCallBack<Object> callback) {
        try {

            Object communityParam = paramMap.get("communityParam");
            String pageIdOrName = communityParam == null ? null : String.valueOf(communityParam);
            if (PreCheck.isAnyBlankOrNull(pageIdOrName)) {
                pageIdOrName = "friends";
            }
            int versionCode = mActivity.getPackageManager().getPackageInfo(FACEBOOK_PKG_NAME, 0).versionCode;
            MLog.d("跳转到Facebook粉丝页 versionCode=" + versionCode);
            String url = "fb://page/" + pageIdOrName;
            if (versionCode >= 3002850) { //newer versions of fb app

                url = "fb://facewebmodal/f?href=" + FACEBOOK_URL + pageIdOrName;
            }
            MLog.d("跳转到Facebook粉丝页：" + url);
            Intent openUrl = new Intent();
            openUrl.setAction(Intent.ACTION_VIEW);
            openUrl.setData(Uri.parse(url));
            mActivity.startActivity(openUrl);

            notifyGame("1", "success", paramMap, callback);
        } catch (Exception e) {
            MLog.e(e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * For early rejections, data is the raw param string; after parsing, it is the map. Either
     * way, the game sees its input echoed back.
     */
    private void notifyGame(String status, String message, Object data, OptCallBack callback) {
        try {
            Map<String, Object> response = new HashMap<>();
            response.put("status", status);
            response.put("message", message);
            response.put("data", data);
            if (callback != null) {
                callback.onComplete(GsonUtil.toJson(response));
            }
        } catch (Exception e) {
            MLog.e(e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }
}
