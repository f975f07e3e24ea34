/*
 * Daily summary cell with a circular progress bar and three number/unit pairs for steps, calories
 * and distance. The views are looked up once when the base class inflates the layout.
 * updateCellDisplay then copies a BriefSportCellData into them and passes the progress on every
 * refresh. Numbers are always rewritten, while each unit label changes only when the model
 * supplies a unit.
 */
package com.zaltator.app.ui.TableViewCells;

import android.content.Context;
import android.widget.TextView;

import com.zaltator.app.ui.TableViewCells.CellData.BaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.BriefSportCellData;
import com.zaltator.app.ui.widgets.UICircularProgressBar;
import com.zaltator.protocol.util.StringUtils;
import com.oblarel.ominihr.R;

/**
 * 展示每日的计步，卡路里等信息
 */

public class UIBriefSportCell extends UITableViewCell {
    private UICircularProgressBar circularProgressBar;

    private TextView stepsNumTextView;
    private TextView stepsUnitTextView;

    private TextView calorieNumTextView;
    private TextView calorieUnitTextView;

    private TextView distanceNumTextView;
    private TextView distanceUnitTextView;

    public UIBriefSportCell(Context context) {
        super(context, R.layout.tableviewcell_sportbrief);
    }

    @Override
    protected void inflateCustomCellLayout(int layoutId) {
        super.inflateCustomCellLayout(layoutId);
        // The views are cached here and used without null checks in updateCellDisplay, so the
        // layout must contain every one of these ids.
        circularProgressBar = (UICircularProgressBar) findViewById(R.id.tableviewcell_sportbrief_circularprogressbar);
        stepsNumTextView = (TextView) findViewById(R.id.tableviewcell_sportbrief_textview_steps);
        stepsUnitTextView = (TextView) findViewById(R.id.tableviewcell_sportbrief_textview_steps_unit);
        calorieNumTextView = (TextView) findViewById(R.id.tableviewcell_sportbrief_textview_calorie);
        calorieUnitTextView = (TextView) findViewById(R.id.tableviewcell_sportbrief_textview_calorie_unit);
        distanceNumTextView = (TextView) findViewById(R.id.tableviewcell_sportbrief_textview_distance);
        distanceUnitTextView = (TextView) findViewById(R.id.tableviewcell_sportbrief_textview_distance_unit);
    }

    @Override
    public void setCellModel(BaseCellData cellModel) {
        super.setCellModel(cellModel);
    }

    @Override
    protected void updateCellDisplay() {
        // With no model the views keep whatever they last showed.
        if (cellModel == null) {
            return;
        }
        // setCellModel accepts any BaseCellData, so a model of another type fails at this cast
        // with ClassCastException.
        BriefSportCellData data = ((BriefSportCellData) cellModel);
        circularProgressBar.setProgressWithAnimation(data.progress);

        stepsNumTextView.setText(StringUtils.format("%d", data.stepsNum));
        // A null unit keeps the label's previous text, the same rule used for calories and
        // distance below.
        if (data.stepUnit != null) {
            stepsUnitTextView.setText(data.stepUnit);
        }

        calorieNumTextView.setText(StringUtils.format("%d", data.calorieNum));
        if (data.calorieUnit != null) {
            calorieUnitTextView.setText(data.calorieUnit);
        }

        // The "%.2f" pattern shows two decimals; 3.456 appears as "3.46".
        distanceNumTextView.setText(StringUtils.format("%.2f", data.distanceNum));
        if (data.distanceUnit != null) {
            distanceUnitTextView.setText(data.distanceUnit);
        }
    }

    @Override
    public void reloadData() {
        super.reloadData();
    }
}
