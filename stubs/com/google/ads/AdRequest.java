// Stand-in for the ad SDK's AdRequest, which no registry here serves. Nothing is ever requested,
// so the test devices it is given are not kept.
package com.google.ads;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    public AdRequest() {
    }

    public void addTestDevice(String device) {
    }
}
