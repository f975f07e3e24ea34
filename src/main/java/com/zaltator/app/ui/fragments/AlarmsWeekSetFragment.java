/*
 * Shows one switch row per weekday and turns the switches into the alarm's repeat-day bit mask.
 * onViewCreated reads the mask from the arguments and builds rows that start unchecked.
 * onFragmentCreated then checks each row whose weekFlags bit is set in the mask. Row clicks do
 * nothing here; on exit computeWeekSet reads every switch back into weekSet, and the mask goes to
 * passingDataDelegate under KEY_ALARM_SET.
 */
package com.zaltator.app.ui.fragments;

import android.os.Bundle;
import android.util.Log;

import com.zaltator.app.ui.IFragmentCallBackDelegate;
import com.zaltator.app.ui.TableViewCells.CellData.SwitchCellData;
import com.zaltator.app.ui.TableViewCells.NSIndexPath;
import com.zaltator.app.ui.TableViewCells.UISwitchViewCell;
import com.zaltator.app.ui.TableViewCells.UITableViewCell;
import com.zaltator.app.ui.widgets.UIFakeTableView;
import com.zaltator.app.utils.AppUtils;
import com.zaltator.app.utils.MDateUtils;
import com.zaltator.protocol.core.BHCommands;
import com.oblarel.ominihr.R;

import java.util.ArrayList;

/**
 *  用于设置闹钟所选天数的Fragment
 */

public class AlarmsWeekSetFragment extends BaseFragment
        implements UIFakeTableView.FakeTableViewDataSource, UIFakeTableView.FakeTableViewDelegate{

    private ArrayList<SwitchCellData> allCellDataArray;
    private static final String TAG = "AlarmsWeekSetFragment";
    private IFragmentCallBackDelegate passingDataDelegate;
 /**
  * weekSet用于临时存储从父Fragment传递过来的数据，
  * 并在被返回的时候，把它回传给父Fragment
  */
    public byte weekSet = 0;
    private UIFakeTableView fakeTableView;


    @Override
    protected int onCreateView() {
        return R.layout.fragment_alarms_weekset;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // A missing key yields 0, so every row stays unchecked.
        weekSet =getArguments().getByte(AlarmsTimeSetFragment.KEY_ALARM_SET);
        // 配置CellView的数据
        allCellDataArray = new ArrayList<>();
        // Row i stands for weekFlags[i], so getWeekDays and weekFlags must list the days in the
        // same order, and weekFlags needs at least as many entries as there are rows.
        for (String s : MDateUtils.getWeekDays()) {
            SwitchCellData cellData = new SwitchCellData();
            cellData.titleText = s;
            cellData.setChecked(false);
            allCellDataArray.add(cellData);
        }
        // 设置初始值
        fakeTableView = (UIFakeTableView)findViewById(R.id.fragment_alarms_weekset_fakeTableView);
        // Rows are not selectable; the mask is read from the switches' checked state at exit, not
        // from clicks.
        fakeTableView.setCellSelectionStyle(UIFakeTableView.UIFakeTableViewCellSelectionStyleNone);
        fakeTableView.initAllCellViewWithDataSource(this);
        fakeTableView.setFakeTableViewDelegate(this);
    }

    @Override
    protected void onFragmentCreated() {
        super.onFragmentCreated();
        updateShowing();
    }

    @Override
    public int numberOfSections() {
        return 1;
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
    public int numberOfRowsInSection(int section) {
        return allCellDataArray.size();
    }

    @Override
    public UITableViewCell cellViewforIndexpath(NSIndexPath indexPath) {
        SwitchCellData switchCellData = allCellDataArray.get(indexPath.row);
        UISwitchViewCell switchViewCell = new UISwitchViewCell(getContext());
        switchViewCell.setCellModel(switchCellData);
        return switchViewCell;
    }
    /**
     * 更新显示
     */
    private void updateShowing(){
        // 根据闹钟选中天数的信息，内部调用 checkWeek()
        // 标记改变项，并刷新cellView，利用reloadCellForIndexpath(0,position)来刷新指定的index
        int size = allCellDataArray.size();
        // Runs after initAllCellViewWithDataSource, so each row's cell already exists and can be
        // redrawn with its new checked state.
        for (int i=0;i<size;i++){
            SwitchCellData cellData =allCellDataArray.get(i);
            // checkWeek counts a row as on only when all bits of its flag are in weekSet; with
            // weekSet 0x05, a flag of 0x04 is on and a flag of 0x02 is off.
            cellData.setChecked(checkWeek(BHCommands.weekFlags[i]));
            fakeTableView.reloadCellForIndexPath(0,i);
        }

    }
    /**
     * 检查星期的掩码
     */
    private boolean checkWeek(byte weekFlag){
        // 判断传递给本类的周设置数据是否包含weekFlag
        // 之后再利用这个方法判断当前cell的选中状态
        return (weekSet & weekFlag) == weekFlag;
    }

    /**
     * 设置数据接收器
     */
    public void setPassingDataDelegate(IFragmentCallBackDelegate passingDataDelegate) {
        this.passingDataDelegate = passingDataDelegate;
    }

    /**
     * 周被点击了某一天
     * @param switchViewCell 被点击的SwitchCell
     * @param weekIndex 对应的Indexpath.row
     */
    @Override
    public void didClickCellWithIndexpath(UITableViewCell switchViewCell, NSIndexPath weekIndex) {
        // 这里暂时不需要任何的操作
    }
    //计算weekSet
    private void computeWeekSet(){
        // Sets the flag's bits for checked rows and clears them for unchecked rows; bits of
        // weekSet that no flag covers keep their value from the arguments. Subtracting the flag
        // from 0xFF gives the clearing mask for a flag within the low byte: flag 0x04 gives 0xFB,
        // so weekSet 0x05 becomes 0x01.
        int size = allCellDataArray.size();
        for (int i=0;i<size;i++){
            SwitchCellData cellData = allCellDataArray.get(i);
            if (cellData.isChecked()){
                weekSet |= BHCommands.weekFlags[i];
            }else{
                weekSet &= (0xFF - BHCommands.weekFlags[i]);
            }
        }
    }
    /**
     * 本Fragment被返回，注意要把weekSet的数据回传给父Fragment
     */
    @Override
    protected void onExit() {
        Log.d(TAG, "onExit: weekset");
        // The mask is recomputed before it is sent, so what is sent matches the switches at exit,
        // and the callback runs before super.onExit pops the stack.
        computeWeekSet();
        if (passingDataDelegate !=null){// 把选中的时钟信息回传给父Fragment
            Bundle args =new Bundle();
            args.putByte(AlarmsTimeSetFragment.KEY_ALARM_SET, weekSet);
            passingDataDelegate.onFragmentCallBack(args);
            AppUtils.printHexString(weekSet);
        }
        super.onExit();

    }
}
