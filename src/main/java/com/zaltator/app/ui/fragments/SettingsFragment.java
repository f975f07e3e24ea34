/*
 * Builds and drives a settings screen: a four-section table of picker, switch and title cells
 * describing the user's wearable settings, plus a header showing the connected device's name,
 * version and battery. onViewCreated builds the cell models once. onResume/onPause register and
 * remove the connection-state and data-manager observers and start and stop the two controllers.
 * Incoming user info, hour-system picks and unit picks are applied to the shared cell models on
 * short-lived worker threads that lock the fragment. Each worker then posts a message to mHandler,
 * which reloads the affected cells. Tapping the right title reads the models back into a
 * BHUserInfo and hands it to SaveSettingsController.
 */
package com.zaltator.app.ui.fragments;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltator.app.controller.FMUpgradeController;
import com.zaltator.app.controller.RemoveDeviceController;
import com.zaltator.app.controller.SaveSettingsController;
import com.zaltator.app.model.HourSystemUtils;
import com.zaltator.app.model.ModelFactory;
import com.zaltator.app.model.UnitSetUtility;
import com.zaltator.app.ui.TableViewCells.CellData.BaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.PickerCellData;
import com.zaltator.app.ui.TableViewCells.CellData.SwitchCellData;
import com.zaltator.app.ui.TableViewCells.NSIndexPath;
import com.zaltator.app.ui.TableViewCells.UIPickerViewCell;
import com.zaltator.app.ui.TableViewCells.UISwitchViewCell;
import com.zaltator.app.ui.TableViewCells.UITableViewCell;
import com.zaltator.app.ui.widgets.UIFakeTableView;
import com.zaltator.app.utils.NumberUtils;
import com.zaltator.protocol.ErrorMessages;
import com.zaltator.protocol.ProtocolUtils;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHTimeSystem;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.core.PickerOptionsUtils;
import com.zaltator.protocol.jkvo.JKVObservable;
import com.zaltator.protocol.jkvo.JKVObserver;
import com.zaltator.protocol.objects.BHDeviceInfo;
import com.zaltator.protocol.objects.BHUserInfo;
import com.zaltator.protocol.util.ImperialUtils;
import com.zaltator.protocol.util.StringUtils;
import com.oblarel.ominihr.R;

import java.util.ArrayList;

/**
 * Acts as its own table data source and delegate, and observes both BHUartBinder connection state
 * and BHDataManager keys; observeValue is the single entry point for both kinds of change.
 */
public class SettingsFragment extends BaseTabFragment implements JKVObserver, UIFakeTableView.FakeTableViewDataSource, UIFakeTableView.FakeTableViewDelegate {

    private static final String TAG = "SettingsFragment";

    private TextView devVersionTextView;
    private TextView devNameTextView;
    private ImageView devBatteryImageView;
    private TextView scanningTextView;
    private UIFakeTableView fakeTableView;

    /**
     * Parallel to allCellDataArray: index i holds the title of section i, so both lists must gain
     * entries in the same order.
     */
    private ArrayList<String> sectionNamesArray;
    /**
     * Outer index is the section, inner index the row; the click handler and the user-info reload
     * depend on these positions (0 personal, 1 notification, 2 authority, 3 device operation).
     */
    private ArrayList<ArrayList<BaseCellData>> allCellDataArray;

    /**
     * The cell models below are kept as fields because they are read back when saving and
     * rewritten when user info arrives; the table views are rebuilt from them on reload.
     */
    private SwitchCellData telephoneNotifyCellData;
    private PickerCellData teleNotifyDurationCellData;
    private SwitchCellData smsNotifyCellData;
    private PickerCellData msgNotifyDurationCellData;
    private PickerCellData heartHighAlarmCellData;
    private BaseCellData notifyAuthorityCellData;

    private PickerCellData walkingStrideCellData;
    private PickerCellData runningStrideCellData;
    private PickerCellData hourSystemCellData;
    private PickerCellData unitsCellData;
    private PickerCellData stepsGoalCellData;
    private PickerCellData sedentartCellData;

    private RemoveDeviceController mRemoveDeviceController;
    private SaveSettingsController mSaveSettingsController;

    /**
     * Matched in onActivityResult to recognise the return from the notification-listener settings
     * screen.
     */
    private static final int REQUEST_CODE = 7;

