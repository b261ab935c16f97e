/*
 * Lets the user pick a trip timing mode (leave now, leave at, arrive by) plus a date and time, and
 * reports the choice to a receiver. When the view is created it copies the RouteTimeSettings from
 * the arguments, fills the labels and radio group, wires the controls and plays a fade and
 * slide-in. The date and time dialogs are child fragments that write into this fragment's shared
 * pickedTime and timeSettings objects and then refresh its labels. Confirm hands timeSettings to
 * the receiver; cancel notifies the receiver and then fades out and pops the back stack.
 */
package com.branevia.mobile.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.TransitDateTimePickerReceiver;
import com.branevia.mobile.transit.utils.RouteTimeSettings;
import com.branevia.mobile.transit.utils.TimeMode;
import com.branevia.mobile.utils.OperatorSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TransitDateTimePickerFragment extends Fragment{
    /**
     * Working copy of the mode and epoch-millisecond time; changed by the radio listener and both
     * picker dialogs, and passed to the receiver on confirm.
     */
    RouteTimeSettings timeSettings;
    RadioGroup timingButtons;


    RadioButton leaveAt, arriveBy, leaveNow;
    RelativeLayout dateButton;
    RelativeLayout timeButton;
    Button confirmButton, cancelButton;
    TextView timeLabel,dateLabel,differentTimeZone;

    DialogFragment dateFragment,timeFragment;

    /**
     * Stays null until setReceiver is called; confirm and cancel skip the callback while it is
     * null.
     */
    TransitDateTimePickerReceiver receiver;

    /**
     * Calendar in the device zone that backs the labels; the child dialogs hold this same instance
     * and change it in place.
     */
    Calendar pickedTime = new GregorianCalendar(TimeZone.getDefault());
    ObjectAnimator fadeAnimator;

    public TransitDateTimePickerFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transit_date_time_picker, container, false);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before initUI, which reads timeSettings through setTimeAndMode.
        timeSettings = getRouteTimeSettingsFromArguments();
        initUI();
        fadeIn();
    }

    private void fadeIn() {

        // Kept in a field so dismiss can reuse the same animator with reversed values.
        fadeAnimator = ObjectAnimator.ofFloat(getView(),"alpha",0.0f,1.0f);
        fadeAnimator.setDuration(250);
        fadeAnimator.start();

        // Moves the view vertically from 20 px above its spot to 10 px below it; the X values are
        // zero relative to the view, so there is no horizontal movement.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.ABSOLUTE, -20.0f,TranslateAnimation.ABSOLUTE, 10.0f
        );

        translateAnimation.setDuration(250);
        translateAnimation.setRepeatMode(0);
        translateAnimation.setInterpolator(new OvershootInterpolator());
        // Keeps the view at the end offset after the animation, instead of letting it jump back.
        translateAnimation.setFillAfter(true);

        getView().startAnimation(translateAnimation);
    }

    public void initUI() {
        leaveAt = (RadioButton) getView().findViewById(R.id.leaveAt);
        arriveBy = (RadioButton) getView().findViewById(R.id.arriveBy);
        leaveNow = (RadioButton) getView().findViewById(R.id.leaveNow);

        timingButtons = (RadioGroup) getView().findViewById(R.id.timeModes);

        dateButton = (RelativeLayout) getView().findViewById(R.id.dateButton);
        timeButton = (RelativeLayout) getView().findViewById(R.id.timeButton);
        cancelButton = (Button) getView().findViewById(R.id.cancelButton);
        confirmButton = (Button) getView().findViewById(R.id.confirmButton);

        dateLabel = (TextView) getView().findViewById(R.id.date);
        timeLabel = (TextView) getView().findViewById(R.id.time);
        differentTimeZone = (TextView)getView().findViewById(R.id.differentTimeZone);

        leaveNow.setText(StringUtil.getString(R.string.info_first_search_leave_now));
        leaveAt.setText(StringUtil.getString(R.string.info_first_search_leave_by));
        arriveBy.setText(StringUtil.getString(R.string.info_first_search_arrive_by));
        confirmButton.setText(StringUtil.getString(R.string.info_first_map_timer_set));
        cancelButton.setText(StringUtil.getString(R.string.info_first_map_timer_cancel));

        // Shows the notice only when the operator zone and the device zone have different offsets
        // right now.
        if(isInSeparateTimeZone()) {
            differentTimeZone.setText(StringUtil.getString(R.string.info_first_gantt_different_timezone));
            differentTimeZone.setVisibility(View.VISIBLE);
        }else{
            differentTimeZone.setVisibility(View.GONE);
        }

        // Runs before the change listener is attached, so checking the saved mode's radio here
        // does not trigger the leave-now branch, which would overwrite the saved time with the
        // current time.
        setTimeAndMode();

        timingButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id, including -1 when the group is cleared, maps to LEAVE_AT.
                timeSettings.setMode(getModeFromRadioId(checkedId));
                if(checkedId == R.id.leaveNow){
                    Calendar c = Calendar.getInstance();
                    // Choosing leave-now stamps the current instant into timeSettings and the
                    // labels; pickedTime is not changed here.
                    timeSettings.setDateTime(c.getTimeInMillis());
                    setDateTimeLabelsFromTime(c);
                }
            }
        });

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog on each tap, shown through the child fragment manager so that
                // getParentFragment in the dialog returns this fragment.
                dateFragment = new DatePickerFragment();
                dateFragment.show(getChildFragmentManager(),"datePicker");
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeFragment= new TimePickerFragment();
                timeFragment.show(getChildFragmentManager(),"timePicker");
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reports the settings; this handler does not call dismiss.
                if(receiver != null) {
                    receiver.dateTimeSettingsReceived(timeSettings);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(receiver != null){
                    receiver.dateTimePickerCanceled();
                }
                // Runs whether or not a receiver is set.
                dismiss();
            }
        });

    }

    /**
     * Compares offsets at the current instant rather than zone IDs, so two zones with the same
     * offset now count as the same. For example, an operator offset of 3600000 ms against a device
     * offset of 0 returns true.
     */
    private boolean isInSeparateTimeZone() {
        OperatorSettings settings = IFToolBox.getOperatorSettings(getActivity());

        // An ID that TimeZone does not recognise resolves to GMT, so the comparison is then made
        // against offset 0.
        TimeZone operatorTimeZone = TimeZone.getTimeZone(settings.getTimeZone());
        TimeZone userTimeZone = TimeZone.getDefault();

        long now = System.currentTimeMillis();

        int operatorTimeZoneOffset = operatorTimeZone.getOffset(now);
        int userTimeZoneOffset = userTimeZone.getOffset(now);

        if(operatorTimeZoneOffset != userTimeZoneOffset){
            return true;
        }

        return false;

    }

    public void dismiss() {
        // Relies on fadeIn having created fadeAnimator in onViewCreated; this reverses it to fade
        // from 1 to 0.
        fadeAnimator.setFloatValues(1.0f,0.0f);
        // Each call to dismiss adds one more listener to the same animator.
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hides the view once the fade ends, then pops the top entry of the activity's
                // fragment back stack.
                getView().setVisibility(View.INVISIBLE);
                getActivity().getFragmentManager().popBackStack();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeAnimator.start();
    }





    //////////////////DATETIME UTIL METHODS//////////////////////
    private RouteTimeSettings getRouteTimeSettingsFromArguments() {
        // With no arguments, starts in leave-now mode at the current time.
        if(getArguments() == null){
            return new RouteTimeSettings(TimeMode.LEAVE_NOW,Calendar.getInstance().getTimeInMillis());
        }else{
            RouteTimeSettings settings = getArguments().getParcelable("timeSettings");
            // Builds a new object from the parcel's mode and time, so later edits do not touch the
            // instance held in the argument bundle; a bundle without the "timeSettings" key yields
            // null.
            return settings == null ? null : new RouteTimeSettings(settings.getMode(), settings.getDateTime());
        }

    }

    private TimeMode getModeFromRadioId(int id) {
        TimeMode mode = TimeMode.LEAVE_AT;
        if(id == R.id.leaveAt){
            mode = TimeMode.LEAVE_AT;
        }else if(id == R.id.arriveBy){
            mode = TimeMode.ARRIVE_BY;
        }else if(id == R.id.leaveNow){
            mode = TimeMode.LEAVE_NOW;
        }

        return mode;
    }

    private void checkRadioForMode(TimeMode mode){
        // Checking a radio here fires the group's change listener if it is already attached.
        switch (mode){
            case LEAVE_AT: leaveAt.setChecked(true); break;
            case ARRIVE_BY: arriveBy.setChecked(true); break;
            case LEAVE_NOW: leaveNow.setChecked(true); break;
        }
    }

    private void setTimeAndMode() {
        // When the settings are null, the labels and radios keep their layout defaults.
        if(timeSettings != null) {
            pickedTime.setTimeInMillis(timeSettings.getDateTime());
            setDateTimeLabelsFromTime(pickedTime);
            checkRadioForMode(timeSettings.getMode());
        }
    }

    private void setDateTimeLabelsFromTime(Calendar c) {
        // Neither format is given a locale, so month names and the AM/PM marker follow the default
        // locale. The date reads as full month name, day and four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");
        dateFormat.setTimeZone(TimeZone.getDefault());

        // Always a 12-hour clock with AM/PM (for example "09:05 PM"), even when the time dialog
        // uses the device's 24-hour setting.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        timeFormat.setTimeZone(TimeZone.getDefault());

        String dateString = dateFormat.format(c.getTime());
        String timeString = timeFormat.format(c.getTime());

        Log.i("DateString",dateString);

        dateLabel.setText(dateString);
        timeLabel.setText(timeString);
    }

    public void setReceiver(TransitDateTimePickerReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Static, as the fragment manager requires of a fragment it shows; it writes straight into the
     * parent fragment's pickedTime and timeSettings.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        /**
         * References copied from the parent in onCreateDialog, so this dialog and the parent
         * change the same objects.
         */
        TransitDateTimePickerFragment parent;
        Calendar pickedTime;
        RouteTimeSettings timeSettings;
        RadioButton leaveAt;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            parent = (TransitDateTimePickerFragment) getParentFragment();
            pickedTime = parent.pickedTime;
            timeSettings = parent.timeSettings;
            leaveAt = parent.leaveAt;
            // Use the picked date, or the current date, as the default date in the picker
            int year;
            int month;
            int day;

            Calendar c;

            if(pickedTime!=null){
                c = pickedTime;
                year = c.get(Calendar.YEAR);
                // Calendar months are zero-based, the same as the month argument of
                // DatePickerDialog, so no adjustment is needed.
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }else {
                c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(),android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, this, year, month, day);
        }

        /**
         * Replaces only the year, month and day; the hour and minute already in pickedTime are
         * kept.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            //Default to leave-at mode
            if(timeSettings.getMode() == TimeMode.LEAVE_NOW) {
                timeSettings.setMode(TimeMode.LEAVE_AT);
                // Checking the radio also fires the parent's group listener, which sets LEAVE_AT
                // again.
                leaveAt.setChecked(true);
            }

            pickedTime.set(Calendar.YEAR,year);
            pickedTime.set(Calendar.MONTH,month);
            pickedTime.set(Calendar.DAY_OF_MONTH,day);

            //If date is less than the current date, set time to be equal the current date
            if(pickedTime.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() && timeSettings.getMode() != TimeMode.LEAVE_NOW){
                pickedTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
            }

            timeSettings.setDateTime(pickedTime.getTimeInMillis());
            parent.setDateTimeLabelsFromTime(pickedTime);
        }
    }

    /**
     * Mirror of DatePickerFragment for the hour and minute, with the same shared references to the
     * parent's state.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        TransitDateTimePickerFragment parent;
        Calendar pickedTime;
        RouteTimeSettings timeSettings;
        RadioButton leaveAt;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            parent = (TransitDateTimePickerFragment) getParentFragment();
            pickedTime = parent.pickedTime;
            timeSettings = parent.timeSettings;
            leaveAt = parent.leaveAt;
            // Use the picked time, or the current time, as the default values for the picker
            Calendar c;
            if(pickedTime!=null) {
                c = pickedTime;
            }else{
                c = Calendar.getInstance();
            }
            // HOUR_OF_DAY gives 0–23, which the dialog expects whether it shows a 24-hour or a
            // 12-hour clock.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(),android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Replaces only the hour and minute; the date, seconds and milliseconds already in
         * pickedTime are kept.
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            //Default to leave-at mode
            if(timeSettings.getMode() == TimeMode.LEAVE_NOW) {
                timeSettings.setMode(TimeMode.LEAVE_AT);
                leaveAt.setChecked(true);
            }

            pickedTime.set(Calendar.HOUR_OF_DAY,hourOfDay);
            pickedTime.set(Calendar.MINUTE,minute);

            //If time is less than the current time, set time to be equal the current time
            if(pickedTime.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() && timeSettings.getMode() != TimeMode.LEAVE_NOW){
                pickedTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
            }

            timeSettings.setDateTime(pickedTime.getTimeInMillis());
            parent.setDateTimeLabelsFromTime(pickedTime);
        }
    }


}
