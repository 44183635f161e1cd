package com.wellevik.lib.command;

import com.wellevik.lib.util.Logger;

public final class CommandValidator {

	public final boolean isValid(final String command) {
		boolean valid = false;

		final String validCommands[] = { "do=start", "do=stop" };

		for (int i = 0; i < validCommands.length; i++) {
			if (validCommands[i].equals(command)) {
				valid = true;

				break;
			}// end if
		}// end for

		Logger.d(getClass(), "PushWAP::isValid() return " + valid);

		return valid;
	}// end boolean isValid(final String command)

}// end class CommandValidator
