/*
 * Lets the user choose a date on non-looping year, month and day wheels and sends it as the
 * account age. init stores the context, starting date, year range and listener; onCreateDialog
 * calls init itself if that never happened, then turns the date into wheel indices and builds the
 * wheels. The wheels only write yearIndex, monthIndex and dayIndex, and a year or month change
 * rebuilds the day list. Confirm formats the indices as yyyy-MM-dd, calls UserApi.setAge while a
 * loading dialog shows, and passes the age from the reply to the listener.
 */
package com.evrivex.manga.intlnew.business.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.setting.dialog.LoadingDialog;
import com.evrivex.manga.intlnew.custom.pickerview.LoopListener;
import com.evrivex.manga.intlnew.custom.pickerview.LoopView;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChangeAccountAgeAlertDialog extends DialogFragment implements View.OnClickListener {


    public LoopView yearPicker;
    public LoopView monthPicker;
    public LoopView dayPicker;
    public TextView cancelButton;
    public TextView confirmButton;
    /**
     * These are created as ArrayList because the pickers are given them through an
     * (ArrayList<String>) cast, which only works for that type.
     */
    List<String> yearItems = new ArrayList<String>();
    List<String> monthItems = new ArrayList<String>();
    List<String> dayItems = new ArrayList<String>();
    private int startYear;
    private int endYear;
    /**
     * Zero-based wheel positions. The year is startYear + yearIndex, monthIndex follows
     * Calendar.MONTH (0 is January), and the day is dayIndex + 1.
     */
    private int yearIndex = 0;
    private int monthIndex = 0;
    private int dayIndex = 0;
    private Context context;

    // default selected age date
    private String selectedDate;


    public interface OnAgeSelectedListener {
        void onAgeSelected(String strDate);
    }

    private OnAgeSelectedListener listener;

    public void init(Context context, String selectedDate, OnAgeSelectedListener changeListener) {
        // Bounds are 1900 and next year. setSelectedDate computes yearIndex from startYear, so
        // init has to run before the date is parsed.
        init(context, selectedDate, 1900, Calendar.getInstance().get(Calendar.YEAR) + 1, changeListener);
    }

    public void init(Context context, String selectedDate, int startYear, int endYear, OnAgeSelectedListener changeListener) {
        this.context = context;
        this.selectedDate = selectedDate;
        this.startYear = startYear;
        this.endYear = endYear;
        this.listener = changeListener;


    }

    /**
     * Re-attaches the listener to a dialog the system recreated (for example after a rotation),
     * since only the date is kept in the saved state.
     */
    public void setListener(OnAgeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the date given to init is saved, not the current wheel positions, so a recreated
        // dialog starts again from that date.
        outState.putString("selectedDate", selectedDate);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog the system recreated was never given init; it takes the default year range.
        if (context == null) {
            init(getActivity(), savedInstanceState == null ? null : savedInstanceState.getString("selectedDate"), listener);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.alert_dialog_account_age, null);


        // Without a date it falls back to getStrDate, which is January 1 twenty years back. A
        // non-empty date that fails to parse leaves the indices as they are: 0 on a new instance,
        // which shows January 1 of startYear.
        if (TextUtils.isEmpty(selectedDate)) {
            setSelectedDate(getStrDate());
        } else {
            setSelectedDate(selectedDate);
        }


        initView(view);
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }


    private void initView(View view) {
        cancelButton = (TextView) view.findViewById(R.id.btn_age_cancel);
        confirmButton = (TextView) view.findViewById(R.id.btn_age_confirm);

        yearPicker = (LoopView) view.findViewById(R.id.picker_year);
        monthPicker = (LoopView) view.findViewById(R.id.picker_month);
        dayPicker = (LoopView) view.findViewById(R.id.picker_day);


        yearPicker.setNotLoop();
        monthPicker.setNotLoop();
        dayPicker.setNotLoop();

        yearPicker.setTextSize(18);
        monthPicker.setTextSize(18);
        dayPicker.setTextSize(18);

        yearPicker.setLabel("YEAR");
        monthPicker.setLabel("MONTH");
        dayPicker.setLabel("DAY");

        yearPicker.setLabelTextSize(12);
        monthPicker.setLabelTextSize(12);
        dayPicker.setLabelTextSize(12);

        // Year and month changes rebuild the day list because the number of days depends on both;
        // the day wheel only records its index.
        yearPicker.setListener(new LoopListener() {
            @Override
            public void onItemSelected(int item) {
                yearIndex = item;
                initDayPickerView();
            }
        });

        monthPicker.setListener(new LoopListener() {
            @Override
            public void onItemSelected(int item) {
                monthIndex = item;
                initDayPickerView();
            }
        });

        dayPicker.setListener(new LoopListener() {
            @Override
            public void onItemSelected(int item) {
                dayIndex = item;
            }
        });

        // The order matters: the year and month lists come first, then the day list, which reads
        // yearIndex and monthIndex to size itself.
        initPickerViews();
        initDayPickerView();


        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

    }


    private void initPickerViews() {

        // This gives endYear - startYear items, so endYear itself is not offered. With the
        // defaults (1900 and next year), the last entry is the current year.
        int yearLength = endYear - startYear;
        for (int i = 0; i < yearLength; i++) {
            yearItems.add(format2LenStr(startYear + i));
        }
        int monthLength = 12;
        for (int i = 0; i < monthLength; i++) {
            monthItems.add(format2LenStr(i + 1));
        }


        yearPicker.setArrayList((ArrayList<String>) yearItems);
        yearPicker.setInitPosition(yearIndex);

        // 获取月份
        monthPicker.setArrayList((ArrayList<String>) monthItems);
        monthPicker.setInitPosition(monthIndex);

    }

    private void initDayPickerView() {

        Calendar calendar = Calendar.getInstance();
        // A new list is made each time, so a rebuild replaces the previous month's days instead of
        // appending to them.
        dayItems = new ArrayList<String>();
        // start from the first day so a long current month does not roll over into the next one
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.YEAR, startYear + yearIndex);
        calendar.set(Calendar.MONTH, monthIndex);
        // getActualMaximum gives 28 to 31 for that month and year, for example 29 for February of
        // a leap year. The list then holds 01 up to that number.
        int dateLength = calendar.getActualMaximum(Calendar.DATE);
        for (int j = 0; j < dateLength; j++) {
            dayItems.add(format2LenStr(j + 1));
        }
        dayPicker.setArrayList((ArrayList<String>) dayItems);
        dayPicker.setInitPosition(dayIndex);
    }


    /**
     * Turns a yyyy-MM-dd string into wheel indices relative to startYear. Empty or unparsable
     * input leaves the indices unchanged, and the year has to lie in the wheel's range for
     * yearIndex to point at an item.
     */
    public void setSelectedDate(String selectedDate) {
        if (!TextUtils.isEmpty(selectedDate)) {
            long longDate = getLongFromyyyyMMdd(selectedDate);
            Calendar calendar = Calendar.getInstance();
            if (longDate != -1) {
                calendar.setTimeInMillis(longDate);
                yearIndex = calendar.get(Calendar.YEAR) - startYear;
                monthIndex = calendar.get(Calendar.MONTH);
                dayIndex = calendar.get(Calendar.DATE) - 1;
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_age_cancel:

                dismiss();
                break;
            case R.id.btn_age_confirm:
                if (listener != null) {
                    int currentYear = startYear + yearIndex;
                    // Converts back from the zero-based indices. For example, monthIndex 4 and
                    // dayIndex 8 produce "-05-09" after the year, because month and day are
                    // zero-padded and the year is not.
                    int currentMonth = monthIndex + 1;
                    int currentDay = dayIndex + 1;
                    String currentDateText = new StringBuffer().append(String.valueOf(currentYear)).append("-")
                            .append(format2LenStr(currentMonth)).append("-").append(format2LenStr(currentDay)).toString();
                    final LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.saving));
                    loadingDialog.show(getChildFragmentManager(), "");
                    // The listener receives the reply, not the text that was sent: handleAge
                    // passes UserJsonTO.getAge(), and it skips the listener when the reply is
                    // null.
                    UserApi.setAge(context, currentDateText, new DataCallback() {
                        @Override
                        public void notifyData(Object data) {
                            handleAge((UserJsonTO) data);
                        }

                        @Override
                        public void onRequestFailed(Exception e) {
                            // A failed request only closes the loading dialog. The listener is not
                            // called, and any exception from dismissing is ignored.
                            try {
                                loadingDialog.dismiss();
                            } catch (Exception ex) {
                            }
                        }

                        public void handleAge(UserJsonTO userJsonTO) {
                            try {
                                if (userJsonTO != null) {
                                    listener.onAgeSelected(userJsonTO.getAge());
                                }
                                // Both dialogs are closed inside the try, so an exception from the
                                // listener or from either dismiss is ignored and the remaining
                                // steps are skipped.
                                loadingDialog.dismiss();
                                ChangeAccountAgeAlertDialog.this.dismiss();
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
                // Runs right after the request starts, and also when there is no listener, so the
                // wheels close without waiting for the reply.
                dismiss();
                break;
        }
    }

    /**
     * Parses a "yyyy-MM-dd" date.
     *
     * @return the time in milliseconds, or -1 if the text cannot be parsed
     */
    public static long getLongFromyyyyMMdd(String yyyyMMdd) {
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
        // failing; for example, month 13 becomes January of the next year.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = null;
        try {
            date = format.parse(yyyyMMdd);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Unparsable text yields -1, which setSelectedDate treats as no date.
        return date != null ? date.getTime() : -1;
    }


    public static String getStrDate() {
        Calendar calendar = Calendar.getInstance();
        long oldYear = calendar.get(Calendar.YEAR) - 20;
        return oldYear + "-01-01";
    }


    public static String format2LenStr(int num) {
        // Pads any number below 10, so 7 gives "07" and 12 stays "12"; a negative number also gets
        // a leading 0.
        return (num < 10) ? "0" + num : String.valueOf(num);
    }

}
