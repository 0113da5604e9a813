/*
 * Groups paths that share one paint, storing copies of the paint and of each added path.
 */
package com.calsano;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

public class PathSet {
    public ArrayList<Path> pathes;
    public Paint paint;

    public PathSet(Paint _paint) {
        pathes = new ArrayList<Path>();
        paint = new Paint(_paint);
    }

    public void putPath(Path _path) {
        pathes.add(new Path(_path));
    }
}
