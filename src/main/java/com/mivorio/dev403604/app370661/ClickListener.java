/*
 * Callback contract with a bare selection hook and one that receives the activity and the view.
 */
package com.mivorio.dev403604.app370661;

import android.app.Activity;
import android.view.View;

public interface ClickListener {
    void onSelected();

    void onViewSelected(Activity activity, View view);
}
