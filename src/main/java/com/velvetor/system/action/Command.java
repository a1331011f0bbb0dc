package com.velvetor.system.action;

/**
 * A command parsed from a request text; CommandRequest sets its action.
 */
public class Command {

	public enum Command_Action { CALL }

	private Command_Action mAction;

	public Command_Action getAction() {
		return mAction;
	}

	public void setAction(Command_Action action) {
		this.mAction = action;
	}
}
