package com.calsano;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The picture: its layers with their stroke histories, the frames of the animation, and the file
 * work (the .pbx picture file, pictures from image files, JPG and GIF exports). PencilBoxView
 * creates it and draws through it; CalsaNo reaches it as MainView.Layers.
 */
public class LayersManager {

    /**
     * One layer. Its strokes up to edge are shown over its pixels; those after edge are undone
     * ones that redo can bring back.
     */
    private static class Layer {
        Bitmap bitmap;
        ArrayList<PathSet> history = new ArrayList<PathSet>();
        int edge = -1;
        boolean visible = true;
        int position;

        Layer(Bitmap _bitmap, int _position) {
            bitmap = _bitmap;
            position = _position;
        }
    }

    /** A whole picture read from a file or made new, put in place by replacePicture. */
    private static class Picture {
        int width, height, activeLayer, backgroundColor, fps;
        ArrayList<Layer> layers = new ArrayList<Layer>();
        ArrayList<FrameSettings> frames = new ArrayList<FrameSettings>();
        int[] paletteColors;
    }

    private static final String HEX_CODES = "0123456789ABCDEF";
    private static final int PBX_SIGNATURE = 0x50425831; // "PBX1"
    private static final int PATH_HISTORY_LENGTH = 20;
    private static final int MAX_LAYERS_AMOUNT = 256; // draw positions are bytes
    private static final int MIN_FPS = 1;
    private static final int MAX_FPS = 24;

    private PencilBoxView view;
    private CalsaNo context;
    private Handler handler;

    /** True while a file operation runs; the view neither draws nor takes touches then. */
    public boolean threadRunningState = false;
    /** The colours of the ColorPicker's 16 slots, saved with the picture. */
    public int[] paletteColors = {
            Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN,
            Color.MAGENTA, Color.GRAY, Color.DKGRAY, Color.LTGRAY, 0xFFFF8000, 0xFF804000,
            0xFFFF80C0, 0xFF800080, 0xFF008000 };

    private int bitmapWidth, bitmapHeight;
    private ArrayList<Layer> layers = new ArrayList<Layer>();
    private int activeLayer = 0;
    /** A layer composed with its strokes is drawn here first, so erase strokes clear only it. */
    private Bitmap composeBitmap = null;

    private boolean saved = true;
    private boolean savedFirstTime = false;
    private String saveFilePath, saveFileName = "picture";
    private String openFilePath, openFileName;
    private String convertFilePath, convertFileName;

    private ArrayList<FrameSettings> frames = new ArrayList<FrameSettings>();
    private int currentFrame = 0;
    /** The picture's own layer settings while animation mode shows frames, else null. */
    private FrameSettings storedSettings = null;
    private int fps = 5;
    private boolean playMode = false;
    private final Runnable playNextFrame = new Runnable() {
        public void run() {
            displayNextFrame();
            handler.postDelayed(this, 1000 / fps);
        }
    };

    public LayersManager(PencilBoxView _view) {
        view = _view;
        context = _view.context;
        handler = new Handler(Looper.getMainLooper());
        saveFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pencilbox/";
        openFilePath = saveFilePath;
        convertFilePath = saveFilePath;
    }

    //********* the picture and its layers ********************************************************

    public void newPicture(int width, int height, boolean save, boolean inThread) {
        leaveFrameShown();
        final Picture picture = keptSettingsPicture();
        picture.width = width;
        picture.height = height;
        if (!inThread) {
            picture.layers.add(new Layer(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), 0));
            replacePicture(picture);
            saved = true;
            savedFirstTime = false;
            return;
        }
        new FileOperation(save ? R.string.picturesaved_text : 0, R.string.newpicturefailed_text, save) {
            void work() throws Exception {
                picture.layers.add(new Layer(Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888), 0));
            }

