package com.branevia.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.interfaces.GanttTranslationHandler;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.ui.ScreenMetrics;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The GanttLabelView displays a series of time labels,
 * listed in the Gantt chart header.
 */
public class GanttLabelView extends View implements GanttTranslationHandler {

    private ScreenMetrics screen;

    private TimeZone timeZone;
    private OperatorSettings operatorSettings;

    // Variables for drawing text
    private Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    // Compensation variables
    private float X_PADDING;
    private float pixelDensity;
    private float screenWidth;
    private long minTime;
    private long maxTime;
    private long closestIntervalTime;
    private int MINUTES_PER_LABEL;
    private float scaleFactor;


    // Translation
    float translationX = 0f;
    float translationY = 0f;

    public GanttLabelView(Context context) {
        super(context);
        init();
    }

    public GanttLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GanttLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Skipped in the layout editor, where operator settings and an Activity context are not
        // available.
        if (!isInEditMode()) {
            operatorSettings = IFToolBox.getOperatorSettings(getContext());
            // Labels use the operator's time zone, not the device's.
            timeZone = TimeZone.getTimeZone(operatorSettings.getTimeZone());

            // Requires the view's context to be an Activity, or this cast fails.
            screen = ViewUtils.getScreenMetrics( (Activity) getContext() );
            pixelDensity = screen.getDensity();
            // Width is the screen metric multiplied by density.
            screenWidth = screen.getWidth() * pixelDensity;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // save/restore keeps the horizontal scroll offset from leaking into later drawing.
        canvas.save();
        canvas.translate(translationX, translationY);

        this.drawLabels(canvas, closestIntervalTime);

        canvas.restore();
    }

    @Override
    public void ganttDidTranslate(float translationX, float translationY) {
        this.translationX = translationX;
    }


    /**
     * Draws the time labels, starting at the given interval time (in seconds) up to maxTime.
     */
    public void drawLabels(Canvas c, long closestIntervalTime) {
        float normalizedStartTime = getNormalizedValue(closestIntervalTime, minTime, maxTime);
        // Example: minTime 1000, maxTime 4600, time 2800 normalizes to 0.5. With screenWidth 1080,
        // scaleFactor 2 and X_PADDING 16, that gives 1096.
        float leftVal = ((screenWidth * normalizedStartTime) * (scaleFactor)) + X_PADDING;

        if (textPaint != null) {
            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.gantt_header_text));
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(12 * pixelDensity);
            textPaint.setTextAlign(Paint.Align.LEFT);

            String label = "";
            float xOffset = 0;
            // The 10 is raw pixels and is not scaled by density, unlike the text size.
            int y = (getMeasuredHeight() / 2) + 10;

            // draw the first label only if it lies right of the origin
            label = getTimeLabel(closestIntervalTime);
            float labelWidth = textPaint.measureText(label);
            // leftVal is the label's centre, so it is drawn only when that centre is right of the
            // origin.
            if(leftVal > 0) {
                // start of 1st block
                float labelOffsetX = leftVal - (labelWidth/2);
                c.drawText(getTimeLabel(closestIntervalTime), labelOffsetX, y, textPaint);
            }

            // time step between labels, in seconds
            long offset = MINUTES_PER_LABEL * 60;

            // calculate and draw the following labels
            long labelTime = closestIntervalTime;
            while (labelTime < maxTime) {
                // The step is added before drawing, so the first label is never drawn twice.
                labelTime += offset;

                // getting the label
                label = getTimeLabel(labelTime);

                // measure the text
                labelWidth = textPaint.measureText(label);

                // calculating x compensation for the label
                normalizedStartTime = getNormalizedValue(labelTime, minTime, maxTime);

                // x coordinate
                float x = ((screenWidth * normalizedStartTime) * (scaleFactor)) + X_PADDING;
                // offset for x
                xOffset = (labelWidth/2);

                // final x value to render the label
                x = x - xOffset;

                /*
                    * Drawing text
                    *
                    * text = label	( String to draw )
                	* x = x coordinate where the text is to be drawn.
                	* y = y coordinate where the text is to be drawn.
                	* paint = paint to apply to the text.
                    */
                c.drawText(label, x, y, textPaint);
            }
        }
    }

    /**
     * Takes seconds and multiplies by 1000 for milliseconds. Locale.US with "hh:mm a" gives
     * 12-hour labels such as "02:30 PM".
     */
    private String getTimeLabel(long time) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(time * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        sdf.setTimeZone(timeZone);
        return sdf.format(c.getTime());
    }


    /**
     * Returns where in the normalized range of the graph, a value lies where min = 0.0, and max = 1.0
     *
     * @param val The value you seek
     * @param min The floor of this value
     * @param max The ceiling of this value
     * @return    The value's position in terms of the normalized graph
     */
    private float getNormalizedValue(long val, long min, long max){
        // Gives 0 at min and 1 at max. Values outside the range fall below 0 or above 1.
        return (float)(val - min) / (max - min);
    }
// ========================== Getters/Setters ======================================================
    public ScreenMetrics getScreen() {
        return screen;
    }

    public void setScreen(ScreenMetrics screen) {
        this.screen = screen;
    }

    public void setPixelDensity(float pixelDensity) {
        this.pixelDensity = pixelDensity;
    }

    public void setScreenWidth(float screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setX_PADDING(float x_PADDING) {
        X_PADDING = x_PADDING;
    }

    public void setMINUTES_PER_LABEL(int mINUTES_PER_LABEL) {
        MINUTES_PER_LABEL = mINUTES_PER_LABEL;
    }

    public void setClosestIntervalTime(long closestIntervalTime) {
        this.closestIntervalTime = closestIntervalTime;
    }
}
