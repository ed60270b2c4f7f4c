/*
 * Callback for a view reporting an action code and a boolean value.
 */
package com.ixvodor;

import android.view.View;

public interface OnViewActionListener {
    void onViewAction(View view, int action, boolean value);

}
