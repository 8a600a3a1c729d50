/*
 * Extends ArrayList with a cursor, finger, that marks the current element (-1 for none). oldFinger
 * holds the position before the last move, so undoGo can step back once.
 */
package com.melsalix;

import java.util.ArrayList;

// Custom Java ArrayList to hold a list of PavilionListMsg objects,
//     with a movable cursor (the finger) over its elements
public class PavilionList extends ArrayList<PavilionListMsg> {
		
	private static final long serialVersionUID = -8397382853548326699L;
	private int finger = -1;
	private int oldFinger = -1;

	/**
	 * Resets both cursors so that no stale index outlives the elements; add and remove leave
	 * finger unchanged.
	 */
	@Override
	public void clear(){
		finger = -1;
		oldFinger = -1;
		super.clear();
	}
	
	public PavilionListMsg getCurrentElement(){
		return (-1 == finger) ? null : get(finger);
	}
	public int lastIndex() {
		return size() - 1;
	}
	public int getCurrentIndex() {
		return finger;
	}
	public void setCurrentIndex(int parmNumber) {
		finger = parmNumber;
	}
	public void goBeginning(){
		oldFinger = finger;
		if (size() > 0) {
			finger = 0;
		} else {
			finger = -1;
		}
	}
	/**
	 * Wraps from the first element to the last. On an empty list finger goes from -1 to -2 and
	 * then to size()-1, which is -1.
	 */
	public void goPrevious() {
	    oldFinger = finger;
	    finger--;
	    if(finger < 0){
	        finger = size() - 1;
	    }
	}
	public void goNext() {
		oldFinger = finger;
		if (size() > 0) {
			finger++;
			if (finger >= size()) {
				finger = 0;
			}
		} else {
			finger = -1;
		}
	}
	public void goEnding() {
		oldFinger = finger;
		finger = size() - 1;
	}
	/**
	 * A second undoGo in a row sets finger to -1, because oldFinger was cleared here.
	 */
	public void undoGo() {
		finger = oldFinger;
		oldFinger = -1;
	}
	public boolean isAtBeginning() {
		return finger == 0;
	}
	public boolean isAtEnding() {
		if (this.size() > 0)
		    return (finger == (this.size() - 1));
		else
			return false;
	}
}
