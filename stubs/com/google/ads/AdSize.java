// Stand-in for the ad SDK's AdSize, which no registry here serves. It only carries the banner
// size (in dp) that CalsaNo asks for; no ads are served.
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
