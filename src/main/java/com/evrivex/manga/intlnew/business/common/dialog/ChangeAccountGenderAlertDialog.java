/*
 * A bottom-sheet style dialog lets the user pick male or female on a wheel picker and saves the
 * choice through the account API. The caller first supplies context, current gender and listener
 * through init, and then shows the fragment. onCreateDialog turns the gender into a picker index,
 * initView builds the two-item wheel, and onClick sends the chosen label to the server. A
 * successful response's gender goes back to the listener. Only the gender string survives in the
 * saved state, so a recreated fragment takes its context from the activity and gets its listener
 * back through setListener.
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

import java.util.ArrayList;
import java.util.List;

public class ChangeAccountGenderAlertDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Index into genderList: 0 is male and 1 is female. It starts from the incoming gender and
     * then follows each wheel selection.
     */
    private int selectedIndex = 0;
    List<String> genderList = new ArrayList<>();

    public TextView cancelButton;
    public TextView confirmButton;
    public LoopView genderPicker;

    private Context context;
    private String gender;
    private GenderChangeListener listener;

    /**
     * Call this before the dialog is shown. If it is skipped, onCreateDialog falls back to the
     * activity and the saved gender, but the listener stays null and confirm only closes the
     * dialog.
     */
    public void init(Context context, String gender, GenderChangeListener listener) {
        this.context = context;
        this.gender = gender;
        this.listener = listener;
    }

    /**
     * Re-attaches the listener to a dialog the system recreated (for example after a rotation),
     * since only the gender is kept in the saved state.
     */
    public void setListener(GenderChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the gender is saved; context and listener are not kept across recreation.
        outState.putString("gender", gender);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (context == null) {
            context = getActivity();
        }
        // A gender set by init wins over the saved one, so the bundle is read only for a recreated
        // fragment.
        if (gender == null && savedInstanceState != null) {
            gender = savedInstanceState.getString("gender");
        }
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_account_gender, null);

        // An empty gender, or "male", selects index 0 and "female" selects 1. Any other string
        // leaves selectedIndex at its current value, which is 0 on a first creation.
        if (TextUtils.isEmpty(gender)) {
            selectedIndex = 0;
        } else if (this.getString(R.string.gender_male).equals(gender)) {
            selectedIndex = 0;
        } else if (this.getString(R.string.gender_female).equals(gender)) {
            selectedIndex = 1;
        }

        initView(view);
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void initView(View view) {
        cancelButton = (TextView) view.findViewById(R.id.btn_gender_cancel);
        confirmButton = (TextView) view.findViewById(R.id.btn_gender_confirm);
        genderPicker = (LoopView) view.findViewById(R.id.picker_gender);
        genderPicker.applyDefaults();
        genderPicker.setTextSize(18.0F);
        genderPicker.setListener(new LoopListener() {
            @Override
            public void onItemSelected(int item) {
                selectedIndex = item;
            }
        });

        // The order of these two adds fixes the index meaning that onCreateDialog and onClick rely
        // on.
        genderList.add(this.getString(R.string.gender_male));
        genderList.add(this.getString(R.string.gender_female));

        genderPicker.setArrayList((ArrayList<String>) genderList);
        // Set after the list so the wheel opens on the index picked from the current gender.
        genderPicker.setInitPosition(selectedIndex);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()) {
            case R.id.btn_gender_cancel:
                this.dismiss();
                break;

            case R.id.btn_gender_confirm:
                if (listener != null) {
                    // The index is turned back into the localized label, so index 0 sends the male
                    // string and any other index sends the female string.
                    final String selectedGender = selectedIndex == 0 ? this.getString(R.string.gender_male) : this.getString(R.string.gender_female);
                    final LoadingDialog loadingDialog = LoadingDialog.newInstance(this.getString(R.string.saving));
                    loadingDialog.show(getChildFragmentManager(), "");

                    UserApi.setGender(context, selectedGender, new DataCallback() {
                        @Override
                        public void notifyData(Object obj) {

                            UserJsonTO response = (UserJsonTO) obj;

                            try {
                                if (response != null) {
                                    // The listener receives the gender as the server returned it,
                                    // not the label that was sent; a null response skips the
                                    // listener but still closes both dialogs.
                                    listener.onGenderChanged(response.getGender());
                                }

                                loadingDialog.dismiss();
                                ChangeAccountGenderAlertDialog.this.dismiss();
                            } catch (Exception ignored) { }
                        }

                        @Override
                        public void onRequestFailed(Exception e) {
                            // On failure only the progress dialog is closed, and the listener is
                            // not told.
                            try {
                                loadingDialog.dismiss();
                            } catch (Exception ignored) { }
                        }
                    });
                }

                // This runs whether or not a request was started, so the gender dialog closes
                // while the request is still in flight.
                this.dismiss();
                break;
        }
    }

    public interface GenderChangeListener {
        public void onGenderChanged(String newGender);
    }
}
