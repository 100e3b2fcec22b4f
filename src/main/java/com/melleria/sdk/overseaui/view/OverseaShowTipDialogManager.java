package com.melleria.sdk.overseaui.view;

import android.app.Activity;

import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.dialog.OverseaTipsDialog;
import com.melleria.sdk.utils.SeaResUtil;
import com.mtl.framework.callback.SingleCall;

/**
 * Shows the SDK's tips dialogs through DialogStack. A button's listener returns false to close
 * its dialog, true to leave DialogStack as the listener left it.
 */
public class OverseaShowTipDialogManager {

    private static final OverseaShowTipDialogManager INSTANCE = new OverseaShowTipDialogManager();

    public interface DClickListener {
        boolean left();

        boolean right();
    }

    public interface DAddTextClickListener extends DClickListener {
        boolean onClickContent();
    }

    public static OverseaShowTipDialogManager getInstance() {
        return INSTANCE;
    }

    /**
     * A dialog whose texts come from the language pack under prefix + "_title", "_content",
     * "_left" and "_right"; a blank button text leaves that button out.
     */
    public OverseaTipsDialog show(Activity activity, String prefix, DClickListener listener, SingleCall close, SingleCall cancel) {
        OverseaTipsDialog dialog = new OverseaTipsDialog(activity, SeaResUtil.getString(prefix + "_title"),
                SeaResUtil.getString(prefix + "_content"));
        String left = SeaResUtil.getString(prefix + "_left");
        if (!left.isEmpty()) {
            dialog.addButton(left, v -> {
                if (!listener.left()) {
                    dialog.back();
                }
            });
        }
        String right = SeaResUtil.getString(prefix + "_right");
        if (!right.isEmpty()) {
            dialog.addButton(right, v -> {
                if (!listener.right()) {
                    dialog.back();
                }
            });
        }
        if (listener instanceof DAddTextClickListener) {
            dialog.setContentClick(v -> {
                if (!((DAddTextClickListener) listener).onClickContent()) {
                    dialog.back();
                }
            });
        }
        dialog.setCloseListener(close);
        if (cancel != null) {
            dialog.setCancelListener(cancel);
        }
        DialogStack.getInstance().push(dialog, activity);
        return dialog;
    }

    public void showBanLoginForViolationRecharge(Activity activity, DClickListener listener) {
        show(activity, "lt_tips_ban_login", listener, null, null);
    }

    public void showGuestGotoBind(Activity activity, DClickListener listener, SingleCall close, SingleCall cancel) {
        show(activity, "lt_tips_guest_bind", listener, close, cancel);
    }

    /**
     * The account is being deleted; the content tells the days left (XXX).
     */
    public void showDeletingAccount(Activity activity, String leftDays, DClickListener listener, SingleCall close) {
        show(activity, "lt_tips_deleting_account", listener, close, null)
                .setContent(SeaResUtil.getString("lt_tips_deleting_account_content").replace("XXX", leftDays));
    }

    /**
     * Login is not available in the user's area; the content tells the account id (XXX).
     */
    public void showLoginAreaStint(Activity activity, String userId, DClickListener listener) {
        show(activity, "lt_tips_login_area", listener, null, null)
                .setContent(SeaResUtil.getString("lt_tips_login_area_content").replace("XXX", userId));
    }

    public OverseaTipsDialog showGpPayNoResponseTipDialog(Activity activity, DAddTextClickListener listener) {
        return show(activity, "lt_tips_pay_no_response", listener, null, null);
    }

    public void showBanRecharge(Activity activity, DClickListener listener) {
        show(activity, "lt_tips_ban_recharge", listener, null, null);
    }
}
