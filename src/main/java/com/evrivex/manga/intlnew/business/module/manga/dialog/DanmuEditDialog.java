/*
 * Lets the reader type a bullet comment (danmu) for one image, pick one of eight colors, and hand
 * both to DanmuManager. newInstance stores the image URL in the fragment arguments, and onCreate
 * reads it back before onCreateDialog builds the views. selectedColor is the only shared state: it
 * starts as the first button's center color, and onCheckedChanged replaces it whenever the checked
 * button changes. The cancel view, a confirm with non-blank text and the back key each call
 * DanmuManager.resume; confirm with blank text leaves the dialog open.
 */
package com.evrivex.manga.intlnew.business.module.manga.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.custom.ColorChooseRadioButton;
import com.evrivex.manga.intlnew.usertools.common.to.DanmuJsonTO;
import com.evrivex.manga.intlnew.usertools.danmu.BulletCallback;
import com.evrivex.manga.intlnew.usertools.danmu.DanmuManager;

public class DanmuEditDialog extends DialogFragment implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private EditText contentInput;

    private RadioGroup colorGroup;

    private ColorChooseRadioButton colorButton1;

    private ColorChooseRadioButton colorButton2;

    private ColorChooseRadioButton colorButton3;

    private ColorChooseRadioButton colorButton4;

    private ColorChooseRadioButton colorButton5;

    private ColorChooseRadioButton colorButton6;

    private ColorChooseRadioButton colorButton7;

    private ColorChooseRadioButton colorButton8;

    /**
     * URL of the image the bullet is sent for, read from the arguments in onCreate, so it is kept
     * when the framework recreates the fragment.
     */
    private String imageUrl;

    private TextView confirmView;

    /**
     * Center color of the checked button as an int; it is sent as a decimal string, so an opaque
     * red 0xFFFF0000 goes out as "-65536".
     */
    private int selectedColor;

    /**
     * Build the dialog through this factory: onCreate reads "imageUrl" from getArguments(), so the
     * arguments Bundle must already be set.
     */
    public static DanmuEditDialog newInstance(String imageUrl) {

        final DanmuEditDialog f = new DanmuEditDialog();

        Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        imageUrl = getArguments().getString("imageUrl");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_danmu_edit, null);

        contentInput = (EditText) contentView
                .findViewById(R.id.et_danmu_edit_content);

        colorGroup = (RadioGroup) contentView
                .findViewById(R.id.rg_danmu_edit_color_choose);

        colorButton1 = (ColorChooseRadioButton) contentView
                .findViewById(R.id.ccrb_danmu_edit_color_choose_1);

        colorButton2 = (ColorChooseRadioButton) contentView
                .findViewById(R.id.ccrb_danmu_edit_color_choose_2);

        colorButton3 = (ColorChooseRadioButton) contentView
                .findViewById(R.id.ccrb_danmu_edit_color_choose_3);

        colorButton4 = (ColorChooseRadioButton) contentView
                .findViewById(R.id.ccrb_danmu_edit_color_choose_4);

        colorButton5 = (ColorChooseRadioButton) contentView
                .findViewById(R.id.ccrb_danmu_edit_color_choose_5);

        colorButton6 = (ColorChooseRadioButton) contentView
                .findViewById(R.id.ccrb_danmu_edit_color_choose_6);

        colorButton7 = (ColorChooseRadioButton) contentView
                .findViewById(R.id.ccrb_danmu_edit_color_choose_7);

        colorButton8 = (ColorChooseRadioButton) contentView
                .findViewById(R.id.ccrb_danmu_edit_color_choose_8);

        TextView cancelView = (TextView) contentView
                .findViewById(R.id.tv_danmu_edit_cancle);

        confirmView = (TextView) contentView
                .findViewById(R.id.tv_danmu_edit_confirm);

        // 设置监听事件
        cancelView.setOnClickListener(this);

        confirmView.setOnClickListener(this);

        // The listener is attached before the first button is checked, so the default check below
        // may already pass through onCheckedChanged.
        colorGroup.setOnCheckedChangeListener(this);

        // 设置默认颜色
        colorButton1.setChecked(true);

        // The color is also assigned directly, so the default holds whether or not the group
        // reported the check.
        selectedColor = colorButton1.getColorChooseCenterColor();

        // The dialog is built by hand with R.style.dialog rather than relying on DialogFragment's
        // default dialog.
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(contentView);
        // Touching outside does not close the dialog; the cancel and confirm views and the back
        // key (through onCancel) all make the resume call.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Covers the back key, which never reaches onClick; dismiss() in onClick does not lead here,
     * so those branches call resume themselves.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DanmuManager.getInstance().resume(getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_danmu_edit_cancle:
            // 取消
            DanmuManager.getInstance().resume(getActivity());
            dismiss();
            break;
        case R.id.tv_danmu_edit_confirm:
            // 确认
            final String content = contentInput.getText().toString();
            // Trimmed text must be non-empty: input of only spaces is ignored and the dialog stays
            // open. Otherwise resume and dismiss come first, and then the trimmed text is sent.
            if (!TextUtils.isEmpty(content.trim())) {
                // 发弹幕
                DanmuManager.getInstance().resume(getActivity());
                dismiss();

                // Both callbacks are empty, so the outcome of the send is not shown to the user
                // here.
                DanmuManager.getInstance().sendBullet(getActivity(), imageUrl, new BulletCallback() {

                    @Override
                    public void onSuccess(DanmuJsonTO response) {
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                }, content.trim(), selectedColor + "");
            }
            break;
        default:
            break;
        }
    }

    /**
     * Maps the newly checked button id to that button's center color. Any other id, such as -1
     * when the group is cleared, falls back to the first button's color.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.ccrb_danmu_edit_color_choose_1:
            selectedColor = colorButton1.getColorChooseCenterColor();
            break;
        case R.id.ccrb_danmu_edit_color_choose_2:
            selectedColor = colorButton2.getColorChooseCenterColor();
            break;
        case R.id.ccrb_danmu_edit_color_choose_3:
            selectedColor = colorButton3.getColorChooseCenterColor();
            break;
        case R.id.ccrb_danmu_edit_color_choose_4:
            selectedColor = colorButton4.getColorChooseCenterColor();
            break;
        case R.id.ccrb_danmu_edit_color_choose_5:
            selectedColor = colorButton5.getColorChooseCenterColor();
            break;
        case R.id.ccrb_danmu_edit_color_choose_6:
            selectedColor = colorButton6.getColorChooseCenterColor();
            break;
        case R.id.ccrb_danmu_edit_color_choose_7:
            selectedColor = colorButton7.getColorChooseCenterColor();
            break;
        case R.id.ccrb_danmu_edit_color_choose_8:
            selectedColor = colorButton8.getColorChooseCenterColor();
            break;
        default:
            selectedColor = colorButton1.getColorChooseCenterColor();
            break;

        }
    }
}
