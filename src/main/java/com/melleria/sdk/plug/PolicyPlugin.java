/*
 * Runs the policy flow on the game activity. init calls reportFailSeaPolicy for the agree and
 * withdraw types and opens the first-launch privacy dialog until it is agreed to. showDialog opens
 * the after-login dialog, and both dialogs use showPolicyDialog for their buttons and showPage for
 * the web pages. The first-launch agreement is kept as a flag in this plug's own key-value store,
 * so it lasts across launches.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.content.Context;

import com.melleria.base.utils.KVUtil;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.overseaui.SdkWebActivity;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.dialog.OverseaTipsDialog;
import com.melleria.sdk.plug.utils.PolicyUtil;
import com.melleria.sdk.plug.utils.ReportPolicyUtil;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.kv.MKV;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;

/**
 * The user agreement and privacy policy: the first-launch privacy dialog, the after-login policy
 * dialog, their reports, and the policy pages.
 */
@APlug
public class PolicyPlugin extends Plug {

    private Activity mActivity;

    @Override
    public void init(Context context) {
        mActivity = (Activity) context;
        ReportPolicyUtil.getInstance().reportFailSeaPolicy(ReportPolicyUtil.TYPE_AGREE);
        ReportPolicyUtil.getInstance().reportFailSeaPolicy(ReportPolicyUtil.TYPE_WITHDRAW);
        // The flag is set only by agreeing, so anything else leaves it false and the dialog opens
        // again on the next init.
        if (PolicyUtil.isNeedCheckPrivacy() && !kv().getBoolean("first_privacy_agreed")) {
            showFirstPrivacyDialog();
        }
    }

    /**
     * The first launch's privacy dialog. What it shows is kept as the first-privacy values, which
     * the agreement or the refusal reports.
     */
    private void showFirstPrivacyDialog() {
        LocalizationLanguageUtil language = LocalizationLanguageUtil.getInstance();
        Map<String, String> texts = new HashMap<>();
        texts.put("title", SeaResUtil.getString("lt_privacy_first_title"));
        texts.put("content", SeaResUtil.getString("lt_privacy_first_content"));
        // The language, its pack version (a blank argument means the current language) and the
        // shown texts are stored before the dialog opens, so they match what the user sees
        // whatever button follows.
        language.setFirstPrivacyLanguageCode(language.getCurrentLanguage());
        language.setFirstPrivacyLanguageVersion(language.getCurrentVersion(""));
        language.setFirstPrivacyInfo(GsonUtil.toJson(texts));
        showPolicyDialog(mActivity, texts.get("title"), texts.get("content"),
                value -> ReportPolicyUtil.getInstance().reportDisagreeFirstPolicy(mActivity),
                value -> {
                    // Agreeing marks the first privacy as done and tells SdkConfigManager that the
                    // sea policy showed this time.
                    kv().putBoolean("first_privacy_agreed", true);
                    SdkConfigManager.getInstance().setThisTimeShowSeaPolicy(true);
                });
    }

    /**
     * The after-login dialog: agreeing reports the agreement and completes the callback; refusing,
     * where the settings offer it, reports the refusal and leaves the game.
     */
    @APlugFunc
    public void showDialog(OptCallBack<Object> callBack, Activity activity, UserBean userBean, String dialogType) {
        showPolicyDialog(activity, SeaResUtil.getString("lt_policy_after_login_title"), SeaResUtil.getString("lt_privacy_common_read_protocol"),
                value -> ReportPolicyUtil.getInstance().reportDisagreeSeaPolicy(userBean.getUserId(), activity, "不同意相关政策"),
                value -> {
                    // false is passed as reportSeaPolicy's showFirstPrivacyDialog flag; the
                    // callback then gets dialogType back.
                    ReportPolicyUtil.getInstance().reportSeaPolicy(userBean.getUserId(), false);
                    callBack.onComplete(dialogType);
                });
    }

    private static void showPolicyDialog(Activity activity, String title, String content, SingleCall<Object> refuse, SingleCall<Object> agree) {
        OverseaTipsDialog dialog = new OverseaTipsDialog(activity, title, content);
        // An empty close listener: closing runs neither the refuse action nor the agree action.
        dialog.setCloseListener(value -> {
        });
        // The refuse button appears only when PolicyUtil allows it, and it does not close the
        // dialog itself.
        if (PolicyUtil.isShowRefuseSwitch()) {
            dialog.addButton(SeaResUtil.getString("lt_policy_refuse"), v -> refuse.call(null));
        }
        dialog.addButton(SeaResUtil.getString("lt_policy_agree"), v -> {
            // Agree closes the dialog before its action runs; the privacy and license buttons
            // leave it open.
            dialog.back();
            agree.call(null);
        });
        dialog.addButton(SeaResUtil.getString("lt_policy_privacy"), v -> showPage(activity, 1));
        dialog.addButton(SeaResUtil.getString("lt_policy_license"), v -> showPage(activity, 2));
        DialogStack.getInstance().push(dialog, activity);
    }

    @APlugFunc
    public void reportPolicy(String userId, boolean showFirstPrivacyDialog) {
        ReportPolicyUtil.getInstance().reportSeaPolicy(userId, showFirstPrivacyDialog);
    }

    @APlugFunc
    public void showLicense() {
        showPage(mActivity, 2);
    }

    @APlugFunc
    public void showPrivacy() {
        showPage(mActivity, 1);
    }

    private static void showPage(Activity activity, int protocolType) {
        // protocolType 1 is the privacy policy and 2 the license, as showPrivacy and showLicense
        // pass them.
        SdkWebActivity.start(activity, PolicyUtil.getPrivacyProtocolUrl(activity, protocolType), null);
    }

    private static MKV kv() {
        return KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file");
    }
}
