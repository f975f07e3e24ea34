package com.zaltator.app.ui.TableViewCells.CellData;

import com.zaltator.app.ui.TableViewCells.NSIndexPath;

/**
 * Model of a plain row: left image, title, subtitle, value text and accessory (1 shows the
 * disclosure marker). When descriptionFunc is set, it supplies the value text.
 */
public class BaseCellData {
    public CharSequence titleText;
    public CharSequence subtitleText;
    public int accessoryStyle;
    public DescriptionFunc descriptionFunc;

    private NSIndexPath indexPath;
    private int leftImage;
    private CharSequence valueText;

    public interface DescriptionFunc {
        CharSequence description();
    }

    public void setIndexPath(NSIndexPath indexPath) {
        this.indexPath = indexPath;
    }

    public NSIndexPath getIndexPath() {
        return indexPath;
    }

    public void setLeftImage(int leftImage) {
        this.leftImage = leftImage;
    }

    public int getLeftImage() {
        return leftImage;
    }

    public void setValueText(CharSequence valueText) {
        this.valueText = valueText;
    }

    public CharSequence getValueText() {
        if (descriptionFunc != null) {
            return descriptionFunc.description();
        }
        return valueText;
    }
}
