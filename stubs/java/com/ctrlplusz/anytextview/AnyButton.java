/*
 * Stand-in for the AnyTextView library's AnyButton, which no registry serves: a plain Button with the
 * constructors that layout inflation calls. The library's custom typeface attribute is not used here.
 */
package com.ctrlplusz.anytextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AnyButton extends Button {
    public AnyButton(Context context) {
        super(context);
    }

    public AnyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
