/*
 * Lists the device's alarms as one section of clickable rows and saves them back as a block of
 * bytes. onViewCreated builds one ClockCellModel per entry of the data manager's alarmsInfo.
 * onResume subscribes to alarmsInfo changes and to save notifications and copies the current info
 * into those models, and onPause unsubscribes. Clicking a row opens AlarmsTimeSetFragment with
 * that alarm's set, hour and minute; its result comes back through onFragmentCallBack, which
 * updates only the local model. The right title button packs every model into bytes for
 * saveAlarms, and the save's progress arrives as notifications that drive a dialog and toasts.
 */
package com.zaltator.app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zaltator.app.ui.IFragmentCallBackDelegate;
import com.zaltator.app.ui.TableViewCells.CellData.ClockCellModel;
import com.zaltator.app.ui.TableViewCells.NSIndexPath;
import com.zaltator.app.ui.TableViewCells.UIClockItemCell;
import com.zaltator.app.ui.TableViewCells.UITableViewCell;
import com.zaltator.app.ui.widgets.UIFakeTableView;
import com.zaltator.protocol.ErrorMessages;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.jkvo.JKVObservable;
import com.zaltator.protocol.jkvo.JKVObserver;
import com.zaltator.protocol.objects.BHAlarmsInfo;
import com.oblarel.ominihr.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 用于展示闹钟设置的Fragment
 */

