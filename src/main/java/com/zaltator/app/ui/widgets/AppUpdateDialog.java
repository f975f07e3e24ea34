/*
 * Shows a centered update prompt that cannot be cancelled, with body text that lists changes one
 * per semicolon-separated entry. The constructor inflates the layout, sizes the window and wires
 * the close button. Callers only fill in the content and attach the update action before showing
 * it.
 */
package com.zaltator.app.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.oblarel.ominihr.R;

public class AppUpdateDialog extends Dialog {

    private TextView mContentTitleTextView;
    private TextView mContentTextView;
    private Button mUpdateBtn;

    public AppUpdateDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    private void init(){
        // With cancel disabled, back presses and outside taps leave the dialog open, so the close
        // button is the only built-in way to dismiss it.
        setCancelable(false);
        setContentView(R.layout.dialog_appupdate);
        setDialogWindowAttr(this);

        mContentTitleTextView = (TextView)findViewById(R.id.appupdate_tv_contentTitle);
        mContentTextView = (TextView) findViewById(R.id.appupdate_tv_updateContent);
        mUpdateBtn=(Button)findViewById(R.id.dialog_btn_positive);

        findViewById(R.id.appUpdate_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    /**
     * Stretches the window to full width, wraps its height to the content and centers it. Returns
     * without changes when the dialog has no window yet.
     */
    public void setDialogWindowAttr(Dialog dlg) {
        Window window = dlg.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.horizontalMargin = getContext().getResources().getDimension(R.dimen.dialogWindow_margin)
                / getContext().getResources().getDisplayMetrics().widthPixels;
        dlg.getWindow().setAttributes(lp);
    }





    public void setUpdateContent(String updateContent){
        if(!TextUtils.isEmpty(updateContent)){
            // Breaks the text after each semicolon, so "Fix A;Fix B" shows as two lines. Empty or
            // null input is passed through unchanged.
            updateContent=updateContent.replace(";",";\n");
        }
        mContentTextView.setText(updateContent);
    }


    public void setUpdateBtnClickListener(View.OnClickListener onClickListener){
        // A null listener is ignored, which keeps any listener set earlier.
        if(onClickListener!=null)
        mUpdateBtn.setOnClickListener(onClickListener);
    }
}
