package app.layout;

import com.elravan.mjx.util.List;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * ResourceLoader.java
 *
 * Turns a completed HttpRequest into an AnimatedImage, stores it in the
 * cache and then calls back the registered widgets.
 */
public final class ResourceLoader implements Runnable
{

    // The list of Image consumers (ImageBoxes)
    private List pendingCallbacks = new List();

    // The request object for loading the Resource
    private HttpRequest request = null;

    // Cache where the loaded resource must live
    private Hashtable cache = null;

    // Whether to store loaded resources in the RecordStore
    private boolean storeInCache = false;

    // Whether ImageBox callbacks are only repainted instead of receiving the image
    private boolean deferCallbacks = false;

    /**
     * Set up a ResourceLoader object
     *
     * @param request The completed request for the resource
     * @param cache the cache where to store the results
     * @param deferCallbacks whether ImageBox callbacks are only repainted
     * @param savePersistentCache whether to store the data in the RecordStore
     */
    public ResourceLoader(HttpRequest request, Hashtable cache, boolean deferCallbacks, boolean savePersistentCache)
    {
        this.request = request;
        this.cache = cache;
        this.deferCallbacks = deferCallbacks;
        this.storeInCache = savePersistentCache;
    }

    /**
     * Register a callback for the resource and enqueue it until we
     * get the resource...
     */
    public final void addCallback(Widget callback)
    {
        if (callback != null)
        {
            this.pendingCallbacks.push(callback);
        }
    }

    /**
     * This method runs on a separate thread and loads the image and
     * animation frames found in it. Then sticks the resulting animation
     * into the cache. Repainting for each callback in the pending...
     */
    public final void run()
    {
        // the default animation...
        byte frames = 1;
        int dataLength = 0;
        Image sheet = null;

        // The body's first byte is the frame count, and the remaining bytes are the image data.
        if (this.request.responseBody != null)
        {
            byte[] spritesheet = this.request.responseBody;
            if (storeInCache)
            {
                // The whole body, including the count byte, is stored under the request URL.
                RecordStoreCache.getInstance().set(request.url, spritesheet);
            }

            // The byte is signed, so counts of 0 and anything read as negative become 1. For
            // example, 0x85 reads as -123 and becomes 1.
            frames = spritesheet[0];
            frames = (frames > 0) ? frames : 1;

            // The image data length: the body length minus the count byte.
            dataLength = spritesheet.length - 1;
            try {
                sheet = Image.createImage(spritesheet, 1, dataLength);
            }
            catch (IllegalArgumentException e) {
                // A body that is no image is handled as a response error and is not kept for the
                // next start.
                if (storeInCache) {
                    RecordStoreCache.getInstance().set(request.url, null);
                }
                sheet = ImageLoader.getPlaceholderImage();
                frames = 1;
                dataLength = 0;
            }
        }
        else
        {
            // handle resource response errors gracefully
            sheet = ImageLoader.getPlaceholderImage();

            // log request error and status
            String msg = "Resource encountered HttpRequest Error ";
            msg += request.status + ": " + request.statusText;
            DebugLog.log(4, msg);
        }

        // add to image cache regardless of success
        cache.put(this.request.url, new AnimatedImage(sheet, frames, dataLength));

        // paint any enqueued the components..
        // re-paint ourselves for each pending callback
        while (this.pendingCallbacks.size() > 0)
        {
            // Callbacks are drained until none remain. ImageBoxes get the image directly unless
            // callbacks are deferred; everything else is only repainted.
            Widget callback = (Widget) this.pendingCallbacks.pop();
            if (callback instanceof ImageBox && !deferCallbacks)
            {
                ((ImageBox)callback).setImage(sheet, frames);
            }
            else
            {
                callback.repaint();
            }
        }

        // clean up
        request = null;

        // this is an absolute paint because the ImageBox may be connected to any canvas
        MainCanvas.getInstance().renderFrame();
    }
}
