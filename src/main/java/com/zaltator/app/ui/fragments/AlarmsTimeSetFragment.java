/*
 * Edits one alarm's time and repeat days and passes the result back to whoever set the delegate.
 * onCreate reads set, hour and minute from the arguments, the time picker writes its changes into
 * mHour and mMinute, and the week button opens AlarmsWeekSetFragment, whose callback replaces
 * weekSet. On exit the three values go to passingDataDelegate in a Bundle, under the same keys
 * used for the arguments, before the back stack is popped.
 */
package com.zaltator.app.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.zaltator.app.ui.IFragmentCallBackDelegate;
import com.zaltator.app.utils.MDateUtils;
import com.zaltator.protocol.core.BHCommands;
import com.zaltator.protocol.core.BHTimeSystem;
import com.zaltator.protocol.util.StringUtils;
import com.oblarel.ominihr.R;

/**
 * 用于设置闹钟时间的Fragment
 */
public class AlarmsTimeSetFragment extends BaseFragment implements IFragmentCallBackDelegate{
    /**
     * These keys are shared by AlarmsFragment, this fragment and AlarmsWeekSetFragment, both for
     * arguments and for results.
     */
    public static final String KEY_ALARM_SET = "AlarmSet";
    public static final String KEY_ALARM_HOUR = "AlarmHour";
    public static final String KEY_ALARM_MINUTE = "AlarmMinute";
    private static final String TAG = "AlarmsTimeSetFragment";

    private TimePicker timePicker;
    Button btn_week;

    private String[] weeksArray;
    /**
     * Repeat-day bit mask; it is tested against BHCommands.weekFlags to build the button text and
     * is handed on to the week fragment.
     */
    private byte weekSet =  0;
    private byte mHour;
    private byte mMinute;

    /**
     * 声明一个回调接口，用于在这个Fragment被返回的时候回调
     */
    private IFragmentCallBackDelegate passingDataDelegate;

    private TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // The casts to byte keep the values, since hours run 0-23 and minutes 0-59.
            mHour = (byte)hourOfDay;
            mMinute =(byte)minute;
        }
    };


    private View.OnClickListener onWeekBtnClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 星期设置按钮被点击，启动星期设置Fragment
            Bundle args = new Bundle();
            args.putByte(KEY_ALARM_SET, weekSet);// 把当前的闹钟星期设置数据传递过去
            // The child is given this fragment as its delegate, so its exit lands in
            // onFragmentCallBack with the new mask.
            AlarmsWeekSetFragment fragment = new AlarmsWeekSetFragment();
            // 设置被返回后的回调
            fragment.setPassingDataDelegate(AlarmsTimeSetFragment.this);
            fragment.setArguments(args);
            replaceWithAddToBack(fragment,AlarmsWeekSetFragment.class.getSimpleName());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, so callers have to call setArguments first; absent keys
        // read as 0, which means 00:00 and an empty mask.
        mHour = getArguments().getByte(KEY_ALARM_HOUR);
        mMinute = getArguments().getByte(KEY_ALARM_MINUTE);
        weekSet = getArguments().getByte(KEY_ALARM_SET);
    }

    @Override
    protected int onCreateView() {
        return R.layout.fragment_alarms_timeselec;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // 准备好1-7的星期转换数组
        weeksArray = MDateUtils.getShortWeekDays();
        // 设置周设置按钮的点击监听
        btn_week = (Button) findViewById(R.id.ui_frag_alarmset_btn_week);
        btn_week.setOnClickListener(onWeekBtnClickedListener);
        // 设置选择器样式
        timePicker = (TimePicker) findViewById(R.id.fragment_alarms_timeselec_timePicker);
        // The picker follows the app's time system setting, not the device's.
        timePicker.setIs24HourView(!BHTimeSystem.getInstance().is12HourSystem());
        // 设置当前显示时间
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setHour and setMinute exist from API 23 (M), and older releases use setCurrentHour
            // and setCurrentMinute. Both paths run before the listener is attached below.
            timePicker.setHour(mHour);
            timePicker.setMinute(mMinute);
        } else {
            // noinspection deprecation
            timePicker.setCurrentHour((int)mHour);
            timePicker.setCurrentMinute((int)mMinute);
        }
        // 设置监听
        timePicker.setOnTimeChangedListener(onTimeChangedListener);
    }

    @Override
    protected void onFragmentCreated() {
        super.onFragmentCreated();
        Log.d(TAG, StringUtils.format("%02d:%02d",mHour,mMinute));
        // Set here and not in onViewCreated, so the text reflects a weekSet changed by the week
        // fragment's callback when this fragment is shown again.
        btn_week.setText(getSelectedWeekTxt(weekSet));
    }

    /**
     * The three named patterns get a single label. Any other mask lists each day whose flag is
     * fully set, comma-separated, in weekFlags order. For example, with only the first and third
     * flags set the text is weeksArray[0] + "," + weeksArray[2].
     */
    private String getSelectedWeekTxt(byte clockSet) {
        StringBuilder builder = new StringBuilder();
        int weekType = BHCommands.checkAlarmSet(clockSet);
        switch (weekType) {
            case BHCommands.AlarmRepeatStateNoDay:
                builder.append(getText(R.string.alarm_NoDay));
                break;
            case BHCommands.AlarmRepeatStateEveryDay:
                builder.append(getText(R.string.alarm_everyDay));
                break;
            case BHCommands.AlarmRepeatStateWorkDay:
                builder.append(getText(R.string.alarm_WorkingDay));
                break;
            default:
                // weeksArray is indexed by the same i, so it needs at least as many entries as
                // weekFlags.
                int size = BHCommands.weekFlags.length;
                int weeksCount = 0;
                for (int i = 0; i < size; i++) {
                    if (( BHCommands.weekFlags[i] & clockSet) == BHCommands.weekFlags[i]) {
                        if (weeksCount > 0) {
                            builder.append(",");
                        }
                        builder.append(weeksArray[i]);
                        weeksCount++;
                    }
                }
                break;
        }
        return builder.toString();
    }

    /**
     * 设置数据接收器
     */
    public void setIFragmentCallBackDelegate(IFragmentCallBackDelegate passingDataDelegate) {
        this.passingDataDelegate = passingDataDelegate;
    }

    /**
     * 接收回调的数据
     * @param data 这个数据是当子Fragment被返回时，父Fragment设置的回调数据体
     */
    @Override
    public void onFragmentCallBack(Bundle data) {
        // A null Bundle leaves weekSet unchanged.
        if(data == null){
            return;
        }
        weekSet = data.getByte(KEY_ALARM_SET);
    }

    /**
     * 返回上级页面时，把当前时间和星期的设置回传到父Fragment
     */
    @Override
    protected void onExit() {
        Log.d(TAG, "onExit: ");
        // Results are sent before super.onExit pops the stack, so the parent already has them, and
        // its flag is already set, when it resumes.
        if (passingDataDelegate !=null){// 把选中的时钟信息回传给父Fragment
            Bundle args =new Bundle();
            args.putByte(KEY_ALARM_SET,  weekSet);
            args.putByte(KEY_ALARM_HOUR,mHour);
            args.putByte(KEY_ALARM_MINUTE,mMinute);
            passingDataDelegate.onFragmentCallBack(args);
        }
        super.onExit();
    }
}
