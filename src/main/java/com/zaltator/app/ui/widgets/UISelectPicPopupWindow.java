package com.zaltator.app.ui.widgets;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.oblarel.ominihr.R;

/**
 * Bottom menu for choosing the portrait source. The take-photo and pick-photo buttons go to the
 * given listener (ids takePhotoBtn and pickPhotoBtn); cancel or a touch outside closes it.
 */
public class UISelectPicPopupWindow extends PopupWindow {

    public UISelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_select_pic, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View contentView = getContentView();
        contentView.findViewById(R.id.takePhotoBtn).setOnClickListener(itemsOnClick);
        contentView.findViewById(R.id.pickPhotoBtn).setOnClickListener(itemsOnClick);
        contentView.findViewById(R.id.popup_select_pic_cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A background lets a touch outside the window dismiss it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
    }
}
