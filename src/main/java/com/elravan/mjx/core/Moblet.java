/*
 * Runs the script host for a MIDlet: one shared object serves as the scripts' global scope, keeps
 * the stack of on-screen layers, and routes script calls to native actions. A moblet is loaded on
 * a background thread from the record-store cache or over HTTP, then inflated and run by a
 * bytecode interpreter on the default thread pool. That script calls back in through get and
 * invoke, which read globals and built-in values and show or hide Screens by level, with their
 * transitions and soft-key commands. setup must run before anything that reaches the MIDlet or
 * canvas, and clear followed by load is the cycle reinstall, restart and exit use. Errors go to a
 * script onError handler, or else to a stack trace and an on-screen alert.
 */
package com.elravan.mjx.core;

import com.elravan.mjx.component.Bindable;
import com.elravan.mjx.component.NativeDisplayable;
import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.core.types.JSArray;
import com.elravan.mjx.core.types.JSDate;
import com.elravan.mjx.core.types.JSFunction;
import com.elravan.mjx.core.types.JSMath;
import com.elravan.mjx.core.types.JSNumber;
import com.elravan.mjx.core.types.JSObject;
import com.elravan.mjx.util.Dictionary;
import com.elravan.mjx.util.GZip;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.StringUtil;
import com.elravan.mjx.util.TypeUtil;
import com.elravan.mjx.util.URLCodec;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import app.layout.HttpRequest;
import app.layout.Device;
import app.layout.Box;
import app.layout.IntervalTimer;
import app.layout.StyleResolver;
import app.layout.ThreadPool;
import app.layout.ContextSelector;
import app.layout.GridBox;
import app.layout.Screen;
import app.layout.NameSelector;
import app.layout.XmlObject;
import app.layout.BytecodeInterpreter;
import app.layout.TextBoxComponent;
import app.layout.Url;
import app.layout.CountdownTimer;
import app.layout.ImageBox;
import app.layout.TextInput;
import app.layout.ByteStream;
import app.layout.CssStyle;
import app.layout.CompoundSelector;
import app.layout.ImageLoader;
import app.layout.MainCanvas;
import app.layout.Widget;
import app.layout.FocusSelector;
import app.layout.AttributeSelector;
import app.layout.ClassSelector;
import app.layout.GroupSelector;
import app.layout.RecordStoreCache;
import app.layout.DebugLog;
import app.layout.IdSelector;
import app.layout.TextBox2;
import app.layout.ScrollBox;

/**
 * Singleton global scope: entries set here are script globals, and get falls back to the MIDlet's
 * application properties for any name the dictionary does not hold.
 */
public class Moblet extends Dictionary implements Bindable {

  /**
   * When true, defineBuiltins skips width, height and the text-input types, which need the canvas,
   * and error() shows no Alert.
   */
  public static boolean headless = false;
 
  /**
   * These keys are read through get, so a script global of the same name takes priority over the
   * application property.
   */
  public static final String MJX_UPGRADE_URL = "MJX-Upgrade-Url";
  public static final String MJX_GATEWAY_URL = "MJX-Gateway-Url";
  public static final String MJX_SECURE_GATEWAY_URL = "MJX-Secure-Gateway-Url";
  public static final String MJX_MOBLET_URL = "MJX-Moblet-Url";
  public static final String MJX_FORCE_RELOAD = "MJX-Force-Reload";
  public static final String MJX_FROM = "MJX-From";
  public static final String MJX_REFERER = "MJX-Referer";
  public static final String MJX_FOCUS_ON = "MJX-Focus-On";
  public static final String MJX_DEBUG_METADATA = "MJX-Debug-Metadata";
  public static final String MJX_REMOTE_LOG_URL = "MJX-Remote-Log-URL";
  public static final String MJX_URL_ADDITION = "MJX-URL-Addition";
  public static final String MJX_USER_AGENT = "MJX-User-Agent";
  public static final String MJX_LEFT_SOFTKEY = "MJX-Left-Softkey";
  public static final String MJX_RIGHT_SOFTKEY = "MJX-Right-Softkey";
  public static final String MJX_DISABLE_TRANSPARENCY = "MJX-Disable-Tranparency";
  public static final String MJX_DISABLE_PERSISTENT_CONNS = "MJX-Disable-Persistent-Connections";
  public static final String MJX_THREADED_NATIVE_PAINT = "MJX-Threaded-Native-Paint";
  public static final String MJX_DEVICE_BRAND = "MJX-Device-Brand";
  public static final String MJX_DEVICE_MODEL = "MJX-Device-Model";
  public static final String MJX_MAX_IMAGE_COUNT = "MJX-Max-Image-Count";
  public static final String MJX_MAX_IMAGE_BYTES = "MJX-Max-Image-Bytes";

  /**
   * Created on the first getInstance call and returned by every later call.
   */
  private static Moblet instance;

  public MJXRuntime runtime;  
  
  public MJXMIDlet midlet;
  /**
   * Maps a type name to a Class; filled by defineType for Prototypeable values and by the
   * addComponent script call, and read by newInstance(String) and isPredefined.
   */
  public Dictionary customTypes;
  /**
   * Screens indexed by level; slots can be null, and the highest non-null slot is the top layer
   * that owns the canvas commands.
   */
  public JSArray layers;
  /**
   * Screens playing their out transition, stored at the level they left; doHide drops a screen
   * from here whether or not it was still in layers.
   */
  public JSArray hidingLayers;

  public boolean transparencyEnabled;  

  /**
   * Used by show when a transition name is given without a duration, and by hide when a screen's
   * out duration is zero.
   */
  private int defaultDuration = 10;

  /**
   * Turned on by initUrls when a moblet is loaded, so the next Screen shown first removes every
   * existing layer; removeAllLayers turns it off again, so only that one show replaces.
   */
  public boolean replaceMode = false;

