package com.melleria.sdk.overseaui.dialog;

import android.app.Activity;
import android.widget.NumberPicker;

import com.melleria.sdk.utils.SeaResUtil;
import com.mtl.framework.callback.SingleCall;

import java.util.Calendar;

/**
 * Asks the user's birth year: a year wheel over the last hundred years and a confirm button that
 * hands the chosen year (an Integer) to the choose listener.
 */
public class UserBirthYearChooseDialog extends OverseaTipsDialog {

    public UserBirthYearChooseDialog(Activity activity, SingleCall<Object> chooseListener) {
        super(activity, SeaResUtil.getString("lt_birth_year_title"), SeaResUtil.getString("lt_birth_year_content"));
        NumberPicker picker = new NumberPicker(activity);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        picker.setMinValue(year - 100);
        picker.setMaxValue(year);
        picker.setValue(year);
        picker.setWrapSelectorWheel(false);
        addView(picker);
        addButton(SeaResUtil.getString("lt_birth_year_confirm"), v -> chooseListener.call(picker.getValue()));
    }

    /**
     * The back key: the dialog leaves DialogStack and the listener runs.
     */
    public void setBackListener(SingleCall backListener) {
        setCancelListener(backListener);
    }
}
