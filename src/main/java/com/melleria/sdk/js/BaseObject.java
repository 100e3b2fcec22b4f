/*
 * Serves as a JavaScript bridge for a WebView-hosted account page. Methods marked
 * @JavascriptInterface are open to page script once the object is registered with the WebView.
 * They return user, game, device and locale data as strings, or act on the hosting activity and
 * WebView. User data come from a UserBean held on the object, game fields from ConfigService and
 * device fields from PhoneUtil and Build. Control calls either finish the activity, set a result
 * before finishing, or move onto the UI thread before touching the WebView.
 */
package com.melleria.sdk.js;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.melleria.base.utils.AesUtil;
import com.melleria.config.ConfigService;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.utils.CookieUtil;
import com.melleria.sdk.utils.PhoneUtil;
import com.mtl.framework.log.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseObject {
    /**
     * Bundle key under which cancel stores its JSON result; it is public and not final, so a
     * change applies to every instance.
     */
    public static String RESULT = "result";
    /**
     * Used by cancel as the activity result code; with no initializer it starts at 0, the value of
     * Activity.RESULT_CANCELED, unless it is assigned.
     */
    public static int REQUEST_CODE_NO_BACK;

    /**
     * Static, so one reload address is shared by every bridge instance; reload loads whatever was
     * last assigned here.
     */
    public static String reloadUrl;
    protected Activity activity;
    /**
     * Null with the one-argument constructor, so goBack and reload need a constructor or setView
     * call that supplies a WebView.
     */
    protected WebView view = null;

    protected UserBean userBean;

    public BaseObject(Activity activity) {
        this.activity = activity;

    }

    @JavascriptInterface
    public void showMsg(String msg) {
        Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT).show();
    }

    public BaseObject(Activity activity, WebView view) {
        this.activity = activity;
        this.view = view;
    }

    public BaseObject(Activity activity, WebView view, UserBean userBean) {
        this.activity = activity;
        this.view = view;
        // A null bean is swapped for an empty UserBean, so the user getters read from an empty
        // bean rather than from null.
        if (userBean == null) {
            this.userBean = new UserBean();
        } else {
            this.userBean = userBean;
        }

    }

    /**
     * 1 获取登录用户名
     */
    @JavascriptInterface
    public String getUsername() {
        // Returns "" only when the bean is null; a bean whose user name is null passes that null
        // to the page, while the other getters also check the field.
        if (userBean == null) {
            MLog.d("userBean is null");
            return "";
        } else {

            return userBean.getUserName();
        }
    }

    /**
     * 2 获取登录角色密码. Not offered to the page: no loaded page may read the stored password.
     */
    public String getUserpwd() {
        // Both the bean and its password must be non-null; otherwise "" is returned.
        if (userBean != null && userBean.getUserpwd() != null) {

            return userBean.getUserpwd();
        } else {
            return "";
        }
    }

    /**
     * 3 获取登录后的角色ID
     */
    @JavascriptInterface
    public String getUserSid() {

        // Gives the same user id as getUserId, with "" when the bean or the id is null.
        if (userBean != null && userBean.getUserId() != null) {

            return userBean.getUserId();
        } else {
            return "";
        }

    }

    @JavascriptInterface
    public String getUserId() {

        if (userBean != null && userBean.getUserId() != null) {

            return userBean.getUserId();
        } else {
            return "";
        }

    }

    /**
     * 获取备注
     */
    @JavascriptInterface
    public String getMemo() {

        if (userBean != null && userBean.getMemo() != null) {

            return userBean.getMemo();
        } else {
            return "";
        }

    }


    /**
     * 4 获取Cookie
     */
    @JavascriptInterface
    public String getCookie() {
        // Needs a non-null userBean, because the id is read without a check; the id and
        // AesUtil.G1() are passed to CookieUtil.encryptMobileCookie to build the returned string.
        return CookieUtil.encryptMobileCookie(userBean.getUserId(), AesUtil.G1());
    }

    /**
     * 5 获取game_code
     */
    @JavascriptInterface
    public String getGame() {
        // Reads through the config service's game info on every call, with no null checks along
        // the chain.
        return ConfigService.getService().getGameInfo().getGame();
    }

    /**
     * 6 获取device_id 使用Android唯一标识码
     */
    @JavascriptInterface
    public String getSerial() {
        return PhoneUtil.getUniqueSerial(activity);
    }

    /**
     * 7 获取渠道号
     */
    @JavascriptInterface
    public String getChannelNo() {
        return ConfigService.getService().getGameInfo().getChannel();
    }

    /**
     * 8 获取操作系统
     */
    @JavascriptInterface
    public String getOs() {
        // Fixed value, whatever the device.
        return "1";
    }

    /**
     * 9 获取手机型号
     */
    @JavascriptInterface
    public String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * 10 获取帐号来自的媒体
     */
    @JavascriptInterface
    public String getMedia() {

        return ConfigService.getService().getGameInfo().getMedia();
    }

    /**
     * 11 关闭帐号中心
     */
    @JavascriptInterface
    public void close() {
        this.activity.finish();
    }

    /**
     * 取消：返回取消结果并关闭帐号中心
     */
    @JavascriptInterface
    public void cancel() {
        // Extras are added to the activity's own intent object, and that same intent is handed to
        // setResult, so the caller receives {"message":"cancel"} under the RESULT key.
        Intent intent = this.activity.getIntent();
        Bundle mBundle = new Bundle();
        JSONObject scaObj = new JSONObject();
        try {
            // put throws only for a null key or a non-finite number, so the catch here only logs.
            scaObj.put("message", "cancel");
        } catch (JSONException e) {

            MLog.e(e);
        }
        mBundle.putString(RESULT, scaObj.toString());
        intent.putExtras(mBundle);

        // The result is set before finish so that it goes out with the finishing activity, using
        // REQUEST_CODE_NO_BACK as the result code.
        activity.setResult(REQUEST_CODE_NO_BACK, activity.getIntent());
        this.activity.finish();
    }


    /**
     * 12 返回上页
     */
    @JavascriptInterface
    public void goBack() {
        // Bridge calls arrive off the UI thread, so WebView history is read and changed inside
        // runOnUiThread; with no back history the whole activity is finished instead.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseObject.this.view.canGoBack()) {
                    BaseObject.this.view.goBack();
                } else {
                    BaseObject.this.activity.finish();
                }
            }
        });
    }

    /**
     * 获取语言
     */
    @JavascriptInterface
    public String getLanguage() {
        return PhoneUtil.getLanguage(activity);
    }

    /**
     * 重新加载页面
     */
    @JavascriptInterface
    public void reload() {

        // Posting to the view runs the load on the UI thread, as WebView requires; reloadUrl is
        // read when the runnable runs, not when reload is called.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(reloadUrl);
                Toast.makeText(activity, "\u518d\u6b21\u5c1d\u8bd5\u6253\u5f00\u9875\u9762", Toast.LENGTH_SHORT).show();
            }
        });
    }


    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Hands the bean object itself to the caller; it can be null after the first two constructors.
     */
    @JavascriptInterface
    public UserBean getUserBean() {
        return userBean;
    }

    public void setUserBean(UserBean userBean) {
        this.userBean = userBean;
    }

    public WebView getView() {
        return view;
    }

    public void setView(WebView view) {
        this.view = view;
    }

}
