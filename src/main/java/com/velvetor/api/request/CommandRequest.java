/*
 * Turns free text into a Command; only call requests are recognised. The constructor parses at
 * once, so a request that yields no command makes the constructor throw NullPointerException.
 */
package com.velvetor.api.request;

import com.velvetor.system.action.CallCommand;
import com.velvetor.system.action.Command;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandRequest  {

	private Command mCommand;
	
	public CommandRequest(String request) {
		
		
		setCommand(parseCommandRequest(request));
	}
	

	/*
	 * Parses some text and returns a command object (depending on the action)
	 */
	private Command parseCommandRequest(String request) {
		
		// Lower-casing lets "CALL" or "Call" match the check below.
		String lowerRequest = request.toLowerCase();
		Command command = null;
		
		//remove dashes/ brackets etc
		Pattern pt = Pattern.compile("[-|(|)]");
		// The class also removes '|'. Example: "Call (555) 123-4567" becomes "call 555 1234567".
		Matcher m = pt.matcher(lowerRequest);
		lowerRequest = m.replaceAll("");
		
		//detect call
		if(lowerRequest.matches(".*(call)\\s+.*")) {
			
			// Any text with "call" followed by whitespace qualifies, since the pattern allows
			// anything before it; "recall 12345" also yields a CallCommand.
			command = new CallCommand();
			command.setAction(Command.Command_Action.CALL);
			
			// The bracket is a one-character class, so a number may start with one of '+', '|',
			// '0' or '1', then 5 to 18 digits. Spaces still split numbers: in "call 555 1234567"
			// the group "555" is too short and only "1234567" matches.
			m = Pattern.compile("[\\+|00|011]?([0-9]){5,18}").matcher(lowerRequest);
			while(m.find()) {
				String item = m.group();
				//ignore call word
				if(item.equals("call")) continue;
				// The first number becomes msisdn and the second anumber; any further numbers are
				// ignored.
				if(((CallCommand)command).getMsisdn() == null) //first number found
					((CallCommand)command).setMsisdn(item);
				else if(((CallCommand)command).getAnumber() == null)
					((CallCommand)command).setAnumber(item);
			}
			
		}
		
		if(command == null) {
			throw new NullPointerException("no command found");
		}
		
		
		return command;
		
	}


	public Command getCommand() {
		return mCommand;
	}


	public void setCommand(Command mCommand) {
		this.mCommand = mCommand;
	}
	
}
