/*
 * Base for app pages: it holds the activity and its context and keeps the view that build()
 * returns.
 */
package com.alvolor.switchinspect.lite;

import android.content.Context;
import android.view.View;

abstract class Page {
    final MainActivity a; final Context c; View v;
    /**
     * c is set before build() runs, so build() can use it. Subclass field initializers run only
     * after this constructor returns.
     */
    Page(MainActivity a) { this.a=a; c=a; v=build(); }
    abstract View build();
    void onShow() {}
}
