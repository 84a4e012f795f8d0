/*
 * Plain holder of one image view and two text views as public fields, with no behaviour.
 */
package com.galrator.cloudeftpossdk;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public ImageView Icon;
    public TextView Title;
    public TextView Value;
}
