/*
 * Builds a plain Dialog whose content is a vertical LinearLayout filled in the order views are
 * added: the close button, the title, the content, then whatever subclasses or callers add. The
 * IDialog methods map onto the Dialog so DialogStack can show, hide, redisplay and dismiss it.
 * back and the cancel listener route closing through DialogStack.
 */
package com.melleria.sdk.overseaui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.base.IDialog;
import com.mtl.framework.callback.SingleCall;

/**
 * A tips dialog: title, content, a close button and up to two buttons. The content is clickable
 * when it has a listener; the back key cancels it.
 */
public class OverseaTipsDialog implements IDialog {

    private final Activity mActivity;
    private final Dialog mDialog;
    private final LinearLayout mLayout;
    /**
     * When set, the close button calls this instead of back(), so the listener must close the
     * dialog itself if it should close.
     */
    private SingleCall mCloseListener;

    public OverseaTipsDialog(Activity activity, String title, String content) {
        mActivity = activity;
        mDialog = new Dialog(activity);
        mLayout = new LinearLayout(activity);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setPadding(40, 30, 40, 30);
        // Not cancelable until setCancelListener runs, so by default the back key and outside
        // touches leave it open.
        mDialog.setCancelable(false);
        addButton("X", v -> {
            if (mCloseListener != null) {
                mCloseListener.call(null);
            } else {
                back();
            }
        });
        addText(title);
        // The tag "content" is how setContent and setContentClick find this view later.
        addText(content).setTag("content");
        mDialog.setContentView(mLayout);
    }

    public TextView addText(String text) {
        TextView view = new TextView(mActivity);
        view.setText(text);
        mLayout.addView(view);
        return view;
    }

    /**
     * Each button goes below everything added so far, so the close button added first stays at the
     * top.
     */
    public Button addButton(String text, View.OnClickListener listener) {
        Button button = new Button(mActivity);
        button.setText(text);
        button.setOnClickListener(listener);
        mLayout.addView(button);
        return button;
    }

    public void addView(View view) {
        mLayout.addView(view);
    }

    public void setContent(String content) {
        ((TextView) mLayout.findViewWithTag("content")).setText(content);
    }

    public void setContentClick(View.OnClickListener listener) {
        mLayout.findViewWithTag("content").setOnClickListener(listener);
    }

    public void setCloseListener(SingleCall closeListener) {
        mCloseListener = closeListener;
    }

    public void setCancelListener(SingleCall cancelListener) {
        mDialog.setCancelable(true);
        // On cancel, the top of DialogStack for this activity is popped first, then the listener
        // runs with null.
        mDialog.setOnCancelListener(dialog -> {
            DialogStack.getInstance().pop(mActivity);
            cancelListener.call(null);
        });
    }

    /**
     * Closes the dialog: pops it when it is on top of DialogStack, else only dismisses it.
     */
    public void back() {
        if (DialogStack.getInstance().isShow(this, mActivity)) {
            DialogStack.getInstance().pop(mActivity);
        } else {
            dismiss();
        }
    }

    @Override
    public void show() {
        mDialog.show();
    }

    @Override
    public void hide() {
        mDialog.hide();
    }

    /**
     * display calls the same Dialog.show as show, so a dialog hidden by hide comes back without
     * being rebuilt.
     */
    @Override
    public void display() {
        mDialog.show();
    }

    @Override
    public void dismiss() {
        mDialog.dismiss();
    }
}
