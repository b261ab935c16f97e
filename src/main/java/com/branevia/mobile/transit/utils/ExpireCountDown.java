/*
 * Counts down one ticket's remaining time in one-second steps and reports it to a Handler as
 * Bundles keyed by the class constants. The timer starts in the constructor, but tick messages go
 * out only between startUpdate and pauseUpdate. The final message is always sent, and only it
 * carries the expired flag, with zero time left.
 */
package com.branevia.mobile.transit.utils;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

public class ExpireCountDown extends CountDownTimer {

    public static final long COUNTDOWN_INTERVAL = 1000;
    public static final String COUNTDOWN_TICKET_NO = "ticketNo";
    public static final String COUNTDOWN_MILLI_LEFT = "timeLeft";
    public static final String COUNTDOWN_EXPIRED = "timeExpired";

    private Handler handler;
    private int ticketNo;
    private boolean update;
    private boolean expired;

    public ExpireCountDown(Handler handler, int ticketNo, long millisInFuture) {
        super(millisInFuture, COUNTDOWN_INTERVAL);

        this.handler = handler;
        this.ticketNo = ticketNo;

        update = false;
        expired = false;

        // Starting here makes the countdown run from construction. update is already false, so
        // ticks stay silent until startUpdate.
        start();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if(update) {
            Bundle data = new Bundle();
            data.putInt(COUNTDOWN_TICKET_NO, ticketNo);
            data.putLong(COUNTDOWN_MILLI_LEFT, millisUntilFinished);

            Message msg = new Message();
            msg.setData(data);

            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFinish() {
        Bundle data = new Bundle();
        data.putInt(COUNTDOWN_TICKET_NO, ticketNo);
        data.putLong(COUNTDOWN_MILLI_LEFT, 0);
        data.putBoolean(COUNTDOWN_EXPIRED, true);

        Message msg = new Message();
        msg.setData(data);

        handler.sendMessage(msg);

        // Set after the final message is sent, so hasExpired turns true only once onFinish has
        // run.
        expired = true;
    }

    public void startUpdate() {
        update = true;
    }

    public void pauseUpdate() {
        update = false;
    }

    public boolean hasExpired() {
        return expired;
    }
}
