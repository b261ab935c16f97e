/*
 * ProgressDialog that shows a message and three white balls bouncing on a transparent window,
 * using a custom layout. Each show builds two 250 ms animator sets. In each set every ball moves
 * away from rest and back, and ball 2 moves opposite to balls 1 and 3. The end of one set starts
 * the other for as long as isRunning holds, and dismiss clears that flag and cancels both sets. A
 * message set before onCreate is stored and applied once the TextView exists.
 */
package com.branevia.mobile.interfaces;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.transit.utils.BackgroundShape;

//Progress dialogue with three bouncing balls to indicate some sort of wait to the user

public class InfoFirstProgressDialogue extends ProgressDialog {
    /**
     * Holds the text until onCreate finds messageHolder.
     */
    private String message;
    private TextView messageHolder;

    private View ball_1;
    private View ball_2;
    private View ball_3;
    /**
     * Rebuilt on every show by startBouncing.
     */
    private AnimatorSet animSetRise;
    private AnimatorSet animSetFall;

    private int deltaY;
    /**
     * Loop flag read in both end callbacks.
     */
    private boolean isRunning;

    public InfoFirstProgressDialogue(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set a transparent background for the window
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Must come before the findViewById calls in initialise_balls and below.
        setContentView(R.layout.info_first_progress_dialogue);

        initialise_balls();

        messageHolder = (TextView) findViewById(R.id.loaderMessage);
        setMessage(message);
    }

    private void initialise_balls() {
        // One shape instance is shared as the background of all three balls.
        final BackgroundShape whiteCircle = new BackgroundShape(Color.WHITE, Color.WHITE);

        ball_1 = findViewById(R.id.ball1);
        IFToolBox.setBackground(ball_1, whiteCircle);

        ball_2 = findViewById(R.id.ball2);
        IFToolBox.setBackground(ball_2, whiteCircle);

        ball_3 = findViewById(R.id.ball3);
        IFToolBox.setBackground(ball_3, whiteCircle);
    }

    private void startBouncing() {
        // Must be set before the getBouncer calls below, which read it.
        deltaY = IFToolBox.getPX(getContext(), 12f);

        //initialise individual bouncer's animations
        animSetRise = new AnimatorSet();
        animSetFall = new AnimatorSet();

        // Directions are +, -, + here and -, +, - in the fall set, so ball 2 always moves against
        // its neighbours.
        animSetRise.playTogether(getBouncer(ball_1, 1), getBouncer(ball_2, -1), getBouncer(ball_3, 1));
        animSetFall.playTogether(getBouncer(ball_1, -1), getBouncer(ball_2, 1), getBouncer(ball_3, -1));

        // AnimatorSet.setDuration overrides each child, so every ball spends 250 ms going out and
        // 250 ms coming back.
        animSetRise.setDuration(250);
        animSetFall.setDuration(250);

        //listen and repeat
        animSetRise.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs after a cancel, but dismiss has cleared isRunning by then, so the loop
                // stops.
                if (isRunning) animSetFall.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isRunning = false;
            }
        });

        animSetFall.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isRunning) animSetRise.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isRunning = false;
            }
        });

        animSetRise.start();
    }

    private ObjectAnimator getBouncer(View v, int direction) {
        // Example: deltaY 30 and direction -1 animate 0 to -30, then reverse back to 0, so every
        // set ends at rest.
        ObjectAnimator bouncer = ObjectAnimator.ofFloat(v, "translationY", 0, deltaY * direction);
        bouncer.setRepeatCount(1);
        bouncer.setRepeatMode(ValueAnimator.REVERSE);

        return bouncer;
    }

    @Override
    public void setMessage(CharSequence message) {
        if (messageHolder != null) messageHolder.setText(message);
        // A null message throws NullPointerException here.
        this.message = message.toString();
    }

    @Override
    public void show() {
        super.show();
        // Dialog.show runs onCreate on the first show, so the balls are found before bouncing
        // starts.
        startBouncing();
    }

    @Override
    public void dismiss() {
        // Cleared before cancelling so the end callbacks fired by cancel do not start the other
        // set.
        isRunning = false;

        // Before any show the sets are null, and the resulting exception is swallowed here.
        try {
            animSetRise.cancel();
            animSetFall.cancel();
        } catch (Exception e) {

        }

        super.dismiss();
    }
}
