/*
 * Stand-in for the support library's ActionMenuView, which no registry here serves:
 * it is android.widget.ActionMenuView, under the name that the app and its layout use.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the support class, it extends the platform view and listener.
 */
public class ActionMenuView extends android.widget.ActionMenuView {

    public ActionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
