/*
 * Key press event that stores the raw key code plus an action code derived from the canvas
 * game-action mapping and the canvas soft-key codes. Scripts read both codes through get and query
 * them through invoke, and the label names the action. As a Runnable, run hands the event to its
 * source when that source is a Widget.
 */
package com.elravan.mjx.core;

import com.elravan.mjx.core.types.JSBoolean;
import com.elravan.mjx.core.types.JSNumber;
import com.elravan.mjx.util.List;

import javax.microedition.lcdui.Canvas;

import app.layout.MainCanvas;
import app.layout.Widget;

public class KeyEvent extends Event implements Runnable {
	/**
	 * Action codes produced by the constructor; an action code of 0 means the key maps to none of
	 * these.
	 */
	public static final int UP_KEY = 1;
	public static final int DOWN_KEY = 2;
	public static final int LEFT_KEY = 3;
	public static final int RIGHT_KEY = 4;
	public static final int FIRE_KEY = 5;
	public static final int SOFTKEY_LEFT = 6;
	public static final int SOFTKEY_RIGHT = 7;

	private JSNumber keyCode;
	private JSNumber actionCode;

	public KeyEvent(int keycode, Object source) {
		super(source);
		// standard key-code
		this.keyCode = new JSNumber(keycode);
		
		// action-code
		MainCanvas mc = MainCanvas.getInstance();
		// Game actions are checked first, so a soft key that also maps to a game action gets the
		// game-action code. Soft keys are compared only in the default branch, and any other key
		// gets 0.
		switch( mc.getGameAction(keycode) ) {
			case Canvas.UP: this.actionCode = new JSNumber(UP_KEY); break;
			case Canvas.DOWN: this.actionCode = new JSNumber(DOWN_KEY); break;
			case Canvas.FIRE: this.actionCode = new JSNumber(FIRE_KEY); break;
			
			//USING GAME KEY MAPPING FOR NOW, EVERYTHING ELSE IS TRANSLATED TO 0
			case Canvas.LEFT: this.actionCode = new JSNumber(LEFT_KEY); break;
			case Canvas.RIGHT: this.actionCode = new JSNumber(RIGHT_KEY); break;
			default:
				if (keycode == mc.leftSoftKey) {
					this.actionCode = new JSNumber(SOFTKEY_LEFT);
				} else if (keycode == mc.rightSoftKey) {
					this.actionCode = new JSNumber(SOFTKEY_RIGHT);
				} else {
					this.actionCode = new JSNumber(0);
				}
		}
	}

	public Object get(String name) {
		Object obj = null;
		switch(name.hashCode()) {
		case -815957780: //keyCode
			obj = keyCode;
			break;
		case 1851364675: //actionCode
			obj = actionCode;
			break;
		default:
			obj = super.get(name);
			break;
		}
		return obj;
	}

	public int getActionCode() {
		return actionCode.value;
	}
	
	public int getKeyCode() { 
		return keyCode.value;
	}

	public void run() {
		if (source != null && source instanceof Widget) {
			((Widget)source).dispatchKey(this);
		}
	}
	
    public void invoke(String name, List arguments, Frame frame) {
		switch( name.hashCode() ) {
		// Digit keys report key codes 48 to 57, the character codes of '0' to '9', so only those
		// count as numeric.
		case 1714774659: 
			// isNumeric() to determine if the keypress is for a number or not
			frame.push(new JSBoolean(keyCode.value >= 48 && keyCode.value <= 57));
			break;
		case -748916736: 
			// isAction() to determine if the keypress is an action key or not
			frame.push(new JSBoolean(actionCode.value != 0));
			break;
		default:
			super.invoke(name, arguments, frame);
			break;
		}
	}

	public String calculateLabel() {
        String label = "";
        
		// For example, a key whose game action is Canvas.FIRE gets action code 5 and the label
		// "ok"; with action code 0 the label is the key code's string form.
		switch( actionCode.value ) {		
			case UP_KEY : label = "up"; break;
			case DOWN_KEY : label = "down"; break;
			case LEFT_KEY : label = "left"; break;
			case RIGHT_KEY : label = "right"; break;
			case FIRE_KEY : label = "ok"; break;
			case SOFTKEY_LEFT : label = "softl"; break;
			case SOFTKEY_RIGHT : label = "softr"; break;
			default: label = keyCode.toString(); break;
		}
		return label;
	}
}
