/*
 * Date bar with a date label between two arrows that lets the user step one day at a time, or pick
 * a day in a DatePickerDialog, within a range from MDateUtils.getMinDate() up to today. The
 * selected day lives in currentCalendar, normalized to midnight so millisecond comparisons against
 * the bounds and against today work by whole days. Every user change goes through
 * dateSelectionChanged, which refreshes the label with a brief blink, shows or hides each arrow at
 * the range ends and notifies the delegate. The programmatic setters refresh the view but do not
 * notify.
 */
package com.zaltator.app.ui.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltator.app.utils.MDateUtils;
import com.zaltator.wristbandsz3.R;

import java.util.Calendar;

public class UIDateSelectionBar extends FrameLayout implements View.OnClickListener{


    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private TextView dateTextView;
    private ImageView leftArrowImageView;
    private ImageView rightArrowIageView;
    private DatePickerDialog datePickerDailog;
    private Calendar currentCalendar;
    /**
     * Lower and upper bounds in milliseconds. The upper bound is today's midnight, set at
     * construction and moved only by resetToToday.
     */
    private long minuDateMillies, maxDateMillies;

    public UIDateSelectionBar(Context context) {
        this(context, null);
    }

    public UIDateSelectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflation runs before attributes are read because the attribute values are applied to
        // the inflated child views.
        onViewCreated();