            void apply() {
                replacePicture(picture);
                saved = true;
                savedFirstTime = false;
            }
        }.start();
    }

    /** A new picture that keeps the current palette, background colour and FPS. */
    private Picture keptSettingsPicture() {
        Picture picture = new Picture();
        picture.paletteColors = paletteColors;
        picture.backgroundColor = context.backgroundColor;
        picture.fps = fps;
        return picture;
    }

    private void replacePicture(Picture picture) {
        releaseBitmaps();
        bitmapWidth = picture.width;
        bitmapHeight = picture.height;
        layers = picture.layers;
        activeLayer = picture.activeLayer;
        frames = picture.frames;
        currentFrame = 0;
        fps = picture.fps;
        paletteColors = picture.paletteColors;
        context.backgroundColor = picture.backgroundColor;
        updateCanvases();
        view.checkXShift();
        view.checkYShift();
    }

    /** Keeps the view's canvases on the active layer's bitmap. */
    private void updateCanvases() {
        view.activeLayerCanvas = new Canvas(getActiveLayer());
        view.mCanvas = new Canvas(getActiveLayer());
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public int getLayersNumber() {
        return layers.size();
    }

    public int getActiveLayerIndex() {
        return activeLayer;
    }

    public Bitmap getActiveLayer() {
        return layers.get(activeLayer).bitmap;
    }

    /** How many layers of this size fit in the heap, the estimate CalsaNo.onCreate makes. */
    public int getMaxLayersAmount() {
        long amount = (context.deviceHeapLimit - context.minHeapRemain) / ((long) bitmapWidth * 4 * bitmapHeight) - 1;
        return (int) Math.max(1, Math.min(MAX_LAYERS_AMOUNT, amount));
    }

    /** LayersSettings' format: four layers a hex digit, layer 0 at bit 0 of the last digit. */
    public String getLayersVisibility() {
        return visibilityString(visibleLayers());
    }

    private boolean[] visibleLayers() {
        boolean[] visible = new boolean[layers.size()];
        for (int n = 0; n < visible.length; n++) {
            visible[n] = layers.get(n).visible;
        }
        return visible;
    }

    /** Entry n is layer n's zero-based draw position; position 0 is drawn first. */
    public byte[] getLayersDrawOrder() {
        byte[] order = new byte[layers.size()];
        for (int n = 0; n < order.length; n++) {
            order[n] = (byte) layers.get(n).position;
        }
        return order;
    }

    static String visibilityString(boolean[] visible) {
        String result = "";
        for (int n = 0; n < visible.length; n += 4) {
            int digit = 0;
            for (int bit = 0; (bit < 4) && (n + bit < visible.length); bit++) {
                if (visible[n + bit]) {
                    digit |= 1 << bit;
                }
            }
            result = HEX_CODES.charAt(digit) + result;
        }
        return result;
    }

    static boolean[] parseVisibility(String visibility, int layersNumber) {
        boolean[] visible = new boolean[layersNumber];
        for (int n = 0; n < layersNumber; n++) {
            int index = visibility.length() - n / 4 - 1;
            // A missing digit, or one outside HEX_CODES, hides its layers, as in LayersSettings.
            int digit = (index >= 0) ? HEX_CODES.indexOf(visibility.charAt(index)) : -1;
            visible[n] = (digit != -1) && ((digit & (1 << (n % 4))) != 0);
        }
        return visible;
    }

    /**
     * Applies layer settings from LayersSettings (changeLayers true) or from a frame (false).
     * NewLayers, LayersSettings' log, is carried out first, in order: "a" adds a blank layer,
     * "d<i>" deletes layer i, "v" adds the visible layers merged and "c<i>" a copy of layer i.
     * Visibility, the active layer and the draw order then come from the bundle.
     */
    public void applySettings(Bundle settings, boolean changeLayers) {
        String log = settings.getString("NewLayers");
        int i = 0;
        while ((log != null) && (i < log.length())) {
            char operation = log.charAt(i++);
            int start = i;
            while ((i < log.length()) && Character.isDigit(log.charAt(i))) {
                i++;
            }
            int index = (i > start) ? Integer.parseInt(log.substring(start, i)) : -1;
            switch (operation) {
                case 'a':
                    addLayer(Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888));
                    break;
                case 'd':
                    deleteLayer(index);
                    break;
                case 'v':
                    // "v" ends the layers screen, so the bundle's settings hold the layers as
                    // they are now, the new one after them.
                    addLayer(mergeLayers(parseVisibility(settings.getString("Visibility"), layers.size()),
                            settings.getByteArray("DrawOrder"), false));
                    break;
                case 'c':
                    addLayer(mergeLayers(onlyLayer(index), getLayersDrawOrder(), false));
                    break;
            }
        }
        boolean[] visible = parseVisibility(settings.getString("Visibility"), layers.size());
        byte[] order = settings.getByteArray("DrawOrder");
        for (int n = 0; n < layers.size(); n++) {
            layers.get(n).visible = visible[n];
            layers.get(n).position = order[n] & 0xFF;
        }
        activeLayer = Integer.parseInt(settings.getString("ActiveLayer"));
        updateCanvases();
        if (changeLayers) {
            saved = false;
        }
        view.invalidate();
    }

    /** The new layer goes on top; the frames that exist keep it hidden. */
    private void addLayer(Bitmap bitmap) {
        int number = layers.size();
        layers.add(new Layer(bitmap, number));
        for (FrameSettings frame : frames) {
            boolean[] visible = parseVisibility(frame.Visibility, number + 1);
            visible[number] = false;
            frame.Visibility = visibilityString(visible);
            byte[] order = new byte[number + 1];
            System.arraycopy(frame.drawOrder, 0, order, 0, number);
            order[number] = (byte) number;
            frame.drawOrder = order;
        }
    }

    /** The layer leaves the picture and every frame; the draw positions above it close up. */
    private void deleteLayer(int index) {
        int number = layers.size();
        Layer deleted = layers.remove(index);
        for (Layer layer : layers) {
            if (layer.position > deleted.position) {
                layer.position--;
            }
        }
        if (activeLayer > index) {
            activeLayer--;
        }
        deleted.bitmap.recycle();
        for (FrameSettings frame : frames) {
            boolean[] visible = parseVisibility(frame.Visibility, number);
            boolean[] newVisible = new boolean[number - 1];
            byte[] order = new byte[number - 1];
            int deletedPosition = frame.drawOrder[index] & 0xFF;
            for (int n = 0, k = 0; n < number; n++) {
                if (n != index) {
                    newVisible[k] = visible[n];
                    int position = frame.drawOrder[n] & 0xFF;
                    order[k++] = (byte) ((position > deletedPosition) ? position - 1 : position);
                }
            }
            frame.Visibility = visibilityString(newVisible);
            frame.drawOrder = order;
            int frameActive = Integer.parseInt(frame.ActiveLayer);
            if ((frameActive > index) || ((frameActive == index) && (frameActive > 0))) {
                frameActive--;
            }
            frame.ActiveLayer = String.valueOf(frameActive);
        }
    }

    private boolean[] onlyLayer(int index) {
        boolean[] visible = new boolean[layers.size()];
        visible[index] = true;
        return visible;
    }

    /**
     * A new bitmap with the layers that visible marks, each with its shown strokes, in the draw
     * order that order gives; on the background colour when opaque is true.
     */
    private Bitmap mergeLayers(boolean[] visible, byte[] order, boolean opaque) {
        Bitmap result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (opaque) {
            canvas.drawColor(context.backgroundColor);
        }
        drawInOrder(canvas, visible, order, null, false, 0, 0);
        return result;
    }

    /**
     * Draws the layers that visible marks in the draw order that order gives. With live true the
     * active layer is offset by the layer shift and shows the stroke in progress.
     */
    private void drawInOrder(Canvas canvas, boolean[] visible, byte[] order, Paint paint, boolean live,
            float xLayerShift, float yLayerShift) {
        for (int position = 0; position < layers.size(); position++) {
            for (int n = 0; n < layers.size(); n++) {
                if (((order[n] & 0xFF) == position) && visible[n]) {
                    boolean active = live && (n == activeLayer);
                    drawLayer(canvas, layers.get(n), active ? xLayerShift : 0, active ? yLayerShift : 0, paint, active);
                }
            }
        }
    }

    /** Draws a layer with its shown strokes, and with the stroke in progress when asked. */
    private void drawLayer(Canvas canvas, Layer layer, float x, float y, Paint paint, boolean withCurrentPath) {
        PathSet current = withCurrentPath ? view.currentPathSet : null;
        if ((layer.edge < 0) && (current == null)) {
            canvas.drawBitmap(layer.bitmap, x, y, paint);
            return;
        }
        if (composeBitmap == null) {
            composeBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        }
        composeBitmap.eraseColor(Color.TRANSPARENT);
        Canvas composeCanvas = new Canvas(composeBitmap);
        composeCanvas.drawBitmap(layer.bitmap, 0, 0, null);
        drawShownStrokes(composeCanvas, layer);
        if (current != null) {
            drawPathSet(composeCanvas, current);
        }
        canvas.drawBitmap(composeBitmap, x, y, paint);
    }

    /** The layer's strokes up to the history edge. */
    private void drawShownStrokes(Canvas canvas, Layer layer) {
        for (int i = 0; i <= layer.edge; i++) {
            drawPathSet(canvas, layer.history.get(i));
        }
    }

    private void drawPathSet(Canvas canvas, PathSet pathSet) {
        for (int i = 0; i < pathSet.pathes.size(); i++) {
            canvas.drawPath(pathSet.pathes.get(i), pathSet.paint);
        }
    }

    /** Draws the layer's shown strokes into its pixels and empties its history. */
    private void bakeHistory(Layer layer) {
        drawShownStrokes(new Canvas(layer.bitmap), layer);
        layer.history.clear();
        layer.edge = -1;
    }

    /**
     * The visible layers in draw order. Normally the picture is scaled by the view's scale factor
     * and placed as PencilBoxView.touch_move maps touches; in zoom-all and animation mode it is
     * fitted to the view at its top left.
     */
    public void drawLayers(Canvas canvas, float xShift, float yShift, float xLayerShift, float yLayerShift, Paint paint) {
        if (view.animationMode && frames.isEmpty()) {
            return;
        }
        int width = view.getWidth();
        int height = view.getHeight();
        canvas.save();
        if (view.zoomAllMode || view.animationMode) {
            float scale = (((float) bitmapWidth / bitmapHeight) > ((float) width / height))
                    ? (float) width / bitmapWidth : (float) height / bitmapHeight;
            canvas.scale(scale, scale);
        } else {
            float scale = view.scaleFactor;
            canvas.scale(scale, scale);
            canvas.translate(-pictureShift(xShift, bitmapWidth, width, scale),
                    -pictureShift(yShift, bitmapHeight, height, scale));
        }
        drawInOrder(canvas, visibleLayers(), getLayersDrawOrder(), paint, true, xLayerShift, yLayerShift);
        canvas.restore();
    }

    /** The picture coordinate at the view's edge, as PencilBoxView.touch_move computes it. */
    private float pictureShift(float shift, int bitmapSize, int viewSize, float scale) {
        if (bitmapSize >= viewSize) {
            return -shift + viewSize / 2 - viewSize / (scale * 2);
        }
        if (bitmapSize * scale >= viewSize) {
            return -shift + bitmapSize / 2 - viewSize / (scale * 2);
        }
        return 0;
    }

    /** Moves the active layer's pixels, its shown strokes baked in first. */
    public void shiftActiveLayer(float dx, float dy, Paint paint) {
        if ((dx == 0) && (dy == 0)) {
            return;
        }
        Layer layer = layers.get(activeLayer);
        bakeHistory(layer);
        Bitmap copy = layer.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        layer.bitmap.eraseColor(Color.TRANSPARENT);
        new Canvas(layer.bitmap).drawBitmap(copy, dx, dy, paint);
        copy.recycle();
        saved = false;
    }

    public void flushLayers() {
        for (Layer layer : layers) {
            bakeHistory(layer);
        }
    }

    /** Stops playback and releases the bitmaps. */
    @Override
    public void finalize() {
        setPlayMode(false);
        releaseBitmaps();
    }

    private void releaseBitmaps() {
        for (Layer layer : layers) {
            layer.bitmap.recycle();
        }
        if (composeBitmap != null) {
            composeBitmap.recycle();
            composeBitmap = null;
        }
    }

    //********* strokes ***************************************************************************

    public ArrayList<PathSet> getActiveLayerHistory() {
        return layers.get(activeLayer).history;
    }

    public int getActiveLayerDrawHistoryEdgeIndex() {
        return layers.get(activeLayer).edge;
    }

    public void IncActiveLayerDrawHistoryEdgeIndex() {
        Layer layer = layers.get(activeLayer);
        if (layer.edge < layer.history.size() - 1) {
            layer.edge++;
            saved = false;
        }
    }

    public void DecActiveLayerDrawHistoryEdgeIndex() {
        Layer layer = layers.get(activeLayer);
        if (layer.edge > -1) {
            layer.edge--;
            saved = false;
        }
    }

    /** The undo depth. */
    public int getPathHistoryLength() {
        return PATH_HISTORY_LENGTH;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSavedFalse() {
        saved = false;
    }

    /** True once the picture has a file: it was saved or opened. */
    public boolean isSavedFirstTime() {
        return savedFirstTime;
    }

    //********* file names ************************************************************************

    public String getSaveFilePath() {
        return saveFilePath;
    }

    public String getSaveFileName() {
        return saveFileName;
    }

    public void setSaveFilePath(String path) {
        saveFilePath = path;
    }

    public void setSaveFileName(String name) {
        saveFileName = name;
    }

    public void setOpenFilePath(String path) {
        openFilePath = path;
    }

    public void setOpenFileName(String name) {
        openFileName = name;
    }

    public void setConvertFilePath(String path) {
        convertFilePath = path;
    }

    public void setConvertFileName(String name) {
        convertFileName = name;
    }

    //********* file operations *******************************************************************

    /**
     * File work on a background thread. Then, on the main thread, a success is applied, the
     * progress dialog closes and a toast tells the outcome. With saveFirst the current picture is
     * saved to the save name first; if that fails, nothing else is done.
     */
    private abstract class FileOperation extends Thread {
        private int doneText;
        private int failedText;
        private boolean saveFirst;
        private boolean savedFirst = false;

        FileOperation(int _doneText, int _failedText, boolean _saveFirst) {
            doneText = _doneText;
            failedText = _failedText;
            saveFirst = _saveFirst;
        }

        abstract void work() throws Exception;

        void apply() {
        }

        @Override
        public void run() {
            boolean success;
            try {
                if (saveFirst) {
                    writePicture();
                    savedFirst = true;
                }
                work();
                success = true;
            } catch (Throwable e) {
                if (saveFirst && !savedFirst) {
                    failedText = R.string.savefailed_text;
                }
                success = false;
            }
            final boolean done = success;
            handler.post(new Runnable() {
                public void run() {
                    finish(done);
                }
            });
        }

        private void finish(boolean done) {
            if (savedFirst) {
                saved = true;
                savedFirstTime = true;
            }
            if (done) {
                apply();
            }
            threadRunningState = false;
            context.removeFileOperationDialog();
            updateCanvases();
            view.invalidate();
            int text = done ? doneText : failedText;
            if (text != 0) {
                if (context.toastText != null) {
                    context.toastText.cancel();
                }
                context.toastText = Toast.makeText(context, context.getString(text), Toast.LENGTH_SHORT);
                context.toastText.show();
            }
        }
    }

    public void savePicture() {
        new FileOperation(R.string.picturesaved_text, R.string.savefailed_text, true) {
            void work() {
            }
        }.start();
    }

    /**
     * Writes the picture file, saveFilePath + saveFileName + ".pbx": size, each layer's pixels
     * with its shown strokes, layer settings, palette, background colour, FPS and frames.
     */
    private void writePicture() throws IOException {
        // In animation mode the layers show a frame; the picture's own settings are the stored ones.
        Bundle settings = view.animationMode ? storedSettings.getSettings() : pictureSettings();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(
                new FileOutputStream(saveFilePath + saveFileName + ".pbx"))));
        try {
            out.writeInt(PBX_SIGNATURE);
            out.writeInt(bitmapWidth);
            out.writeInt(bitmapHeight);
            out.writeInt(layers.size());
            ByteBuffer pixels = ByteBuffer.allocate(bitmapWidth * bitmapHeight * 4);
            for (int n = 0; n < layers.size(); n++) {
                Bitmap layer = mergeLayers(onlyLayer(n), getLayersDrawOrder(), false);
                pixels.rewind();
                layer.copyPixelsToBuffer(pixels);
                layer.recycle();
                out.write(pixels.array());
            }
            writeSettings(out, settings);
            out.writeInt(paletteColors.length);
            for (int color : paletteColors) {
                out.writeInt(color);
            }
            out.writeInt(context.backgroundColor);
            out.writeInt(fps);
            out.writeInt(frames.size());
            for (FrameSettings frame : frames) {
                writeSettings(out, frame.getSettings());
            }
        } finally {
            out.close();
        }
    }

    private void writeSettings(DataOutputStream out, Bundle settings) throws IOException {
        out.writeUTF(settings.getString("ActiveLayer"));
        out.writeUTF(settings.getString("Visibility"));
        byte[] order = settings.getByteArray("DrawOrder");
        out.writeInt(order.length);
        out.write(order);
    }

    private static Bundle readSettings(DataInputStream in) throws IOException {
        Bundle settings = new Bundle();
        settings.putString("ActiveLayer", in.readUTF());
        settings.putString("Visibility", in.readUTF());
        byte[] order = new byte[in.readInt()];
        in.readFully(order);
        settings.putByteArray("DrawOrder", order);
        return settings;
    }

    private Bundle pictureSettings() {
        Bundle settings = new Bundle();
        settings.putString("NewLayers", "");
        settings.putString("ActiveLayer", String.valueOf(activeLayer));
        settings.putString("Visibility", getLayersVisibility());
        settings.putByteArray("DrawOrder", getLayersDrawOrder());
        return settings;
    }

    /** Opens openFilePath + openFileName + ".pbx"; that file becomes the picture's file. */
    public void openPicture(boolean save) {
        leaveFrameShown();
        final Picture picture = new Picture();
        new FileOperation(save ? R.string.picturesaved_text : 0, R.string.openfailed_text, save) {
            void work() throws Exception {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(
                        new FileInputStream(openFilePath + openFileName + ".pbx"))));
                try {
                    if (in.readInt() != PBX_SIGNATURE) {
                        throw new IOException("not a picture file");
                    }
                    picture.width = in.readInt();
                    picture.height = in.readInt();
                    int number = in.readInt();
                    byte[] pixels = new byte[picture.width * picture.height * 4];
                    for (int n = 0; n < number; n++) {
                        in.readFully(pixels);
                        Bitmap bitmap = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
                        picture.layers.add(new Layer(bitmap, n));
                    }
                    Bundle settings = readSettings(in);
                    boolean[] visible = parseVisibility(settings.getString("Visibility"), number);
                    byte[] order = settings.getByteArray("DrawOrder");
                    for (int n = 0; n < number; n++) {
                        picture.layers.get(n).visible = visible[n];
                        picture.layers.get(n).position = order[n] & 0xFF;
                    }
                    picture.activeLayer = Integer.parseInt(settings.getString("ActiveLayer"));
                    picture.paletteColors = new int[in.readInt()];
                    for (int i = 0; i < picture.paletteColors.length; i++) {
                        picture.paletteColors[i] = in.readInt();
                    }
                    picture.backgroundColor = in.readInt();
                    picture.fps = in.readInt();
                    int framesNumber = in.readInt();
                    for (int i = 0; i < framesNumber; i++) {
                        picture.frames.add(new FrameSettings(readSettings(in)));
                    }
                } catch (Exception e) {
                    for (Layer layer : picture.layers) {
                        layer.bitmap.recycle();
                    }
                    throw e;
                } finally {
                    in.close();
                }
            }

            void apply() {
                replacePicture(picture);
                saveFilePath = openFilePath;
                saveFileName = openFileName;
                saved = true;
                savedFirstTime = true;
            }
        }.start();
    }

    /** A one-layer picture of the image openFilePath + openFileName (JPG, JPEG or BMP). */
    public void newPictureFromFile(boolean save) {
        leaveFrameShown();
        final Picture picture = keptSettingsPicture();
        new FileOperation(save ? R.string.picturesaved_text : 0, R.string.newpicturefailed_text, save) {
            void work() throws Exception {
                String fileName = openFilePath + openFileName;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileName, options);
                if ((options.outWidth <= 0) || (options.outHeight <= 0)
                        || ((long) options.outWidth * options.outHeight > context.maxPixelsAmount)
                        || (options.outWidth > context.maxPictureWidth) || (options.outHeight > context.maxPictureHeight)) {
                    throw new IOException("image refused");
                }
                Bitmap image = BitmapFactory.decodeFile(fileName);
                if (image == null) {
                    throw new IOException("image not read");
                }
                picture.width = image.getWidth();
                picture.height = image.getHeight();
                picture.layers.add(new Layer(image.copy(Bitmap.Config.ARGB_8888, true), 0));
                image.recycle();
            }

            void apply() {
                replacePicture(picture);
                saved = false;
                savedFirstTime = false;
            }
        }.start();
    }

    private void writeJpeg(Bitmap bitmap, String fileName) throws IOException {
        OutputStream out = new FileOutputStream(fileName);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("not compressed");
            }
        } finally {
            out.close();
            bitmap.recycle();
        }
    }

    /** A frame as it shows, on the background colour. */
    private Bitmap frameBitmap(FrameSettings frame) {
        return mergeLayers(parseVisibility(frame.Visibility, layers.size()), frame.drawOrder, true);
    }

    private String numbered(String kind, int number) {
        return String.format(Locale.US, "%s%s_%s%02d.jpg", convertFilePath, convertFileName, kind, number);
    }

    public void convertVisibleLayers() {
        new FileOperation(R.string.visiblelayersconverted_text, R.string.convertfailed_text, false) {
            void work() throws Exception {
                writeJpeg(mergeLayers(visibleLayers(), getLayersDrawOrder(), true), convertFilePath + convertFileName + ".jpg");
            }
        }.start();
    }

    public void convertAllLayers() {
        new FileOperation(R.string.alllayersconverted_text, R.string.convertfailed_text, false) {
            void work() throws Exception {
                for (int n = 0; n < layers.size(); n++) {
                    writeJpeg(mergeLayers(onlyLayer(n), getLayersDrawOrder(), true), numbered("layer", n + 1));
                }
            }
        }.start();
    }

    public void convertAllFrames() {
        new FileOperation(R.string.allframesconverted_text, R.string.framesconvertfailed_text, false) {
            void work() throws Exception {
                for (int i = 0; i < frames.size(); i++) {
                    writeJpeg(frameBitmap(frames.get(i)), numbered("frame", i + 1));
                }
            }
        }.start();
    }

    /** The frames as one looping animated GIF, each shown 1000/FPS ms. */
    public void convertToGif() {
        new FileOperation(R.string.gifpacked_text, R.string.converttogiffailed_text, false) {
            void work() throws Exception {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(convertFilePath + convertFileName + ".gif"));
                try {
                    GifEncoder encoder = new GifEncoder(out, bitmapWidth, bitmapHeight, 0);
                    int[] pixels = new int[bitmapWidth * bitmapHeight];
                    for (FrameSettings frame : frames) {
                        Bitmap bitmap = frameBitmap(frame);
                        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                        bitmap.recycle();
                        encoder.addImage(pixels, bitmapWidth, new ImageOptions().setDelay(1000 / fps, TimeUnit.MILLISECONDS));
                    }
                    encoder.finishEncoding();
                } finally {
                    out.close();
                }
            }
        }.start();
    }

    //********* frames ****************************************************************************

    public void storeCurrentViewSettings() {
        storedSettings = new FrameSettings(pictureSettings());
    }

    public void restoreCurrentViewSettings() {
        applySettings(storedSettings.getSettings(), false);
        storedSettings = null;
    }

    /**
     * Animation mode left before a new or opened picture keeps the frame shown; the picture's own
     * settings come back, so that a save first and a picture left on failure hold them.
     */
    private void leaveFrameShown() {
        if (storedSettings != null) {
            restoreCurrentViewSettings();
        }
    }

    public int getFramesNumber() {
        return frames.size();
    }

    /** Shows the current frame and its number, "N/M". */
    public void displayCurrentFrame() {
        if (frames.isEmpty()) {
            context.frameNumberText.setText(R.string.noframes_text);
        } else {
            applySettings(frames.get(currentFrame).getSettings(), false);
            context.frameNumberText.setText(context.getString(R.string.currentframenumber_text) + " "
                    + (currentFrame + 1) + "/" + frames.size());
        }
        view.invalidate();
    }

    public void displayFirstFrame() {
        currentFrame = 0;
        displayCurrentFrame();
    }

    public void displayPreviousFrame() {
        if (currentFrame > 0) {
            currentFrame--;
        }
        displayCurrentFrame();
    }

    /** After the last frame comes the first, so playback loops. */
    public void displayNextFrame() {
        currentFrame = (currentFrame + 1) % frames.size();
        displayCurrentFrame();
    }

    public void displayLastFrame() {
        currentFrame = frames.size() - 1;
        displayCurrentFrame();
    }

    private void insertFrame(int index, FrameSettings frame) {
        frames.add(index, frame);
        currentFrame = index;
        saved = false;
        displayCurrentFrame();
    }

    public void addNewFrameToTheLastPosition() {
        insertFrame(frames.size(), new FrameSettings(storedSettings.getSettings()));
    }

    public void addNewFrameReplaceCurrent() {
        frames.remove(currentFrame);
        insertFrame(currentFrame, new FrameSettings(storedSettings.getSettings()));
    }

    public void addNewFrameBeforeCurrent() {
        insertFrame(currentFrame, new FrameSettings(frames.get(currentFrame).getSettings()));
    }

    public void addNewFrameAfterCurrent() {
        insertFrame(currentFrame + 1, new FrameSettings(frames.get(currentFrame).getSettings()));
    }

    public void deleteCurrentFrame() {
        frames.remove(currentFrame);
        if ((currentFrame >= frames.size()) && (currentFrame > 0)) {
            currentFrame--;
        }
        saved = false;
        displayCurrentFrame();
    }

    public void deleteAllFrames() {
        frames.clear();
        currentFrame = 0;
        saved = false;
    }

    /** The current frame's settings become the picture's, to be edited on the main toolbar. */
    public void prepareFrameForEdition() {
        storedSettings = new FrameSettings(frames.get(currentFrame).getSettings());
    }

    /** One frame per layer, in the picture's draw order, each showing only that layer, active. */
    public void animationWizardAction() {
        byte[] order = storedSettings.drawOrder;
        for (int position = 0; position < order.length; position++) {
            for (int n = 0; n < order.length; n++) {
                if ((order[n] & 0xFF) == position) {
                    Bundle settings = new Bundle();
                    settings.putString("ActiveLayer", String.valueOf(n));
                    settings.putString("Visibility", visibilityString(onlyLayer(n)));
                    settings.putByteArray("DrawOrder", order);
                    frames.add(new FrameSettings(settings));
                }
            }
        }
        currentFrame = 0;
        saved = false;
        displayCurrentFrame();
    }

    public boolean getPlayMode() {
        return playMode;
    }

    /** Playback on the main thread: the next frame every 1000/FPS ms. */
    public void setPlayMode(boolean play) {
        playMode = play;
        handler.removeCallbacks(playNextFrame);
        if (play) {
            handler.postDelayed(playNextFrame, 1000 / fps);
        }
    }

    public int getFpsValue() {
        return fps;
    }

    public void setFpsValue(int value) {
        value = Math.max(MIN_FPS, Math.min(MAX_FPS, value));
        if (value != fps) {
            fps = value;
            saved = false;
        }
    }
}
