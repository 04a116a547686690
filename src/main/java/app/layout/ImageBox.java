/*
 * An image widget that draws one of three things, anchored by the widget's alignment: a cropped
 * region of its image, a cached scaled copy, or the whole image. Property writes through set
 * update the crop fields, frame count and scale mode. updateSize then recomputes baseWidth and
 * baseHeight and marks the layout dirty when they change. getImage loads the image from the url
 * property through ImageLoader when none is held, or falls back to the placeholder. A frame strip
 * animates by nextFrame moving cropX one frame width at a time, driven by an AnimateTask on a
 * java.util.Timer; invoke starts and stops it, and hide cancels both the task and the timer.
 */
package app.layout;

import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageBox extends Widget {
    /**
     * The source image; while null, getImage tries to load it from the url property on each call.
     */
    public Image image = null;
    /**
     * The crop last drawn by paintBackground; set compares against these so it requests a repaint
     * only when the drawn region would change.
     */
    public int lastCropX = 0;
    public int lastCropY = 0;
    public int lastCropW = 0;
    public int lastCropH = 0;
    /**
     * Crop region in source pixels; it is drawn only when both cropW and cropH are above zero, and
     * then it takes precedence over scaling.
     */
    public int cropX = 0;
    public int cropY = 0;
    public int cropW = 0;
    public int cropH = 0;
    /**
     * Number of equal-width frames laid side by side in the image; updateSize divides the image
     * width by it.
     */
    public int frameCount = 1;
    public int frameIndex = 0;
    /**
     * 0 draws unscaled, 1 fits while keeping the aspect ratio, 2 stretches to the content box;
     * applyScaleMode sets it.
     */
    public int scaleMode = 0;
    /**
     * Cached output of scaleImage; it is cleared when the image, url or scale mode changes, so the
     * next paint rebuilds it.
     */
    public Image scaledImage = null;
    /**
     * Created on first startAnimation and discarded by hide, because a cancelled Timer cannot
     * schedule again.
     */
    private Timer timer = null;
    private AnimateTask animateTask = null;

    public ImageBox() {
        set("name", "imagebox");
    }

    public final boolean isVisible() {
        // Checks the field, not getImage, so the box counts as invisible until an image has
        // actually been set or loaded.
        if (image == null) {
            return false;
        }
        return visible;
    }

    public final void set(String name, Object value) {
        // The base store is written first, so the get calls in the cases below read the new value.
        super.set(name, value);

        switch (name.hashCode()) {
            case 100313435:
                // Values that are neither an Image nor null only reach the base store.
                if (value instanceof Image || value == null) {
                    // A directly set image is always treated as a single frame.
                    setImage((Image) value, 1);
                }
                break;

            case 1052666732:
                applyScaleMode(TypeUtil.toString(value));
                // The next paint scales again in the new mode.
                scaledImage = null;
                break;

            case 116079:
                // Clear image and scaledImage which will force reload of image.
                image = null;
                scaledImage = null;
                updateSize();
                repaint();
                break;

            case -1266514778:
                frameCount = TypeUtil.toInt(value);
                break;

            case 94934983:
                // Read back through get and TypeUtil.toInt, so any value type the base store holds
                // is converted the same way.
                cropW = TypeUtil.toInt(get("cropW"));
                contentWidth = cropW;
                // Compared with the crop last drawn, not the previous field value.
                if (lastCropW != cropW) {
                    repaint();
                }
                updateSize();
                break;

            case 94934968:
                cropH = TypeUtil.toInt(get("cropH"));
                contentHeight = cropH;
                if (lastCropH != cropH) {
                    // Only the height case marks the layout dirty here; the width case leaves that
                    // to updateSize.
                    markDirty(true);
                    repaint();
                }
                updateSize();
                break;

            case 94934984:
                cropX = TypeUtil.toInt(get("cropX"));
                if (lastCropX != cropX) {
                    repaint();
                }
                break;

            case 94934985:
                cropY = TypeUtil.toInt(get("cropY"));
                if (lastCropY != cropY) {
                    repaint();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Derives the laid-out size from the image size, overridden by the crop when positive, and
     * marks the layout dirty at most once per call through the updated flag.
     */
    private void updateSize() {
        int origWidth = baseWidth;
        int origHeight = baseHeight;
        boolean updated = false;
        // When both dimensions are fixed and not percentages, size changes never mark the layout
        // dirty, once the box has been laid out: with no image it is skipped as invisible.
        boolean fixedSize = !isWidthPercent() && !isHeightPercent() && width > 0 && height > 0
            && contentWidth > 0;

        // getImage may load the image from the url here, setting image and frameCount before the
        // frame checks below.
        if (getImage() != null) {
            baseWidth = getImage().getWidth();
            baseHeight = getImage().getHeight();
        }
        else {
            baseWidth = 0;
            baseHeight = 0;
        }

        // For a frame strip the crop is one frame. A 300 px wide image with 3 frames gives cropW
        // 100 and the full image height. frameCount must be at least 1 here. While a new url is
        // loading there is no image, and the crop properties are read.
        if (frameCount == 1 || image == null) {
            cropW = TypeUtil.toInt(get("cropW"));
        }
        else {
            cropW = image.getWidth() / frameCount;
        }
        if (frameCount == 1 || image == null) {
            cropH = TypeUtil.toInt(get("cropH"));
        }
        else {
            cropH = image.getHeight();
        }

        // Example: a 300x50 image with 3 frames gives cropW 100 and cropH 50, so the base size
        // becomes 100x50.
        if (cropW > 0) {
            if (baseWidth != cropW && !fixedSize) {
                markDirty(true);
                updated = true;
            }
            baseWidth = cropW;
        }
        if (cropH > 0) {
            if (baseHeight != cropH && !fixedSize && !updated) {
                markDirty(true);
                updated = true;
            }
            baseHeight = cropH;
        }

        // Catches size changes that the crop checks above did not report, such as a new image with
        // no crop.
        if ((origWidth != baseWidth || origHeight != baseHeight) && !fixedSize && !updated) {
            markDirty(true);
        }
    }

    public final void setImage(Image image, int frameCount) {
        // The scaled copy is dropped before updateSize, so getImage cannot return a copy scaled
        // from the previous image.
        this.image = image;
        this.frameCount = frameCount;
        this.frameIndex = 0;
        this.scaledImage = null;
        updateSize();
        repaint();
    }

    private void applyScaleMode(String value) {
        // Matching is exact and case-sensitive; any other string gives mode 0.
        if (value.equals("stretch")) {
            scaleMode = 2;
        }
        else if (value.equals("fit")) {
            scaleMode = 1;
        }
        else {
            scaleMode = 0;
        }
    }

    public final Image getImage() {
        // Load the image from the url if one is set, else use the placeholder
        if (image == null) {
            String url;
            if ((url = TypeUtil.toString(get("url"))) != null) {
                // When the loader returns null, image stays null and the next call tries again.
                AnimatedImage imgInfo = ImageLoader.loadImageWithOptions(url, this, false, false, null, null, get("onError"));

                if (imgInfo != null) {
                    image = imgInfo.image;
                    frameCount = imgInfo.frameCount;
                }
            }
            else {
                image = ImageLoader.getPlaceholderImage();
            }
        }
        else {
            if (scaledImage != null) {
                // Once built, the scaled copy is returned in place of the original, so updateSize
                // sizes the box to it.
                return scaledImage;
            }
        }

        return image;
    }

    public final void nextFrame() {
        // Wraps around: with 3 frames the index runs 0, 1, 2, 0, and cropX becomes 0, 100, 200, 0
        // for 100 px frames.
        if (++frameIndex >= frameCount) {
            frameIndex = 0;
        }
        cropX = cropW * frameIndex;

        repaint();
        // Runs on the timer thread when animating; it renders immediately only while the box is
        // shown.
        if (shown) {
            MainCanvas.getInstance().renderFrame();
        }
    }

    private void startAnimation(int repeatAnimation) {
        if (timer == null) {
            timer = new Timer();
        }

        // Cancelling the previous task keeps a single schedule per box; the new one runs at once
        // and then every 100 ms.
        if (animateTask != null) {
            animateTask.cancel();
        }
        animateTask = new AnimateTask(repeatAnimation);
        timer.scheduleAtFixedRate(animateTask, 0, 100);
    }

    private void stopAnimation() {
        // The timer itself is kept so a later start can reuse it.
        if (animateTask != null) {
            animateTask.cancel();
            animateTask = null;
        }
    }

    public final void paintBackground(Graphics context) {
        // With no style nothing is drawn, not even the background.
        if (style == null) {
            return;
        }

        super.paintBackground(context);

        int renderLeft = left;
        int renderTop = top;
        int newWidth = 0;

        int alignHorizontal = getAlignHorizontal();
        int alignVertical = getAlignVertical();

        // Set align mode
        int anchorHorizontal = Graphics.LEFT;
        int anchorVertical = Graphics.TOP;
        // The anchor point moves with the alignment: contentWidth 80 centred gives renderLeft =
        // left + 40 with HCENTER; other alignment values keep the top-left anchor.
        if (alignHorizontal != -1) {
            if (alignHorizontal == 1) {
                renderLeft = left + contentWidth / 2;
                anchorHorizontal = Graphics.HCENTER;
            }
            else if (alignHorizontal == 2) {
                renderLeft = left + contentWidth;
                anchorHorizontal = Graphics.RIGHT;
            }
        }

        if (alignVertical != -1) {
            if (alignVertical == 1) {
                renderTop = top + contentHeight / 2;
                anchorVertical = Graphics.VCENTER;
            }
            else if (alignVertical == 3) {
                renderTop = top + contentHeight;
                anchorVertical = Graphics.BOTTOM;
            }
        }

        int align = anchorVertical | anchorHorizontal;

        boolean cropImage = cropH > 0 && cropW > 0;

        if (image != null) {
            if (cropImage) {
                // Bounds are checked against the original image and the CoreException propagates
                // out of the paint.
                if (cropX + cropW > image.getWidth()) {
                    throw new CoreException("(crop x + crop width) is greater than the image width");
                }

                if (cropY + cropH > image.getHeight()) {
                    throw new CoreException("(crop y + crop height) is greater than the image height");
                }

                context.drawRegion(image, cropX, cropY, cropW, cropH, Sprite.TRANS_NONE, renderLeft, renderTop, align);

                // Recorded only after a successful draw, so set's change checks compare with what
                // is on screen.
                lastCropX = cropX;
                lastCropY = cropY;
                lastCropW = cropW;
                lastCropH = cropH;
            }
            else {
                if (scaleMode > 0) {
                    // Clips to the content box, since a fit result can be smaller than it on one
                    // side.
                    context.clipRect(left, top, contentWidth, contentHeight);

                    if (scaledImage == null) {
                        newWidth = contentWidth;
                        int newHeight = contentHeight;
                        int hScale;
                        int vScale;

                        switch (scaleMode) {
                            case 1:
                                // Integer percentages, e.g. content 100x50 with a 200x200 image:
                                // hScale 50, vScale 25; hScale is not below vScale, so newWidth =
                                // 200*25/100 = 50 and the copy is 50x50.
                                hScale = contentWidth * 100 / image.getWidth();
                                vScale = contentHeight * 100 / image.getHeight();
                                if (hScale < vScale) {
                                    newHeight = image.getHeight() * hScale / 100;
                                }
                                else {
                                    newWidth = image.getWidth() * vScale / 100;
                                }
                                scaledImage = scaleImage(image, newWidth, newHeight);
                                break;
                            default:
                                // Stretch uses the content box size unchanged.
                                scaledImage = scaleImage(image, newWidth, newHeight);
                        }
                    }

                    if (scaledImage != null) {
                        try {
                            context.drawImage(scaledImage, renderLeft, renderTop, align);
                            // getImage now returns the scaled copy, so the base size follows the
                            // drawn size.
                            updateSize();
                        } catch (RuntimeException re) {
                            // Dropping the cache makes the next paint scale again.
                            scaledImage = null;
                            DebugLog.logError("Error rendering transformedImg: " + renderLeft + ", " + renderTop);
                        }
                    }
                }
                else { // no crop
                    context.drawImage(image, renderLeft, renderTop, align);
                }
            }
        }
    }

    public final void clearScaledImage() {
        // Forces the next scaled paint to rebuild the copy from the current image.
        scaledImage = null;
    }

    /**
     * @inheritDoc
     */
    public final void initialize(Prototypeable model) {
        super.initialize(model);
        // The model's Image object is shared by reference, not duplicated.
        this.image = ((ImageBox) model).image;
    }

    /**
     * @inheritDoc
     */
    public final void invoke(String method, List args, Frame frame) {
        switch (method.hashCode()) {
            case 1194069562:
                nextFrame();
                break;

            case -856935711:
                // The first argument starts or stops the animation; the optional second is the
                // cycle count, and 0 means repeat without end.
                if (TypeUtil.toBoolean(args.get(0))) {
                    if (args.size() >= 2) {
                        startAnimation(TypeUtil.toInt(args.get(1)));
                    } else {
                        startAnimation(0);
                    }
                }
                else {
                    stopAnimation();
                }
                break;

            default:
                // Any other method is handled by Widget.
                super.invoke(method, args, frame);
        }
    }

    /**
     * Nearest-neighbour resampling through ARGB arrays, holding both the source and the target
     * pixels in memory at once.
     */
    private static Image scaleImage(Image image, int width, int height) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] inData = new int[w * h];
        image.getRGB(inData, 0, w, 0, 0, w, h);
        int[] outData = new int[width * height];

        // Nearest-neighbour sampling of the source pixels
        for (int y = 0; y < height; ++y) {
            int outOffset = y * width;
            // Source row start: y*h/height picks the row, times w for its index. With w 4 and
            // width 2, output columns 0 and 1 read source columns 0 and 2.
            int inOffset = y * h / height * w;
            for (int x = 0; x < width; ++x) {
                outData[outOffset + x] = inData[inOffset + x * w / width];
            }
        }

        return Image.createRGBImage(outData, width, height, true);
    }

    public final void hide() {
        // Cancels the task but leaves the field set; startAnimation cancels it again and replaces
        // it.
        if (animateTask != null) {
            animateTask.cancel();
        }
        // The timer's thread ends too; startAnimation makes a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.hide();
    }

    /**
     * Counts the frames advanced and cancels itself after totalFrames, unless totalFrames is 0 or
     * less.
     */
    private final class AnimateTask extends TimerTask {
        public int framesRun = 1;
        public int totalFrames;
        private boolean cancelled = false;

        public AnimateTask(int cycles) {
            // Fixed at creation from the current frameCount: 2 cycles of 3 frames gives 6.
            this.totalFrames = cycles * ImageBox.this.frameCount;
        }

        public final void run() {
            // Stops a run that was already dispatched when cancel was called.
            if (cancelled) {
                return;
            }

            // if we're animating, determine when we should stop animating.
            if (totalFrames > 0 && framesRun == totalFrames) {
                cancel();
            }

            nextFrame();
            framesRun++;
        }

        public final boolean cancel() {
            // The flag is set before TimerTask.cancel, so run returns early from then on.
            this.cancelled = true;
            return super.cancel();
        }
    }
}
