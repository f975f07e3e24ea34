/*
 * Lets the user pick a portrait image from the gallery or take one with the camera, through a
 * popup anchored at the bottom of the screen. showSelectionsMenu creates the popup on first use,
 * places it, and shows it. The click listener dismisses the popup and starts the chosen activity
 * for a result on the host Activity. The request codes let that Activity tell the results apart.
 */
package com.zaltator.app.portrait;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;

import com.zaltator.app.ui.widgets.UISelectPicPopupWindow;
import com.oblarel.ominihr.R;

import java.io.File;

public class TakePortraitManager {
    /**
     * The camera is told to write to this file in the external storage root, so a capture result
     * has to be read from the file.
     */
    private static final String IMAGE_FILE_NAME = "portrait.jpg";
    private final static int REQUESTCODE_TAKE = 0;// 拍照的返回码
    private final static int REQUESTCODE_PICK = 1;// 从相册选取图片的返回码
    private final static int REQUESTCODE_CUTTING = 2;// 裁剪图片的返回码
    /**
     * Created on the first showSelectionsMenu call and reused after that, so the popup's view is
     * built once per manager.
     */
    private UISelectPicPopupWindow selectPicPopupWindow;
    private Activity activity;

    public TakePortraitManager(Activity activity) {
        this.activity = activity;
    }

    public void showSelectionsMenu(View parentView){
        if(selectPicPopupWindow == null){
            selectPicPopupWindow = new UISelectPicPopupWindow(activity,itemsOnClick);
        }

        int ypos;

        // From API 22 the popup is attached inside the decor and needs no offset. On older
        // versions the offset is the decor height minus the bottom of the visible frame. For
        // example, a height of 1920 and a bottom of 1776 lift the popup by 144 pixels, above the
        // area the frame excludes.
        if(Build.VERSION.SDK_INT >= 22){
            selectPicPopupWindow.setAttachedInDecor(true);
            ypos = 0;
        }else {
            //获取window的decor View(Activity的顶层View)，计算出底部偏移高度
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            ypos = activity.getWindow().getDecorView().getHeight() - frame.bottom;
        }

        selectPicPopupWindow.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,ypos);
    }

    // 为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is dismissed first, so it is gone whichever button was pressed, including
            // unmatched ids.
            selectPicPopupWindow.dismiss();
            switch (v.getId()) {
                case R.id.pickPhotoBtn:// 去相册中选取
                    Intent intentPick = new Intent(Intent.ACTION_PICK, null);
                    intentPick.setDataAndType(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                    activity.startActivityForResult(intentPick,
                            REQUESTCODE_PICK);
                    break;
                case R.id.takePhotoBtn:// 去拍照
                    Intent intentTake = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // Because of EXTRA_OUTPUT, the camera stores the full image at the file path.
                    intentTake.putExtra(
                            android.provider.MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment
                                    .getExternalStorageDirectory(),
                                    IMAGE_FILE_NAME)));
                    activity.startActivityForResult(intentTake,
                            REQUESTCODE_TAKE);
                    break;
                default:
                    break;
            }

        }

    };
}
