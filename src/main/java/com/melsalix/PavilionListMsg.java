/*
 * Holds one pavilion's name, stroke count, ID, zone, alternate name and favorite display mode, and
 * orders records by name regardless of case.
 */
package com.melsalix;

// Class to hold a single pavilion record

public class PavilionListMsg implements Comparable<PavilionListMsg> {
	
	private String pavilionName;
	private int pavilionNumStroke;
	private String pavilionID;
	private String pavilionZone;
	private String pavilionAltName;
	private int myFavWorkMode;
	
	/**
	 * The strings start null and the stroke count -1, so fields missing from a parsed Pavilion
	 * element keep these values. compareTo on such an object throws because the name is null.
	 */
	public PavilionListMsg() {
		pavilionName = null;
		pavilionNumStroke = -1;
		pavilionID = null;
		pavilionZone = null;
		pavilionAltName = null;
		myFavWorkMode = Constants.MYFAVWORKMODEHIDE;
	}
	
	/**
	 * The setters trim their argument, so a null argument throws NullPointerException.
	 * myFavWorkMode is not set here and stays at the int default of zero.
	 */
	public PavilionListMsg(String parmName, int parmNumStroke, String parmID
			,String parmZone, String parmAltName) {
		setPavilionName(parmName);
		setPavilionNumStroke(parmNumStroke);
		setPavilionID(parmID);
		setPavilionZone(parmZone);
		setPavilionAltName(parmAltName);
	}
	
	public String getPavilionName() {
		return pavilionName;
	}
	public int getPavilionNumStroke() {
		return pavilionNumStroke;
	}
	public String getPavilionID() {
		return pavilionID;
	}
	public String getPavilionZone() {
		return pavilionZone;
	}
	public String getPavilionAltName() {
		return pavilionAltName;
	}
	public int getMyFavWorkMode() {
		return myFavWorkMode;
	}

	public void setPavilionName(String parmPavilionName) {
		pavilionName = parmPavilionName.trim();
	}
	public void setPavilionNumStroke(int parmPavilionNumStroke) {
		pavilionNumStroke = parmPavilionNumStroke;
	}
	public void setPavilionID(String parmPavilionID) {
		pavilionID = parmPavilionID.trim();
	}
	public void setPavilionZone(String parmPavilionZone) {
		pavilionZone = parmPavilionZone.trim();
	}
	public void setPavilionAltName(String parmPavilionAltName) {
		pavilionAltName = parmPavilionAltName.trim();
	}
	public void setMyFavWorkMode(int parmMyFavWorkMode) {
		myFavWorkMode = parmMyFavWorkMode;
	}

	/**
	 * "apple" sorts before "Banana" because case is ignored. Only the name is compared, so two
	 * records with equal names compare as 0 whatever their IDs.
	 */
	@Override
	public int compareTo(PavilionListMsg anotherPavilionListMsg) {
		return pavilionName.compareToIgnoreCase(anotherPavilionListMsg.getPavilionName());
	}
	
}