    @Override
    protected void onViewCreated() {
        // The views looked up here are used by later callbacks, so this must run before onResume
        // registers any observer.
        super.onViewCreated();
        devVersionTextView = (TextView) findViewById(R.id.fragment_settings_devVersionTextView);
        devNameTextView = (TextView) findViewById(R.id.fragment_settings_devNameTextView);
        devBatteryImageView = (ImageView) findViewById(R.id.fragment_settings_batteryImageView);
        scanningTextView = (TextView) findViewById(R.id.fragment_settings_scanningTextView);
        // Only visible while disconnected (see updateConnectState); tapping it opens the scanning
        // screen on the back stack.
        scanningTextView.setOnClickListener(onScanningListener);
        fakeTableView = (UIFakeTableView) findViewById(R.id.fragment_settings_faketableview);

        // initialization data
        sectionNamesArray = new ArrayList<>();
        allCellDataArray = new ArrayList<>();

        //
        // Section PersonalSetting 0
        //
        String sectionTitle_0 = getString(R.string.settings_PersonalSetting);
        sectionNamesArray.add(sectionTitle_0);
        ArrayList<BaseCellData> cellDataArray_0 = new ArrayList<>();
        allCellDataArray.add(cellDataArray_0);

        // Hour system
        is12HourSystem = false;
        // The picker starts in the 24-hour layout, matching is12HourSystem = false, so the first
        // changeTo12HourSystem/changeTo24HourSystem call knows which layout it is leaving.
        hourSystemCellData = ModelFactory.createHourSystemCellModel(getResources());
        // Runs the switch off the UI thread because changeTo12HourSystem/changeTo24HourSystem lock
        // the fragment and may wait for a running setUserInfoDisplay worker; the reload is then
        // posted back through mHandler.
        hourSystemCellData.setValueChangedListener(new UIPickerViewCell.PickerValueChangedListener() {
            @Override
            public void onPickerValueChanged(final int row, final int column) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Row 0 selects 12-hour, any other row 24-hour; the order of rows in the
                        // hour-system picker must keep matching this.
                        if (row == 0) {
                            changeTo12HourSystem();
                        } else {
                            changeTo24HourSystem();
                        }
                        mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_HOURSYSTEM);
                    }
                }).start();
            }
        });
        cellDataArray_0.add(hourSystemCellData);

        // Set the unit type: 0 for metric, 1 for imperial
        unitsCellData = ModelFactory.createUnitSetCellModel(getResources());
        unitsCellData.setValueChangedListener(new UIPickerViewCell.PickerValueChangedListener() {
            @Override
            public void onPickerValueChanged(final int row, int column) {
                // Any row other than 0 maps to imperial (1), e.g. row 1 gives 1 and row 0 gives 0,
                // the same codes updateUnitType and currentUnitType use.
                final int unitType = row == 0 ? 0 : 1;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateUnitType(unitType);
                        mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_UNITTYPE);
                    }
                }).start();
            }
        });
        cellDataArray_0.add(unitsCellData);

        // Walking Stride
        String[][] walkStrideOptions = PickerOptionsUtils.createWalkingStrideOptionsArrayWithUnitType(0);
        // Built with unit type 0 because currentUnitType starts at 0; updateUnitType later swaps
        // the options when the unit changes.
        walkingStrideCellData = ModelFactory.createWalkingStrideCellModel(getResources(), walkStrideOptions);
        cellDataArray_0.add(walkingStrideCellData);

        // Running Stride
        String[][] runStrideOptions = PickerOptionsUtils.createRunningStrideOptionsArrayWithUnitType(0);
        runningStrideCellData = ModelFactory.createRunningStrideCellModel(getResources(), runStrideOptions);
        cellDataArray_0.add(runningStrideCellData);

        // Steps goal
        stepsGoalCellData = ModelFactory.createStepsGoalCellModel(getResources());
        cellDataArray_0.add(stepsGoalCellData);

        // Idle interval
        sedentartCellData = ModelFactory.createSedentaryCellModel(getResources());
        cellDataArray_0.add(sedentartCellData);

        //
        // Section Notification 1
        //
        String sectionTitle_1 = getString(R.string.settings_Notification);
        ArrayList<BaseCellData> cellDataArray_1 = new ArrayList<>();
        sectionNamesArray.add(sectionTitle_1);
        allCellDataArray.add(cellDataArray_1);

        // telephone
        telephoneNotifyCellData = ModelFactory.createTeleNotifySwitchCellModel(getResources());
        cellDataArray_1.add(telephoneNotifyCellData);

        teleNotifyDurationCellData = ModelFactory.createTeleNotifyDurationCellModel(getContext());
        cellDataArray_1.add(teleNotifyDurationCellData);

        // sms
        smsNotifyCellData = ModelFactory.createMessageNotifySwitchCellModel(getResources());
        cellDataArray_1.add(smsNotifyCellData);

        msgNotifyDurationCellData = ModelFactory.createMessageNotifyDurationCellModel(getContext());
        cellDataArray_1.add(msgNotifyDurationCellData);

        // Heart rate warning
        heartHighAlarmCellData = ModelFactory.createHeartRateHigherWarningCellModel(getResources());
        cellDataArray_1.add(heartHighAlarmCellData);

        //
        // Section SystemAuthority 2
        //
        String sectionTitle_2 = getString(R.string.settings_SystemAuthority);
        sectionNamesArray.add(sectionTitle_2);
        ArrayList<BaseCellData> cellDataArray_2 = new ArrayList<>();
        allCellDataArray.add(cellDataArray_2);
        // The status text is set before the cell is added, so the first table build already shows
        // Authorized or Unauthorized.
        notifyAuthorityCellData = ModelFactory.createSystemNotificationAuthorityCellModel(getResources());
        // check notification authority
        updateNotificationAuthorityStatus();
        cellDataArray_2.add(notifyAuthorityCellData);

        //
        // Section DeviceOperation 3
        //
        String sectionTile_3 = getString(R.string.settings_DeviceOperation);
        ArrayList<BaseCellData> cellDataArray_3 = new ArrayList<>();
        sectionNamesArray.add(sectionTile_3);
        allCellDataArray.add(cellDataArray_3);

        // Rows 0, 1 and 2 of this section are bound by position in didClickCellWithIndexpath to
        // remove device, firmware update and about; reordering these adds requires changing that
        // method too.
        cellDataArray_3.add(ModelFactory.createRemoveDeviceCellModel(getResources()));
        cellDataArray_3.add(ModelFactory.createFirmwareUpdateCellModel(getResources()));
        cellDataArray_3.add(ModelFactory.createAboutCellModel(getResources()));

        // init fake table view and bind data source
        fakeTableView.setCellSelectionStyle(UIFakeTableView.UIFakeTableViewCellSelectionStyleSingleClick);

        // Calls back into numberOfSections, numberOfRowsInSection and cellViewforIndexpath, so
        // every section list must be filled before this line.
        fakeTableView.initAllCellViewWithDataSource(this);
        fakeTableView.setFakeTableViewDelegate(this);


        // Create settings controller.
        mSaveSettingsController = new SaveSettingsController(this);

        // Create remove device controller.
        mRemoveDeviceController = new RemoveDeviceController(this);

    }

    @Override
    public void onResume() {
        // Observers and controllers are started here and stopped in onPause in the same pairs, so
        // the fragment only reacts while it is resumed.
        super.onResume();

        // Connection-state changes arrive in observeValue under
        // BHUartBinder.VARNAME_CONNECTIONSTATE.
        BHUartBinder.getInstance().observeConnectionState(this);

        // Start settings controller.
        mSaveSettingsController.start();

        // Start remove controller.
        mRemoveDeviceController.start();

        // listen to user info change.
        getDataManager().addObserverForKey(this, BHDataManager.OBSERVABLE_VAR_USERINFO);
        getDataManager().addObserverForKey(this, BHDataManager.OBSERVABLE_VAR_DEVICEINO);

        // set user info display
        updateConnectState(BHUartBinder.getInstance().getUartConnectionState());
        // Pulls the current state directly as well, because changes made while paused were not
        // observed; a null userInfo is ignored by setUserInfoDisplay.
        setUserInfoDisplay(getDataManager().userInfo);
    }

    @Override
    public void onPause() {
        // Every registration made in onResume is undone here, so the binder and data manager hold
        // no observer for a paused fragment.
        super.onPause();

        // cancel observering
        BHUartBinder.getInstance().cancelObserveConnectionState(this);

        // Stop settings controller.
        mSaveSettingsController.stop();

        // Stop remove controller.
        mRemoveDeviceController.stop();

        // remove data observer
        getDataManager().removeObserver(this, BHDataManager.OBSERVABLE_VAR_USERINFO);
        getDataManager().removeObserver(this, BHDataManager.OBSERVABLE_VAR_DEVICEINO);
    }

    /*************** Implementation for FakeTableViewDataSource ***************/
    @Override
    public int numberOfSections() {
        // Four sections as built in onViewCreated.
        return sectionNamesArray.size();
    }

    public CharSequence titleForSection(int section) {
        return sectionNamesArray.get(section);
    }

    public CharSequence footerTitleForSection(int section) {
        return null;
    }

    /**
     * Section 0 has six rows, section 1 five, section 2 one and section 3 three.
     */
    public int numberOfRowsInSection(int section) {
        return allCellDataArray.get(section).size();
    }

    /**
     * Creates a fresh cell view each call and chooses its class by model type: PickerCellData
     * gives a picker cell, SwitchCellData a switch cell, anything else a plain title cell.
     */
    public UITableViewCell cellViewforIndexpath(NSIndexPath indexpath) {
        BaseCellData cellModel = allCellDataArray.get(indexpath.section).get(indexpath.row);
        // Storing the index path on the model is what lets later code call
        // reloadCellForIndexPath(model.getIndexPath()) without knowing positions.
        cellModel.setIndexPath(indexpath);
        UITableViewCell cellView = null;
        if (cellModel instanceof PickerCellData) { //PickerView
            UIPickerViewCell pickerViewCell = new UIPickerViewCell(getContext());
            cellView = pickerViewCell;
            pickerViewCell.setCellModel(cellModel);
        } else if (cellModel instanceof SwitchCellData) {
            UISwitchViewCell switchViewCell = new UISwitchViewCell(getContext());
            cellView = switchViewCell;
            switchViewCell.setCellModel(cellModel);
        } else {
            UITableViewCell titleCell = new UITableViewCell(getContext());
            cellView = titleCell;
            titleCell.setCellModel(cellModel);
            // Device-operation rows (remove, firmware, about) are action rows, so their titles are
            // centred and coloured with the title-bar colour.
            if (indexpath.section == 3) {
                titleCell.getTitleTextView().setTextColor(getColor(R.color.color_titlebar_bg));
                titleCell.getTitleTextView().setGravity(Gravity.CENTER);
            }
        }
        return cellView;
    }

    //FakeTableViewDelegate
    /**
     * fakeTableView did click cell with indexpath .
     * @param tableViewCell cell of param
     * @param indexpth
     */
    public void didClickCellWithIndexpath(UITableViewCell tableViewCell, NSIndexPath indexpth) {
        // Picker cells open their picker on any click; the section checks below still run for the
        // same click.
        if (tableViewCell instanceof UIPickerViewCell) {
            ((UIPickerViewCell) tableViewCell).onCellClicked();
        }

        if (indexpth.section == 2) {
            // go to settings, authorization request, UI and system authorization
            requestNotificationAuthority();
        }

        // Row numbers here must match the order of the three adds to cellDataArray_3 in
        // onViewCreated.
        if (indexpth.section == 3) {
            if (indexpth.row == 0) { // request unpair with device
               mRemoveDeviceController.tryingRemoveDevice();
            }
            if (indexpth.row == 1) { // upgrade firmware
               checkFMVersion();
            }
            if (indexpth.row == 2) { // jump to about interface
                replaceWithAddToBack(new AboutFragment(), AboutFragment.class.getSimpleName());
            }
        }
    }
    /*************** End: Implementation for FakeTableViewDataSource and FakeTableViewDelegate ***************/


    private void updateNotificationAuthorityStatus() {
        // Writes only the model text; the visible cell changes when the table rebuilds it, as
        // onActivityResult does.
        if (ProtocolUtils.checkNotificationAuthority(getContext())) {
            notifyAuthorityCellData.setValueText(getString(R.string.settings_Authorized));
        } else {
            notifyAuthorityCellData.setValueText(getString(R.string.settings_Unauthorized));
        }
    }

    private void requestNotificationAuthority() {
        // Opens the system notification-listener settings; the result is not read, only the return
        // itself triggers a status refresh.
        startActivityForResult(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS), REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The status is re-checked on return whatever resultCode is, since the user may have
        // changed the permission on that screen.
        if (requestCode == REQUEST_CODE) {
            updateNotificationAuthorityStatus();
            fakeTableView.reloadCellForIndexPath(notifyAuthorityCellData.getIndexPath());
        }
    }

    /**
     * The standard Android Settings action string for the notification-listener access screen.
     */
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    private View.OnClickListener onScanningListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            replaceWithAddToBack(new ScanningFragment(), ScanningFragment.class.getSimpleName());
        }
    };

    @Override
    public void receivedNotification(String key, Object object) {
    }

    @Override
    public void observeValue(Object value, String key, String event) {
        // Only after-change events are handled; other event types are ignored.
        if(event.equals(JKVObservable.KVO_DID_CHANGE)) {
            // Connection-state values are boxed ints and must be one of the BHUartBinder profile
            // constants to change the header; this branch returns so no user-info keys are
            // checked.
            if (key.equals(BHUartBinder.VARNAME_CONNECTIONSTATE)) {
                updateConnectState((Integer) value);
                return;
            }
            if (key.equals(BHDataManager.OBSERVABLE_VAR_USERINFO)) {
                BHUserInfo userInfo = (BHUserInfo) value;
                setUserInfoDisplay(userInfo);
            }
            // The value passed in is not used; device info is re-read from the data manager
            // instead.
            if (key.equals(BHDataManager.OBSERVABLE_VAR_DEVICEINO)) {
                setDeviceInfo(getDataManager().deviceInfo);
            }
        }
    }

    // show or hide the device views by connect state: 20 connected, 21 disconnected
    private void updateConnectState(final int connectState) {
        // Observer callbacks may come from any thread, so all view changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (connectState) {
                    case BHUartBinder.UART_PROFILE_DISCONNECTED:
                        devNameTextView.setVisibility(View.GONE);
                        devVersionTextView.setVisibility(View.GONE);
                        devBatteryImageView.setVisibility(View.GONE);
                        scanningTextView.setVisibility(View.VISIBLE);
                        break;
                    case BHUartBinder.UART_PROFILE_CONNECTED:
                        devNameTextView.setVisibility(View.VISIBLE);
                        devVersionTextView.setVisibility(View.VISIBLE);
                        devBatteryImageView.setVisibility(View.VISIBLE);
                        scanningTextView.setVisibility(View.GONE);
                        // show device name
                        final String recordDeviceName = BHUartBinder.getInstance().getBondDeviceManager().getRecordDeviceName();
                        // An empty or null recorded name leaves whatever text the view already
                        // had.
                        if (!TextUtils.isEmpty(recordDeviceName)) {
                            devNameTextView.setText(recordDeviceName);
                        }
                        // show device info
                        setDeviceInfo(getDataManager().deviceInfo);
                        break;
                }
            }
        });
    }

    /**
     * Returns early on null, so calling it before device info has arrived only skips the version
     * text.
     */
    private synchronized void setDeviceInfo(final BHDeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                devVersionTextView.setText(StringUtils.format("v%d", deviceInfo.dev_version));
            }
        });
    }

    private void updateBatteryImage(final int batteryVolume) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Levels 1 to 4 pick the 25, 50, 75 and 100 percent icons; e.g. batteryVolume 3
                // shows ic_battery_75.
                switch (batteryVolume) {
                    case 1:
                        devBatteryImageView.setImageResource(R.drawable.ic_battery_25);
                        break;
                    case 2:
                        devBatteryImageView.setImageResource(R.drawable.ic_battery_50);
                        break;
                    case 3:
                        devBatteryImageView.setImageResource(R.drawable.ic_battery_75);
                        break;
                    case 4:
                        devBatteryImageView.setImageResource(R.drawable.ic_battery_100);
                        break;
                    // Covers 0 and any value outside 1 to 4, including negatives, with the
                    // empty-battery icon.
                    default:
                        devBatteryImageView.setImageResource(R.drawable.ic_battery_0);
                        break;
                }
            }
        });
    }

    // set user info to cell model
    private synchronized void setUserInfoDisplay(final BHUserInfo userInfo) {
        // The caller's lock is only held while the thread is started; the worker takes the same
        // lock again itself.
        if (userInfo == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Held by the hour-system and unit workers too, so none reads or converts the picker
                // models while another is converting them.
                synchronized (SettingsFragment.this) {
                    //set battery picture
                    updateBatteryImage(userInfo.batteryVolume);

                    // Hours are written in the layout the pickers have now; the hour-system switch
                    // below then changes that layout if the device's setting differs.
                    if (is12HourSystem) {
                        // Set telephone notify time
                        byte startHour = userInfo.comingCallStartHour;
                        byte endHour = userInfo.comingCallEndHour;
                        setNotifyDurationFor12HS(teleNotifyDurationCellData, startHour, endHour);

                        // Set message notify time
                        startHour = userInfo.messageStartHour;
                        endHour = userInfo.messageEndHour;
                        setNotifyDurationFor12HS(msgNotifyDurationCellData, startHour, endHour);
                    } else { // set notification time.
                        teleNotifyDurationCellData.selectedValueArray[0] = Integer.toString(userInfo.comingCallStartHour);
                        teleNotifyDurationCellData.selectedValueArray[1] = Integer.toString(userInfo.comingCallEndHour);
                        msgNotifyDurationCellData.selectedValueArray[0] = Integer.toString(userInfo.messageStartHour);
                        msgNotifyDurationCellData.selectedValueArray[1] = Integer.toString(userInfo.messageEndHour);
                    }

                    // hour system
                    if (userInfo.is12HourSystem()) {
                        // The picker value is stored as the text "12" or "24", which is what
                        // is12HourSystemSelected parses when saving.
                        hourSystemCellData.selectedValueArray[0] = Integer.toString(12);
                        changeTo12HourSystem();
                    } else {
                        hourSystemCellData.selectedValueArray[0] = Integer.toString(24);
                        changeTo24HourSystem();
                    }

                    // unit type
                    if (userInfo.isImperial()) {
                        // The units picker text is taken from its own options (column 0, option
                        // 1), and the unit switch runs before the strides are written so they land
                        // in the feet/inch layout.
                        unitsCellData.selectedValueArray[0] = unitsCellData.mOptionsArray[0][1];
                        updateUnitType(1);

                        // Walking Stride -- Foot
                        int[] walkingStrides = userInfo.getWalkStrideImperial(); // (foot, inch)
                        // Index 0 is feet and index 1 is inches, matching the order
                        // getNotifyStartEndHour-style parsing in onRightTitleClicked reads back.
                        walkingStrideCellData.selectedValueArray[0] = Integer.toString(walkingStrides[0]);
                        walkingStrideCellData.selectedValueArray[1] = Integer.toString(walkingStrides[1]);

                        // Running Stride -- Foot
                        int[] runningStrides = userInfo.getRunStrideImperial(); // (foot, inch)
                        runningStrideCellData.selectedValueArray[0] = Integer.toString(runningStrides[0]);
                        runningStrideCellData.selectedValueArray[1] = Integer.toString(runningStrides[1]);
                    } else {
                        // Metric branch: option 0 of column 0, then the stride models' whole value
                        // arrays are replaced with the split of the stored stride.
                        unitsCellData.selectedValueArray[0] = unitsCellData.mOptionsArray[0][0];
                        updateUnitType(0);

                        // Walking Stride
                        walkingStrideCellData.selectedValueArray = NumberUtils.splitNumberByUnit(userInfo.walk_stride, 10);
                        // Running Stride
                        runningStrideCellData.selectedValueArray = NumberUtils.splitNumberByUnit(userInfo.run_stride, 10);
                    }

                    // steps goal
                    stepsGoalCellData.selectedValueArray[0] = Integer.toString(userInfo.stepsGoal);

                    // sedentary time alarm
                    sedentartCellData.selectedValueArray[0] = Integer.toString(userInfo.sedentaryAlarm);

                    // telephone notification switch
                    telephoneNotifyCellData.setChecked(userInfo.isTelNotificationEnabled());

                    // message notification switch
                    smsNotifyCellData.setChecked(userInfo.isMsgNotificationEnabled());

                    // Heart rate high warning
                    heartHighAlarmCellData.selectedValueArray[0] = Integer.toString(userInfo.heartRateHighAlarm);

                    // Send message
                    mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_USERINFO);
                }
            }
        }).start();
    }

    /**
     * Fills a four-column picker: 0 start AM/PM, 1 start hour, 2 end AM/PM, 3 end hour; e.g. start
     * 0 and end 13 give AM, "12", PM, "1".
     */
    private void setNotifyDurationFor12HS(PickerCellData selectData, int startHour, int endHour) {
        int isPM = 0;
        // Hours 12 to 23 count as PM, 0 to 11 as AM.
        isPM = startHour >= 12 ? 1 : 0;
        startHour = startHour % 12;
        // Hour 0 (midnight) and 12 (noon) both show as 12, since % 12 leaves 0 for them; e.g. 12
        // gives PM "12".
        startHour = (startHour == 0) ? 12 : startHour;
        if (isPM == 1) { // PM
            selectData.selectedValueArray[0] = selectData.mOptionsArray[0][1];
        } else {
            selectData.selectedValueArray[0] = selectData.mOptionsArray[0][0];
        }
        selectData.selectedValueArray[1] = Integer.toString(startHour);

        // The end hour goes through the same mapping, e.g. 23 gives PM and 23 % 12 = 11, shown as
        // "11".
        isPM = endHour >= 12 ? 1 : 0;
        endHour = endHour % 12;
        endHour = (endHour == 0) ? 12 : endHour;
        // end time
        if (isPM == 1) { // PM
            selectData.selectedValueArray[2] = selectData.mOptionsArray[2][1];
        } else {
            selectData.selectedValueArray[2] = selectData.mOptionsArray[2][0];
        }
        selectData.selectedValueArray[3] = Integer.toString(endHour);
    }

    @Override
    protected void onRightTitleClicked() {
        // Write local users info to the device
        Log.d(TAG, "onRightTitleClicked: \u4fdd\u5b58\u7528\u6237\u8bbe\u7f6e\u3002");
        // All settings are written onto the object returned by userInfo.copy(), then passed to the
        // save controller; this throws if no user info has been loaded.
        BHUserInfo toSaveUserInfo = getDataManager().userInfo.copy();

        // alert types.
        toSaveUserInfo.setTelNotifyEnabled(telephoneNotifyCellData.isChecked());
        toSaveUserInfo.setMsgNotifyEnabled(smsNotifyCellData.isChecked());

        // Hour system in settings
        toSaveUserInfo.set12HourSystemEnabled(is12HourSystemSelected());

        // Units in settings
        toSaveUserInfo.setImperialEnabled(isImperial());

        // Static Calorie off
        toSaveUserInfo.setStaticCalorieEnabled(false);

        // Language for synchronous device
        toSaveUserInfo.setDisplayLanguage();

        // Steps Goal in settings
        toSaveUserInfo.stepsGoal = stepsGoalCellData.getIntSumOfValuesArray();

        // sedentary time
        toSaveUserInfo.sedentaryAlarm = sedentartCellData.getIntSumOfValuesArray();

        // Phone notification duration
        int []durationArray = getNotifyStartEndHour(teleNotifyDurationCellData);
        // Hours of day fit in a byte, since the device fields are bytes.
        toSaveUserInfo.comingCallStartHour = (byte) durationArray[0];
        toSaveUserInfo.comingCallEndHour = (byte) durationArray[1];

        // Message notification duration
        durationArray = getNotifyStartEndHour(msgNotifyDurationCellData);
        toSaveUserInfo.messageStartHour = (byte) durationArray[0];
        toSaveUserInfo.messageEndHour = (byte) durationArray[1];

        // Heart Rate High Warning
        toSaveUserInfo.heartRateHighAlarm = heartHighAlarmCellData.getIntSumOfValuesArray();

        // Strides in settings
        if (currentUnitType == 0) {
            // strides
            toSaveUserInfo.walk_stride = walkingStrideCellData.getIntSumOfValuesArray();
            toSaveUserInfo.run_stride = runningStrideCellData.getIntSumOfValuesArray();
        } else { // Foot and inch to centimeter.
            toSaveUserInfo.walk_stride = ImperialUtils.foot_inch_to_centimeter(
                    Integer.valueOf(walkingStrideCellData.selectedValueArray[0]),
                    Integer.valueOf(walkingStrideCellData.selectedValueArray[1]));
            // strides
            toSaveUserInfo.run_stride = ImperialUtils.foot_inch_to_centimeter(
                    Integer.valueOf(runningStrideCellData.selectedValueArray[0]),
                    Integer.valueOf(runningStrideCellData.selectedValueArray[1]));
        }
        Log.d(TAG, "onRightTitleClicked: toSaveUserInfo = " + toSaveUserInfo.toString());
        // The controller takes over writing to the device; this method does not update the data
        // manager itself.
        mSaveSettingsController.trySaveSettings(toSaveUserInfo);
    }

    /**
     * Tracks the layout the notify-duration pickers are in now, while is12HourSystemSelected reads
     * the hour-system picker's own text; the two agree once a switch has run.
     */
    private boolean is12HourSystem;
    private boolean is12HourSystemSelected() {
        // Parses the "12"/"24" text stored in column 0; any other number counts as 24-hour.
        int hourSystemValue = Integer.valueOf(hourSystemCellData.selectedValueArray[0]);
        return (hourSystemValue == 12);
    }

    /**
     * Based on the layout the stride pickers are in, not on the units picker text.
     */
    private boolean isImperial() {
        return (currentUnitType == 1);
    }

    /**
     * Returns {startHourOfDay, endHourOfDay}; the column layout read here must match the current
     * is12HourSystem layout, or the indexes point at the wrong columns.
     */
    private int[] getNotifyStartEndHour(PickerCellData cellData) {
        if (is12HourSystem) {
            // start hour of day
            boolean isStartPM = cellData.selectedValueArray[0].equals(cellData.mOptionsArray[0][1]);
            // In the 12-hour layout the AM/PM flag comes from matching the column text against the
            // option at index 1 (PM), and BHTimeSystem turns hour plus flag into an hour of day.
            int hour = Integer.valueOf(cellData.selectedValueArray[1]);
            int startHourOfDay = BHTimeSystem.transformHourToHourOfDay(hour, isStartPM);
            // end hour of day
            boolean isEndPM = cellData.selectedValueArray[2].equals(cellData.mOptionsArray[2][1]);
            hour = Integer.valueOf(cellData.selectedValueArray[3]);
            int endHourOfDay = BHTimeSystem.transformHourToHourOfDay(hour, isEndPM);
            // hours of day
            return new int[] {startHourOfDay, endHourOfDay};
        } else {
            // In the 24-hour layout the pickers hold only two columns, start and end, already as
            // hours of day.
            return new int[] {
                    Integer.valueOf(cellData.selectedValueArray[0]),
                    Integer.valueOf(cellData.selectedValueArray[1])
            };
        }
    }

    /**
     * Synchronized on the fragment, the same lock the user-info worker holds, so only one thread
     * rebuilds the notify-duration pickers at a time.
     */
    private synchronized void changeTo12HourSystem() {
        Log.d(TAG, "changeTo12HourSystem: YES, is12HourSystem = " + is12HourSystem);
        // Returning when already in 12-hour mode keeps the picker models from being changed twice
        // for one switch.
        if(is12HourSystem) return;
        is12HourSystem = true;
        HourSystemUtils.changeHourSystemForPickerCellModel(getContext(), teleNotifyDurationCellData, is12HourSystem);
        HourSystemUtils.changeHourSystemForPickerCellModel(getContext(), msgNotifyDurationCellData, is12HourSystem);
    }

    private synchronized void changeTo24HourSystem() {
        Log.d(TAG, "changeTo24HourSystem: YES, is12HourSystem = " + is12HourSystem);
        if(!is12HourSystem) return;
        is12HourSystem = false;
        HourSystemUtils.changeHourSystemForPickerCellModel(getContext(), teleNotifyDurationCellData, is12HourSystem);
        HourSystemUtils.changeHourSystemForPickerCellModel(getContext(), msgNotifyDurationCellData, is12HourSystem);
    }

    // 0 for metric, 1 for imperial
    private int currentUnitType = 0;
    /**
     * 0 is metric and 1 is imperial; repeated calls with the current type return without touching
     * the stride pickers.
     */
    private synchronized void updateUnitType(int newUnitType) {
        if (currentUnitType == newUnitType) {
            return;
        }
        currentUnitType = newUnitType;
        // Walking Stride
        UnitSetUtility.changeWalkingStrideUnit(walkingStrideCellData, currentUnitType, getResources());
        // Running Stride
        UnitSetUtility.changeRunStrideUnit(runningStrideCellData, currentUnitType, getResources());
    }

    /**
     * What codes for mHandler, sent by the worker threads once the models are changed.
     */
    private static final int MSG_WHAT_UPDATE_USERINFO = 4097;
    private static final int MSG_WHAT_UPDATE_UNITTYPE = 4098;
    private static final int MSG_WHAT_UPDATE_HOURSYSTEM = 0x34C; // 844

    /**
     * Created with the fragment and bound to the Looper of the thread that builds it; the worker
     * threads only change models and post here, so all table reloads happen on that one thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_UPDATE_USERINFO: {
                    // reload the personal and notification sections with the latest model
                    ArrayList<BaseCellData> cellDataArray = allCellDataArray.get(0);
                    // Each model's index path was set when its cell view was created, so the
                    // reload finds the right row.
                    for (BaseCellData model : cellDataArray) {
                        fakeTableView.reloadCellForIndexPath(model.getIndexPath());
                    }
                    cellDataArray = allCellDataArray.get(1);
                    for (BaseCellData model : cellDataArray) {
                        fakeTableView.reloadCellForIndexPath(model.getIndexPath());
                    }
                    break;
                }
                // Only the two stride cells change with units; their models were already rebuilt
                // by updateUnitType.
                case MSG_WHAT_UPDATE_UNITTYPE:
                    // update walking stride
                    fakeTableView.reloadCellForIndexPath(walkingStrideCellData.getIndexPath());
                    // update running stride
                    fakeTableView.reloadCellForIndexPath(runningStrideCellData.getIndexPath());
                    break;
                // Only the two notify-duration cells depend on the hour system.
                case MSG_WHAT_UPDATE_HOURSYSTEM: {
                    // telephone
                    fakeTableView.reloadCellForIndexPath(teleNotifyDurationCellData.getIndexPath());
                    // message
                    fakeTableView.reloadCellForIndexPath(msgNotifyDurationCellData.getIndexPath());
                }
                break;
            }
            // Returns true for every message, marking it handled even when the code is not one of
            // the three above.
            return true;
        }
    });

    /**
     * Shows a toast and stops when no device is connected; otherwise it starts an upgrade check
     * with the bonded device's recorded name and the current firmware version.
     */
    private void checkFMVersion() {
        if (!BHUartBinder.getInstance().isConnected()) {
            ErrorMessages.toastMsg(getContext(), R.string.message_NoConnection);
            return;
        }
        String deviceName = BHUartBinder.getInstance().getBondDeviceManager().getRecordDeviceName();
        // Reads deviceInfo from the data manager without a null check, so this depends on device
        // info having been received.
        int curDeviceVersion = getDataManager().deviceInfo.dev_version;

        // A new controller is created for each click and given the fragment.
        FMUpgradeController fmUpgradeController = new FMUpgradeController(this);
        fmUpgradeController.checkNewVersionAndUpgrade(deviceName, curDeviceVersion);
    }

    @Override
    protected int onCreateView() {
        // The layout must contain every view id looked up in onViewCreated.
        return R.layout.fragment_settings;
    }
}