  /**
   * Read after the loaded script finishes running; when set, install() is called once and the flag
   * is cleared first.
   */
  public boolean installPending = false;
  
  /**
   * Created by the first startTimeout call and reused by later calls.
   */
  public CountdownTimer timeout;
    
  /**
   * Only the built-in values are missing here; setup adds them via defineBuiltins once the MIDlet
   * is known.
   */
  private Moblet() {
    runtime = new MJXRuntime();
    customTypes = new Dictionary();
    layers = new JSArray(2);
    hidingLayers = new JSArray(2);
    transparencyEnabled = true;
    destroyed = false;
  }

  private String baseUrl;
  private String mobletUrl;
  
  public static Moblet getInstance() {
    if (instance == null) {
      instance = new Moblet();
    }
    return instance;
  }

  /**
   * Makes a new object of the prototype's exact class through its no-argument constructor, then
   * lets it copy from the prototype via initialize; any failure becomes a CoreException.
   */
  public static Prototypeable newInstance(Prototypeable proto) {
    try {
      Prototypeable instance = (Prototypeable)proto.getClass().newInstance();
      instance.initialize(proto);
      return instance;
    }
    catch (Exception e) {
      throw new CoreException("Failed to create new instance of: " +
        proto);
    }
  }

  public Screen getCurrent() {
    return getTopLayer();
  }

  /**
   * Wipes every global and custom type, the layers and the default stylesheet, then defines the
   * built-ins again so a reloaded script still finds Moblet, Math, Array and the rest; mobletUrl
   * is kept, so a following load fetches the same moblet.
   */
  public void clear() {
    super.clear();
    layers.clear();
    baseUrl = null;
    super.set(MJX_GATEWAY_URL, null);
    customTypes.clear();
    // clear the default ss
    StyleResolver.DEFAULT.clear();
    defineBuiltins();
  }

  /**
   * The gateway URL is read before clear() because clear sets it to null; load stores it again
   * before its thread starts.
   */
  public void reinstall(boolean clearCache) {
    String gatewayURL = (String)super.get(MJX_GATEWAY_URL);
    // With clearCache false, the cached bytecode for the moblet URL stays, so load runs it without
    // downloading.
    if(clearCache) RecordStoreCache.getInstance().clearStore();
    StyleResolver.DEFAULT.clear();
    clear();
    MainCanvas mc = MainCanvas.getInstance();
    mc.removeCommands();
    DebugLog.log(4, "Loading ...");
    getInstance().load(getMobletUrl(), true, gatewayURL);
    
  }
  /**
   * Same steps as reinstall(false): the cache is left alone and the moblet is reloaded with the
   * saved gateway URL.
   */
  public void restart() {
    String gatewayURL = (String)super.get(MJX_GATEWAY_URL);
    StyleResolver.DEFAULT.clear();
    clear();
    MainCanvas mc = MainCanvas.getInstance();
    mc.removeCommands();
    DebugLog.log(4, "Loading ...");
    getInstance().load(getMobletUrl(), true, gatewayURL);
    
  }

  /**
   * Singletons are stored as plain globals with set; prototypes go through defineType, which
   * records only their Class in customTypes.
   */
  private void defineBuiltins() {
    System.out.println("INIT CALLED!");
    // general built-ins
    set("Moblet", this);
    set("Math", new JSMath());
    set("String", new StringUtil());
    set("Device", Device.getInstance());
    set("Cache", RecordStoreCache.getInstance());
    set("Stylesheet", StyleResolver.DEFAULT);
    // width and height are captured now, so they hold the canvas size at the time of the last
    // clear or setup.
    if (!headless) {
      set("width", new JSNumber(MainCanvas.getInstance().getWidth()));
      set("height", new JSNumber(MainCanvas.getInstance().getHeight()));
      defineType("TextInput", new TextInput());
      defineType("NativeTextInput", new TextBoxComponent());
    }

    defineType("Object", new JSObject());
    defineType("Array", new JSArray());
    defineType("HttpRequest", new HttpRequest());
    defineType("Timer", new IntervalTimer());
    defineType("Screen", new Screen());
    defineType("Date", new JSDate());
    defineType("Xml", new XmlObject());
    defineType("Box", new Box());
    defineType("TextBox", new TextBox2());
    defineType("ImageBox", new ImageBox());
    defineType("ScrollBox", new ScrollBox());
    defineType("GridBox", new GridBox());
    defineType("AttributeSelector", new AttributeSelector());
    defineType("ClassSelector", new ClassSelector());
    defineType("CompoundSelector", new CompoundSelector());
    defineType("ContextSelector", new ContextSelector());
    defineType("ElementSelector", new NameSelector());
    defineType("GroupSelector", new GroupSelector());
    defineType("IDSelector", new IdSelector());
    defineType("PsuedoSelector", new FocusSelector());
    defineType("Style", new CssStyle());
  }

  /**
   * Shows at once: transition 0 and duration 0 leave no animation.
   */
  public void show(Object screen, int level) {
    show(screen, level, 0, 0);
  }

  /**
   * A named transition with no duration gets defaultDuration (10).
   */
  public void show(Object screen, int level, String transition) {
    show(screen, level, transition, defaultDuration);
  }

  public void show(Object screen, int level, String transition,
                   int duration) {
    show(screen, level, Screen.parseTransition(transition), duration);
  }

