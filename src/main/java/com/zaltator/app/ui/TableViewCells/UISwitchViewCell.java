package com.zaltator.app.ui.TableViewCells;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zaltator.app.ui.TableViewCells.CellData.SwitchCellData;
import com.oblarel.ominihr.R;

/**
 * Title with a switch. Toggling the switch writes the state into its SwitchCellData; no table
 * click handling is needed.
 */
public class UISwitchViewCell extends UITableViewCell implements CompoundButton.OnCheckedChangeListener {
    private Switch switchView;

    public UISwitchViewCell(Context context) {
        super(context, R.layout.tableviewcell_switch);
    }

    @Override
    protected void inflateCustomCellLayout(int layoutId) {
        super.inflateCustomCellLayout(layoutId);
        switchView = (Switch) findViewById(R.id.tableviewcell_switch_switchView);
        switchView.setOnCheckedChangeListener(this);
    }

    @Override
    protected void updateCellDisplay() {
        super.updateCellDisplay();
        if (cellModel instanceof SwitchCellData) {
            // The listener is removed while the model's state is shown, so refreshing never
            // writes back into the model.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(((SwitchCellData) cellModel).isChecked());
            switchView.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (cellModel instanceof SwitchCellData) {
            ((SwitchCellData) cellModel).setChecked(isChecked);
        }
    }
}
