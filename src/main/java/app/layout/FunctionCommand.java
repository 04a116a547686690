/*
 * Binds a lcdui Command to a script function: perform invokes the handler with no arguments
 * against the target, which is the Moblet instance when null was passed, and does nothing when the
 * handler is null.
 */
package app.layout;

import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.core.types.JSFunction;

import javax.microedition.lcdui.Command;

public final class FunctionCommand extends Command {

    private Object target;
    private JSFunction handler;

    public FunctionCommand(Object target, String label, int commandType,
            int priority, JSFunction handler) {
        super(label, commandType, priority);
        this.target = target == null ? Moblet.getInstance() : target;
        this.handler = handler;
    }

    public final void perform() {
        if (handler != null) {
            handler.invoke(null, target);
        }
    }

}
