/*
 * Renders a layered picture and turns touches into pan, zoom, layer-drag or stroke actions on it.
 * onTouchEvent reads the pointer count and mode flags and sends single-finger input through
 * touch_start, touch_move and touch_up. Those convert screen points into bitmap coordinates and
 * build a PathSet that touch_up appends to the active layer's history in Layers. Two fingers pick
 * panning or zooming from how the fingers are spread. The mode setters share the flags, the paint
 * held by context and the canvas mCanvas. The layer-moving and animation setters remember the
 * previous button mode so the matching Off method can restore it.
 */
package com.calsano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class PencilBoxView extends View {

    /**
     * Host object, cast in the constructor; it supplies the shared paint, the pen and background
     * colors, the toast slot and the frame-number label.
     */
    public CalsaNo context;
    public LayersManager Layers = null;
    /**
     * mCanvas wraps the active layer and is rebuilt by every mode setter, so it follows whichever
     * layer is active; touch_up bakes old strokes through it only when scaleFactor is 1, and
     * through activeLayerCanvas otherwise.
     */
    public Canvas mCanvas, activeLayerCanvas = null;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint; // ссылка на context.mPaint
    /**
     * The stroke being built; it is null between strokes and after a second finger cancels a
     * stroke.
     */
    public PathSet currentPathSet = null;
    
    /**
     * Minimum travel in view pixels, on either axis, before touch_move takes the new finger
     * position.
     */
    private static final float TOUCH_TOLERANCE = 1;
    private float mX, mY;    

    /**
     * The setters below never leave more than one of shiftMode, zoomAllMode and layerMovingMode
     * true; animationMode is switched separately and blocks all touch input while set.
     */
    public boolean shiftMode = false;
    public boolean zoomAllMode = false;
    public boolean layerMovingMode = false;
    public boolean animationMode = false;
    
    /**
     * The On methods for layer moving and animation set exactly one of these, so the matching Off
     * method can restore the mode that was active before.
     */
    public boolean returnToDrawMode = false;
    public boolean returnToEraseMode = false;
    public boolean returnToMoveMode = false;
    
    /**
     * Pan offsets are in bitmap pixels, not screen pixels, and are clamped by checkXShift and
     * checkYShift; a larger xShift shows a part of the picture further to the left.
     */
    public float xShift = 0; // общий xShift
    public float yShift = 0; // общий yShift
    
    /**
     * Temporary drag offset of the active layer in layerMovingMode; it is kept within one bitmap
     * size, applied by shiftActiveLayer and zeroed by resetLayerShift.
     */
    public float xLayerShift = 0;
    public float yLayerShift = 0;
    
    private final float minScaleFactor = 1; // минимальный масштаб
    private final float maxScaleFactor = 32;
    public float scaleFactor = 1; // текущий масштаб
    /**
     * Vertical finger gap and scale at the start of a pinch; each later pinch event scales
     * relative to these.
     */
    private float startFingersDistance = 0;
    private float startScaleFactor;
    
    /**
     * Gesture state carried across events: draw means a single-finger stroke is in progress, while
     * move and zoom record which two-finger gesture was chosen; all three are cleared on
     * ACTION_UP.
     */
    private boolean drawActionDetected = false;
    private boolean moveActionDetected = false;
    private boolean zoomActionDetected = false;
    
    private ArrayList<PathSet> currentLayerHistory;
    /**
     * Set only by the toast-showing setters; move-by-button makes onTouchEvent use raw coordinates
     * and skip gesture detection, and erase-by-button makes a single-finger down reselect erase
     * instead of draw.
     */
    public boolean moveModeByButton = false;
    public boolean eraseModeByButton = false;

    /**
     * Captured by onOrientationChange and used by swapShiftXY during the next onDraw.
     */
    private int prevWidth = 0;
    private int prevHeight = 0;
    private boolean orientationChanged = false;    

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public PencilBoxView(Context _context) { 
        super(_context);

        // The hosting context must be a CalsaNo, or this cast throws.
        context = (CalsaNo)_context;
        Layers = new LayersManager(this);
        Layers.newPicture(context.defaultPicWidth, context.defaultPicHeight, false, false); // нельзя использовать getWidth() - не инициализировано еще       
        // Binds mCanvas to the active layer so strokes baked out of history land in its pixels.
        mCanvas = new Canvas(Layers.getActiveLayer());

        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = context.mPaint;        
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is painted while Layers reports a running background thread.
        if ( !Layers.threadRunningState ) {
            // The shift swap waits until onDraw, where getWidth and getHeight already report the
            // new size while prevWidth and prevHeight still hold the old one.
            if (orientationChanged) {  // корректировка сдвигов после смены ориентации
                swapShiftXY();                
                orientationChanged = false;
            }            
            if (animationMode && (Layers.getFramesNumber() == 0)) {
                // в режиме анимации без кадров фон не рисуем
            } else {
                canvas.drawColor(context.backgroundColor);
            }
            Paint paint = new Paint();
            paint.setColor(Color.BLACK); // задаем цвет         
            // In fit mode the picture fills one axis and the rest is filled black; for example, a
            // 2000x1000 bitmap on a 1000x1000 view has an aspect ratio of 2, which is above 1, so
            // the bar starts at y = 1000*1000/2000 = 500.
            if (zoomAllMode || animationMode) {
                if (((float) Layers.getBitmapWidth() / Layers.getBitmapHeight()) > ((float) getWidth() / getHeight())) {
                    canvas.drawRect(0, Layers.getBitmapHeight()*getWidth() / Layers.getBitmapWidth(), getWidth(), getHeight(), paint);
                } else {
                    canvas.drawRect(Layers.getBitmapWidth()*getHeight() / Layers.getBitmapHeight(), 0, getWidth(), getHeight(), paint);                
                }
            } else {
                // Otherwise a scaled bitmap smaller than the view leaves right and bottom strips;
                // for example, a 400-pixel-wide bitmap at scale 2 on a 1000-pixel view gets a
                // black strip from 800 to 1000.
                if (Layers.getBitmapWidth() * scaleFactor < getWidth()) {
                    canvas.drawRect(Layers.getBitmapWidth() * scaleFactor, 0, getWidth(), getHeight(), paint);
                }
                if (Layers.getBitmapHeight() * scaleFactor < getHeight()) {
                    canvas.drawRect(0, Layers.getBitmapHeight() * scaleFactor, getWidth(), getHeight(), paint);
                }
            }
            // Layers are drawn last, over the background and bars, using both the pan offsets and
            // the layer-drag offsets.
            Layers.drawLayers(canvas, xShift, yShift, xLayerShift, yLayerShift, mBitmapPaint);                
        }
    }

    private void touch_start(float x, float y) {
        // Panning and layer dragging only need the anchor point for computing deltas.
        if (shiftMode || layerMovingMode) {
            mX = x;
            mY = y;
        } else {
            drawActionDetected = true;

            // Points are stored divided by the scale; the offset into bitmap coordinates is added
            // later, segment by segment, in touch_move and touch_up.
            mPath.reset();
            mPath.moveTo(x / scaleFactor, y / scaleFactor);
            mX = x;
            mY = y;
            
            // The new PathSet takes the shared paint, so it carries the current color and any
            // erase xfermode.
            currentPathSet = new PathSet(mPaint);
        }
    }

    public void checkXShift() {
        // ограничиваем xShift границами картинки
        if (Layers.getBitmapWidth() > getWidth()) {
            // With W as view width and s as scale, the visible window starts W/2 - W/(2s) into the
            // picture at zero shift; for W=1000 and s=2 the upper bound is 250, and for a
            // 3000-pixel bitmap the lower bound is -(2000+250) = -2250.
            if (xShift > getWidth()/2 - getWidth()/(scaleFactor*2))
                xShift = getWidth()/2 - getWidth()/(scaleFactor*2);
            if (xShift <= -(Layers.getBitmapWidth() - getWidth() + (getWidth()/2-getWidth()/(scaleFactor*2))))
                xShift = -(Layers.getBitmapWidth() - getWidth() + (getWidth()/2-getWidth()/(scaleFactor*2)));
        } else {
            // A bitmap narrower than the view but wider than the visible span W/s gets symmetric
            // bounds; for example, a bitmap of 800 on a view of 1000 at s=2 allows plus or minus
            // (400-250) = 150.
            if (Layers.getBitmapWidth() >= getWidth()/scaleFactor) {
                if (xShift > Layers.getBitmapWidth()/2 - getWidth()/(scaleFactor*2)) {
                    xShift = Layers.getBitmapWidth()/2 - getWidth()/(scaleFactor*2);
                }
                if (xShift <= -(Layers.getBitmapWidth()/2 - getWidth()/(scaleFactor*2)))
                    xShift = -(Layers.getBitmapWidth()/2 - getWidth()/(scaleFactor*2));
            } else {
                // The whole width is visible, so the picture stays centered with no pan.
                xShift = 0;
            }
        }
    }

    /**
     * Mirrors checkXShift for the vertical axis, using the bitmap height and the view height.
     */
    public void checkYShift() {
        // ограничиваем yShift границами картинки
        if (Layers.getBitmapHeight() > getHeight()) {
            if (yShift > getHeight()/2-getHeight()/(scaleFactor*2))
                yShift = getHeight()/2-getHeight()/(scaleFactor*2);
            if (yShift <= -(Layers.getBitmapHeight()-getHeight()+(getHeight()/2-getHeight()/(scaleFactor*2))))
                yShift = -(Layers.getBitmapHeight()-getHeight()+(getHeight()/2-getHeight()/(scaleFactor*2)));
        } else {
            if (Layers.getBitmapHeight() >= getHeight()/scaleFactor) {
                if (yShift > Layers.getBitmapHeight()/2 - getHeight()/(scaleFactor*2))
                    yShift = Layers.getBitmapHeight()/2 - getHeight()/(scaleFactor*2);
                if (yShift <= -(Layers.getBitmapHeight()/2 - getHeight()/(scaleFactor*2)))
                    yShift = -(Layers.getBitmapHeight()/2 - getHeight()/(scaleFactor*2));
            } else {
                yShift = 0;
            }
        }
    }

    public void checkXLayerShift() {
        // The layer may be dragged at most one full bitmap size in each direction, which is just
        // enough to move it completely out of the picture.
        if (xLayerShift > Layers.getBitmapWidth()) {
            xLayerShift = Layers.getBitmapWidth();
        }
        if (xLayerShift <= -Layers.getBitmapWidth()) {
            xLayerShift = -Layers.getBitmapWidth();
        }
    }

    public void checkYLayerShift() {
        if (yLayerShift > Layers.getBitmapHeight()) {
            yLayerShift = Layers.getBitmapHeight();
        }
        if (yLayerShift <= -Layers.getBitmapHeight()) {
            yLayerShift = -Layers.getBitmapHeight();
        }
    }
    
    private void touch_move(float x, float y) {
        if (shiftMode) {
            // Panning on an axis happens only when the bitmap is wider than the visible span; the
            // finger delta is divided by the scale so the picture follows the finger, for example
            // 100 px to the right at scale 4 adds 25 to xShift.
            if (Layers.getBitmapWidth()>getWidth()/scaleFactor) {
                xShift -= (mX-x)/scaleFactor;
                checkXShift();
            } else {
                xShift = 0;
            }
            if (Layers.getBitmapHeight()>getHeight()/scaleFactor) {
                yShift -= (mY-y)/scaleFactor;
                checkYShift();
            } else {
                yShift = 0;
            }
            mX = x;
            mY = y;
            // Panning marks the picture as unsaved.
            Layers.setSavedFalse();
        } else if (layerMovingMode) {
            // Layer dragging uses the same delta conversion, is clamped only to one bitmap size,
            // and leaves the saved state unchanged.
            xLayerShift -= (mX-x)/scaleFactor;
            checkXLayerShift();
            yLayerShift -= (mY-y)/scaleFactor;
            checkYLayerShift();
            mX = x;
            mY = y;
        } else {        
            // Below the tolerance the old position is kept for this segment's endpoint.
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {                
                mX = x;
                mY = y;
            }
            // Closes the segment that started at the previous event's point.
            mPath.lineTo(mX / scaleFactor, mY / scaleFactor);

            // The offset is the bitmap position of the visible window's left edge; for example,
            // with W=1000, s=2, xShift=0 and a wide bitmap it is 250, so a touch at view x=0 lands
            // on bitmap x=250.
            float sumXShift = 0; // смещение пути с учётом сдвига и масштаба
            if (Layers.getBitmapWidth() >= getWidth()) {
                sumXShift = -xShift+getWidth()/2-getWidth()/(scaleFactor*2);
            } else {
                // Offsets use the bitmap's own center when the picture is narrower than the view
                // but zoomed past it; otherwise the offset stays 0, matching the cases in
                // checkXShift.
                if (Layers.getBitmapWidth() * scaleFactor >= getWidth()) {
                     sumXShift = -xShift+Layers.getBitmapWidth()/2-getWidth()/(scaleFactor*2);
                }
            }

            float sumYShift = 0;
            if (Layers.getBitmapHeight() >= getHeight()) {
                sumYShift = -yShift+getHeight()/2-getHeight()/(scaleFactor*2);
            } else {
                if (Layers.getBitmapHeight() * scaleFactor >= getHeight()) {
                    sumYShift = -yShift+Layers.getBitmapHeight()/2-getHeight()/(scaleFactor*2);
                }
            }             
            mPath.offset(sumXShift,sumYShift);
            
            // Each move event stores one separate segment; restarting the path at the current
            // point keeps consecutive segments joined.
            currentPathSet.putPath(mPath); // сохраняем путь после сдвига

            mPath.reset(); // сбрасываем путь и начинаем размечать новый
            mPath.moveTo(x / scaleFactor, y / scaleFactor);

            mX = x;
            mY = y;

            Layers.setSavedFalse();
        }
    }

    private void touch_up() {
        if (!(shiftMode || layerMovingMode)) {
            // Adds the last segment, with the same bitmap offset as in touch_move, before the
            // stroke is committed.
            mPath.lineTo(mX / scaleFactor, mY / scaleFactor);
            
            float sumXShift = 0; // смещение пути с учётом сдвига и масштаба
            if (Layers.getBitmapWidth() >= getWidth()) {
                sumXShift = -xShift+getWidth()/2-getWidth()/(scaleFactor*2);
            } else {
                if (Layers.getBitmapWidth() * scaleFactor >= getWidth()) {
                     sumXShift = -xShift+Layers.getBitmapWidth()/2-getWidth()/(scaleFactor*2);
                }
            }

            float sumYShift = 0;
            if (Layers.getBitmapHeight() >= getHeight()) {
                sumYShift = -yShift+getHeight()/2-getHeight()/(scaleFactor*2);
            } else {
                if (Layers.getBitmapHeight() * scaleFactor >= getHeight()) {
                    sumYShift = -yShift+Layers.getBitmapHeight()/2-getHeight()/(scaleFactor*2);
                }
            }             
            mPath.offset(sumXShift,sumYShift);
            
            currentPathSet.putPath(mPath); // сохраняем путь после сдвига

            // обрезаем историю после текущей позиции
            currentLayerHistory = Layers.getActiveLayerHistory();
            // Drops undone entries beyond the edge index; for example, a size of 5 with edge 2
            // removes two entries, then the new stroke is appended and the edge moves to point at
            // it.
            while (currentLayerHistory.size() != Layers.getActiveLayerDrawHistoryEdgeIndex() + 1) {
                currentLayerHistory.remove(currentLayerHistory.size()-1);  // удаление последнего элемента
            }
                      
            currentLayerHistory.add(currentPathSet);
            Layers.IncActiveLayerDrawHistoryEdgeIndex();

            // For example, with a limit of 3, a history of 3 with edge 2 becomes size 4 with edge
            // 3; the oldest stroke is painted into the layer and removed, which leaves size 3 with
            // edge 2.
            if (currentLayerHistory.size()>Layers.getPathHistoryLength()) { // если история длиннее предела, самый старый штрих рисуется прямо в слой
                currentPathSet = currentLayerHistory.get(0);
                // At scale 1 the stroke is baked through mCanvas; at any other scale it goes
                // through activeLayerCanvas.
                if (1 == scaleFactor) {
                    for (int i = 0;i < currentPathSet.pathes.size();i++) {
                        mCanvas.drawPath(currentPathSet.pathes.get(i),currentPathSet.paint);
                    }
                } else {
                    for (int i = 0;i < currentPathSet.pathes.size();i++) {
                        activeLayerCanvas.drawPath(currentPathSet.pathes.get(i),currentPathSet.paint);
                    }
                }
                // The decrement keeps the edge index on the same stroke after the list shifts
                // down.
                currentLayerHistory.remove(0); // удаление первого элемента листа, сдвигает остальные
                Layers.DecActiveLayerDrawHistoryEdgeIndex();
            }            
            // Clearing the reference ends the stroke, so a later cancel has nothing to drop.
            currentPathSet = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Input is ignored during animation or background loading, but the method still returns
        // true so the gesture stream keeps arriving.
        if ( (!Layers.threadRunningState) && (!animationMode) ) { // не рисовать когда крутится анимация или грузится что-то в новом потоке       
            float x = 0;
            float y = 0;
            int action = event.getAction();
            // Button-selected pan and layer dragging skip pinch and pan detection and use the
            // primary pointer directly.
            if (moveModeByButton || layerMovingMode) {
                x = event.getX();
                y = event.getY();
            } else {
                int pointernum = event.getPointerCount();
                if (1==pointernum) {
                    // A fresh single-finger down clears the gesture flags and reselects erase or
                    // draw, which also ends any pan mode that a two-finger gesture switched on.
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (!drawActionDetected) {
                            moveActionDetected = false;
                            zoomActionDetected = false;
                            
                            if (zoomAllMode) {
                                // zoom-all stays: a one-finger touch neither draws nor leaves it
                            } else if (eraseModeByButton) {
                                setEraseModeOn(false);
                            } else {
                                setDrawModeOn(false);
                            }
                        }
                        startFingersDistance = 0;
                    } else if (!drawActionDetected) {
                        moveActionDetected = false;
                        zoomActionDetected = false;
                        return true;
                    }
                    x = event.getX();
                    y = event.getY();
                } else {
                    // A second finger cancels the stroke: its PathSet is dropped before touch_up,
                    // so it never reaches the history.
                    if (drawActionDetected) {
                        drawActionDetected = false;
                        currentPathSet = null;
                    }
                    float p1X = event.getX(0);                
                    float p2X = event.getX(1);
                    float p1Y = event.getY(0);
                    float p2Y = event.getY(1);
                    // A wider horizontal spread pans, following the first pointer; a taller
                    // vertical spread zooms.
                    if (Math.abs(p2X - p1X) > Math.abs(p2Y - p1Y)) {
                        if (!moveActionDetected) {
                            // If the picture fits the view, no pan is possible and the event is
                            // consumed.
                            if (tryToTurnMoveModeOn(false)) {
                                moveActionDetected = true;
                            } else {
                                return true;
                            }
                        }
                        x = p1X;
                        y = p1Y;
                    } else {
                        if (!zoomActionDetected) {
                            moveActionDetected = false;
                            zoomActionDetected = true;
                            
                            startFingersDistance = Math.abs(p2Y - p1Y);
                            startScaleFactor = scaleFactor; 
                        }
                        // The scale follows the vertical gap; for example, fingers that started
                        // 200 apart at scale 1.5 and are now 300 apart give 1.5*300/200 = 2.25,
                        // which is then clamped to the range 1 to 32.
                        setScaleFactor (startScaleFactor*Math.abs(p2Y - p1Y)/startFingersDistance);
                    }
                } 
            }

            // Touch actions are dispatched only outside fit mode and outside a pinch.
            if (!zoomAllMode) { // если zoomAll, смещения и прочие нажатия не имеют смысла
                if (!zoomActionDetected) {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            touch_start(x, y);
                            invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            touch_move(x, y);
                            invalidate();
                            break;
                        // On release, all three gesture flags are cleared so the next touch starts
                        // fresh.
                        case MotionEvent.ACTION_UP:
                            touch_up();
                            invalidate();
                            
                            moveActionDetected = false;
                            zoomActionDetected = false;
                            drawActionDetected = false;
                            break;
                    }
                }
            }
        }        
        return true;
    }

    /**
     * Undo and redo only move the edge index; stored strokes stay in the list until the next
     * stroke's truncation in touch_up removes them.
     */
    public void undo() {
        Layers.DecActiveLayerDrawHistoryEdgeIndex();
        invalidate();
    }

    public void redo() {
        Layers.IncActiveLayerDrawHistoryEdgeIndex();
        invalidate();
    }
    
    /**
     * Panning is possible only if the bitmap exceeds the visible span, view size divided by scale,
     * on at least one axis; the method returns true only then, and the toast form also marks the
     * mode as button-selected.
     */
    public boolean tryToTurnMoveModeOn(boolean showToast) { // без toast при включении жестом двумя пальцами
        boolean result = false;
            
        if ((Layers.getBitmapWidth() > getWidth()/scaleFactor) || (Layers.getBitmapHeight() > getHeight()/scaleFactor)) {
            shiftMode = true;
            zoomAllMode = false;
            layerMovingMode = false;
            mCanvas = new Canvas(Layers.getActiveLayer());
            mPaint.setColor(context.penColor);
            invalidate();
            result = true;
            if (showToast) {
                // Cancels the previous toast so quick mode switches don't queue messages.
                if (context.toastText != null) {
                    context.toastText.cancel();
                }
                context.toastText = Toast.makeText(context, context.getString(R.string.movemode_toast), Toast.LENGTH_SHORT);
                context.toastText.show();
                
                moveModeByButton = true;
            }
        } else {
            shiftMode = false;
            zoomAllMode = false;
            layerMovingMode = false;
            mCanvas = new Canvas(Layers.getActiveLayer());
            mPaint.setColor(context.penColor);
            invalidate();
            if (showToast) {
                if (context.toastText != null) {
                    context.toastText.cancel();
                }
                context.toastText = Toast.makeText(context, context.getString(R.string.drawmode_toast), Toast.LENGTH_SHORT);
                context.toastText.show();
                
                moveModeByButton = false;
                eraseModeByButton = false;
            }
        }
        return result;
    }

    /**
     * Clearing the xfermode makes the shared paint draw again after erasing; the button flags are
     * cleared only on the toast path, so an automatic switch from a touch keeps them.
     */
    public void setDrawModeOn(boolean showToast) {
        shiftMode = false;
        zoomAllMode = false;
        layerMovingMode = false;
        mCanvas = new Canvas(Layers.getActiveLayer());
        mPaint.setXfermode(null);
        mPaint.setColor(context.penColor);
        invalidate();
        if (showToast) {
            if (context.toastText != null) {
                context.toastText.cancel();
            }
            context.toastText = Toast.makeText(context, context.getString(R.string.drawmode_toast), Toast.LENGTH_SHORT);
            context.toastText.show();
            
            moveModeByButton = false;
            eraseModeByButton = false;
        }
    }

    /**
     * Out-of-range values are clamped, for example 0.5 becomes 1 and 40 becomes 32; the shifts are
     * then re-clamped because their bounds depend on scaleFactor, while shiftMode is left
     * unchanged.
     */
    public void setScaleFactor (float value) {
        if (value < minScaleFactor)
            value = minScaleFactor;
        if (value > maxScaleFactor)
            value = maxScaleFactor;
        scaleFactor = value;
        
        zoomAllMode = false;
        layerMovingMode = false;
        mCanvas = new Canvas(Layers.getActiveLayer());
        mPaint.setXfermode(null);
        mPaint.setColor(context.penColor);

        checkXShift();
        checkYShift();
        
        invalidate();
    }
    
    /**
     * The CLEAR xfermode on the shared paint makes strokes wipe layer pixels; eraseModeByButton is
     * set even without a toast, so later single-finger downs keep erase mode.
     */
    public void setEraseModeOn(boolean showtoast) {
        eraseModeByButton = true;
        context.mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCanvas = new Canvas(Layers.getActiveLayer());
        
        shiftMode = false;
        zoomAllMode = false;
        layerMovingMode = false;
        invalidate();
        if (showtoast) {
            if (context.toastText != null) {
                context.toastText.cancel();
            }
            context.toastText = Toast.makeText(context, context.getString(R.string.erasemode_toast), Toast.LENGTH_SHORT);
            context.toastText.show();
        }
        moveModeByButton = false;
    }

    /**
     * Expected to be called before the resize, so that the old view size is recorded.
     */
    public void onOrientationChange()
    {
        prevWidth = getWidth();
        prevHeight = getHeight();
        orientationChanged = true;
    }

    /**
     * The old vertical shift becomes the new horizontal one, recentered by half the size
     * difference; both operands are ints, so the halving truncates, for example 1001-1000 gives 0,
     * and each axis is re-clamped or zeroed if it now fits.
     */
    private void swapShiftXY() {
        float temp = xShift;        
        if (Layers.getBitmapWidth()>getWidth()/scaleFactor) {
            xShift = yShift+(prevWidth-getHeight())/2;
            checkXShift();
        } else {
            xShift = 0;
        }
        
        if (Layers.getBitmapHeight()>getHeight()/scaleFactor) {
            yShift = temp+(prevHeight-getWidth())/2;
            checkYShift();
        } else {
            yShift = 0;
        }        
    }
    
    /**
     * Remembers the current button mode, with move taking precedence over erase and erase over
     * draw, before switching to layer dragging.
     */
    public void setLayerMovingModeOn() {
        if (moveModeByButton) {
            returnToMoveMode = true;
        } else if (eraseModeByButton) {
            returnToEraseMode = true;
        } else {
            returnToDrawMode = true;
        }
        
        shiftMode = false;
        zoomAllMode = false;
        layerMovingMode = true;
        mCanvas = new Canvas(Layers.getActiveLayer());
        mPaint.setXfermode(null);
        mPaint.setColor(context.penColor);        
        invalidate();
        
        if (context.toastText != null) {
            context.toastText.cancel();
        }
        context.toastText = Toast.makeText(context, context.getString(R.string.layermovingmode_toast), Toast.LENGTH_SHORT);
        context.toastText.show();

        moveModeByButton = false;
        eraseModeByButton = false;
    }

    /**
     * Restores the remembered mode and zeroes the drag offset; shiftActiveLayer must run first if
     * the drag should persist, because afterwards it would apply a zero offset.
     */
    public void setLayerMovingModeOff() {
        if (returnToDrawMode) { // вернуть режим рисовать
            setDrawModeOn(true);
            returnToDrawMode = false;
        } else if(returnToEraseMode) {
            setEraseModeOn(true);
            returnToEraseMode = false;
        } else if(returnToMoveMode) {
            tryToTurnMoveModeOn(true);
            returnToMoveMode = false;
        }
        resetLayerShift();
    }
    
    public void resetLayerShift() {
        xLayerShift = 0;
        yLayerShift = 0;
        invalidate(); // без invalidate не перерисовывает экран
    }

    /**
     * Applies the current drag offset to the active layer's pixels.
     */
    public void shiftActiveLayer() {
        Layers.shiftActiveLayer(xLayerShift, yLayerShift, mBitmapPaint);
        invalidate();
    }

    /**
     * Remembers the button mode the same way as setLayerMovingModeOn; while animationMode is set,
     * onTouchEvent ignores input.
     */
    public void setAnimationModeOn() {
        if (moveModeByButton) {
            returnToMoveMode = true;
        } else if (eraseModeByButton) {
            returnToEraseMode = true;
        } else {
            returnToDrawMode = true;
        }
        
        shiftMode = false;
        zoomAllMode = false;
        animationMode = true;

        if (context.toastText != null) {
            context.toastText.cancel();
        }
        context.toastText = Toast.makeText(context, context.getString(R.string.animationmode_toast), Toast.LENGTH_SHORT);
        context.toastText.show();

        moveModeByButton = false;
        eraseModeByButton = false;
        
        context.frameNumberText.setVisibility(View.VISIBLE);
        // The stored view settings are restored by setAnimationModeOff.
        Layers.storeCurrentViewSettings();
        Layers.displayCurrentFrame();
    }

    public void setAnimationModeOff() {
        if (returnToDrawMode) { // вернуть режим рисовать
            setDrawModeOn(true);
            returnToDrawMode = false;
        } else if(returnToEraseMode) {
            setEraseModeOn(true);
            returnToEraseMode = false;
        } else if(returnToMoveMode) {
            tryToTurnMoveModeOn(true);
            returnToMoveMode = false;
        }
        animationMode = false;
        Layers.setPlayMode(false);
        context.frameNumberText.setVisibility(View.GONE);
        Layers.restoreCurrentViewSettings();
        invalidate();
    }

    /**
     * Same as setAnimationModeOff, but it neither restores the stored view settings nor requests a
     * redraw.
     */
    public void setAnimationModeOffBeforeNewPicture()
    {
        if (returnToDrawMode) { // вернуть режим рисовать
            setDrawModeOn(true);
            returnToDrawMode = false;
        } else if(returnToEraseMode) {
            setEraseModeOn(true);
            returnToEraseMode = false;
        } else if(returnToMoveMode) {
            tryToTurnMoveModeOn(true);
            returnToMoveMode = false;
        }
        animationMode = false;
        Layers.setPlayMode(false);
        context.frameNumberText.setVisibility(View.GONE);
    }
}
