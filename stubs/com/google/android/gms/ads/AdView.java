// Stand-in for the ads library's banner view: an empty view that loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private a_2 adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(AdRequest request) {
    }

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void setAdListener(a_2 listener) {
        // The public AdView calls its listener on ad events such as a failed load, while this stub
        // only stores the listener and never calls it.
        this.adListener = listener;
    }
}