  /**
   * Main show path. A Screen is placed at the given level with matching in and out transition
   * settings; a screen already at that level either loses its commands from the canvas or, when a
   * transition applies, moves to hidingLayers to animate out. A NativeDisplayable is shown
   * straight on the display and never enters layers; any other object throws.
   */
  public void show(Object screen, int level, int transition,
                   int duration) {
    if (screen instanceof Screen) {
      // In normal mode only the commands of the screen being replaced at this level are taken off
      // the canvas; updateLayerCommands later adds the top layer's commands.
      if (!replaceMode) {
        if (level < layers.size() && layers.get(level) != null) {
          Screen current = (Screen)layers.get(level);
          Enumeration e = current.getCommands();
          if(e != null) {
            while(e.hasMoreElements()) {
              Command cmd = (Command) e.nextElement();
              midlet.canvas.removeCommand(cmd);
            }
          }
        }
      } else {
       removeAllLayers();
      }
      Screen s = (Screen)screen;
      // With no transition the screen is placed at the origin, since no animation will move it
      // there.
      if (transition == 0) {
        s.setTop(0);
        s.setLeft(0);
      }

      s.inTransition = transition;
      s.inTransitionDuration = duration;
      s.inTransitionStep = 0;
      // The out transition is the negation of the in transition, so a screen brought in with
      // transition 3 leaves with -3, the reverse motion.
      s.outTransition = -transition;
      s.outTransitionDuration = duration;
      // A step equal to the duration marks the out animation as finished; hide resets the step to
      // 0 to start it.
      s.outTransitionStep = s.outTransitionDuration;
      if(s.wrapFocus) {       
        s.reset();
      }
      s.show();
      Screen priorScreen = (Screen)layers.get(level);
      // The outgoing screen takes the new screen's in transition as its own out transition, so
      // both move together; it is kept in hidingLayers only when it has an out transition to play.
      if (priorScreen != null && priorScreen != s) {      
        if (s.inTransition != 0) {
          priorScreen.outTransition = s.inTransition;
          priorScreen.outTransitionDuration = s.inTransitionDuration;
        }
        if (priorScreen.outTransition != 0) {
          priorScreen.outTransitionStep = 0;
          hidingLayers.set(level, priorScreen);
        }
      }

      // Removing first keeps a screen that moves to another level from staying at its old slot as
      // well.
      layers.remove(s);
      layers.set(level, s);
      updateLayerCommands();

      Display display = Display.getDisplay(midlet);

      // When a native displayable or alert is current, the canvas is made current again and a
      // paint is requested; otherwise a frame is drawn right away.
      if (display.getCurrent() != midlet.canvas) {
        display.setCurrent(midlet.canvas);
        s.repaint();
        MainCanvas.getInstance().requestPaint();
      }
      else {
        s.repaint();
        MainCanvas.getInstance().renderFrame();
      } 
    }
    else if (screen instanceof NativeDisplayable) {
      Display display = Display.getDisplay(midlet);
      display.setCurrent(((NativeDisplayable)screen).getDisplayable());
    }
    else {
      throw new CoreException("Cannot show screen " + screen);
    }
  }

  /**
   * Replaces the canvas commands with the top layer's commands. Full-screen mode is turned off
   * when there are commands so the soft keys show; a top layer with no commands uses its modal
   * flag instead. Layer sizes are updated even when there are no layers.
   */
  private void updateLayerCommands() {
    Screen next = getTopLayer();
    if(next != null) {
      Enumeration e = next.getCommands();
      MainCanvas.getInstance().removeCommands();
      
      if(e != null){
        while(e.hasMoreElements()){
          Command cmd = (Command)e.nextElement();
          midlet.canvas.addCommand(cmd);
        }
        midlet.canvas.setFullScreenMode(false);
      }
      else{
        midlet.canvas.setFullScreenMode(next.modal);
      }
    }
    
    midlet.canvas.updateLayerSizes();
    
  }

  /**
   * Scans from the highest level down and returns the first non-null slot, so empty higher slots
   * are skipped; null when every slot is empty.
   */
  public Screen getTopLayer() {
    if (layers != null) {
      for (int i = layers.size() - 1; i >= 0; --i) {
        Screen layer = (Screen)layers.get(i);
        if (layer != null) {
          return layer;
        }
      }
    }

    return null;
  }

  /**
   * Same scan as getTopLayer but returns the index, or -1 when there is no layer.
   */
  public int getTopLayerIndex() {
    if (layers != null) {
      for (int i = layers.size() - 1; i >= 0; --i) {
        Screen layer = (Screen)layers.get(i);
        if (layer != null) {
          return i;
        }
      }
    }

    return -1;
  }

  /**
   * Before the canvas becomes current again every layer and the canvas are marked for repaint, so
   * nothing drawn before the switch is left on screen.
   */
  public void setDisplayable(Displayable d) {
    
    if(d instanceof MainCanvas) {
      for(int i = 0; i < layers.size(); i++) {
           Screen layer = (Screen)layers.get(i);
           if(layer != null) layer.repaint();
      }      
      ((MainCanvas)d).repaint();
    }
    
    Display display = Display.getDisplay(midlet);
    display.setCurrent(d);
  }

  /**
   * A screen with an out transition only starts its animation here (step 0, then a frame is drawn)
   * and stays in layers; without one it is removed at once by doHide.
   */
  public void hide(Object screen) {
    if (screen instanceof Screen) {
      Screen s = (Screen)screen;
      if (s.outTransition != 0) {
        if (s.outTransitionDuration == 0) {
          s.outTransitionDuration = defaultDuration;
        }
        s.outTransitionStep = 0;
        s.repaint();
        MainCanvas.getInstance().renderFrame();
      }
      else {
        doHide(s);
      }
    }
    else {
      throw new CoreException("Cannot hide objects of type: " +
        screen.getClass());
    }
  }

  /**
   * Sets the out transition from its name and then hides as above; an argument that is not a
   * Screen is ignored here.
   */
  public void hide(Object screen, String transition) {
    if (screen instanceof Screen) {
      Screen s = (Screen)screen;
      s.outTransition = Screen.parseTransition(transition);
      hide(s);
    }
  }

