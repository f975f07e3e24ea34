package com.zaltator.app.ui.TableViewCells.CellData;

/**
 * Model of one walking segment: its period text, steps and duration in minutes.
 */
public class DetailedStepsCellData extends BaseCellData {
    public int stepsNum;
    public int sportTime;

    private String durationTime;

    public void setDurationTime(String durationTime) {
        this.durationTime = durationTime;
    }

    public String getDurationTime() {
        return durationTime;
    }
}
