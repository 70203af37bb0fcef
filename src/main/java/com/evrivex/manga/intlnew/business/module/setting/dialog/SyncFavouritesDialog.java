/*
 * Shows a dialog with a sync checkbox; pressing the yes button passes the box's state to the
 * hosting SettingActivity's syncFavourites and then closes the dialog.
 */
package com.evrivex.manga.intlnew.business.module.setting.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.setting.activity.SettingActivity;

public class SyncFavouritesDialog extends DialogFragment {

    private CheckBox syncCheckBox;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.sync_dialog);
        syncCheckBox = (CheckBox) dialog.findViewById(R.id.cb_sync);
        View okButton = dialog.findViewById(R.id.alertDialogYes);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, so the value is whatever the user left ticked.
                boolean isSync = syncCheckBox.isChecked();
                // The cast requires the dialog to be shown from a SettingActivity; any other host
                // throws ClassCastException on click.
                SettingActivity currentActivity = (SettingActivity) getActivity();
                currentActivity.syncFavourites(isSync);
                dismiss();
            }
        });
        return dialog;
    }

}