  /**
   * Screen.hide runs only when the screen was really in layers, so hiding twice does not call it
   * twice; after removal the new top is repainted and takes over the canvas commands.
   */
  public void doHide(Screen s) {
    if (layers.remove(s)) {
      s.hide();
    }

    // hide it anyway in case
    hidingLayers.remove(s);

    // s now refers to the new top layer, not the screen that was hidden.
    s = getCurrent();
    if (s != null) {
      s.repaint();
    }

    updateLayerCommands();
    MainCanvas.getInstance().renderFrame();
  }

  /**
   * Shows an info alert that returns to the canvas when dismissed; without a MIDlet it does
   * nothing.
   */
  public void alert(String message) {
    if (midlet != null) {
      Display display = Display.getDisplay(midlet);
      Alert alert = new Alert("INFO", message, null, AlertType.INFO);
      display.setCurrent(alert, midlet.canvas);
    }
  }

  /**
   * The method returns right after showing the alert, so the result is false whatever the user
   * picks.
   */
  public boolean confirm(String message) {
    if (midlet != null) {
      Display display = Display.getDisplay(midlet);
      Alert d = new Alert("Confirmation", message, null,
                          AlertType.CONFIRMATION);
      display.setCurrent(d, midlet.canvas);
    }

    return false;
  }
    
  /**
   * Runs compressed bytecode with component as the scope of the first frame. The script runs on
   * ThreadPool.DEFAULT, so this returns before it finishes; install() follows the run only if
   * installPending was set by then. A CoreException is passed on as is; other setup failures
   * become a CoreException.
   */
  public void load(final Bindable component, final byte[] code) {
    try {
      Frame frame = new Frame(null, null, component);

      // the code is compressed, so inflate it first
      ByteStream codeStream = new ByteStream(GZip.inflate(code));
      codeStream.reset();

      final BytecodeInterpreter script = new BytecodeInterpreter(frame, codeStream);
      ThreadPool.DEFAULT.submit(new Runnable() {
        public void run() {
          script.run();
          if (installPending) {
            installPending = false;
            install();
          }
        }
      });
    }
    catch (CoreException e) {
      throw e;
    }
    catch (Exception e) {
      throw new CoreException("Failed to load Assembly", e);
    }
  }
  
  /**
   * The gateway URL is stored before the thread starts, so it is set as soon as this returns. The
   * thread takes cached bytecode if present, else downloads it with a MIME type chosen from the
   * URL ending; any status other than 200 fails. Every Throwable on the thread goes to error(null,
   * t), since no caller is waiting for it.
   */
  public void load(final String mobletUrl, final boolean cacheable, String gatewayUrl) {
    
    super.set(MJX_GATEWAY_URL, gatewayUrl);

    new Thread() {

      private final String url = mobletUrl;
      private final boolean cache = cacheable;
                
      public final void run() {
        try {
        // use the cached code if there is any, otherwise download it
        byte code[] = (byte[])(RecordStoreCache.getInstance().get(url));
        if (code == null) {                      
          HttpRequest request = new HttpRequest();
          DebugLog.log(4, "Preparing to Connect");
          request.url = url;
          request.async = false;
          request.open();
          if(url.endsWith("mjs")) {
            request.overrideMimeType("application/x-mojax-script");
          } else if(url.endsWith("mja")) {
            request.overrideMimeType("application/x-mojax-assembly");
          } else {
            request.overrideMimeType("application/x-mojax");
          }
          DebugLog.log(4, "Downloading ...");
          request.send(null);
          if (request.status == 200) {
            DebugLog.log(4, "Saving " + request.responseBody.length + "bytes");
            code = request.responseBody;
            // Only a fresh download is written to the cache; when cacheable is false a later load
            // downloads again.
            if(cache) RecordStoreCache.getInstance().set(url, code);
          }
          else {
            throw new CoreException("Failed to Install, Error [" +
              request.status + "]: " + request.statusText);
          }
        }
        // the absolute URL, resolved as the download resolved it, before the base URL moves
        String source = HttpRequest.resolveUrl(url);
        // initUrls turns on replace mode, so the first Screen the new script shows clears the old
        // moblet's layers.
        initUrls(url);
        // The script can read the resolved source URL under this key.
        Moblet.this.set("%SOURCE%", source);
        Moblet.this.load(Moblet.getInstance(), code);
        } catch (Throwable t) {
          Moblet.this.error(null, t);
        }
      }
    }.start();
  }
  
  private void enableReplaceMode() {
    this.replaceMode = true;
  }

  /**
   * replaceMode is reset first so only one show per load replaces layers. Each Screen removed from
   * layers is hidden, top level first; clear() then also drops the null slots.
   */
  private void removeAllLayers() {
    replaceMode = false;
    for(int i = layers.size() - 1; i >= 0; i--) {
      Object layer = layers.get(i);      
      if (layer != null && layer instanceof Screen && layers.remove(layer)) {
        ((Screen)layer).hide();
      }
    }
    layers.clear();
  }

  /**
   * Returns null for an unknown name; a known type is created through its no-argument constructor
   * with no initialize call, unlike the static newInstance.
   */
  public Object newInstance(String type) {
    try {
      Class clazz = (Class)customTypes.get(type);
      if (clazz == null) {
        return null;
      }

      return clazz.newInstance();
    }
    catch (InstantiationException e) {
      throw new CoreException("Failed to create " + type, e);
    }
    catch (IllegalAccessException e) {
      throw new CoreException("Failed to create " + type, e);
    }
  }

  /**
   * Enabled only when the application property is exactly "true"; without a MIDlet it is always
   * off.
   */
  public boolean isDebugMetadataEnabled() {
    if (midlet == null) {
      return false;
    }

    String debugMetadata = midlet.getAppProperty(
      Moblet.MJX_DEBUG_METADATA);
    return "true".equals(debugMetadata);
  }

  private boolean destroyed;

  public boolean isDestroyed() {
    return destroyed;
  }

