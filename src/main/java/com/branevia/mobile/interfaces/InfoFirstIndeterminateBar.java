/*
 * Draws a horizontal bar that grows outward from the view's centre onto an offscreen bitmap, then
 * runs a second pass that grows the same way with another paint. By default that second paint is
 * transparent, so the second pass erases the bar. The first animator waits 100 ms and fills for
 * 750 ms. Its end starts the second animator, which runs for 500 ms, and that one's end either
 * restarts the first or hides the view, depending on isRunning. isCleaning tells refresh which
 * paint to use. Nothing is drawn until onSizeChanged has created the bitmap.
 */
package com.branevia.mobile.interfaces;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;

/**
 * An indeterminate progress bar for use when progress cannot be indicated with a percentage value.
 * The progress bar is made up of two animators - a primary one for indicating progress and a secondary one
 * for resetting the progress bar after the completion of the primary one.
 */

public class InfoFirstIndeterminateBar extends View {
/**
 * Canvas over mask; refresh draws into it and onDraw copies mask to the screen, so drawing builds
 * up across frames because the mask is never cleared between them.
 */
private Canvas overlay;
private Bitmap mask;
private Paint ditherPaint;

private Paint primaryPaint;
private Paint secondaryPaint;
private int primaryColor;
private int secondaryColor;
private ValueAnimator animatorPrimary;
private ValueAnimator animatorSecondary;

/**
 * isRunning decides whether another fill pass follows a clearing pass; isCleaning is true from the
 * start of the secondary pass until the next primary pass starts.
 */
private boolean isRunning;
private boolean isCleaning;

private int width;
private int height;
/**
 * Centre x from integer division, e.g. width 301 gives 150.
 */
private int halfWidth;

public InfoFirstIndeterminateBar(Context context){
    super(context);
    initialize();
}

public InfoFirstIndeterminateBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
}

public InfoFirstIndeterminateBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
}

/**
 * Runs from every constructor, so the paints and animators exist before start or either colour
 * setter is called.
 */
private void initialize() {
    isRunning = false;
    isCleaning = false;

    //initialise paint
    ditherPaint = new Paint(Paint.DITHER_FLAG);

    //initialise animations
    primaryColor = IFToolBox.getColor(getContext(), R.color.info_first_primary);
    // Transparent has zero alpha, so setPaintColor gives the secondary paint CLEAR mode and the
    // clearing pass erases the bar.
    secondaryColor = Color.TRANSPARENT;
    initializePrimaryAnimation();
    initializeSecondaryAnimation();
}

private void initializePrimaryAnimation() {
    //create primary animation value rig
    primaryPaint = new Paint();
    setPaintColor(primaryPaint, primaryColor);

    animatorPrimary = ValueAnimator.ofFloat(0, 1);
    animatorPrimary.setStartDelay(100);
    animatorPrimary.setDuration(750);
    animatorPrimary.setInterpolator(new AccelerateDecelerateInterpolator());
    animatorPrimary.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            // Example: width 400 and value 0.5 call refresh(200), which draws x 100 to 300 around
            // halfWidth 200.
            refresh((int) (width * value));
        }
    });
    animatorPrimary.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            isCleaning = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Chains the clearing pass after every fill pass; Android also calls onAnimationEnd
            // after a cancel.
            animatorSecondary.start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isRunning = false;
        }
    });
}

private void initializeSecondaryAnimation() {
    //create secondary animation value rig
    secondaryPaint = new Paint();
    setPaintColor(secondaryPaint, secondaryColor);

    animatorSecondary = ValueAnimator.ofFloat(0, 1);
    animatorSecondary.setDuration(500);
    animatorSecondary.setInterpolator(new AccelerateDecelerateInterpolator());
    animatorSecondary.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            refresh((int) (width * value));
        }
    });
    animatorSecondary.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            isCleaning = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // dismiss only clears isRunning, so it takes effect here, after the current clearing
            // pass has finished.
            if (isRunning) {
                //restart animation
                animatorPrimary.start();
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isRunning = false;
        }
    });
}

/**
 * The rectangles widen as the animation advances, so each one covers the previous one; before the
 * first size change overlay is null and nothing is drawn.
 */
private void refresh(int targetWidth) {
    if (overlay != null) {
        // Halve the span so it splits evenly around the centre, e.g. 200 becomes 100 on each side
        // of halfWidth.
        targetWidth >>= 1;
        overlay.drawRect(halfWidth - targetWidth, 0, halfWidth + targetWidth, height, (isCleaning) ? secondaryPaint : primaryPaint);
        invalidate();
    }
}

private void setPaintColor(Paint paint, int color) {
    // Any alpha above 0 paints. Alpha 0 switches to CLEAR, so drawing erases pixels rather than
    // painting them.
    if ((0xFF000000 & color) != 0) {
        paint.setXfermode(null);
    } else {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }
    // The colour is set in both cases, but under CLEAR the source colour has no effect on the
    // result.
    paint.setColor(color);
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
}

@Override
protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    width = w;
    height = h;
    halfWidth = width / 2;

    // A new bitmap on each size change drops whatever was drawn at the old size.
    mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    overlay = new Canvas(mask);
}

@Override
protected void onDraw(Canvas canvas) {
    // mask stays null until the view has been given a size.
    if (mask != null) {
        canvas.drawBitmap(mask, 0, 0, ditherPaint);
    }
}

/**
 * Leaves both animators running; the view hides itself when the clearing pass ends.
 */
public void dismiss() {
    isRunning = false;
}

public void start() {
    isRunning = true;
    setVisibility(View.VISIBLE);
    // When a cycle is already under way it is not restarted, and setting isRunning is enough to
    // keep it looping.
    if (!animatorPrimary.isRunning() && !animatorSecondary.isRunning()) animatorPrimary.start();
}

/**
 * Takes effect on the next refresh; pixels already in the mask keep their old colour.
 */
public void setPrimaryColor(int color) {
    primaryColor = color;
    setPaintColor(primaryPaint, primaryColor);
}

/**
 * A colour with zero alpha makes the clearing pass erase again, and any other colour paints over
 * the bar.
 */
public void setSecondaryColor(int color) {
    secondaryColor = color;
    setPaintColor(secondaryPaint, secondaryColor);
}

}
