package app.layout;

import com.elravan.mjx.core.KeyEvent;
import com.elravan.mjx.core.MJXMIDlet;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.core.PointerEvent;
import com.elravan.mjx.core.types.JSNumber;
import com.elravan.mjx.util.Dictionary;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main display canvas for the application.
 *
 * Paints the splash screen and the layer stack (including transitions) and
 * dispatches key, pointer and command events.
 */
public final class MainCanvas extends GameCanvas implements CommandListener, Runnable
{

    // Instance
    private static MainCanvas instance;

    /**
     * Single instance of the main canvas
     *
     * @return MainCanvas
     */
    public static MainCanvas getInstance()
    {
        // Created on the first call; every later call returns the same canvas.
        if (instance == null)
        {
            instance = new MainCanvas();
        }
        return instance;
    }

    // Fields

    public Graphics lastGraphics = null;
    private List commands;
    private AnimatedImage logo;

    public Image backBuffer = null;
    public boolean bufferDirty = true;
    private boolean threadedPaint = true;
    private Thread drawingThread = null;

    public int backKeyCode;
    public int leftSoftKey;
    public int rightSoftKey;

    private Timer animTimer = null;
    private AnimateTask animTask = null;

    /**
     * Constructor. Use getInstance() to get the shared instance instead.
     */
    public MainCanvas()
    {
        // Passing false keeps key events flowing to keyPressed and keyRepeated instead of
        // suppressing them.
        super(false);

        TypeUtil.toInt(Moblet.getInstance().get("MJX-Loading-Background"));
        commands = new List();

        this.setFullScreenMode(true);

        this.setCommandListener( this );

        try
        {
            // A missing or unreadable logo leaves logo null, and the splash then draws only the
            // text.
            logo = new AnimatedImage(this.getClass().getResourceAsStream( "/logo.png" ));
        }
        catch ( Exception e )
        {
            DebugLog.log(8, "Failed to load logo.png");
        }

        Object threaded = null;
        // Threaded painting stays on unless the property is present and converts to false.
        if( (threaded=Moblet.getInstance().get( Moblet.MJX_THREADED_NATIVE_PAINT)) != null)
        {
            threadedPaint = TypeUtil.toBoolean(threaded);
        }

        // Initialize Keycodes
        backKeyCode = this.getKeyCode(Canvas.FIRE);
        // The defaults apply when the property is absent, not a number, or 0. Values 1 to 9 come
        // back negated.
        leftSoftKey = getIntProperty(Moblet.MJX_LEFT_SOFTKEY, -6);
        rightSoftKey = getIntProperty(Moblet.MJX_RIGHT_SOFTKEY, -7);
    }



    //
    // animation
    //


    // Lock and state for the paint thread
    public Monitor paintLock = new Monitor();
    public boolean running = true;
    public int pendingRequests = 0;
    public boolean threadStarted = false;

    public int animFrame = 0;

    /**
     * The timer is made once and reused. A task is only scheduled when none exists, so repeated
     * splash paints never stack tasks. The task first runs at once, then every 100 ms.
     */
    private void startAnimation()
    {
        // create the timer
        if (animTimer == null)
        {
            animTimer = new Timer();
        }

        // create and schedule the task
        if (animTask == null)
        {
            animTask = new AnimateTask();
            animTimer.scheduleAtFixedRate(animTask, 0, 100);
        }
    }

    /**
     * Only the task is cancelled. The timer is kept so startAnimation can schedule on it again.
     */
    private void stopAnimation()
    {
        if (animTask != null)
        {
            animTask.cancel();
            animTask = null;
        }
    }

    //
    // Commands
    //


    /**
     * Add the given command to this canvas. This is a wrapper method so that
     * a list can be maintained regarding the state of currently added
     * commands.
     *
     * @param command
     */
    public final void addCommand(Command command)
    {
        // The command is also recorded so that removeCommands can find it later.
        commands.push(command);
        super.addCommand(command);
    }

    /**
     * Removes all <b>currently</b> <i>added</i> Commands from this Screen.
     */
    public final void removeCommands()
    {
        // Removes each recorded command from the canvas. The record itself is left as it is.
        for (int i=0; i < commands.size(); i++)
        {
            Command c = (Command) commands.get(i);
            this.removeCommand( c );
        }
    }

