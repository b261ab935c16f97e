/*
 * A button layout holding a label and a spinner icon, with two states. startSpinner shows the
 * rotating icon, the spin text and the spin background. stopSpinning returns to the base text and
 * background and makes the button clickable again. Both texts can be given as XML attributes or
 * set in code.
 */
package com.branevia.mobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;

public class SpinnerButton extends RelativeLayout {

    /**
     * The label shown when idle; it is restored by stopSpinning.
     */
    String baseText;
    /**
     * The label shown while spinning; it is only displayed by startSpinner.
     */
    String spinText;

    TextView textView;
    ImageView spinner;

    Animation spinAnimation;

    /**
     * These field initializers run after super() and before init. When XML attributes are present,
     * spinDrawable is then replaced by the spinBgDrawable attribute.
     */
    Drawable baseDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.info_first_primary_button_normal, null);
    Drawable spinDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.info_first_primary_button_pressed, null);

    public SpinnerButton(Context context) {
        super(context);
        init(null);
    }

    public SpinnerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SpinnerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SpinnerButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.info_first_spinner_button, this);

        textView = (TextView) findViewById(R.id.button_text);
        // The layout's own text is the default label, and it is replaced when XML attributes are
        // given.
        baseText = textView.getText().toString();
        spinner = (ImageView) findViewById(R.id.spinner_icon);
        spinAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.spinner);

        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.SpinnerButton);
            try {
                spinText = attributes.getString(R.styleable.SpinnerButton_spinText);
                // When attrs exist, getString returns null for a missing attribute, and that null
                // is still set as the label.
                baseText = attributes.getString(R.styleable.SpinnerButton_baseText);
                spinDrawable = attributes.getDrawable(R.styleable.SpinnerButton_spinBgDrawable);
                textView.setText(baseText);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // recycle is in finally, so the TypedArray is returned even if reading an
                // attribute throws.
                attributes.recycle();
            }
        }
    }

    public void startSpinner(boolean clickable) {
        spinner.startAnimation(spinAnimation);
        spinner.setVisibility(VISIBLE);

        textView.setText(spinText);
        IFToolBox.setBackground(findViewById(R.id.root), spinDrawable);

        // Passing true leaves clickability as it was, without forcing it on; only false changes
        // it.
        if (!clickable) setClickable(clickable);
    }

    public void stopSpinning() {
        spinner.clearAnimation();
        spinner.setVisibility(GONE);

        textView.setText(baseText);
        IFToolBox.setBackground(findViewById(R.id.root), baseDrawable);

        // The button always ends up clickable, whatever startSpinner was given.
        if (!isClickable()) setClickable(true);
    }

    /**
     * Only visibility changes; the animation and label are left as they are.
     */
    public void hideSpinner() {
        spinner.setVisibility(GONE);
    }

    public void showSpinner() {
        spinner.setVisibility(VISIBLE);
    }

    public String getBaseText() {
        return baseText;
    }

    public void setBaseText(String baseText) {
        this.baseText = baseText;
        // The label updates immediately, even while spinning, so a spinning button would then show
        // the base text.
        textView.setText(baseText);
    }

    public String getSpinText() {
        return spinText;
    }

    public void setSpinText(String spinText) {
        // This is only stored, and it appears on the next startSpinner call.
        this.spinText = spinText;
    }

}
