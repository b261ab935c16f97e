/*
 * Draws a route timeline: one row per route, placed by its departure and arrival within the span
 * of all routes, with grid lines at fixed minute intervals. setRoutes sorts the list and runs
 * init. init filters the routes, finds the time span and scale, and stores each route's normalized
 * times. onDraw then lays out the rows and splits each into coloured step and waiting segments. It
 * records hit rectangles and scroll bounds that onTouchEvent uses to clamp dragging and to report
 * a tapped route through Callback. The same scale state is pushed to the label view on each draw.
 */
package com.branevia.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.transit.utils.TransitUtils;
import com.branevia.mobile.utils.CountryHelper;
import com.branevia.mobile.utils.ui.ScreenMetrics;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class GanttView extends View {

    /////////////////////// STATE /////////////////////////
    private int X_ALLOWED_REVERSE = 60;
    /**
     * Added to every x position of rows and grid lines, so the start of the time axis sits this
     * many canvas pixels from the left; also handed to the label view.
     */
    private int X_PADDING = 60; //in X for label text
    /**
     * With PADDING_TOP this sets the first row's top at 100 px, not scaled by density; later rows
     * step down by Y_PADDING * 1.4 * pixelDensity.
     */
    private int Y_PADDING = 50; // vertical margin making a row
    private int PADDING_TOP = 50;

    /**
     * Set in init from the screen metrics; it scales text sizes, row height, icon size and the
     * scroll bounds.
     */
    private float pixelDensity = 0f;

    /**
     * Reused for every segment label measured in drawGanttSegment.
     */
    private final Rect textBounds = new Rect();
    private final float GANTT_SEGMENT_RADIUS = 8f;
    /**
     * Spacing of grid lines in minutes, and the unit the first line is rounded to.
     */
    private int MINUTES_PER_LABEL = 15;
    /**
     * Added to the running x position after every step or wait segment.
     */
    private int GANTT_CELL_MARGIN_RIGHT = 5;
    /**
     * Row height before density scaling; a segment shows text or an icon only when it is wider
     * than GANTT_CELL_HEIGHT * pixelDensity.
     */
    private final int GANTT_CELL_HEIGHT = 30;
    private final int MINUTES_PER_SCREEN = 60;

    /**
     * Span of the routes in hours, at least 1; x positions multiply a 0..1 normalized time by
     * screenWidth * scaleFactor, so past one hour each hour takes one screenWidth.
     */
    private float scaleFactor = 1f;
    float screenWidth = 0f;
    /**
     * Earliest first departure and latest last arrival over the kept routes, in seconds, since
     * drawGrid multiplies by 1000 for milliseconds.
     */
    long minTime;
    long maxTime;
    Typeface normal;
    Typeface bold;

    /**
     * Set by setRoutes, then replaced in init by a new list holding only routes whose first leg
     * has a departure time.
     */
    List<GMRoute> routes;
    /**
     * Row rectangles of the last draw, in untranslated canvas coordinates; index i belongs to
     * routes.get(i), which is how a tap finds its route.
     */
    List<RectF> rows = new ArrayList<>();

    boolean initialRenderComplete = false;
    ScreenMetrics screen;

    // drawables
    RectF ganttBody = new RectF();
    Paint ganttPaint = new Paint();
    /**
     * Shared by row labels and segment text, so each caller sets colour, size and typeface before
     * drawing.
     */
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint segmentPaint = new Paint();
    Paint gridPaint = new Paint();

    private enum Mode {
        NONE,
        DRAG
    }
    /**
     * DRAG from a touch down until the finger lifts; a redraw happens only in DRAG once dragged is
     * set.
     */
    Mode mode;

    // gesturing
    private float translationX = 0.0f, translationY = 0.0f; // current amount to translate matrix by
    /**
     * Touch position minus the translation held at that moment, so touch minus start gives a
     * translation that continues from the old one.
     */
    private float startX = 0.0f, startY = 0.0f; // where dragging first started
    private float previousTranslateX = 0.0f; // cumulative translation on X
    private float previousTranslateY = 0.0f; // cumulative translation on Y
    /**
     * Right edge and bottom of the drawn rows, rebuilt from zero on each draw; they limit how far
     * onTouchEvent lets the content move.
     */
    private float ganttWidth, ganttHeight;

    // click target
    boolean dragged = false;
    /**
     * Receives the tapped route; when null, taps do nothing.
     */
    Callback callBack;

    /**
     * When set, it receives the time span, scale, padding, grid start and translation, and is
     * invalidated on each draw.
     */
    private GanttLabelView labelView;
    /////////////////////// SETUP /////////////////////////

    public GanttView(Context context) { super(context); }
    public GanttView(Context context, AttributeSet attrs) { super(context, attrs); }
    public GanttView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    /**
     * The cast requires the view's context to be an Activity. Order matters: filtering drops
     * routes with no first departure before the min/max search, and normalization needs minTime
     * and maxTime already set.
     */
    private void init() {
        // setup screen
        screen = ViewUtils.getScreenMetrics((Activity) getContext());
        this.pixelDensity = screen.getDensity();
        this.screenWidth = screen.getWidth() * pixelDensity;
        initialRenderComplete = false;

        // setup routes
        filterRoutes();
        // Also stores each route's duration in seconds, which the duration label reads.
        long[] times = getMinAndMaxTimes();
        minTime = times[0];
        maxTime = times[1];
        // Example: a 9000 s span is 2.5 hours, so the span is 2.5 screen widths wide; a 2400 s
        // span stays at 1 and fills one width.
        scaleFactor = getScaleFactorForTimes(minTime, maxTime);
        getNormalizedRouteTimes();

        // setup paint objects
        ganttPaint.setColor(ContextCompat.getColor(getContext(), R.color.ganttBg));
        ganttPaint.setStyle(Paint.Style.FILL);

        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.info_first_secondary_darker));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2f);

        // setup typefaces
        normal = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Keeps the sorted order; each route must hold at least one leg, since index 0 is read.
     */
    private void filterRoutes() {
        ArrayList<GMRoute> routesWithDeparture = new ArrayList<>();
        for (GMRoute r : routes) {
            if (r.getLegs()[0].getDepartureTime() != null) routesWithDeparture.add(r);
        }
        routes = new ArrayList<>(routesWithDeparture);
    }

    /**
     * Example: with minTime 0 and maxTime 5400, a departure at 1800 stores 0.333 and an arrival at
     * 5400 stores 1.
     */
    private void getNormalizedRouteTimes() {
        for (GMRoute r : routes) {
            float nD = getNormalizedValue(r.getLegs()[0].getDepartureTime().getValue(), minTime, maxTime);
            float nA = getNormalizedValue(r.getLegs()[r.getLegs().length - 1].getArrivalTime().getValue(), minTime, maxTime);
            r.setnArrivalTime(nA);
            r.setnDepartureTime(nD);
        }
    }

    private float getScaleFactorForTimes(long minTime, long maxTime) {
        float hours = ((maxTime - minTime) / 60f) / 60f;
        return (hours > 1) ? hours : 1;
    }

    private float getNormalizedValue(long val, long min, long max) {
        return (float) (val - min) / (max-min);
    }

    /**
     * x arrives multiplied by pixelDensity and is divided back, so ganttWidth becomes the largest
     * row right edge plus 200 px. y is compared as given but stored divided by pixelDensity.
     */
    private void adjustGanttScrollBounds(float x, float y) {
        // pad some space on the right
        if (x / pixelDensity + 200f > ganttWidth) {
            ganttWidth = x / pixelDensity + 200f;
        }
        if (y > ganttHeight) {
            ganttHeight = y / pixelDensity;
        }

    }

    /////////////////////// DRAWING METHODS /////////////////////////

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // routes is only set through setRoutes, which runs init first, so times and paints are
        // ready here.
        if (routes != null) {
            ganttWidth = 0f;
            ganttHeight = 0f;
            rows.clear();

            // save canvas state
            canvas.save();

            // apply translations
            canvas.translate(translationX, translationY);

            if (labelView != null) {
                labelView.setScreen(screen);
                labelView.setPixelDensity(pixelDensity);
                labelView.setScreenWidth(screenWidth);
                labelView.setMinTime(minTime);
                labelView.setMaxTime(maxTime);
                labelView.setScaleFactor(scaleFactor);
                labelView.setX_PADDING(X_PADDING);
                labelView.setMINUTES_PER_LABEL(MINUTES_PER_LABEL);
                labelView.invalidate();

                // forward the translate event along
                labelView.ganttDidTranslate(translationX, translationY);
            }

            // Drawn first so rows and segments paint over the grid lines.
            drawGrid(canvas);

            float x, width;
            // yPos is an int, so each row step is truncated, for example 50 * 1.4 * 1.5 = 105.
            int yPos = Y_PADDING + PADDING_TOP;
            int h = GANTT_CELL_HEIGHT;
            for (GMRoute r : routes) {
                // draw background rects
                width = (r.getnArrivalTime() - r.getnDepartureTime()) * screenWidth * scaleFactor;
                x = r.getnDepartureTime() * screenWidth * scaleFactor + X_PADDING;
                // Reset for every route because drawGanttSegment leaves textPaint bold, larger and
                // in the segment text colour.
                textPaint.setColor(ContextCompat.getColor(getContext(), R.color.gantt_text));
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(10f * pixelDensity);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setTypeface(normal);
                ganttBody.set(x, yPos, x+width, (int) (yPos + h * pixelDensity));
                // Copied because ganttBody is reused for the next route.
                rows.add(new RectF(ganttBody));
                canvas.drawRect(ganttBody, ganttPaint);

                // draw labels
                String leaveLabel = getLeaveLabelTextForRoute(r);
                String durationLabel = getDurationLabelTextForRoute(r);
                Rect bounds = new Rect(); // just used for getting height of label
                // Only the first character is measured; its height places the duration label below
                // the row.
                textPaint.getTextBounds(leaveLabel, 0,1, bounds);
                float height = bounds.height();

                canvas.drawText(leaveLabel, x, yPos - 14f, textPaint);
                canvas.drawText(durationLabel, x, yPos + ganttBody.height() + 14f + height, textPaint);

                // draw arrivals/departures cells
                buildGanttSegmentsForRoute(canvas, ganttBody, r);

                yPos += Y_PADDING * 1.4 * pixelDensity; // next cell
                
                // adjust scroll bounds
                adjustGanttScrollBounds((x + width) * pixelDensity, yPos);
            }

            // restore canvas state
            canvas.restore();
        }
    }

    /**
     * Lays steps left to right from the row's left edge, each sized by its share of its leg's
     * duration, and inserts a wait segment before a transit step that departs later than the
     * running clock. currentTime restarts at the route's first departure for every leg.
     */
    private void buildGanttSegmentsForRoute(Canvas c, RectF body, GMRoute r) {
        RectF segment = new RectF();
        float currX = body.left;
        for (int i = 0; i < r.getLegs().length; i++) {
            GMRoute.Leg leg = r.getLegs()[i];
            long startTime = r.getLegs()[0].getDepartureTime().getValue();
            long currentTime = startTime;
            for (int j = 0; j < leg.getSteps().length; j++) {
                GMRoute.Step step = leg.getSteps()[j];
                // drawGanttSegment sets and returns the same RectF, so one object serves every
                // segment.
                segment = drawGanttSegment(c, step.getDuration().getValue(), leg.getDuration().getValue(), step, segment, body, currX);
                currX += segment.right - segment.left + GANTT_CELL_MARGIN_RIGHT;
                currentTime += step.getDuration().getValue();

                // Example: walking ends at start + 300 and the bus departs at start + 480, so a
                // 180 s wait segment is drawn and the clock moves to start + 480; no wait is drawn
                // when the bus departs at or before the clock.
                if (j + 1 < leg.getSteps().length) {
                    if (leg.getSteps()[j+1].getTravelMode().equals("TRANSIT")) {
                        GMRoute.Step next = leg.getSteps()[j + 1];
                        long nextStart = next.getTransitDetails().getDepartureTime().getValue();
                        if (nextStart > currentTime) {
                            long gap = nextStart - currentTime;  // waiting time until the next transit departure
                            segment = drawGanttSegment(c, (int) gap, leg.getDuration().getValue(), null, segment, body, currX);
                            currX += segment.right - segment.left + GANTT_CELL_MARGIN_RIGHT;
                            currentTime += gap;
                        }
                    }
                }
            }
        }
    }

    /**
     * In a 600 px row, a 600 s step of an 1800 s leg is 200 px wide. Text is tried first; the icon
     * is used when there is no text or it does not fit.
     */
    private RectF drawGanttSegment(Canvas c, int duration, float totalTime, GMRoute.Step step, RectF segment, RectF body, float xPos) {
        float segmentWidth = (duration / totalTime) * (body.right - body.left);
        float right = xPos + segmentWidth;
        float height = GANTT_CELL_HEIGHT * pixelDensity;
        SegmentStyle style = getStyleForStep(step);

        // draw rect
        segment.set(xPos, body.top, right, body.bottom);
        segmentPaint.setColor(style.getColor());
        segmentPaint.setStyle(Paint.Style.FILL);
        c.drawRoundRect(segment, GANTT_SEGMENT_RADIUS, GANTT_SEGMENT_RADIUS, segmentPaint);

        if (segmentWidth > height) {
            boolean textDrawn = false;

            // apply text if possible
            if (style.getText() != null) {
                textPaint.setColor(ContextCompat.getColor(getContext(), R.color.gantt_segment_text));
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(12f * pixelDensity);
                textPaint.setTypeface(bold);

                // check if should be drawn or image should be used
                textPaint.getTextBounds(style.getText(), 0, style.getText().length(), textBounds);
                // Text needs its width plus one density unit of room. Centring subtracts the
                // bounds' centre because bounds are measured from the baseline origin.
                if (textBounds.width() + pixelDensity < segmentWidth) {
                    // draw text
                    c.drawText(style.getText(), segment.centerX() - textBounds.exactCenterX(), segment.centerY() - textBounds.exactCenterY(), textPaint);
                    textDrawn = true;
                }
            }

            // apply image if necessary
            if (!textDrawn && style.getImageId() != 0){
                Drawable d = ContextCompat.getDrawable(getContext(), style.getImageId());
                // Square icon at 65% of the cell height, centred in the segment. At density 2,
                // height is 60 and dw is 39, so a 100 px segment at x 200 gives dx = 50 + 200 - 19
                // = 231.
                int dw = (int) (height * 0.65);

                // draw image
                int dx = (int) (segmentWidth / 2f + xPos - dw / 2);
                int dy = (int) ((int) body.top + height / 2f - dw / 2);
                d.setBounds(dx, dy, dx+dw, dy + dw);
                d.draw(c);
            }
        }

        return segment;
    }

    /**
     * A null step is a waiting gap and gets the clock icon. TRANSIT has text and an icon only when
     * details and line exist. WALKING and DRIVING get only icons. Any other mode gets the default
     * colour with neither.
     */
    private SegmentStyle getStyleForStep(GMRoute.Step step) {
        int color = ContextCompat.getColor(getContext(), R.color.info_first_gantt_time_label_bg);
        int image = 0;
        String text = null;
        if (step != null) {
            switch (step.getTravelMode()) {
                case "TRANSIT":
                    color = ContextCompat.getColor(getContext(), R.color.ganttPrimary);
                    if (step.getTransitDetails() != null && step.getTransitDetails().getLine() != null) {
                        text = step.getTransitDetails().getLine().getShortName();
                        image = TransitUtils.getTransitImageForType(step.getTransitDetails().getLine().getVehicle().getType(), false);
                    }
                    break;
                case "WALKING":
                    color = ContextCompat.getColor(getContext(), R.color.info_first_gantt_time_label_bg); // default color
                    image = R.drawable.transit_walk;
                    break;
                case "DRIVING":
                    color = ContextCompat.getColor(getContext(), R.color.ganttPrimary);
                    image = R.drawable.transit_drive;
                    break;
            }
        } else {
            image = R.drawable.clock;
        }

        return new SegmentStyle(image, color, text);
    }

    /**
     * minTime in seconds becomes milliseconds for the calendar, is rounded to a label interval in
     * the device's default time zone, and goes back to seconds.
     */
    private void drawGrid(Canvas c) {
        long beginUnixTime = minTime;
        Calendar beginDate = new GregorianCalendar(TimeZone.getDefault());
        beginDate.setTimeInMillis(beginUnixTime * 1000);

        // get beginning interval
        Calendar closestDate = getClosestIntervalForTime(beginDate, MINUTES_PER_LABEL);
        long closestDateUnixTime = closestDate.getTimeInMillis() / 1000;
        drawGridLines(c, closestDateUnixTime);
    }

    /**
     * Rounding down can put the first line before minTime. It is skipped when left of the origin:
     * 360 s early on a 5400 s span with scaleFactor 1.5 and screenWidth 1080 gives -0.0667 * 1620
     * + 60 ≈ -48.
     */
    private void drawGridLines(Canvas c, long closestIntervalTime) {
        float normalizedIntervalTime;
        float xPos;
        long currentTime = closestIntervalTime;
        normalizedIntervalTime = getNormalizedValue(currentTime, minTime, maxTime);
        xPos = screenWidth * normalizedIntervalTime * scaleFactor + X_PADDING;

        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.info_first_gantt_cell_time_label));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(12.0f * pixelDensity);
        textPaint.setTextAlign(Paint.Align.LEFT);

        if (labelView != null) {
            labelView.setClosestIntervalTime(closestIntervalTime);
        }
        if (xPos > 0) c.drawLine(xPos, 0, xPos, screen.getScreenHeight() * pixelDensity, gridPaint);

        // draw grid buckets in seconds inc = 60 sec * MINUTES_PER_LABEL
        long inc = MINUTES_PER_LABEL * 60;
        // With 15 minutes the step is 900 s. The loop steps before drawing, so the last line is
        // the first at or past maxTime.
        while (currentTime < maxTime) {
            currentTime += inc;

            // draw grid bar
            normalizedIntervalTime = getNormalizedValue(currentTime, minTime, maxTime);
            xPos = screenWidth * normalizedIntervalTime * scaleFactor + X_PADDING;
            c.drawLine(xPos, 0, xPos, screen.getScreenHeight() * pixelDensity, gridPaint);
        }
    }

    /**
     * Rounds the minute field to the nearest multiple of interval and changes the passed Calendar.
     * pivot is 15 / 2 = 7 in integer division, so minute 6 rounds down to :00 and minute 7 up by 8
     * to :15. Minute 52 reaches the next hour's :00 through Calendar.add.
     */
    private Calendar getClosestIntervalForTime(Calendar c, int interval) {
        float mod = c.get(Calendar.MINUTE) % interval; // beginning minutes diff from interval
        float pivot = interval / 2;
        if (mod != 0) {
            if (mod < pivot) { // if mod is less than 1/2, floor
                c.add(Calendar.MINUTE, (int) -mod);
            } else { // if mod is higher than 1/2, ceil
                c.add(Calendar.MINUTE, (int) (interval - mod));
            }
        }

        return c;
    }

    /////////////////////// EVENT HANDLING /////////////////////////

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX() - previousTranslateX;
                startY = event.getY() - previousTranslateY;
                mode = Mode.DRAG;

                break;

            // When one of several fingers lifts, the current offset becomes the base for further
            // moves.
            case MotionEvent.ACTION_POINTER_UP:
                mode = Mode.DRAG;
                previousTranslateX = translationX;
                previousTranslateY = translationY;
                break;

            case MotionEvent.ACTION_UP:
                // A touch that never passed 20 px is a tap. Its point is moved into content
                // coordinates by subtracting the translation, and the matching row index picks the
                // route. Returning early skips the reset below.
                if (!dragged) {
                    for (int i = 0; i < rows.size(); i++) {
                        RectF row = rows.get(i);
                        if (row.contains((int) event.getX() - translationX, (int) event.getY() - translationY)) {
                            GMRoute route = routes.get(i);
                            if (callBack != null) {
                                callBack.onRouteSelected(route);
                            }
                            return false;
                        }
                    }
                }

                dragged = false;
                mode = Mode.NONE;
                previousTranslateX = translationX;
                previousTranslateY = translationY;
                break;

            case MotionEvent.ACTION_MOVE:
                float nextTranslationX = event.getX() - startX;
                float nextTranslationY = event.getY() - startY;

                // constrain movement
                if (nextTranslationX > X_ALLOWED_REVERSE || ganttWidth < screen.getWidth() * pixelDensity) {
                    nextTranslationX = X_ALLOWED_REVERSE;
                }
                if (nextTranslationX < -ganttWidth) {
                    nextTranslationX = -ganttWidth;
                }
                if (nextTranslationY > 0) {
                    nextTranslationY = 0;
                } if (nextTranslationY < -ganttHeight) {
                    nextTranslationY = -ganttHeight;
                }

                translationX = nextTranslationX;
                translationY = nextTranslationY;

                // if moved more than 20px, consider it dragged
                if (Math.sqrt(Math.pow(event.getX() - (startX + previousTranslateX), 2)
                        + Math.pow(event.getY() - (startY + previousTranslateY), 2)) > 20f) {
                    dragged = true;
                }

                break;
        }

        // Moves under the threshold change the translation without a redraw.
        if (mode == Mode.DRAG && dragged) invalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }



    /////////////////////// HELPERS /////////////////////////

    public void setRoutes(List<GMRoute> routes) {
        // The list must not be null. The sort comes before init, whose filter keeps order, so rows
        // appear by departure.
        this.routes = routes;
        // Sorts the caller's list in place by first departure. Routes without a departure come
        // last.
        Collections.sort(this.routes, new Comparator<GMRoute>() {
            @Override
            public int compare(GMRoute lhs, GMRoute rhs) {
                int order = 0;
                if (lhs.getLegs()[0].getDepartureTime() != null && rhs.getLegs()[0].getDepartureTime() != null) {
                    long dT1 = lhs.getLegs()[0].getDepartureTime().getValue();
                    long dT2 = rhs.getLegs()[0].getDepartureTime().getValue();
                    order = (dT1 < dT2) ? -1 : ((dT1 > dT2) ? 1 : 0);
                } else {
                    // A missing departure scores 1, so that route sorts after; two missing compare
                    // equal.
                    order = (lhs.getLegs()[0].getDepartureTime() == null ? 1 : 0) - (rhs.getLegs()[0].getDepartureTime() == null ? 1 : 0);
                }
                return order;
            }
        });
        init();
        invalidate();
    }

    private long[] getMinAndMaxTimes() {
        long min = Long.MAX_VALUE;
        long max = 0l;
        long start, end;
        for (GMRoute r : routes) {
            if (r.getLegs()[0].getDepartureTime() != null) {
                // start time of first leg
                start = r.getLegs()[0].getDepartureTime().getValue();
                // end time of last leg
                end = r.getLegs()[r.getLegs().length - 1].getArrivalTime().getValue();

                // set duration for route
                r.setDuration(end - start);

                if (end > max) {
                    max = end;
                }

                if (start < min) {
                    min = start;
                }
            }
        }

        return new long[]{ min, max };
    }

    /**
     * Whole minutes are truncated, so a departure up to 119 s away, or already past, reads as
     * leave now. Later ones use the localized leave text with a relative span at minute
     * resolution.
     */
    private String getLeaveLabelTextForRoute(GMRoute r) {
        long leaveTime = r.getLegs()[0].getDepartureTime().getValue();
        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        long gapTime = leaveTime - currentTime;  // calculate leave now duration
        int minutes = (int) (gapTime) / 60;
        CharSequence futureTime = DateUtils.getRelativeTimeSpanString(r.getLegs()[0].getDepartureTime().getValue() * 1000,
                Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE);
        String label;
        if (minutes <= 1) {
            label = StringUtil.getString(R.string.info_first_gantt_leave_now);
        } else {
            label = String.format(CountryHelper.getLocale(getContext()), StringUtil.getString(R.string.info_first_gantt_leave), futureTime);
        }

        return label;
    }

    /**
     * Integer division of the stored seconds: 2700 s gives 45 mins.
     */
    private String getDurationLabelTextForRoute(GMRoute r) {
        return Long.toString(r.getDuration() / 60) + " mins";
    }

    public void setCallBack(Callback callBack) {
        this.callBack = callBack;
    }

    public GanttLabelView getLabelView() {
        return labelView;
    }

    public void setLabelView(GanttLabelView labelView) {
        this.labelView = labelView;
    }

    /////////////////////// INTERFACE /////////////////////////

    public interface Callback {
        void onRouteSelected(GMRoute r);
    }

    /////////////////////// STATIC COMPONENTS /////////////////////////
    static class SegmentStyle {
        int imageId;
        public int color;
        public String text;

        SegmentStyle(int imageId, int color, String text) {
            this.imageId = imageId;
            this.color = color;
            this.text = text;
        }

        int getImageId() {
            return imageId;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
