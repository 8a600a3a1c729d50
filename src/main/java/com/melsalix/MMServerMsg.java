/*
 * Holds the plain message and the error message that the XML parser extracts from a server reply,
 * each as a string that cleanup resets to empty.
 */
package com.melsalix;

public class MMServerMsg {

	static final String TAGERROR    = "Error";
	static final String TAGMESSAGE  = "Message";
	
	private String serverErrorMsg;
	private String serverMsg;

	public MMServerMsg() {
		super();
		cleanup();
	}

	public void cleanup() {
		serverMsg      = "";
		serverErrorMsg = "";
	}

	/**
	 * An empty error string means no error, so cleanup also clears the error state.
	 */
	public boolean isError() {
		return serverErrorMsg.length() > 0;
	}
	
	public String getServerMsg() {
		return serverMsg;
	}

	public void setServerMsg(String parmString) {
		serverMsg = parmString;
	}

	public String getServerErrorMsg() {
		return serverErrorMsg;
	}

	public void setServerErrorMsg(String parmString) {
		serverErrorMsg = parmString;
	}

} // MMServerMsg
