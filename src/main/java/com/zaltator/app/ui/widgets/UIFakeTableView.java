/*
 * Builds a static, scrollable grouped table. A data source is asked once for the section count,
 * titles, footers and cell views. Each section becomes a UITableSectionView stacked in a vertical
 * LinearLayout, and every non-null cell is kept in a section-by-row list for later lookups and
 * reloads. Each cell is tagged with its NSIndexPath. When single-click selection is on, a shared
 * listener reads that tag and forwards it to the delegate. Divider and selection styles are read
 * only while building, so set them before initAllCellViewWithDataSource.
 */
package com.zaltator.app.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.app.ui.TableViewCells.NSIndexPath;
import com.zaltator.app.ui.TableViewCells.UITableViewCell;
import com.oblarel.ominihr.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class UIFakeTableView extends UIOverScrollView {

    /**
     * These are the values for setDividerStyle. Only SingleLine adds dividers during the build, so
     * None and Undefined both leave cells without separators.
     */
    @IntDef({UIFakeTableViewDivideStyleNone, UIFakeTableViewDivideStyleSingleLine, UIFakeTableViewDivideStyleUndefined})
    @Retention(RetentionPolicy.SOURCE)
    public @interface UIFakeTableViewDivideStyle {
    }

    public static final int UIFakeTableViewDivideStyleNone = 0;
    public static final int UIFakeTableViewDivideStyleSingleLine = 1;
    public static final int UIFakeTableViewDivideStyleUndefined = 2;

    private int dividerStyle = UIFakeTableViewDivideStyleSingleLine;

    /**
     * These are the values for setCellSelectionStyle. Any other int matches no case in the build
     * switch, and the cell gets no click listener.
     */
    @IntDef({UIFakeTableViewCellSelectionStyleNone, UIFakeTableViewCellSelectionStyleSingleClick})
    @Retention(RetentionPolicy.SOURCE)
    public @interface UIFakeTableViewCellSelectionStyle {
    }

    public static final int UIFakeTableViewCellSelectionStyleNone = 0x30;
    public static final int UIFakeTableViewCellSelectionStyleSingleClick = 0x31;

    int cellSelectionStyle = UIFakeTableViewCellSelectionStyleNone;


    private LinearLayout contentLayout;

    FakeTableViewDataSource mDataSource;
    /**
     * The outer index is the order sections were built, and the inner index is the order non-null
     * cells were added. getCellView, both reload methods and reloadAllCell read from it.
     */
    private ArrayList<ArrayList<UITableViewCell>> allTableViewCellsArray;

    public UIFakeTableView(Context context) {
        super(context);
        initView();
    }

    public UIFakeTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UIFakeTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setDividerStyle(@UIFakeTableViewDivideStyle int dividerStyle) {
        this.dividerStyle = dividerStyle;
    }


    /**
     * The content layout is the one child this view adds, as a ScrollView takes a single direct
     * child. Its MATCH_PARENT width and WRAP_CONTENT height let it grow taller than the view and
     * scroll vertically.
     */
    private void initView() {
        setVerticalScrollBarEnabled(false);
        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(frameLayoutParams);
        addView(contentLayout);

        allTableViewCellsArray = new ArrayList<>();
    }


    /*
    * 每次调用，都会创建新的 cell view, 并且存储到 allTableViewCellsArray 中
    * 适合调用一次的场景
    * */
    public void initAllCellViewWithDataSource(@NonNull FakeTableViewDataSource dataSource) {

        this.mDataSource = dataSource;

        // A second call appends another full set of sections to both contentLayout and
        // allTableViewCellsArray. Stored section indexes then continue after the first build's
        // sections.
        int sectionCount = dataSource.numberOfSections();
        for (int i = 0; i < sectionCount; i++) {
            int rows;

            UITableSectionView tableSectionView = new UITableSectionView(getContext());
            CharSequence titleText = dataSource.titleForSection(i);
            tableSectionView.setTitleText(titleText);

            CharSequence footerText = dataSource.footerTitleForSection(i);
            tableSectionView.setFooterText(footerText);

            LinearLayout.LayoutParams sectionLayoutParams = createLayoutParams();

            tableSectionView.setLayoutParams(sectionLayoutParams);
            contentLayout.addView(tableSectionView);

            // A section's list is stored even if it ends up empty, which keeps stored section
            // indexes in line with the data source.
            ArrayList<UITableViewCell> rowsInSectionArr = new ArrayList<>();
            allTableViewCellsArray.add(rowsInSectionArr);

            rows = dataSource.numberOfRowsInSection(i);
            for (int j = 0; j < rows; j++) {

                NSIndexPath indexPath = new NSIndexPath(i, j);
                UITableViewCell cellView = dataSource.cellViewforIndexpath(indexPath);

                // A null cell is skipped and gets no divider. Later cells in that section then sit
                // one position earlier in the stored list than the row in their tag, and
                // getCellView and reload use the stored position.
                if (cellView != null) {
                    cellView.setTag(indexPath);
                    tableSectionView.addCellView(cellView);
                    rowsInSectionArr.add(cellView);

                    // With 3 rows and no footer, dividers follow rows 0 and 1 only. With a footer
                    // set, row 2 gets one too, separating it from the footer text.
                    if (dividerStyle == UIFakeTableViewDivideStyleSingleLine) {
                        if (j < rows - 1) {  // divider below every cell except the last
                            ImageView line = createDivider();
                            tableSectionView.addCellView(line);
                        } else if (j == rows - 1 && tableSectionView.footerTextView.getVisibility() == VISIBLE) {
                            ImageView line = createDivider();
                            tableSectionView.addCellView(line);
                        }
                    }

                    // The listener is attached to each cell at build time, so changing
                    // cellSelectionStyle afterwards does not affect existing cells.
                    switch (cellSelectionStyle) {
                        case UIFakeTableViewCellSelectionStyleNone:
                            break;
                        case UIFakeTableViewCellSelectionStyleSingleClick:
                            cellView.setOnClickListener(cellClickedListener);
                            break;
                    }
                }

            }
        }
    }

    private LinearLayout.LayoutParams createLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    FakeTableViewDelegate fakeTableViewDelegate;
    /**
     * One listener instance serves all cells. A view without an NSIndexPath tag, or a missing
     * delegate, makes the click do nothing. The delegate is read at click time, so it can be set
     * after the build.
     */
    private View.OnClickListener cellClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            NSIndexPath indexPath = (NSIndexPath) v.getTag();
            if (indexPath != null && fakeTableViewDelegate != null) {
                fakeTableViewDelegate.didClickCellWithIndexpath((UITableViewCell) v, indexPath);
            }
        }
    };

    public void setFakeTableViewDelegate(FakeTableViewDelegate delegate) {
        this.fakeTableViewDelegate = delegate;
    }

    public void setCellSelectionStyle(@UIFakeTableViewCellSelectionStyle int selectionStyle) {
        this.cellSelectionStyle = selectionStyle;
    }

    /*
    * 如果不存在该NSIndexPath，则抛异常  ArrayIndexOutOfBoundsException；
    * 如果存在，则返回该cell
    * */
    public UITableViewCell getCellViewWithIndexpath(NSIndexPath indexPath) {
        // A null indexPath fails here on field access, unlike the NSIndexPath form of
        // reloadCellForIndexPath, which ignores null.
        return getCellView(indexPath.section, indexPath.row);
    }

    /*
    * 如果不存在该NSIndexPath，则抛异常  ArrayIndexOutOfBoundsException；
    * 如果存在，则返回该cell
    * */
    public UITableViewCell getCellView(int section, int row) {
        // Both levels are checked so a bad index raises ArrayIndexOutOfBoundsException rather than
        // what ArrayList.get throws. With 2 sections, a section of -1 or 2 throws.
        if (section < 0 || section > allTableViewCellsArray.size() - 1) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (row < 0 || row > allTableViewCellsArray.get(section).size() - 1) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return allTableViewCellsArray.get(section).get(row);
    }

    /*
    * 如果不存在该NSIndexPath，则抛异常  ArrayIndexOutOfBoundsException
    * */
    public void reloadCellForIndexPath(NSIndexPath indexPath) {
        // A null path is ignored rather than thrown.
        if (indexPath != null)
            reloadCellForIndexPath(indexPath.section, indexPath.row);
    }

    /*
    * 如果不存在该NSIndexPath，则抛异常  ArrayIndexOutOfBoundsException
    * */
    public void reloadCellForIndexPath(int section, int row) {

        if (section < 0 || section > allTableViewCellsArray.size() - 1) {
            throw new ArrayIndexOutOfBoundsException();
        }

        if (row < 0 || row > allTableViewCellsArray.get(section).size() - 1) {
            throw new ArrayIndexOutOfBoundsException();
        }

        UITableViewCell cell = allTableViewCellsArray.get(section).get(row);
        if (cell != null) {
            cell.reloadData();
        }
    }

    /*更新所有元素
    * */
    public void reloadAllCell() {
        // Every stored cell reloads, section by section and row by row. No entry here is null,
        // because the build stores only non-null cells.
        for (int i = 0; i < allTableViewCellsArray.size(); i++) {
            ArrayList<UITableViewCell> arr = allTableViewCellsArray.get(i);
            for (UITableViewCell cell : arr) {
                cell.reloadData();
            }
        }
    }

    /**
     * Each divider needs a new ImageView, because one view can have only one parent. It spans the
     * section width and is as tall as its drawable.
     */
    private ImageView createDivider() {
        ImageView line = new ImageView(getContext());
        line.setImageResource(R.drawable.ic_line);
        LinearLayout.LayoutParams linelayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        line.setLayoutParams(linelayout);
        return line;
    }

    /**
     * This is an inner class, so the build loop can read its footerTextView visibility directly.
     * Cells and dividers go into the section_content layout from the inflated section layout.
     */
    private class UITableSectionView extends LinearLayout {

        private TextView titleTextView;
        private TextView footerTextView;
        private LinearLayout contentLayout;

        public UITableSectionView(Context context) {
            super(context);
            initView();
        }

        public UITableSectionView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView();
        }

        private void initView() {
            setOrientation(VERTICAL);
            setBackgroundColor(Color.TRANSPARENT);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            inflater.inflate(R.layout.layout_faketableview_section, this, true);
            contentLayout = (LinearLayout) findViewById(R.id.section_content);
            titleTextView = (TextView) findViewById(R.id.faketable_section_title_tv);
            footerTextView = (TextView) findViewById(R.id.faketable_section_footerTextview);

        }

        /**
         * Null hides the title with GONE, so it takes no space. Any non-null text, even an empty
         * one, shows it.
         */
        public void setTitleText(CharSequence titleText) {
            if (titleText == null) {
                titleTextView.setVisibility(GONE);
            } else {
                titleTextView.setVisibility(VISIBLE);
                titleTextView.setText(titleText);
            }
        }

        /**
         * The footer follows the same rule as the title. Its resulting visibility decides whether
         * the last row gets a divider, which is why it is set before any rows are added.
         */
        public void setFooterText(CharSequence footerText) {
            if (footerText == null) {
                footerTextView.setVisibility(GONE);
            } else {
                footerTextView.setVisibility(VISIBLE);
                footerTextView.setText(footerText);
            }
        }

        public void addCellView(View view) {
            contentLayout.addView(view);
        }
    }


    /**
     * It is queried only during initAllCellViewWithDataSource, in this order: the section count,
     * then for each section the title, footer, row count and each cell. A null title or footer
     * hides that text, and a null cell skips that row.
     */
    public interface FakeTableViewDataSource {

        int numberOfSections();

        int numberOfRowsInSection(int section);

        UITableViewCell cellViewforIndexpath(NSIndexPath indexPath);

        CharSequence titleForSection(int section);

        CharSequence footerTitleForSection(int section);

    }

    /**
     * It is called from the shared click listener with the clicked cell and the index path tagged
     * on it during the build.
     */
    public interface FakeTableViewDelegate {
        void didClickCellWithIndexpath(UITableViewCell cell, NSIndexPath indexPath);
    }

}
