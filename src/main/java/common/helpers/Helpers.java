package common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's shared helpers, in three groups: messages (dialogs and snackbars), tools (navigation and
 * prices) and dates (the formats the screens store and show).
 */
public final class Helpers {

    public static final Messages messages = new Messages();
    public static final Tools tools = new Tools();
    public static final Dates dates = new Dates();

    private Helpers() {
    }

    public static final class Messages {

        /** The activity's content view, the parent for its snackbars. */
        public View getRootView(Activity activity) {
            return activity.findViewById(android.R.id.content);
        }

        /** A spinner beside the text; the caller shows and dismisses it. */
        public AlertDialog createProgressDialog(Context context, String message) {
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(context));
            TextView text = new TextView(context);
            text.setText(message);
            text.setPadding(padding, 0, 0, 0);
            layout.addView(text);
            return new AlertDialog.Builder(context).setView(layout).setCancelable(false).create();
        }

        public void showMessage(Context context, View view, String message) {
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
        }

        public void showMessageAt(Context context, View view, String message) {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        }
    }

    public static final class Tools {

        public void openActivity(Context context, Class<?> activity) {
            context.startActivity(new Intent(context, activity));
        }

        /** Grouped digits and the currency, as the cart shows its prices. */
        public String formatPrice(long price) {
            return String.format("%s Fcfa", String.format(Locale.getDefault(), "%, d", price));
        }
    }

    public static final class Dates {

        private static final String STORED_DATE = "yyyy-M-d";

        /** A stored "yyyy-M-d" date as a French day and month; any other text comes back as it is. */
        public String formatDate(String date) {
            try {
                Date parsed = new SimpleDateFormat(STORED_DATE, Locale.FRENCH).parse(date);
                return new SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRENCH).format(parsed);
            } catch (ParseException | NullPointerException e) {
                return date;
            }
        }

        public String getDate() {
            return new SimpleDateFormat(STORED_DATE, Locale.FRENCH).format(new Date());
        }

        /** Now as the time pickers store it, e.g. "9h5min". */
        public String getTime() {
            return new SimpleDateFormat("H'h'm'min'", Locale.FRENCH).format(new Date());
        }
    }
}