    /**
     * CommandListener implementation. This triggers a FunctionCommand callback.
     *
     * @param command Command to perform
     * @param displayable  Displayable in use
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // Commands of any other type are ignored. A failing perform is reported, and the frame is
        // still rendered.
        if (command instanceof FunctionCommand)
        {
            try
            {
                ((FunctionCommand)command).perform();
            }
            catch (Throwable e)
            {
                Moblet.getInstance().error(command, e);
            }

            // repaint if the FunctionCommand changed any visual items
            MainCanvas.getInstance().renderFrame();
        }
    }

    //
    // GameCanvas overrides
    //


    /**
     * Handle key pressed events.
     *
     * The event is dispatched to the focused Widget of the current screen,
     * or to the current screen itself if nothing has focus.
     *
     * @param keyCode Key that was pressed
     */
    public final void keyPressed(int keyCode)
    {
        // The target is the focused widget of the current screen, or the screen itself. The
        // inactivity timeout is reset even when no screen is current, but not when dispatch
        // throws.
        Moblet moblet = Moblet.getInstance();
        Widget target = null;

        try
        {
            if (moblet.getCurrent()!=null)
            {
                // set target Widget
                target = (moblet.getCurrent().focus != null) ? moblet.getCurrent().focus : moblet.getCurrent();

                // key the target
                target.dispatchKey(new KeyEvent(keyCode, target));
            }
            moblet.resetTimeout();
        }
        catch (Throwable e)
        {
            Moblet.getInstance().error(target, e);
        }
    }

    /**
     * Handle key repeats by forwarding them as key presses, except on the
     * WTK emulator.
     */
    public final void keyRepeated(int keyCode)
    {
        // On the WTK emulator, held keys produce only a single press.
        if ( !MJXMIDlet.isWTKEmulator())
        {
          keyPressed(keyCode);
        }
    }

    /**
     * Handle general pointer (touch-based mobile phone) pressed events.
     * This fires on the current Widget.
     *
     * @param x Horizontal coordinate of the pointer event, relative to the Canvas origin.
     * @param y Vertical coordinate...
     */
    public final void pointerPressed(int x, int y)
    {
        Moblet moblet = Moblet.getInstance();
        Widget target = null;

        // Pointer presses always go to the current screen, never to its focused widget. Unlike key
        // presses, they neither reset the timeout nor catch errors.
        if (moblet.getCurrent()!=null)
        {
            // set target Widget
            target = moblet.getCurrent();

            // dispatch a press to the target
            target.dispatchPointer(new PointerEvent(PointerEvent.TYPE_PRESSED, x, y, target));
        }
    }

    public final void sizeChanged(int w, int h)
    {
        super.sizeChanged(w, h);

        Dictionary moblet = Moblet.getInstance();

        // The buffer is only flagged for recreation when it must grow. A shrink keeps the larger
        // buffer.
        if (backBuffer == null || w > backBuffer.getWidth() || h > backBuffer.getHeight())
        {
            bufferDirty = true;
        }

        JSNumber width = new JSNumber(w);
        JSNumber height = new JSNumber(h);

        // The new size is published to the script side before the layers are resized.
        moblet.set("width", width);
        moblet.set("height", height);
        updateLayerSizes();

        // no resize rendering for ME4SE emulator
        if (!MJXMIDlet.isME4SEEmulator())
        {
            renderFrame();
        }
    }

    public final void updateLayerSizes()
    {
        // get the visible screen size
        int width = this.getWidth();
        int height = this.getHeight();

        // convert to JSNumber
        JSNumber widthNumber = new JSNumber(width);
        JSNumber heightNumber = new JSNumber(height);

        // always update the layers
        Moblet moblet = Moblet.getInstance();
        for (int i=0; i<moblet.layers.size(); i++)
        {
            Screen layer = (Screen) moblet.layers.get(i);
            if (layer != null)
            {
                // A layer's size is only set when it differs from the canvas size.
                if (layer.contentWidth != width)
                {
                    layer.set("width", widthNumber);
                }
                if (layer.contentHeight != height)
                {
                    layer.set("height", heightNumber);
                }
            }
        }
    }

    /**
     * Handle custom painting for MJX :)
     */
    public final void paint(Graphics g)
    {
        // On ME4SE the system Graphics is kept for renderFrame to draw into. Elsewhere
        // lastGraphics stays null and renderFrame uses getGraphics.
        if (MJXMIDlet.isME4SEEmulator())
        {
            lastGraphics = g;
        }

        // splash paint mode?
        if (Moblet.getInstance().layers.size() == 0)
        {
            try
            {
                paintSplash(g);
            }
            catch(Throwable t)
            {
                String errorMsg = "!! Exception occurred in MJXCanvas.paint(Graphics g) : ";
                errorMsg +=t.getClass().getName() + " \"";
                errorMsg +=t.getMessage() + "\"";
                DebugLog.logInfo(errorMsg);
                Moblet.getInstance().error(Moblet.getInstance(), t);
            }
        }
        else if (!MJXMIDlet.isME4SEEmulator())
        {
            // On ME4SE a system paint only captures the Graphics. Elsewhere it shows the frame
            // that renderFrame last drew and flushed; rendering here again would wait on the
            // renderFrame whose flushGraphics asked for this paint.
            super.paint(g);
        }
    }

