/*
 * Shows and edits the user's profile: a circular portrait plus a single-section table of four rows
 * (name text, gender, height and weight pickers) built from cell models. Values flow from the data
 * manager's userInfo into the models on a background thread, and a Handler then reloads each row.
 * Saving reads the models and the name cell back into a copy of userInfo and hands it to
 * SaveSettingsController. The observer registration and the controller's start and stop are paired
 * in onResume and onPause, so updates arrive only while the fragment is resumed. Tapping the
 * portrait opens a popup whose camera or gallery choice leads through the system cropper to a
 * stored portrait.
 */
package com.zaltator.app.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.zaltator.app.controller.SaveSettingsController;
import com.zaltator.app.model.ModelFactory;
import com.zaltator.app.model.UnitSetUtility;
import com.zaltator.app.ui.TableViewCells.CellData.BaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.EditBaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.PickerCellData;
import com.zaltator.app.ui.TableViewCells.NSIndexPath;
import com.zaltator.app.ui.TableViewCells.UIEditViewCell;
import com.zaltator.app.ui.TableViewCells.UIPickerViewCell;
import com.zaltator.app.ui.TableViewCells.UITableViewCell;
import com.zaltator.app.ui.widgets.UICircleImageView;
import com.zaltator.app.ui.widgets.UIFakeTableView;
import com.zaltator.app.ui.widgets.UISelectPicPopupWindow;
import com.zaltator.app.utils.FileUtil;
import com.zaltator.app.utils.NumberUtils;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.jkvo.JKVObservable;
import com.zaltator.protocol.jkvo.JKVObserver;
import com.zaltator.protocol.objects.BHUserInfo;
import com.zaltator.protocol.util.ImperialUtils;
import com.oblarel.ominihr.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ProfileFragment extends BaseTabFragment implements JKVObserver,
        UIFakeTableView.FakeTableViewDataSource, UIFakeTableView.FakeTableViewDelegate {

    private final static String TAG = "ProfileFragment";

    private UICircleImageView portraitImageView;
    private UIFakeTableView fakeTableView;

    /**
     * Row order of the table: each model's position here is its row index, since
     * cellViewforIndexpath looks models up by indexPath.row.
     */
    private ArrayList<BaseCellData> allCellDataArrayList;
    private EditBaseCellData nameCellData;
    private PickerCellData genderPickerCellData;
    private PickerCellData heightPickerCellData;
    private PickerCellData weightPickerCellData;
    private SaveSettingsController mSaveSettingsController;
    /**
     * Message id handled by mHandler; it is sent once per updateUserInfoDisplay, after the
     * background thread has filled in all four models.
     */
    private static final int MSG_WHAT_UPDATE_USERINFO = 0x1001; //异步更新UI
    /**
     * Built with only a Callback, so it delivers on the Looper of the thread that constructs the
     * fragment; it reloads every row by the index path stored in its model, which
     * cellViewforIndexpath set.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            //update userInfo
            if (msg.what == MSG_WHAT_UPDATE_USERINFO) {
                for (BaseCellData baseCellData : allCellDataArrayList) {
                    fakeTableView.reloadCellForIndexPath(baseCellData.getIndexPath());
                }
            }
            return true;
        }
    });

    @Override
    protected int onCreateView() {
        return R.layout.fragment_profile;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        portraitImageView = (UICircleImageView) findViewById(R.id.fragment_profile_portraitImageView);
        portraitImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMenuPopwindow();
            }
        });

        // 绑定id
        fakeTableView = (UIFakeTableView) findViewById(R.id.fragment_profile_fakeTableView);

        // init cell data
        allCellDataArrayList = new ArrayList<>();
        // Add order fixes the rows: name 0, gender 1, height 2, weight 3.
        nameCellData = ModelFactory.createNameEditCellModel(getResources());
        allCellDataArrayList.add(nameCellData);
        genderPickerCellData = ModelFactory.createGenderCellModel(getResources());
        allCellDataArrayList.add(genderPickerCellData);
        heightPickerCellData = ModelFactory.createHeightCellModel(getResources());
        allCellDataArrayList.add(heightPickerCellData);
        weightPickerCellData = ModelFactory.craeteWeightCellModel(getResources());
        allCellDataArrayList.add(weightPickerCellData);

        // init table view
        fakeTableView.setCellSelectionStyle(UIFakeTableView.UIFakeTableViewCellSelectionStyleSingleClick);
        // The list is filled first because the data-source methods handed over here read
        // allCellDataArrayList for the row count and the cell models.
        fakeTableView.initAllCellViewWithDataSource(this);
        fakeTableView.setFakeTableViewDelegate(this);
        // Its start and stop are tied to onResume and onPause below.
        mSaveSettingsController = new SaveSettingsController(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        // Observing only lasts until onPause; because the observer fires only on a change, the
        // current userInfo is also pushed to the display right away.
        getDataManager().addObserverForKey(this, BHDataManager.OBSERVABLE_VAR_USERINFO);
        mSaveSettingsController.start();
        // update
        updateUserInfoDisplay(getDataManager().userInfo);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");
        // Removed here to match the add in onResume, so no userInfo change reaches this fragment
        // while it is paused.
        getDataManager().removeObserver(this, BHDataManager.OBSERVABLE_VAR_USERINFO);
        mSaveSettingsController.stop();
    }

    @Override
    public CharSequence titleForSection(int section) {
        return null;
    }

    @Override
    public CharSequence footerTitleForSection(int section) {
        return null;
    }

    @Override
    public int numberOfSections() {
        return 1;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        // One row per model, so four rows as built in onViewCreated.
        return allCellDataArrayList.size();
    }

    @Override
    public UITableViewCell cellViewforIndexpath(NSIndexPath indexPath) {
        // The index path is stored back into the model so the Handler and onRightTitleClicked can
        // later find this row's cell from the model alone.
        BaseCellData baseCellData = allCellDataArrayList.get(indexPath.row);
        baseCellData.setIndexPath(indexPath);

        if (baseCellData instanceof EditBaseCellData) { // EditBaseCellData 文本输入形式
            UIEditViewCell editViewCell = new UIEditViewCell(getContext());
            editViewCell.setCellModel(baseCellData);
            return editViewCell;
        } else if (baseCellData instanceof PickerCellData) { // PickerCellData 选择数值形式
            UIPickerViewCell pickerViewCell = new UIPickerViewCell(getContext());
            pickerViewCell.setCellModel(baseCellData);
            return pickerViewCell;
        }
        // The list as built holds only edit and picker models, so this null is returned only for
        // some other model type.
        return null;
    }

    /**
     * Forwards the tap to the cell's own onCellClicked; cells of any other type ignore it.
     */
    @Override
    public void didClickCellWithIndexpath(UITableViewCell uiTableViewCell, NSIndexPath indexPath) {
        // 触发更新底部数据选择框
        if (uiTableViewCell instanceof UIEditViewCell) {
            ((UIEditViewCell) uiTableViewCell).onCellClicked();
        } else if (uiTableViewCell instanceof UIPickerViewCell) {
            ((UIPickerViewCell) uiTableViewCell).onCellClicked();
        }
    }

    /**
     * Save action: in imperial mode the picker values are converted with foot_inch_to_centimeter
     * and lb_to_kg; otherwise the picker sums are stored as they are.
     */
    @Override
    protected void onRightTitleClicked() {
        Log.d(TAG, "onRightTitleClicked: 保存用户设置！");

        // baseInfo convert
        BHUserInfo baseInfo = getDataManager().userInfo.copy();

        // The name comes from the cell view's getValue, not from nameCellData.
        baseInfo.userName = ((UIEditViewCell) fakeTableView.getCellViewWithIndexpath(
                nameCellData.getIndexPath())).getValue();
        // Gender is male only when the first picker column holds the first option; any other
        // value, including the second option, saves female.
        if (genderPickerCellData.selectedValueArray[0].equals(genderPickerCellData.mOptionsArray[0][0])) {
            baseInfo.userGender = BHUserInfo.GENDER_MALE;
        } else {
            baseInfo.userGender = BHUserInfo.GENDER_FEMALE;
        }

        // The unit mode comes from the copied userInfo, the same isImperial check
        // updateUserInfoDisplay used to set up the pickers.
        if (baseInfo.isImperial()) {
            // Imperial height reads two columns, feet then inches; for example "5" and "10" become
            // foot_inch_to_centimeter(5, 10).
            baseInfo.height = ImperialUtils.foot_inch_to_centimeter(Integer.valueOf(heightPickerCellData.selectedValueArray[0])
                    , Integer.valueOf(heightPickerCellData.selectedValueArray[1]));
            baseInfo.weight = ImperialUtils.lb_to_kg(weightPickerCellData.getIntSumOfValuesArray());
        } else {
            baseInfo.height = heightPickerCellData.getIntSumOfValuesArray();
            baseInfo.weight = weightPickerCellData.getIntSumOfValuesArray();
        }

        Log.d(TAG, "onRightTitleClicked: toSaveUserInfo = " + baseInfo.toString());
        // Saving itself, and what follows on success or failure, is left to the controller.
        mSaveSettingsController.trySaveSettings(baseInfo);
    }

    @Override
    public void observeValue(Object o, String key, String change) {
        // Only completed changes of the userInfo key update the display; other keys and change
        // kinds are ignored.
        if (change.equals(JKVObservable.KVO_DID_CHANGE) && key.equals(BHDataManager.OBSERVABLE_VAR_USERINFO)) {
            updateUserInfoDisplay((BHUserInfo) o);
        }
    }

    /**
     * Called from onResume and from the observer. The lock spans only the scheduling of the two
     * tasks below, which run after it returns. A null info leaves the display unchanged.
     */
    private synchronized void updateUserInfoDisplay(final BHUserInfo info) {
        if (info == null) return;
        // portrait can be accessed by path
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because it touches the image view; an empty path, or a
                // file that createFromPath cannot decode, keeps the current portrait.
                String portraitPath = info.portraitPath;
                if (!TextUtils.isEmpty(portraitPath)) {
                    Drawable drawable = Drawable.createFromPath(portraitPath);
                    if (drawable != null) {
                        portraitImageView.setImageDrawable(drawable);
                    }
                }
            }
        });

        // 文字耗时处理线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fills the cell models off the UI thread. The models are only data here; the cell
                // views are refreshed later by the message sent to mHandler.
                nameCellData.setValueText(info.userName);
                if (info.isMale()) {
                    // The gender column shows option 0 for male and option 1 otherwise, the mirror
                    // of the check in onRightTitleClicked.
                    genderPickerCellData.selectedValueArray[0] = genderPickerCellData.mOptionsArray[0][0];
                } else {
                    genderPickerCellData.selectedValueArray[0] = genderPickerCellData.mOptionsArray[0][1];
                }

                if (info.isImperial()) {
                    // Switches the height and weight pickers to imperial units before filling
                    // them, so the units are in place when the rows reload.
                    updateUnitType(1);
                    int[] foot_inches = info.getHeightImperial();
                    // Imperial height fills two columns from getHeightImperial, feet then inches,
                    // the same order onRightTitleClicked reads back.
                    heightPickerCellData.selectedValueArray = new String[]{Integer.toString(foot_inches[0])
                            , Integer.toString(foot_inches[1])};
                    int lb = info.getWeightImperial();
                    weightPickerCellData.selectedValueArray = NumberUtils.splitNumberByUnit(lb, 10);
                } else {
                    // Unit type 0 returns the pickers to metric units if an earlier call had set
                    // imperial.
                    updateUnitType(0);
                    heightPickerCellData.selectedValueArray = NumberUtils.splitNumberByUnit(info.height, 10);
                    weightPickerCellData.selectedValueArray = NumberUtils.splitNumberByUnit(info.weight, 10);
                }

                // update ui
                mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_USERINFO);
            }
        }).start();

    }

    /**
     * Unit type the height and weight models were last set to: 0 metric, 1 imperial. It starts at
     * 0, so a first metric update leaves the models as ModelFactory built them.
     */
    private int currentUnitType = 0;

    /**
     * 更新页面单位显示
     *
     * @param targetUnitType
     */
    private void updateUnitType(int targetUnitType) {
        // Skips the unit reset when the mode is unchanged, so repeated updates in the same mode
        // leave the models' unit setup alone.
        if (currentUnitType == targetUnitType) return;
        currentUnitType = targetUnitType;
        UnitSetUtility.setHeightCellModelUnit(heightPickerCellData, currentUnitType, getResources());
        UnitSetUtility.setWeightCellModelUnit(weightPickerCellData, currentUnitType, getResources());
    }

    private UISelectPicPopupWindow selectPicPopupWindow;

    /**
     * Shows the photo-source popup at the bottom of the root layout; the popup is created once and
     * reused.
     */
    private void showMenuPopwindow() {
        if (selectPicPopupWindow == null) {
            selectPicPopupWindow = new UISelectPicPopupWindow(mFragActivity, itemsOnClick);
        }

        int statusBarHeight = 0;
        // From API 22 the popup is attached within the decor and shown with no offset; earlier
        // releases get a y offset instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // 正常弹出
            selectPicPopupWindow.setAttachedInDecor(true);
        } else {
            // 按可见区域底部进行偏移
            Rect frame = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // The offset is the decor height minus the bottom of the visible frame; for example, a
            // 1920 px decor with a visible bottom of 1776 lifts the popup by 144 px.
            statusBarHeight = getActivity().getWindow().getDecorView().getHeight() - frame.bottom;
        }

        // 底部居中
        selectPicPopupWindow.showAtLocation(findViewById(R.id.fragment_profile_rootLinearLayout),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, statusBarHeight);
    }

    //为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dismissed before handling, so the popup closes whichever button was tapped.
            selectPicPopupWindow.dismiss();
            switch (v.getId()) {
                case R.id.takePhotoBtn:
                    // The camera is told to write to avatarImage.jpg on external storage;
                    // onActivityResult reads that same file back, so both places must name the
                    // same file.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //下面这句指定调用相机拍照后的照片存储的路径
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
                    startActivityForResult(intent, REQUESTCODE_TAKE);
                    break;
                case R.id.pickPhotoBtn:
                    // Gallery pick limited to images; the chosen URI comes back as the result
                    // intent's data.
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
                    photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(photoPickerIntent, REQUESTCODE_PICK);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Request codes tie each result in onActivityResult to the step that started it: camera,
     * gallery, then cropper.
     */
    private static final int REQUESTCODE_TAKE = 0; // 拍照
    private static final int REQUESTCODE_PICK = 1; // 相册选择
    private static final int REQUESTCODE_CUTTING = 2; // 裁剪
    private static final String IMAGE_FILE_NAME = "avatarImage.jpg";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the camera and gallery branches lead to startPhotoZoom, so every chosen photo
        // passes through the cropper before it becomes the portrait.
        switch (requestCode) {
            case REQUESTCODE_TAKE:
                // The camera wrote to this fixed file through EXTRA_OUTPUT, so the result intent
                // is not read. A cancelled capture opens no cropper.
                if (resultCode == Activity.RESULT_OK) {
                    startPhotoZoom(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME)));
                }
                break;

            case REQUESTCODE_PICK:
                try {
                    // If no result intent comes back, data.getData() throws, and the catch means
                    // no cropper opens.
                    startPhotoZoom(data.getData());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case REQUESTCODE_CUTTING:
                // tempPhotoUri is set only if getTempUri managed to create temp.jpg. Without it, or
                // when the crop was cancelled, there is no crop output to load.
                if (tempPhotoUri != null && resultCode == Activity.RESULT_OK) {
                    setPicWithUri(tempPhotoUri);
                }
                break;
        }
        // Called for every request code, after this fragment's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * URI of the cropper's output file, set by getTempUri and read when the crop result arrives.
     */
    Uri tempPhotoUri;

    private Uri getTempUri() {
        // Fixed name on external storage, so each crop overwrites the previous temp.jpg.
        File outputImage = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        try {
            // createNewFile returns false without throwing when the file already exists, so the
            // URI is set in that case too; on an IOException the field keeps its earlier value.
            outputImage.createNewFile();
            tempPhotoUri = Uri.fromFile(outputImage);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tempPhotoUri;
    }

    public void startPhotoZoom(Uri uri) {
        // Side of the square output in pixels, scaled by screen density; for example, density 2.0
        // gives 600 by 600.
        int targetSize = (int) (getResources().getDisplayMetrics().density * 300.0F);
        // 因为图片多为矩形，所以剪裁后的图片尺寸需要相等，否则会导致显示拉伸
        Intent intent = new Intent("com.android.camera.action.CROP"); // 调用系统裁剪
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // 输出是X方向的比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", targetSize);
        intent.putExtra("outputY", targetSize);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());// 传入参数，指定输出图片的格式
        intent.putExtra("noFaceDetection", true); // 不启用人脸识别
        // The cropper writes its result to the temp file instead of returning it, matching
        // return-data false below; the REQUESTCODE_CUTTING branch then loads it from tempPhotoUri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
        intent.putExtra("return-data", false); // 设置为不返回数据
        startActivityForResult(intent, REQUESTCODE_CUTTING);
    }

    /**
     * Decodes the image at tempPhotoUri, stores it as portrait.jpg through FileUtil, shows it and
     * records the saved path with the data manager.
     */
    private void setPicWithUri(Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream in = mFragActivity.getContentResolver().openInputStream(tempPhotoUri);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null bitmap from an unreadable or empty file leaves both the portrait and the stored
        // path as they were.
        if (bitmap != null) {
            BitmapDrawable bmpDrawable = new BitmapDrawable(null, bitmap);
            // 存储头像文件，供其它使用
            String portraitPath = FileUtil.saveFile(mFragActivity,
                    "portrait.jpg", bitmap);

            // The view is set directly from the new bitmap, without waiting for a userInfo update.
            portraitImageView.setImageDrawable(bmpDrawable);
            getDataManager().savePortrait(portraitPath);
        }
    }

    /**
     * Notifications are not used by this screen.
     */
    @Override
    public void receivedNotification(String notificationName, Object notificationData) {

    }
}
