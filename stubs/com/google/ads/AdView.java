// Stand-in for the ad SDK's AdView, which no registry here serves. It is a plain grey view of
// the banner's size that keeps the banner's place in the layout; it loads and shows no ads.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private final AdSize size;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        this.size = size;
        setBackgroundColor(Color.LTGRAY);
    }

    public void loadAd(AdRequest request) {
        // No ad network here: the banner stays empty.
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (size.widthDp * density), widthMeasureSpec),
                resolveSize((int) (size.heightDp * density), heightMeasureSpec));
    }
}
