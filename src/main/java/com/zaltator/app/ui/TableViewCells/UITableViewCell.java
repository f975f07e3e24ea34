/*
 * Binds a BaseCellData to a row view. setCellModel stores the model and calls updateCellDisplay,
 * which copies image, title, subtitle, value text and accessory into whichever views the layout
 * has, and reloadData repeats that after the model has changed. The constructor inflates through
 * the overridable inflateCustomCellLayout, where the shown subclasses look up their own views, and
 * they extend updateCellDisplay by calling super first.
 */
package com.zaltator.app.ui.TableViewCells;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.app.ui.TableViewCells.CellData.BaseCellData;
import com.oblarel.ominihr.R;

/**
 * A row of UIFakeTableView: "[image] title/subtitle ... value [accessory]", with cellContentView
 * below it for views that subclasses add (pickers). Subclasses with their own layout pass it to
 * the second constructor and look up their views in inflateCustomCellLayout; views their layout
 * lacks stay null and are skipped.
 */
public class UITableViewCell extends LinearLayout {
    /**
     * Used by subclasses that add views under the row, such as pickers.
     */
    protected LinearLayout cellContentView;
    protected ImageView leftImageView;
    protected TextView titleTextView;
    /**
     * Null until setCellModel runs; updateCellDisplay does nothing while it is null.
     */
    protected BaseCellData cellModel;

    private TextView subtitleTextView;
    private TextView valueTextView;
    private TextView accessoryView;

    public UITableViewCell(Context context) {
        this(context, R.layout.tableviewcell_default);
    }

    public UITableViewCell(Context context, int layoutResId) {
        super(context);
        setOrientation(VERTICAL);
        // This runs before subclass field initializers, so view fields that a subclass assigns in
        // its override must have no initializer, or the initializer would reset them to null.
        inflateCustomCellLayout(layoutResId);
    }

    /**
     * findViewById returns null for any id the given layout lacks, which is why every setter below
     * checks its view first.
     */
    protected void inflateCustomCellLayout(int layoutResId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        cellContentView = (LinearLayout) findViewById(R.id.tableviewcell_contentView);
        leftImageView = (ImageView) findViewById(R.id.tableviewcell_leftImageView);
        titleTextView = (TextView) findViewById(R.id.tableviewcell_titleTextView);
        subtitleTextView = (TextView) findViewById(R.id.tableviewcell_subtitleTextView);
        valueTextView = (TextView) findViewById(R.id.tableviewcell_valueTextView);
        accessoryView = (TextView) findViewById(R.id.tableviewcell_accessoryView);
    }

    public void setCellModel(BaseCellData cellModel) {
        this.cellModel = cellModel;
        updateCellDisplay();
    }

    public BaseCellData getCellModel() {
        return cellModel;
    }

    public void reloadData() {
        updateCellDisplay();
    }

    protected void updateCellDisplay() {
        if (cellModel == null) {
            return;
        }
        // The steps run in this order on every refresh, so a subclass calling super gets the base
        // views updated before its own.
        setLeftImage(cellModel.getLeftImage());
        setTitleText(cellModel.titleText);
        if (subtitleTextView != null) {
            subtitleTextView.setText(cellModel.subtitleText);
            // A null or empty subtitle hides its view, so rows without one take no space for it.
            subtitleTextView.setVisibility(TextUtils.isEmpty(cellModel.subtitleText) ? GONE : VISIBLE);
        }
        // The model's getValueText is called again on each refresh, so a descriptionFunc is
        // re-evaluated by reloadData.
        setValueText(cellModel.getValueText());
        setAccessoryStyle(cellModel.accessoryStyle);
    }

    public void setTitleText(CharSequence text) {
        if (titleTextView != null) {
            titleTextView.setText(text);
        }
    }

    public void setValueText(CharSequence text) {
        if (valueTextView != null) {
            valueTextView.setText(text);
        }
    }

    public String getValue() {
        // Reads back what the value view shows, not the model.
        return valueTextView == null ? null : valueTextView.getText().toString();
    }

    /**
     * 0 hides the image.
     */
    public void setLeftImage(int resId) {
        if (leftImageView != null) {
            // With 0 the old image is left in place but hidden, so a reused cell shows nothing
            // stale.
            if (resId != 0) {
                leftImageView.setImageResource(resId);
            }
            leftImageView.setVisibility(resId == 0 ? GONE : VISIBLE);
        }
    }

    /**
     * 0 = none, 1 = disclosure marker.
     */
    public void setAccessoryStyle(int accessoryStyle) {
        if (accessoryView != null) {
            // Any style other than 1, not just 0, hides the accessory.
            accessoryView.setVisibility(accessoryStyle == 1 ? VISIBLE : GONE);
        }
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }
}