        int textSize = 0, textColor = 0;
        Drawable leftDrawable = null, rightDrawable = null;

        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.UIDateSelectionBar);
        if (array != null) {
            final int indexCount = array.getIndexCount();
            for (int index=0; index<indexCount; index++) {
                final int attr = array.getIndex(index);
                switch (attr) {
                    case R.styleable.UIDateSelectionBar_udsb_textColor:
                        textColor = array.getColor(attr, textColor);
                        break;
                    case R.styleable.UIDateSelectionBar_udsb_textSize:
                        textSize = array.getDimensionPixelSize(attr, textSize);
                        break;
                    case R.styleable.UIDateSelectionBar_udsb_leftArrow:
                        leftDrawable = array.getDrawable(attr);
                        break;
                    case R.styleable.UIDateSelectionBar_udsb_rightArrow:
                        rightDrawable = array.getDrawable(attr);
                        break;
                }
            }
            array.recycle();
        }

        // Zero or missing values mean the attribute was absent, so the layout's own styling is
        // kept.
        if (textColor != 0) {
            dateTextView.setTextColor(textColor);
        }
        if (textSize != 0) {
            // The size is already in pixels, so the pixel unit avoids scaling it a second time.
            dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        if (leftDrawable != null) {
            leftArrowImageView.setImageDrawable(leftDrawable);
        }
        if (rightDrawable != null) {
            rightArrowIageView.setImageDrawable(rightDrawable);
        }
    }

    private void onViewCreated() {
        LayoutInflater.from(getContext()).inflate(com.oblarel.ominihr.R.layout.view_uidateselectionbar, this, true);
        dateTextView = (TextView) findViewById(com.oblarel.ominihr.R.id.view_ui_selectdatebar_dateTextView);
        leftArrowImageView = (ImageView) findViewById(com.oblarel.ominihr.R.id.view_ui_selectdatebar_leftArrowImageView);
        rightArrowIageView = (ImageView) findViewById(com.oblarel.ominihr.R.id.view_ui_selectdatebar_rightArrowImageView);

        dateTextView.setOnClickListener(this);
        leftArrowImageView.setOnClickListener(this);
        rightArrowIageView.setOnClickListener(this);

        initialize();
    }

    private void initialize() {

        currentCalendar = Calendar.getInstance();
        clearHourMinuteSeconds();
        minuDateMillies = MDateUtils.getMinDate();
        // Taken after the time is cleared, so the maximum is the start of today.
        maxDateMillies = currentCalendar.getTimeInMillis();

        // Fades the label out over 100 ms and then, by reversing once, back in, giving a blink of
        // about 200 ms each time the date text changes.
        alphaAnimation = new AlphaAnimation(1.0f,0.0f);
        alphaAnimation.setDuration(100);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(1);
        alphaAnimation.setRepeatMode(Animation.REVERSE);

        updateDateText();
        updateArrowVisibility();
    }

    public void initializeWithDate(int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is 1-based here, so it is converted to Calendar's 0-based month. For
        // example, 3 selects March.
        currentCalendar.set(year, monthOfYear - 1, dayOfMonth);
        clearHourMinuteSeconds();
        updateDateText();
        updateArrowVisibility();
    }

    public void initializeWithDate(long milliseconds) {
        currentCalendar.setTimeInMillis(milliseconds);
        clearHourMinuteSeconds();
        updateDateText();
        updateArrowVisibility();
    }


    public void resetToToday() {
        this.currentCalendar = Calendar.getInstance();
        clearHourMinuteSeconds();
        // Also advances the upper bound, so after midnight passes the new day becomes reachable.
        maxDateMillies = currentCalendar.getTimeInMillis();
        updateDateText();
        updateArrowVisibility();
    }


    private void clearHourMinuteSeconds() {
        this.currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        this.currentCalendar.set(Calendar.MINUTE, 0);
        this.currentCalendar.set(Calendar.SECOND, 0);
        this.currentCalendar.set(Calendar.MILLISECOND, 0);
    }


    public long getNowTimeInMillis() {
        return this.currentCalendar.getTimeInMillis();
    }


    public boolean isTodaySelected() {
        Calendar calendar=Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Both calendars are at midnight, so compareTo returns 0 exactly when today is the
        // selected day.
        return currentCalendar.compareTo(calendar)==0;
    }

    Animation alphaAnimation;

    private void updateDateText() {
        dateTextView.startAnimation(alphaAnimation);
        dateTextView.setText(android.text.format.DateFormat.format(DATE_FORMAT,
                currentCalendar.getTime()));
    }

    private void updateArrowVisibility() {
        // The right arrow shows only while the selected day is before the maximum, and the left
        // only while it is after the minimum, so each arrow disappears at its end of the range.
        rightArrowIageView.setVisibility(
                currentCalendar.getTimeInMillis() < maxDateMillies ? View.VISIBLE : View.GONE);
        leftArrowImageView.setVisibility(
                currentCalendar.getTimeInMillis() > minuDateMillies ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.oblarel.ominihr.R.id.view_ui_selectdatebar_dateTextView: {
                showDatePickerDialog();
                break;
            }
            case com.oblarel.ominihr.R.id.view_ui_selectdatebar_leftArrowImageView: {
                // Steps one day back and undoes the step when it falls below the minimum. The
                // listener is notified either way.
                currentCalendar.add(Calendar.DAY_OF_MONTH, -1);
                if (currentCalendar.getTimeInMillis() < minuDateMillies) {
                    currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                dateSelectionChanged();
                break;
            }
            case com.oblarel.ominihr.R.id.view_ui_selectdatebar_rightArrowImageView: {
                currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
                if (currentCalendar.getTimeInMillis() > maxDateMillies) {
                    currentCalendar.add(Calendar.DAY_OF_MONTH, -1);
                }
                dateSelectionChanged();
                break;
            }
            default:
                break;
        }
    }


    private void showDatePickerDialog() {
        if (datePickerDailog == null) {
            // The dialog is built once, on the first tap. Its month is passed 1-based to match
            // createDatePickerDialog.
            datePickerDailog = createDatePickerDialog(currentCalendar.get(Calendar.YEAR),
                    currentCalendar.get(Calendar.MONTH) + 1, currentCalendar.get(Calendar.DAY_OF_MONTH));
        }

        if (!datePickerDailog.isShowing()) {
            // The day and the maximum may have moved since the dialog was built.
            datePickerDailog.getDatePicker().setMaxDate(maxDateMillies);
            datePickerDailog.updateDate(currentCalendar.get(Calendar.YEAR),
                    currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDailog.show();
            dateSetPending=true;
        }
    }


    private DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Log.d("MDateSetListener","onDateSet");
            if(datePickerDailog.isShowing()&&dateSetPending)// handle the picked date only once per showing
            {
                dateSetPending=false;
                // DatePicker reports a 0-based month, which Calendar uses directly. The time
                // fields stay at midnight because set only changes the date.
                currentCalendar.set(year, monthOfYear, dayOfMonth);
                dateSelectionChanged();
                datePickerDailog.dismiss();
            }
        }
    };
    private boolean dateSetPending;
    /**
     * Takes a 1-based month and subtracts one for the dialog. The min is applied once, at creation;
     * showDatePickerDialog brings the max up to date. Descendant focus is blocked so the picker's
     * fields cannot be focused for keyboard entry.
     */
    private DatePickerDialog createDatePickerDialog(int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog datePickerDialog=new DatePickerDialog(getContext(),mOnDateSetListener, year,
                monthOfYear - 1, dayOfMonth);
        datePickerDialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datePickerDialog.getDatePicker().setMinDate(minuDateMillies);
        datePickerDialog.getDatePicker().setMaxDate(maxDateMillies);
        return datePickerDialog;
    }



    /**
     * Refreshes the label and arrows before calling the delegate, so the listener sees a
     * consistent view and can read the new day through getNowTimeInMillis.
     */
    private void dateSelectionChanged() {
        updateDateText();
        updateArrowVisibility();

        if (dateSelectionBarDelegate != null) {
            dateSelectionBarDelegate.onDateSelectionChanged(this);
        }
    }


    // * Delegate
    public interface IOnDateSelectionChangedListener {
        void onDateSelectionChanged(UIDateSelectionBar selectionBar);
    }

    /**
     * Optional. When it is null, date changes are only shown, not reported.
     */
    private IOnDateSelectionChangedListener dateSelectionBarDelegate;

    public void setDateSelectionBarDelegate(IOnDateSelectionChangedListener listener) {
        this.dateSelectionBarDelegate = listener;
    }
}