  /**
   * Only names in customTypes count; plain globals such as Math are not predefined.
   */
  public boolean isPredefined(String identifier) {
    if(customTypes.get(identifier) != null) {
        return true;
    }
    return false;
  }

  /**
   * For a Prototypeable value only its Class is kept and the given instance is dropped; any other
   * value becomes a plain global.
   */
  public void defineType(String name, Object value) {
    try {
      if (value instanceof Prototypeable) {
        customTypes.set(name, value.getClass());

        return;
      }

      set(name, value);
    }
    catch (Exception e) {
      throw new CoreException("Failed to define type : " + name, e);
    }
  }

  /**
   * Must be called before show, alert, error or the app-property lookups, since they all use the
   * MIDlet. Transparency is off only when the property, trimmed and lower-cased, is "true": " TRUE
   * " turns it off, and a missing property leaves it on.
   */
  public void setup(MJXMIDlet midlet) {
    this.midlet = midlet;

    String transparencyDisabled = midlet.getAppProperty(
      MJX_DISABLE_TRANSPARENCY);
    transparencyEnabled = (transparencyDisabled == null) ||
      !transparencyDisabled.trim().toLowerCase().equals("true");

    defineBuiltins();
  }

  /**
   * Falls back lazily to the MJX-Moblet-Url value; after setMobletUrl it can differ from that
   * value, which is what isModule tests.
   */
  public String getMobletUrl() {    
    if(mobletUrl == null) {
        mobletUrl = (String)get(Moblet.MJX_MOBLET_URL);
    }
    return mobletUrl;
  }
  public MJXRuntime getRuntime() {
    return runtime;
  }
  public void setMobletUrl(String url) {
    mobletUrl = url;
  }
  
  /**
   * A null base is first computed from the MJX-Moblet-Url value through setBaseUrl.
   */
  public String getBaseUrl() {
    if(baseUrl == null) {
        setBaseUrl((String)get(Moblet.MJX_MOBLET_URL));
    }
    return baseUrl;
  }

  public void setBaseUrl(String resourceUrl) {
    if (resourceUrl.startsWith("/")) {
      // a root-level path is on the base's host, as the download resolved it
      resourceUrl = HttpRequest.resolveUrl(resourceUrl);
    }
    boolean absRef = resourceUrl.startsWith("http:") ||
      resourceUrl.startsWith("https:");

    if (absRef) {
      baseUrl = resourceUrl.substring(0, resourceUrl.lastIndexOf('/'));
    }
    else {
      StringBuffer sb = new StringBuffer(Moblet.getInstance().getBaseUrl());
      int lastSlash = resourceUrl.lastIndexOf('/');
      if (lastSlash != -1) {
        String dirPart = resourceUrl.substring(0, lastSlash);
        
        if (dirPart.charAt(0) != '/') {
          sb.append("/");
        }
        sb.append(dirPart);
      }
      baseUrl = sb.toString();
      DebugLog.log(8, "Moblet Base URL set to: "+baseUrl);
    }
  }

  public Url getParsedBaseUrl() {
    String urlString = getBaseUrl();
    if (!urlString.endsWith("/")) {
      urlString = urlString+"/";
    }
    return new Url(urlString,true);
  }

  /**
   * Without an explicit upgrade URL, one is built on the gateway host from "/build/mojax?url="
   * plus the UTF-8 encoded moblet URL. On the emulators the URL is only logged; elsewhere the
   * platform is asked to open it. Failures are printed and not rethrown.
   */
  public void upgradeMRE() {    
    try {
      String upgradeURL = (String)get(MJX_UPGRADE_URL);
      if (upgradeURL == null) {
        String gatewayUrl = (String)get(MJX_GATEWAY_URL);

        upgradeURL = Url.resolve(gatewayUrl, "/build/mojax?url=" +
                                 URLCodec.encode((String)get(Moblet.MJX_MOBLET_URL),"UTF-8")).assemble();
      }

      if( MJXMIDlet.isME4SEEmulator() || MJXMIDlet.isWTKEmulator() ) {
        DebugLog.log(8, "Upgrade called: "+upgradeURL);
      }else {
        midlet.platformRequest(upgradeURL);
      }
    }catch (UnsupportedEncodingException e) {
          System.err.println("Failed to encode URL: " + e.getMessage());
          e.printStackTrace();
    } catch (ConnectionNotFoundException e) {
      System.err.println("Failed to make platformRequest()");
      e.printStackTrace();
    }
  }
    
  /**
   * True when the running moblet URL differs from the configured MJX-Moblet-Url, as after a script
   * load of another URL.
   */
  public boolean isModule() {
    if(!getMobletUrl().equals(get(Moblet.MJX_MOBLET_URL))) {
      return true;
    }
    return false;
  }

  /**
   * A module exits back to the main moblet: the URL is reset and the app restarts, with no onExit
   * call and the MIDlet kept alive. Otherwise onExit runs before the MIDlet is told it is
   * destroyed.
   */
  public void exit() {
    if(isModule()) {
        mobletUrl = (String)get(Moblet.MJX_MOBLET_URL);
        // restart reads the gateway URL before clearing, so setting it to null here makes the main
        // moblet load with no gateway.
        super.set(MJX_GATEWAY_URL, null);
        restart();
        return;
    }
    JSFunction onExit = (JSFunction)get("onExit");
    if (onExit != null) {
      onExit.invoke(null, this);
    }

    if(midlet != null) {
      midlet.notifyDestroyed();
    }
    destroyed = true;
  }

  /**
   * The script's onSuspend handler runs before the MIDlet reports itself paused.
   */
  public void pause() {
    JSFunction onSuspend = (JSFunction)get("onSuspend");
    if (onSuspend != null) {
      onSuspend.invoke(null, this);
    }

    if (midlet != null) {
      midlet.notifyPaused();
    }
  }