public class AlarmsFragment extends BaseTabFragment
        implements JKVObserver,UIFakeTableView.FakeTableViewDataSource, UIFakeTableView.FakeTableViewDelegate,
        IFragmentCallBackDelegate{

    private static final String TAG = "AlarmsFragment";
    /**
     * Set by onFragmentCallBack just before the child pops back and cleared at the end of
     * onResume; while it is true, onResume only redraws the rows, so an edit that has not been
     * saved is not overwritten by the data manager's copy.
     */
    private boolean isFromChildFragment = false;
    private ArrayList<ClockCellModel> clockCellModels;
    /**
     * Holds the row of the last click, because the child reports back only the values and not
     * which row they belong to.
     */
    private int lastClickedRow;
    UIFakeTableView fakeTableView;


    @Override
    protected int onCreateView() {
        return R.layout.fragment_alarms;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        Log.d(TAG, "onViewCreated: executed!");
        fakeTableView = (UIFakeTableView)findViewById(R.id.fragment_alarms_fakeTableView);
        // 根据已有的闹钟信息构造ClockCell数据
        clockCellModels = new ArrayList<>();
        int index=0;
        // BaseFragment inflates only while contentView is null, so this list is built when the
        // view is first inflated and kept when the fragment returns from the back stack; the row
        // count stays at the number of items present here.
        for (BHAlarmsInfo.BHAlarmInfoItem item : getDataManager().alarmsInfo.alarmsInfoArray){
            ClockCellModel clockCell = new ClockCellModel();
            // clockIndex counts from 1, so the first item gets 1.
            clockCell.clockIndex = ++index;
            clockCell.setLeftImage(R.drawable.ic_clock);
            clockCell.setClockSet(item.alarmset);
            clockCell.setClockTime(item.alarmhour,item.alarmminute);
            clockCellModels.add(clockCell);
        }

        fakeTableView.setCellSelectionStyle(UIFakeTableView.UIFakeTableViewCellSelectionStyleSingleClick);

        // 将所有cell项绑定到TableView上
        // cell 由 cellViewforIndexpath() 方法构建
        fakeTableView.initAllCellViewWithDataSource(this);
        fakeTableView.setFakeTableViewDelegate(this);
    }

    @Override
    protected void onFragmentCreated() {
        super.onFragmentCreated();
        Log.d(TAG, "onFragmentCreated: executed!");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: executed!");
        // Each registration is paired with a removal in onPause, so no KVO change or save
        // notification reaches this fragment while it is paused.
        getDataManager().addObserverForKey(this,BHDataManager.OBSERVABLE_VAR_ALARMSINFO);
        getDataManager().registerNotificationForSavingAlarms(this);
        // 判断是否来自子Fragment的事件，如果是则仅刷新，避免重复的闹钟数据读取
        if(isFromChildFragment){
            fakeTableView.reloadAllCell();
        }else {
            // 设置闹钟模型的数据
            setAlarmsInfo(getDataManager().alarmsInfo);
        }
        // Reset after use, so only the one resume that directly follows a child's callback skips
        // the reload.
        isFromChildFragment = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: executed!");
        getDataManager().removeObserver(this,BHDataManager.OBSERVABLE_VAR_ALARMSINFO);
        getDataManager().unregisterNotificationForSavingAlarms(this);
    }

    /**
     * 可返回总共有多少个区
     */
    @Override
    public int numberOfSections() {
        // 总共设置1个区
        return 1;
    }

    /**
     * 返回标题名称
     */
    @Override
    public CharSequence titleForSection(int section) {
        return null;
    }

    /**
     * 返回尾部显示内容
     */
    @Override
    public CharSequence footerTitleForSection(int section) {
        return getString(R.string.alarm_ClickSaveTips);
    }

    /**
     * 返回每个区总共有多少个行
     */
    @Override
    public int numberOfRowsInSection(int section) {
        // One row per model; the count is fixed once onViewCreated has run.
        return clockCellModels.size();
    }


    /**
     * 返回一个cellView到tableView上
     */
    @Override
    public UITableViewCell cellViewforIndexpath(NSIndexPath indexPath) {
        // 构建CellView，绑定数据
        ClockCellModel clockCellModel = clockCellModels.get(indexPath.row);
        clockCellModel.setIndexPath(indexPath);
        UIClockItemCell clockItemCell = new UIClockItemCell(getContext());
        clockItemCell.setCellModel(clockCellModel);
        return clockItemCell;
    }

    /**
     * cell项被点击
     */
    @Override
    public void didClickCellWithIndexpath(UITableViewCell cell, NSIndexPath indexPath) {
        // Stored before the child opens so that onFragmentCallBack can update the right model
        // later.
        lastClickedRow = indexPath.row;
        ClockCellModel clickedClockModel = clockCellModels.get(lastClickedRow);
        Bundle args = new Bundle();
        args.putByte(AlarmsTimeSetFragment.KEY_ALARM_SET,clickedClockModel.getClockSet());
        args.putByte(AlarmsTimeSetFragment.KEY_ALARM_HOUR,clickedClockModel.getHour());
        args.putByte(AlarmsTimeSetFragment.KEY_ALARM_MINUTE,clickedClockModel.getMinute());
        // 启动时间选择Fragment
        AlarmsTimeSetFragment fragment = new AlarmsTimeSetFragment();
        // With this fragment as delegate, the child's onExit calls onFragmentCallBack before the
        // back stack pops.
        fragment.setIFragmentCallBackDelegate(this);// 设置回调
        fragment.setArguments(args);
        this.replaceWithAddToBack(fragment, AlarmsTimeSetFragment.class.getSimpleName());
    }

    /**
     * Copies each info item into the model at the same index, then posts a redraw of all rows
     * through runOnUiThread, which BaseFragment drops when the fragment is detached. Models are
     * looked up by the info's index, so the info must not hold more items than clockCellModels; a
     * null argument throws IllegalArgumentException.
     */
    private void setAlarmsInfo(BHAlarmsInfo alarmsInfo){
        if(alarmsInfo == null){
            throw new IllegalArgumentException("the alarmsinfo is NULL!");
        }
        int size = alarmsInfo.alarmsInfoArray.size();
        for (int i=0;i<size;i++){
            BHAlarmsInfo.BHAlarmInfoItem infoItem = alarmsInfo.alarmsInfoArray.get(i);
            ClockCellModel model = clockCellModels.get(i);
            model.setClockSet(infoItem.alarmset);
            model.setClockTime(infoItem.alarmhour,infoItem.alarmminute);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fakeTableView.reloadAllCell();
            }
        });
    }

    /**
     * Changes one model and redraws only its row in section 0; nothing reaches the device until
     * the right title button is pressed.
     */
    private void updateCellData(int position,byte clockSet,byte clockHour,byte clockMinute){
        ClockCellModel clickedClockModel = clockCellModels.get(position);
        clickedClockModel.setClockSet(clockSet);
        clickedClockModel.setClockTime(clockHour,clockMinute);
        // 刷新显示
        fakeTableView.reloadCellForIndexPath(0,position);
    }


    @Override
    public void observeValue(Object newValue, String keyPath, String kvoType)
    {
        // Only the did-change event for the alarms key is handled; other event kinds and keys are
        // ignored.
        if (kvoType.equals(JKVObservable.KVO_DID_CHANGE) && keyPath.equals(BHDataManager.OBSERVABLE_VAR_ALARMSINFO)) {
            BHAlarmsInfo alarmInfo = (BHAlarmsInfo)newValue;
            // 设置闹钟信息显示
            setAlarmsInfo(alarmInfo);
        }
    }


    @Override
    public void receivedNotification(final String notificationName, Object param) {
        // Handled on the UI thread because it drives the dialog and toasts: the start event shows
        // the progress dialog, and either end event dismisses it before showing its toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notificationName.equals(BHDataManager.NOTIFICATION_SAVING_ALARMS))
                {// 开始保存闹钟
                    showProgressWithMessage(R.string.message_SavingSettings);
                } else if (notificationName.equals(BHDataManager.NOTIFICATION_SAVING_ALARMS_FAILED)) {// 保存闹钟失败
                    dismissProgressDialog();
                    Toast.makeText(mFragActivity,R.string.message_SaveFailed,Toast.LENGTH_SHORT).show();
                } else if (notificationName.equals(BHDataManager.NOTIFICATION_SAVING_ALARMS_SUCCESS)) {// 保存闹钟成功
                    dismissProgressDialog();
                    Toast.makeText(mFragActivity,R.string.message_SaveSuccess,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 右上角按钮被点击
     * 作用：保存当前的闹钟设置数据
     */
    @Override
    protected void onRightTitleClicked() {
        BHUartBinder uartBinder = BHUartBinder.getInstance();
        // Without a connection nothing is packed or sent; a toast tells the user instead.
        if (!uartBinder.isConnected()){
            ErrorMessages.toastMsg(getContext(), R.string.message_NoConnection);
            return;
        }
        // 获取闹钟数据的byte[]的格式，对应硬件需要的格式
        ByteBuffer buffer = ByteBuffer.allocate(5 * 3);
        // Each alarm takes three bytes in the order set, hour, minute, so the 15-byte buffer has
        // room for five alarms. An alarm at 07:30 adds its set byte followed by 7 and 30. With
        // fewer models the remaining bytes stay zero, and a sixth model makes put throw
        // BufferOverflowException.
        for (ClockCellModel clockCellModel : clockCellModels){
            buffer.put(clockCellModel.getClockSet());
            buffer.put(clockCellModel.getHour());
            buffer.put(clockCellModel.getMinute());
        }
        // array() returns the whole 15-byte backing array, however many bytes were written, and
        // clear only resets the position.
        byte[] data = buffer.array();
        buffer.clear();
        getDataManager().saveAlarms(data);
    }

    /**
     * 其他Fragment被返回后的回调
     * @param data 其他Fragment被返回时候的回传数据
     */
    @Override
    public void onFragmentCallBack(Bundle data) {
        // The flag is set even when data is null, so the next onResume still skips reloading from
        // the data manager.
        isFromChildFragment = true;
        if(data == null){
            return;
        }
        // Keys missing from the Bundle read as 0.
        byte clickedClockSet = data.getByte(AlarmsTimeSetFragment.KEY_ALARM_SET);
        byte clickedClockHour = data.getByte(AlarmsTimeSetFragment.KEY_ALARM_HOUR);
        byte clickedClockMinute = data.getByte(AlarmsTimeSetFragment.KEY_ALARM_MINUTE);
        // 更新数据
        updateCellData(lastClickedRow,clickedClockSet,clickedClockHour,clickedClockMinute);
    }
}
