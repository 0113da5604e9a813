/*
 * Holds a frame's active layer, visibility string and draw order, read from a Bundle and written
 * back with the same three keys.
 */
package com.calsano;

import android.os.Bundle;

//1)元バンドルからコンストラクタを呼ぶ
//2)メンバ変数からバンドルを呼ぶ
public class FrameSettings {
    public String ActiveLayer;
    public String Visibility;
    public byte[] drawOrder;

    public FrameSettings(Bundle settings){
        // Keys missing from the bundle leave these fields null.
        ActiveLayer = settings.getString("ActiveLayer");
        Visibility = settings.getString("Visibility");
        drawOrder = settings.getByteArray("DrawOrder");
    }
    public Bundle getSettings() {
        Bundle bdl = new Bundle();
        // NewLayers is written as an empty string but is not read back by the constructor.
        bdl.putString("NewLayers", "");
        // A missing ActiveLayer or Visibility stays null.
        bdl.putString("ActiveLayer", ActiveLayer);
        bdl.putString("Visibility", Visibility);
        bdl.putByteArray("DrawOrder",  drawOrder);
        return bdl;
    }
}