  /**
   * resume, install, busy and idle each call the script handler of the matching name, when one is
   * defined, with this object as scope.
   */
  public void resume() {
    JSFunction onResume = (JSFunction)get("onResume");
    if (onResume != null) {
      onResume.invoke(null, this);
    }
  }

  public void install() {
    JSFunction onInstall = (JSFunction)get("onInstall");
    if (onInstall != null) {
      onInstall.invoke(null, this);
    }
  }

  public void busy() {
    JSFunction onBusy = (JSFunction)get("onBusy");
    if (onBusy != null) {
      onBusy.invoke(null, this);
    }
  }

  public void idle() {
    JSFunction onIdle = (JSFunction)get("onIdle");
    if (onIdle != null) {
      onIdle.invoke(null, this);
    }
  }

  public int numLayers() {
    return layers.size();
  }

  // implementation of bindable interface
  public Object get(String field) {
    // Three names are served by fields or computed values before the dictionary is consulted.
    switch (field.hashCode()) {
    case -1109732030: // "layers".hashCode()
      return layers;
    case 1550962648: // "runtime".hashCode()
      return runtime;
    // This case returns the current top layer, not a stored value.
    case 1126940025:
      return getTopLayer();
    }

    // Dictionary values take priority; only when a name is missing is the MIDlet application
    // property of that name used.
    Object value = super.get(field);
    if (value == null && midlet != null) {
      value = midlet.getAppProperty(field);
    }

    return value;
  }

  /**
   * Dispatches a script call on the hash of its name; results are pushed on the caller's frame,
   * and an unknown name throws a CoreException.
   */
  public void invoke(String method, List args, Frame frame) {
  
    Object arg0, arg1, arg2, arg3;
    // a global call with no arguments passes null
    if (args == null) args = new List(0);

    switch (method.hashCode()) {
    case -1999172700: // "upgradeMRE".hashCode()
      upgradeMRE();
      break;
    case 3127582: // "exit".hashCode()
      exit();
      break;
    // The script's restart keeps the cache, like restart(), going through reinstall(false).
    case 1097506319: // "restart".hashCode()
      reinstall(false);
      break;
    // With no argument reinstall clears the cache; an argument picks it through its boolean value.
    case 1996376072: // "reinstall".hashCode()
      if(args != null && args.size() > 0){
	reinstall(TypeUtil.toBoolean(args.get(0)));
      } else {
        reinstall(true);
      }
      break;
    case 226277558: // "scheduleWakeup".hashCode()
      if (args.size() > 0) {
        scheduleWakeup(TypeUtil.toLong(args.get(0)));
      } else {
        throw new CoreException("Invalid args for function scheduleWakeup()");
      }
      break;
    // This case times a function through measureCall.
    case -303894754:
	    measureCall(args, frame);
      break;
    case 3202370: // "hide".hashCode()
      arg0 = args.get(0);
      arg1 = args.get(1);
      // One argument hides with the screen's own out transition; two set it by name first; any
      // other count does nothing.
      switch (args.size()) {
      case 2:
	hide(arg0, (String)arg1);
	break;
      case 1:
	hide(arg0);
	break;
      }
      break;
    case 3529469: // "show".hashCode()
      arg0 = args.get(0);
      arg1 = args.get(1);
      arg2 = args.get(2);
      arg3 = args.get(3);
      // Arguments are screen, level, transition, duration. With three or two arguments, a String
      // in second place is read as a transition at level 0, so show(s, "t", 5) means level 0,
      // transition "t", duration 5.
      switch (args.size()) {
      case 4:
        show(arg0, TypeUtil.toInt(arg1), (String)arg2, TypeUtil.toInt(arg3));
        break;
      case 3:
        if (arg1 instanceof String) {
          show(arg0, 0, (String)arg1, TypeUtil.toInt(arg2));
        }
        else {
	      show(arg0, TypeUtil.toInt(arg1), (String)arg2);
        }
       break;
      case 2:
        if (arg1 instanceof String) {
          show(arg0, 0, (String)arg1);
        }
        else {
          show(arg0, TypeUtil.toInt(arg1));
        }
        break;
      case 1:
        // With one argument every layer above index 0 is removed, top first, and each one with an
        // out transition is put in hidingLayers to animate; the loop ends when the top index is 0
        // or -1, and level 0 is then replaced by the new screen.
        while (getTopLayerIndex() > 0) {
          Screen top = getTopLayer();
        	if(top != null && top.outTransition != 0) {
        	  top.outTransitionStep = 0;
            int topIndex = getTopLayerIndex();
            hidingLayers.set(topIndex, top);
          }
          layers.remove(top);
        }
        show(arg0, 0);
        break;
      default:
        throw new CoreException("show() called with invalid arguments");
      }
      break;
    case 1242527702: // "escapeXML".hashCode()
      frame.push(escapeXml(args));
      break;
    case 92899676: // "alert".hashCode()
      if (args.size() >= 1) {
        alert(args.get(0).toString());
      }
      break;
    case -1537808036: // "addComponent".hashCode()
	    // Registers a class by name so newInstance(name) can create it; an unknown class name
	    // throws a CoreException.
	    if(args.size() > 1) {
	      String name = TypeUtil.toString(args.get(0));
        String classname = TypeUtil.toString(args.get(1));
        if (customTypes == null) {
          customTypes = new Dictionary();
        }
        try{
          customTypes.set(name, Class.forName(classname));
        }catch(ClassNotFoundException cnfe) {
          throw new CoreException("Component class " + classname + " not found.");
        }
	    }else{
	      throw new CoreException("addComponent must have 2 arguments");
	    };
	    break;
    case 1945326087: // "inflate".hashCode()
    	// The argument must be a byte array; the inflated bytes are pushed.
    	if (args.size() > 0) {
    	  try {
	          frame.push(GZip.inflate((byte[])args.get(0)));
	        }
	        catch (Exception e) {
	          throw new CoreException("Unable to inflate", e);
	        }
    	} else {
	       throw new CoreException("Invalid args for function inflate()");
    	}
        break;
    case 33118136: // "getElementById".hashCode()
    	frame.push(findElementById(args));
        break;
    case -1448358241: // "startTimeout".hashCode()
      // The callback comes first and the time in milliseconds second; any other argument count
      // throws.
      if (args.size() == 2) {
        long millis = TypeUtil.toLong(args.get(1));
        JSFunction callback = (JSFunction)args.get(0);
        startTimeout(millis, callback);
      }
      else {
        throw new CoreException("Timeout requires that " +
          "both 'timeout' and 'onTimeout' defined");
      }
      break;
    case 3327206: // "load"
      if (args.size() >= 2) {
        String url = TypeUtil.toString(args.get(0));
        // A null second argument means cacheable; with fewer than two arguments the call does
        // nothing.
        boolean cacheable = ((args.get(1))==null)?true:TypeUtil.toBoolean(args.get(1));
        String gatewayURL = null;
        if(args.size() > 2) {
          gatewayURL = TypeUtil.toString(args.get(2));            
        }
        load(url, cacheable, gatewayURL);
      }
      break;
    case 942712596: // "loadResource"
      loadResource(args);
      break;
    case 1187783740: // "parseInt"
      frame.push(parseNumber(args));
      break;
    case -1294172031: // "escape".hashCode()
    	// URL-encodes the text as UTF-8 and pushes the result.
    	if (args.size() > 0) {
    		String s = TypeUtil.toString(args.get(0));
        try {
 	    	s = URLCodec.encode(s, "UTF-8");
            frame.push(s);
        } catch (UnsupportedEncodingException uee) {
	        throw new CoreException("encodeURI failed: " + s, uee);
        }
      } else {
	       throw new CoreException("Invalid args for function escape()");
    	}
        break;
    case 1094177291: // "repaint"
    	MainCanvas.getInstance().renderFrame();
      	break;
    case 267636337: // "updateCommands"
    	updateLayerCommands();
    	break;
    default:
      throw new CoreException("method " + method + " not supported by type "
			      + this);
    }
  }

