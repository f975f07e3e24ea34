/*
 * Creates a divider ImageView whose whole look comes from the image_divideline style, applied
 * through a themed context wrapper.
 */
package com.zaltator.app.ui.TableViewCells;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.oblarel.ominihr.R;

public class DivideLineImgview {
    public static ImageView getDivideLine(Context context) {
        ImageView divideLine = new ImageView(new ContextThemeWrapper(context, R.style.image_divideline), null, 0);
        return divideLine;
    }
}
