/*
 * Drives a resend countdown: each tick lowers a seconds counter that starts at 60 and writes it
 * into the given text; when the timer ends, the text becomes a resend label and the card is shown
 * and enabled.
 */
package com.ixvodor;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public class ResendTimer extends CountDownTimer {

    private int remainingSeconds = 60;
    private TextView resendText;
    private CardView resendCard;

    public ResendTimer(long millisInFuture, long countDownInterval, TextView resendText, CardView resendCard) {
        super(millisInFuture, countDownInterval);
        this.resendText = resendText;
        this.resendCard = resendCard;
    }

    @Override
    public void onTick(long millis) {
        // Stops the counter at zero if more ticks arrive than it has seconds left.
        if (remainingSeconds > 0) {
            remainingSeconds--;
            resendText.setText("Renvoyer le code dans: " + remainingSeconds);
        }
    }

    @Override
    public void onFinish() {
        resendText.setText("Renvoyer");
        remainingSeconds = 0;
        resendCard.setVisibility(View.VISIBLE);
        resendCard.setEnabled(true);
    }
}