  /**
   * Errors raised with a Scriptable context are reported against this object instead; no
   * description is built when error is null.
   */
  public void error(Object context, Throwable error) {
    String desc = null;

    if (context instanceof Scriptable) {
        context = Moblet.getInstance();
    }

    if(error!=null) 
      desc = describeError(error);

    error(new ErrorEvent(context, desc, error));
  }

  /**
   * A script onError handler gets the event and, if it returns normally, the error counts as
   * handled. If the handler is missing or throws, the stack trace is printed and, unless headless,
   * an error alert is shown until the user dismisses it.
   */
  public void error(ErrorEvent event) {
    boolean handled = false;

    Object errorHandler = get("onError");
    if (errorHandler instanceof JSFunction) {
      try {
        JSFunction eh = (JSFunction)errorHandler;
	      List args = new List(1);
	      args.push(event);
        eh.invoke(args, this);
        handled = true;            
      }
      catch (Throwable t) {
        // if it fails here then we just print out the original exception
      }
    }

    if (!handled) {
      Throwable caught = event.getError();
      if( caught != null) {
        caught.printStackTrace();
      } 

      if(!Moblet.headless) {
        Alert alert = new Alert("ERROR", event.getLabel(), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, midlet.canvas);
      }
    }
  }

  public String getUserAgent() {
    return TypeUtil.toString(get(Moblet.MJX_USER_AGENT));
  }

  /**
   * MIDP registerAlarm takes an absolute wake time in milliseconds since the epoch, not a delay;
   * the previous alarm for the MIDlet class is replaced, and any failure becomes a CoreException.
   */
  public void scheduleWakeup(long millis) {
    try {
        //schedule the wakeup
        PushRegistry.registerAlarm("com.elravan.mjx.core.MJXMIDlet", millis);
    }
    catch (Exception e) {
      throw new CoreException("Failed to schedule wakeup", e);
    }
  }

  /**
   * Replaces &, < and > in place and returns the text; quotes are left alone. With no argument it
   * returns an empty string.
   */
  private static Object escapeXml(List args) {
    StringBuffer sb = new StringBuffer();
  	
    if (args.size() > 0) {
    	sb.append(TypeUtil.toString(args.get(0)));

      for (int i = 0; i < sb.length(); ) {
        char c = sb.charAt(i);
        String replacement = null;

        switch (c) {
        case '&': replacement = "&amp;"; break;
        case '<': replacement = "&lt;"; break;
        case '>': replacement = "&gt;"; break;
        }

        if (replacement != null) {
          sb.deleteCharAt(i);
          sb.insert(i, replacement);

          // The index jumps past the inserted entity, so the '&' it starts with is not escaped
          // again: "a<b&c" becomes "a&lt;b&amp;c".
          i += replacement.length();
        }
        else {
          ++i;
        }
      }
    }

    return sb.toString();
  }

  /**
   * Searches layers from the top level down, checking each screen's own id before its descendants;
   * the first match wins and null means nothing matched.
   */
  private Object findElementById(List args) {
    Object result = null;
  	
    if (args.size() == 0) {  
        throw new CoreException("getElementById() requires 'id' argument.");
    }
    String id = TypeUtil.toString(args.get(0));
    for(int i = layers.size()-1; i >= 0; i--) {
        Box root = (Screen)layers.get(i);
        if(root == null) {
            continue;
        }
        if(id.equals(root.getId())) {
            result = root;
            break;
        }
        Widget element = root.findDescendantById(id);
        if(element != null) {
            result = element;
            break;
        }
    }
    return result;
  }

