/*
 * Keeps a single stack of IDialog objects so that only the newest dialog is visible inside a host
 * activity. push hides the current top before adding and showing the new dialog. pop dismisses the
 * top and redisplays the one beneath it, and onStart hides everything below the top when the
 * activity returns. The stack methods are synchronized on the one instance and share the static
 * list and a weak reference to the last activity passed in. push, pop, isShow and onStart do
 * nothing unless that activity is alive.
 */
package com.melleria.sdk.overseaui.base;

import android.app.Activity;
import android.content.Context;

import com.mtl.framework.log.MLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DialogStack {

    /**
     * Volatile so that the double check in getInstance sees a fully built instance.
     */
    private volatile static DialogStack _instance;

    private DialogStack() {
        // The list is static but created here; getInstance builds only one instance, so the list
        // is created once.
        dialogStack = new ArrayList<>();
    }


    public static synchronized DialogStack getInstance() {
        //双重校验
        if (_instance == null) {
            // 保证多线程时无法创建多个实例
            synchronized (DialogStack.class) {
                if (_instance == null) {
                    _instance = new DialogStack();
                }
            }
        }

        return _instance;
    }

    /**
     * A weak reference, so the stack does not hold a finished activity in memory; each guarded
     * method overwrites it with its own argument before checking.
     */
    private WeakReference<Activity> mReference;

    /* <----------------------------------- 堆栈中存储的弹窗对象 ---------------------------------> */

    /**
     * 弹窗栈
     * 1、实现静态化
     * 2、多线程安全
     */
    private volatile static List<IDialog> dialogStack;

    /* =======================================================  对外方法  ======================================================= */

    /**
     * 加入一个弹窗，并展示
     * 同一个弹窗不会重复添加
     *
     * @param dialog   dialog，插入堆栈的 弹窗
     * @param instance 容器 activity
     */
    public synchronized void push(IDialog dialog, Context instance) {

        try {
            // A context that is not an Activity throws ClassCastException; it is logged and
            // mReference keeps its earlier value, so the check below tests the previously stored
            // activity, or returns at once if none was stored.
            mReference = new WeakReference<>((Activity) instance);
        } catch (Exception e) {
            MLog.e(e);
        }
        if (mReference == null || mReference.get() == null || mReference.get().isDestroyed()) {
            // 容器 activity 已销毁
            return;
        }

        if (dialog == null) {
            return;
        }
        final int size = dialogStack.size();
        if (size > 0) {//当前堆上已经有弹窗
            // contains uses equals, so a dialog equal to any entry in the stack, not only the top,
            // is refused.
            if (dialogStack.contains(dialog)) {// 堆栈中已经有相同的弹窗
                MLog.e("弹窗栈中已有相同的弹窗，无法添加");
                return;
            }
            // Only the previous top is hidden, because lower dialogs were already hidden when they
            // were covered.
            dialogStack.get(size - 1).hide();// 把上一个弹窗隐藏
        }
        dialogStack.add(dialog);// 放入弹窗
        dialog.show();// 展示当前弹窗
    }


    /**
     * 退出当前弹窗
     * 退出当前弹窗的时候，如果弹窗栈不为空，展示当前弹窗栈的顶部弹窗
     *
     * @param instance 容器activity
     */
    public synchronized IDialog pop(Context instance) {
        try {
            mReference = new WeakReference<>((Activity) instance);
        } catch (Exception e) {
            MLog.e(e);
        }
        if (mReference == null || mReference.get() == null || mReference.get().isDestroyed()) {
            // 容器 activity 已销毁
            return null;
        }
        final int size = dialogStack.size();
        if (size < 1) {
            return null;
        }
        // An empty stack returns null; otherwise the removed dialog is dismissed and returned, and
        // the new top is brought back with display rather than show.
        IDialog dialog = dialogStack.remove(size - 1);
        dialog.dismiss();// 弹窗移除
        final int size1 = dialogStack.size();

        if (size1 > 0) {//当前堆上已经有弹窗
            dialogStack.get(size1 - 1).display();
        }
        return dialog;
    }


    /**
     * 判断是否是 当前弹窗
     *
     * @return true：栈顶弹窗为目标弹窗  false 不是目标弹窗
     */
    public synchronized boolean isShow(IDialog dialog, Context instance) {
        if (dialog == null) {
            return false;
        }

        try {
            mReference = new WeakReference<>((Activity) instance);
        } catch (Exception e) {
            MLog.e(e);
        }
        if (mReference == null || mReference.get() == null || mReference.get().isDestroyed()) {
            // 容器 activity 已销毁
            return false;
        }
        final int size = dialogStack.size();
        if (size < 1) {
            return false;
        }
        // Compares by reference, so only the very same object at the top counts, unlike the equals
        // check in push.
        return dialogStack.get(size - 1) == dialog;
    }


    /**
     * 清空
     */
    public synchronized void clear() {

        // Dismisses from top to bottom without the activity check and without redisplaying
        // anything, leaving the stack empty.
        while (dialogStack.size() > 0) {
            // remove currentDialog
            IDialog removeDialog = dialogStack.remove(dialogStack.size() - 1);
            removeDialog.dismiss();// 关闭弹窗
        }
    }


    /**
     * 进入的时候进行回显处理
     *
     * @param instance context
     */
    public synchronized void onStart(Context instance) {
        try {
            mReference = new WeakReference<>((Activity) instance);
        } catch (Exception e) {
            MLog.e(e);
        }
        if (mReference == null || mReference.get() == null || mReference.get().isDestroyed()) {
            // 容器 activity 已销毁
            return;
        }
        final int size = dialogStack.size();
        // Stacks of 0 or 1 are left as they are; with 3 dialogs, indexes 0 and 1 are hidden and
        // index 2, the top, is untouched.
        if (size > 1) {//当前堆上有多个弹窗
            for (int i = 0; i < size - 1; i++) {
                dialogStack.get(i).hide();// 隐藏除了最上面的其他弹窗
            }
        }
    }
}