    //
    // rendering
    //

    /**
     * Go through the entire layer stack (listing of screens and dialogs),
     * re-laying out and painting each layer.
     */
    public final void renderFrame()
    {
        // The lock is not held across the flush: flushGraphics waits for the event thread, which
        // may itself be waiting here to render a key press. A frame asked for while this thread
        // draws one (a screen hidden at the end of its transition) goes to the render thread.
        if (drawingThread == Thread.currentThread())
        {
            this.requestRender();
        }
        else if (drawFrame())
        {
            this.flushGraphics();
        }
    }

    /**
     * Lays out and draws the layers; true when there was a frame to flush.
     */
    private synchronized boolean drawFrame()
    {
        // Synchronized so that frames from the UI thread, requestPaint threads, the render thread
        // and resource loaders never overlap.
        Moblet moblet = Moblet.getInstance();

        // check for destruction
        if (moblet.isDestroyed())
        {
            return false;
        }

        if (MJXMIDlet.isME4SEEmulator())
        {
            // wait for the paint or sizeChange to complete
            while(lastGraphics == null)
            {
                try
                {
                    wait(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (moblet.layers.size() > 0)
        {
            // prevent all writing to the object and model tree!
            PauseGate.getInstance().pause();

            try
            {
                drawingThread = Thread.currentThread();
                if (lastGraphics != null)
                {
                    paintLayers(lastGraphics);
                }
                else
                {
                    paintLayers(this.getGraphics());
                }
            }
            catch(Throwable t)
            {
                String errorMsg = "!! Exception occurred in Painter.run() : ";
                errorMsg +=t.getClass().getName() + " \"";
                errorMsg +=t.getMessage() + "\"";
                DebugLog.logInfo(errorMsg);
                moblet.error(moblet, t);
            }

            finally
            {
                drawingThread = null;
                PauseGate.getInstance().resume();
            }
            return true;
        }
        return false;
    }

    /**
     * Request a single paint to occur (non-looped), on a new thread if
     * threaded painting is enabled and not running on the ME4SE emulator.
     */
    public final void requestPaint()
    {
        // Each request starts its own thread. The threads only take turns because drawFrame is
        // synchronized; holding the lock here would keep it across the flush.
        if (threadedPaint && !MJXMIDlet.isME4SEEmulator())
        {
            new Thread()
            {
                public final void run()
                {
                    MainCanvas.getInstance().renderFrame();
                }
            }.start();
        }
        else
        {
            this.renderFrame();
        }
    }

    /**
     * Paint all layers, from the bottom up to the current top layer,
     * taking running transitions into account.
     */
    private void paintLayers( final Graphics g )
    {
        // stop animation timer
        stopAnimation();

        // recreate the back buffer after a resize
        if (bufferDirty)
        {
            backBuffer = Image.createImage(this.getWidth(), this.getHeight());
            bufferDirty = false;
        }

        // holding ground for where the last clip area is.
        int lastX = 0;
        int lastY = 0;
        int lastW = 0;
        int lastH = 0;
        boolean repaintNeeded = false;

        List layers = Moblet.getInstance().layers;
        List hidden = Moblet.getInstance().hidingLayers;
        Screen hiding;
        Screen showing;
        Screen screen;

        // go through all of the layers that have been displayed...
        // (start with the bottom most showing screen)
        //
        for (int i=0; i<layers.size(); i++)
        {
            // hidingLayers is read at the same index as layers, so the two lists are treated as
            // parallel.
            hiding = (Screen) hidden.get(i);
            showing = (Screen) layers.get(i);
            screen = null;

            // An index can yield its showing screen and then its hiding screen. A hiding screen is
            // only painted when it has an out transition.
            while (showing != null || hiding != null)
            {
                if (showing != null)
                {
                    screen = showing;
                    showing = null;
                }
                else if (hiding != null)
                {
                    if (hiding.outTransition != 0)
                    {
                        // just force it now
                        screen = hiding;
                    }
                    else
                    {
                        // nothing to paint: the screen before it is not painted again
                        hiding = null;
                        continue;
                    }
                    hiding = null;
                }

                // layout the screen
                LayoutEngine.layoutNode(screen);

                // support for transitions...
                int inTransition = screen.inTransition;
                int outTransition = screen.outTransition;

                // check for the window doing in animation transition
                boolean isIn = ( inTransition != 0 &&
                        screen.inTransitionStep < screen.inTransitionDuration);

                // check for the outgoing animation
                boolean isOut = ( outTransition != 0 &&
                        screen.outTransitionStep < screen.outTransitionDuration);

                // Simple paint if there is no animation in effect
                if ( !(isIn || isOut) )
                {
                    // if the last rect is > 0, invalidate it so it gets repainted
                    if (lastW > 0)
                    {
                        screen.invalidateRect(lastX, lastY, lastW, lastH);
                    }

                    // only paint when they are visible
                    if (screen.clipWidth > 0 && screen.clipHeight > 0)
                    {
                        lastX = screen.clipX;
                        lastY = screen.clipY;
                        lastW = screen.clipWidth;
                        lastH = screen.clipHeight;

                        screen.paintTo( backBuffer, g, screen.clipX, screen.clipY, screen.clipWidth, screen.clipHeight );
                    }

                    // onto the next screen...
                    continue;
                }

                // ok so process the various transitions...
                int step = 0;
                int max = 0;

                // incoming is first priority
                if (isIn)
                {
                    step = screen.inTransitionStep;
                    max  = screen.inTransitionDuration;
                    if (step < max)
                    {
                        // The step advances once per frame and never passes the duration.
                        step++;
                        screen.inTransitionStep = step;
                    }

                    switch (inTransition)
                    {
                    // Horizontal codes are -1 and 1; vertical codes are 2 and -2. Any other code
                    // leaves the position unchanged.
                    case -1: // from left
                        screen.setLeft( IntMath.wrapValue(-screen.contentWidth, 0, step, max) );
                        screen.setTop( 0 );
                        break;
                    case 1: // from right
                        screen.setLeft( IntMath.wrapValue(screen.contentWidth, 0, step, max) );
                        screen.setTop( 0 );
                        break;
                    case 2: // from top
                        screen.setTop( IntMath.wrapValue(-screen.contentHeight, 0, step, max) );
                        screen.setLeft( 0 );
                        break;
                    case -2: // from bottom
                        screen.setTop( IntMath.wrapValue(screen.contentHeight, 0, step, max) );
                        screen.setLeft( 0 );
                        break;
                    }

                }
                else if (isOut)
                {
                    step = screen.outTransitionStep;
                    max  = screen.outTransitionDuration;
                    if (step < max)
                    {
                        step++;
                        screen.outTransitionStep = step;
                    }

                    // set appropriate top and left
                    switch (outTransition)
                    {
                    // The vertical signs are flipped relative to the in cases: here -2 means
                    // toward the top, while in the in cases 2 means from the top.
                    case -1: // to right
                        screen.setLeft( IntMath.wrapValue(0, screen.contentWidth, step, max) );
                        screen.setTop( 0 );
                        break;
                    case 1: // to left
                        screen.setLeft( IntMath.wrapValue(0, -screen.contentWidth, step, max) );
                        screen.setTop( 0 );
                        break;
                    case -2: // to top
                        screen.setTop( IntMath.wrapValue(0, -screen.contentHeight, step, max) );
                        screen.setLeft( 0 );
                        break;
                    case 2: // to bottom
                        screen.setTop( IntMath.wrapValue(0, screen.contentHeight, step, max) );
                        screen.setLeft( 0 );
                        break;
                    }
                }

                // force immediate re-paint while transitioning
                screen.paintTo( backBuffer, g, screen.clipX, screen.clipY, screen.clipWidth, screen.clipHeight );

                // force the repaint every time while an animation is in effect
                screen.repaint();

                // also invalidate the area of the lower layer uncovered by the moving screen
                if (i > 0)
                {
                    // The nearest layer below is invalidated from the moving screen's offset, so the
                    // strip it no longer covers gets redrawn; an empty level has nothing to redraw.
                    int below = i - 1;
                    while (below > 0 && layers.get(below) == null)
                    {
                        below--;
                    }
                    Screen lower = (Screen) layers.get(below);
                    if (lower != null)
                    {
                        lower.invalidateRect( screen.left, screen.top, screen.contentWidth - screen.left, screen.contentHeight - screen.top );
                        lower.repaint();
                    }
                }

                // rules are simple: just keep running the animation step if there are
                // any animations in effect. just repeat the painting shortly...
                if (step < max)
                {
                    repaintNeeded = true;
                }
                else if (isOut)
                {
                    Moblet.getInstance().doHide(screen);
                }
            }
        }

        // schedule another frame while a transition is running
        if (repaintNeeded)
        {
            // The next frame goes to the render thread, which draws it once this one is flushed.
            this.requestRender();
        }
    }


    /**
     * This is our Animation Painter thread.  During normal usage, this
     * waits on a lock until it need a refresh of the displayable area.
     */
    public final void run()
    {
        // Render thread loop. The count is checked again under the lock, so a request made just
        // before waiting is not missed.
        while (running)
        {
            // have something to paint?
            if (pendingRequests == 0)
            {
                // no... then wait for a paint request...
                synchronized (paintLock)
                {
                    if (pendingRequests == 0)
                    {
                        try
                        {
                            paintLock.awaitSignal();
                        }
                        catch (InterruptedException e)
                        {
                            // do nothing...
                        }
                    }
                }
            }

            // Each request is consumed by one render, under the lock that adds them; a wake
            // without a request consumes none.
            synchronized (paintLock)
            {
                if (pendingRequests > 0)
                {
                    pendingRequests--;
                }
            }

            // do the actual paint...
            this.renderFrame();
        }
    }


    /**
     * This method to request a render.  This method starts the render thread
     * and wakes it up...
     */
    private void requestRender()
    {
        // start the thread on the first time through...
        if (!threadStarted)
        {
            // The flag is set before the thread starts, so only one render thread is ever created.
            threadStarted = true;
            Thread updater = new Thread(this);
            updater.setPriority(Thread.MAX_PRIORITY);
            updater.start();
        }

        // wake up the paint thread
        synchronized (paintLock)
        {
            pendingRequests++;
            paintLock.wakeAll();
        }
    }


    //
    // splash
    //


    /**
     * Method definition for displaying a splash image when the API is loading...
     *
     * @param g Graphics to draw on
     */
    private void paintSplash(Graphics g)
    {
        int w = this.getWidth();
        int h = this.getHeight();

        // clear the screen with white
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0x000000);

        // get the center
        int x = w/2;
        int y = h/2;

        // render the logo
        if (logo != null)
        {
            logo.drawFrame( g, animFrame, x, y, Graphics.VCENTER | Graphics.HCENTER );
            // The logo is centred on y, so moving down by the full sheet height puts the build
            // line below it.
            y += logo.image.getHeight();
        }

        // add build support
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Build 0.23.4339", x, y, Graphics.TOP | Graphics.HCENTER);

        // format the message
        y += g.getFont().getHeight();


        // render the status messages...
        String msg = DebugLog.drain();
        TextWrapper wrapper = new TextWrapper(Font.getDefaultFont(),
                msg,w);
        int end = wrapper.nextLine();
        int lines = 0;
        int from = 0;
        // nextLine returns the end index of the next wrapped line, or -1 when done. Each line runs
        // from the previous end to that index.
        while (end != -1)
        {
            if (msg != null)
            {
                String line = msg.substring(from, end);
                g.drawString(line.trim(), x, y + lines++ * Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            }

            from = end;
            end = wrapper.nextLine();
        }

        // quick animation loop (slow)
        if (logo != null )
        {
            if( logo.frameCount > 1)
            {
                // Frames cycle from 0 to frameCount - 1 and wrap to 0. Each timer repaint draws
                // the next frame.
                animFrame = ( animFrame == logo.frameCount - 1) ? 0 : animFrame + 1;
                this.startAnimation();
            }
        }
    }

    /**
     * Convenience method to retrieve an Integer property from the application meta-data.
     * Values from 1 to 9 are negated; 0 yields the default.
     *
     * @param propertyName Setting name
     * @param defaultValue Value to return if property is not found
     * @return a key value corresponding to <code>propertyName</code> or the <code>defaultValue</code>
     */
    private static int getIntProperty(String propertyName, int defaultValue)
    {
        // The property must be a String. For example, "6" gives -6, "12" gives 12, "-3" stays -3,
        // and "0" or "abc" gives the default.
        String text;
        int value = defaultValue;

        if ( (text = (String) Moblet.getInstance().get(propertyName)) != null)
        {
            try
            {
                value = Integer.parseInt(text);
                if (value == 0)
                {
                    value = defaultValue;
                }
                else if (value > 0 && value < 10)
                {
                    value = -value;
                }
            }
            catch (NumberFormatException e)
            {
                // keep the default
            }
        }

        return value;
    }

    /**
     * Animation Task - Trigger Repaints on Canvas.
     */
    private final class AnimateTask extends TimerTask
    {
        /**
         * repaint only queues a paint request; paint runs later on the UI thread.
         */
        public final void run()
        {
            repaint();
        }
    }

}