  /**
   * A CoreException shows its own message, plus a pointer to the development environment when
   * debug metadata is on and the remote report succeeded; other errors show class name and
   * message, and a null message appears as "null".
   */
  private String describeError(Throwable t) {
    StringBuffer sb = new StringBuffer();

    if (t instanceof CoreException) {
      sb.append(t.getMessage());
      if (isDebugMetadataEnabled() &&
          reportRuntimeError((CoreException)t)) {
        sb.append("\n\nRefer to the development environment for " +
                             "detailed information.");
      }
    }
    else {
      sb.append(t.getClass().getName());
      sb.append(": ");
      sb.append(t.getMessage());
    }

    return sb.toString();
  }

  /**
   * The fall-through switch fills values from the last argument down: three arguments set width,
   * cacheable and url, and leave height and callback null.
   */
  private static void loadResource(List args) {
    if (args.size() == 0) {
      throw new CoreException("URL must be specified for loadResource " +
			      "method");
    }

    String url = null;
    boolean cacheable = false;
    String width = null;
    String height = null;
    Object callback = null;
    switch (args.size()) {
      case 5: callback = args.get(4);
      case 4: height = TypeUtil.toString(args.get(3));
      case 3: width = TypeUtil.toString(args.get(2));
      case 2: cacheable = TypeUtil.toBoolean(args.get(1));
      case 1: url = TypeUtil.toString(args.get(0)); break;
    }

    ImageLoader.loadImageWithOptions(url, null, false, cacheable, width, height, callback);
  }

  private static boolean reportRuntimeError(CoreException error) {
    boolean errorLogged = false;

    int errorOffset = error.getPosition();

    String resourceUrl = error.getSource();
    if (resourceUrl != null && errorOffset >= 0) {
      // Build the error report URL on the same host as resourceUrl.
      int hostEnd = resourceUrl.indexOf('/', resourceUrl.indexOf(':') + 3);
      StringBuffer metadataUrlBuffer = new StringBuffer();
      metadataUrlBuffer.append(resourceUrl.substring(0, hostEnd));
      metadataUrlBuffer.append("/Metadata/RuntimeErrorOccurred");
      metadataUrlBuffer.append(resourceUrl.substring(hostEnd));

      try {
        HttpRequest request = new HttpRequest();
        request.url = metadataUrlBuffer.toString();
        request.method = "POST";
        request.async = false;
        request.open();
        request.overrideMimeType("text/xml");
        request.setRequestHeader("errorOffset",Integer.toString(errorOffset));
        request.send(error.getMessage());

        if (request.status == 200) {
          XmlObject xml = new XmlObject(request.responseBody, -1, true);
          errorLogged = "errorLoggedSuccessfully".equals(xml.getName());
        }
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }

    return errorLogged;
  }

  /**
   * shift removes the function, so only the remaining arguments are passed to it; the elapsed
   * wall-clock milliseconds are pushed as a number.
   */
  private void measureCall(List args, Frame frame) throws CoreException {
	
    if (args.size() > 0) {
        Object first = args.shift();
        if (first instanceof JSFunction) {
            JSFunction func = (JSFunction)first;
            long start = System.currentTimeMillis();
            func.invoke(args, this);
            long end = System.currentTimeMillis();
            long delta = end - start;
            frame.push(new JSNumber((int)delta));
        } else {
           throw new CoreException("Function to be timed must be first argument.");
        }
      } else {
	       throw new CoreException("No function specified to be timed.");
    }
  }

  /**
   * Parses an integer from a String, giving NaN for anything else. "  -0x1F" gives -31: the sign
   * is set aside, "0x" forces radix 16, and "1F" is parsed. With no radix given, "012" is read as
   * octal 12, which is 10; "12abc" is cut to "12"; "abc" fails the first-digit test and stays NaN.
   */
  private static Object parseNumber(List args) {
    int radix = 10;
    Object result = JSMath.NAN;
    
    if (args.size() > 0) {
        Object value = args.get(0);
        if (args.size() > 1) {
            radix = TypeUtil.toInt(args.get(1));
        }

        if (value instanceof String) {
            String string = ((String)value).trim();
            // a leading minus sign is kept aside and put back for Integer.parseInt
            String sign = string.startsWith("-") ? "-" : "";
            string = string.substring(sign.length());
            if (string.length() > 0 && Character.digit(string.charAt(0), radix) >= 0) {
                // The "0x" check follows the first-digit test because '0' passes it in any radix
                // of at least 2, while 'x' would not.
                if (string.startsWith("0x")) {
                    radix = 16;
                    string = string.substring(2);
                } else if (args.size() < 2 && string.startsWith("0") && string.length() > 1) {
                    radix = 8;
                    string = string.substring(1);
                }

                // get rid of trailing non radix-supported chars
                int i = 0;
                for (; i < string.length(); i++) {
                    if (Character.digit(string.charAt(i), radix) < 0) {
                        string = string.substring(0, i);
                        break;
                    }
                }

                // An empty remainder, such as from "0x" alone, or an int overflow makes parseInt
                // throw, and the result stays NaN.
                try {
                    result = new JSNumber(Integer.parseInt(sign + string, radix));
                } catch (NumberFormatException nfe) {
                    // fall through and return unknown result
                }
            }
        }
    }
    return result;
  }

  /**
   * The base URL is derived from the loaded URL before it becomes the moblet URL, so later
   * relative resources resolve against the new moblet's directory.
   */
  private void initUrls(String url) {
      enableReplaceMode();
      setBaseUrl(url);
      setMobletUrl(url);
  }
  
  
  /**
   * Only one countdown exists: a later call restarts it with the new time and callback instead of
   * adding a second timer.
   */
  public void startTimeout(long millis, JSFunction callback) {
      if(timeout == null) {
          timeout = new CountdownTimer(millis, callback);
      } else {
          timeout.restart(millis, callback);
      }
  }
  
  /**
   * Does nothing before the first startTimeout.
   */
  public void resetTimeout() {
      if(timeout != null) {
          timeout.reset();
      }
  }

}
