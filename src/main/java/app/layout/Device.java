/*
 * Exposes device and runtime features to scripts through the Scriptable interface, as one shared
 * instance. `get` returns a Java system property, `set` keeps nothing, and `invoke` dispatches on
 * the hash of the method name. The calls cover alert sounds, backlight flashing, vibration, memory
 * figures, garbage collection and a platform request. Every device call looks up the `Display` or
 * MIDlet of the running `Moblet` at call time, so none of them holds state between calls.
 */
package app.layout;

import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class Device implements Scriptable
{
//------------------------------------------------
//  Implementation of the Scriptable interface
//------------------------------------------------

    public Object get(String name)
    {
        // A property read maps straight onto the system properties, so any name the platform does
        // not define reads as null.
        return System.getProperty(name);
    }

    /**
     * Writes from scripts are accepted and discarded, so no property of this object can be
     * changed.
     */
    public void set(String name, Object value)
    {
    }

    public void invoke(String name, List args, Frame frame)
    {
        // Names are matched only by `String.hashCode()`, never compared as text, so any name whose
        // hash equals a case constant takes that branch.
        switch (name.hashCode())
        {
            case -1888735685: //playSound()
                // Only a missing argument is an error. An alert name outside the five listed below
                // falls through every branch and plays nothing.
                if (args.size() != 0) {
                    String alert = TypeUtil.toString(args.get(0));
                    if (alert.equals("alarm")) {
                        playAlert(AlertType.ALARM);
                    }
                    else if (alert.equals("error")) {
                        playAlert(AlertType.ERROR);
                    }
                    else if (alert.equals("info")) {
                         playAlert(AlertType.INFO);
                    }
                    else if (alert.equals("warning")) {
                        playAlert(AlertType.WARNING);
                    }
                    else if (alert.equals("confirmation")) {
                        playAlert(AlertType.CONFIRMATION);
                    }
                }
                else {
                    throw new CoreException("Invalid args for Device.playSound()");
                }
                break;
            // Routes to `platformRequest`, which checks and converts its own arguments.
            case -1702081892:
                platformRequest(args);
                break;
            case -1081065843: // freeMemory()
                // The value is pushed onto the calling frame as the call's result, unlike the
                // other branches, which return nothing.
                frame.push(Runtime.getRuntime().freeMemory());
                break;
            case -921304731: // totalMemory()
                frame.push(Runtime.getRuntime().totalMemory());
                break;
            case 3292: // gc()
                System.gc();
                break;
            case 97513456: // flash()
                // With no argument the backlight flashes for 100 ms. Otherwise the first argument
                // is converted to an int and passed on as the duration in milliseconds.
                if (args.size() == 0) {
                    flashBacklight(100);
                }
                else {
                    flashBacklight(TypeUtil.toInt(args.get(0)));
                }
                break;
            case 451310959: // vibrate()
                // Same defaulting as `flash()`: 100 ms, or the first argument as an int.
                if (args.size() == 0) {
                    vibrate(100);
                }
                else {
                    vibrate(TypeUtil.toInt(args.get(0)));
                }
                break;
            default:
                // Any name hash not listed above is rejected with the original name in the
                // message.
                throw new CoreException("Invalid method " + name + " for Device");
        }
    }

//------------------------------------------
// Supporting methods
//------------------------------------------

    private static void vibrate(int duration)
    {
        // The Display is looked up per call from the Moblet's MIDlet rather than cached.
        Display display = Display.getDisplay(
            Moblet.getInstance().midlet);

        display.vibrate(duration);
    }

    private static void flashBacklight(int duration)
    {
        Display display = Display.getDisplay(
            Moblet.getInstance().midlet);

        display.flashBacklight(duration);
    }

    private static void playAlert(AlertType alert)
    {
        Display display = Display.getDisplay(Moblet.getInstance().midlet);

        alert.playSound(display);
    }

    private static void platformRequest(List args)
    {
        // Only the first argument is used, converted to a string. An empty argument list is an
        // error.
        if (args.size() != 0) {
            try {
                String url = TypeUtil.toString(args.get(0));

                Moblet.getInstance().midlet.platformRequest(url);
            }
            catch (ConnectionNotFoundException e) {
                // A URL the platform cannot handle surfaces as a CoreException that keeps the
                // original cause.
                throw new CoreException("Platform Request Failed", e);
            }
        }
        else {
            throw new CoreException("Invalid arguments for Device.platforRequest()");
        }
    }

//----------------------------
// Singleton Support API
//----------------------------

    private static Device instance = new Device();

    public static Device getInstance()
    {
       // `instance` is already created when the class loads, so this branch only runs if the field
       // has been cleared.
       if (instance == null) {
           instance = new Device();
       }
       return instance;
    }

    private Device()
    {
    }
}
