/*
 * A text field that shows a clear icon at its right end while it holds text, plus an optional left
 * drawable with its own tap action. The listeners set up in init all switch the compound drawables
 * through showClearButton and hideClearButton, so the right slot is filled only while the button
 * is shown. The icon appears when the text becomes non-empty or the field gains focus with text,
 * and it is hidden when the text empties, focus is lost or the icon is tapped.
 */
package com.branevia.mobile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.branevia.mobile.R;

import java.util.concurrent.Callable;

@SuppressLint({"ClickableViewAccessibility", "NewApi"})
public class ClearableEditText extends EditText{

    boolean justCleared = false;
    private OnClearListener defaultClearListener = new OnClearListener() {
        @Override
        public void onClear() {
            // setText("") fires afterTextChanged with empty text, which also hides the clear
            // button.
            ClearableEditText.this.setText("");
        }
    };
    /**
     * Listener invoked when the clear button is tapped
     */
    private OnClearListener onClearListener = defaultClearListener;
    // Runs on any finger release outside both drawable zones; null means nothing extra runs.
    private Callable<Void> focusTouchAction = null;

    // This field initializer runs after the EditText constructor and before init, so the icon is
    // loaded by the time hideClearButton first runs.
    private Drawable leftDrawable = null,
                     imgClearButton = ResourcesCompat.getDrawable(getResources(),R.drawable.ic_clear_input, null);

    private Callable<Void> leftTouchAction = null;
    
    Context context;

    public ClearableEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }


    void init() {

        // The field starts with an empty right slot, and the touch handler reads slot 2 to decide
        // whether the clear zone is active.
        hideClearButton();

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final ClearableEditText et = ClearableEditText.this;
                // The left zone is measured from x = 0 and uses the right padding: a 48px drawable
                // with 16px padding catches releases at x < 64.
                if (leftTouchAction != null && leftDrawable != null && event.getAction() == MotionEvent.ACTION_UP &&
                                    event.getX() < leftDrawable.getIntrinsicWidth() + et.getPaddingRight()) {
                    try {
                        leftTouchAction.call();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else if (et.getCompoundDrawables()[2] != null
                        && event.getAction() == MotionEvent.ACTION_UP && event.getX() > et.getWidth() - et.getPaddingRight() - imgClearButton.getIntrinsicWidth()) {
                    // The clear zone is the icon-wide strip inside the right padding: a width of
                    // 400, padding of 16 and a 48px icon catch releases at x > 336.
                    onClearListener.onClear();
                    justCleared = true;
                    // This hides the icon even when a custom listener leaves the text in place.
                    hideClearButton();
                }
                else
                {
                    if (focusTouchAction != null && event.getAction() == MotionEvent.ACTION_UP) {
                        try {
                            focusTouchAction.call();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Returning false lets EditText place the cursor and open the keyboard, while
                    // drawable taps return true and consume the event.
                    return false;
                }
                return true;
            }
        });

        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0)
                    showClearButton();
                else
                    hideClearButton();
            }
        });

        this.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ClearableEditText et = ClearableEditText.this;
                if (hasFocus) {
                    if (et.getText().length() > 0)
                        showClearButton();
                    else
                        hideClearButton();
                } else {
                    // On focus loss the keyboard is closed through the Context kept from the
                    // constructor.
                    InputMethodManager imm = (InputMethodManager) et.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    hideClearButton();
                }
            }
        });
    }


    public void hideClearButton() {
        // Unlike showClearButton, this keeps the left drawable's current bounds rather than
        // resetting them to its intrinsic size.
        this.setCompoundDrawables(leftDrawable, null, null, null);
    }

    public void showClearButton() {
        this.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, imgClearButton, null);
    }

    public interface OnClearListener {
        void onClear();
    }
}
