/*
 * Table cell showing one period's label, step count and activity time. The base class inflates the
 * given layout, inflateCustomCellLayout looks up the views, and updateCellDisplay copies the
 * DetailedStepsCellData fields into them. setCellModel drops models of any other type, so the cell
 * keeps its previous model.
 */
package com.zaltator.app.ui.TableViewCells;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltator.app.ui.TableViewCells.CellData.BaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.DetailedStepsCellData;
import com.zaltator.app.utils.StringsUtils;
import com.oblarel.ominihr.R;

/**
 * 详细的步数cell
 * 如周一  10000步  2:00H
 */

public class DetailedStepsTableViewCell extends UITableViewCell {
    private TextView periodTextView;
    private TextView stepsTextView;
    private TextView walkingTimeTextView;


    public DetailedStepsTableViewCell(Context context) {
        super(context, R.layout.tableviewcell_detailed_steps);
    }

    @Override
    protected void inflateCustomCellLayout(int layoutId) {
        super.inflateCustomCellLayout(layoutId);
        leftImageView = (ImageView) findViewById(R.id.tableviewcell_detailed_steps_leftImageView);
        periodTextView = (TextView) findViewById(R.id.tableviewcell_detailed_steps_periodTextView);
        stepsTextView = (TextView) findViewById(R.id.tableviewcell_detailed_steps_stepsTextView);
        walkingTimeTextView = (TextView) findViewById(R.id.tableviewcell_detailed_steps_walkingTimeTextView);
    }

    @Override
    public void setCellModel(BaseCellData cellModel) {
        // Other model types are ignored silently rather than rejected, leaving cellModel
        // unchanged.
        if (!(cellModel instanceof DetailedStepsCellData)) {
            return;
        }
        super.setCellModel(cellModel);
    }

    @Override
    protected void updateCellDisplay() {
        // Reached with no model when no DetailedStepsCellData has ever been set.
        if (cellModel == null) {
            throw new NullPointerException();
        }
        // The casts rely on setCellModel having admitted only DetailedStepsCellData.
        setPeriodText(((DetailedStepsCellData) cellModel).getDurationTime());
        setWalkingTime(((DetailedStepsCellData) cellModel).sportTime);
        setSteps(((DetailedStepsCellData) cellModel).stepsNum);
    }

    /**
     * 设置时间
     *
     * @param text
     */
    private void setPeriodText(String text) {
        // A null label leaves the text view's previous text in place.
        if (periodTextView != null && text != null) {
            periodTextView.setText(text);
        }
    }

    /**
     * 设置运动时间
     *
     * @param time
     */
    private void setWalkingTime(int time) {
        if (walkingTimeTextView != null) {
            // Written as a bare integer with no unit; 120 shows as "120".
            walkingTimeTextView.setText(StringsUtils.formate("%d", time));
        }
    }


    /**
     * 设置步数
     *
     * @param steps
     */
    private void setSteps(int steps) {
        if (stepsTextView != null) {
            stepsTextView.setText(StringsUtils.formate("%d", steps));
        }
    }
}
