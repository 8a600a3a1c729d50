/*
 * Rebuilds a PavilionList from an XML response string using a namespace-aware pull parser. A
 * PavilionList start tag clears the list, and each Pavilion start tag opens a fresh
 * PavilionListMsg. Child tags fill its fields through setters that trim, and the Pavilion end tag
 * appends it to the list. An Error tag records its text in MMServerMsg and ends parsing, and so
 * does the PavilionList end tag.
 */
package com.melsalix;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// Class to parse the XML pulled back from server
public class PavilionListXmlParser {

	static final String PAVILIONLIST    = "PavilionList";
	static final String PAVILION        = "Pavilion";
	static final String PAVILIONNAME    = "PavilionName";
	static final String NUMSTROKE       = "NumStroke";
	static final String PAVILIONID      = "PavilionID";
	static final String PAVILIONZONE    = "PavilionZone";
	static final String ALTERNATENAME   = "AlternateName";

	public void readXmlStringToBuild(PavilionList thePavList, String xmlString, MMServerMsg theServerMsg) throws Exception {
		try{
	    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    	factory.setNamespaceAware(true);
	    	XmlPullParser xpp = factory.newPullParser();
	    	xpp.setInput(new StringReader(xmlString));
	    	// Stays null until the first Pavilion tag, so field tags before it are skipped.
	    	PavilionListMsg currentMsg = null;
	    	int eventType = xpp.getEventType();
	    	boolean cont = true;
	    	while (eventType != XmlPullParser.END_DOCUMENT && cont) {
	    		String tagName;
	    		switch(eventType){
	    			case XmlPullParser.START_DOCUMENT:
	    				// Do nothing, this just means we have started
	    				break;
	    			case XmlPullParser.START_TAG:
	    				tagName = xpp.getName();
	    				if(tagName.equalsIgnoreCase(PAVILIONLIST))
	    					thePavList.clear();
	    				else if(tagName.equalsIgnoreCase(MMServerMsg.TAGERROR)) {
	    					// Error and message text are stored untrimmed, unlike the pavilion
	    					// fields, whose setters trim.
	    					theServerMsg.setServerErrorMsg(xpp.nextText());
	    					cont = false;   // Stop parsing on error; nextText() took its end tag
	    				}
	    				else if(tagName.equalsIgnoreCase(MMServerMsg.TAGMESSAGE))
	    					theServerMsg.setServerMsg(xpp.nextText());
	    				else if(tagName.equalsIgnoreCase(PAVILION))
	    					currentMsg = new PavilionListMsg();
	    				else if(currentMsg != null){
	    					if(tagName.equalsIgnoreCase(PAVILIONNAME)){
	    						currentMsg.setPavilionName(xpp.nextText());
	    					} else if(tagName.equalsIgnoreCase(NUMSTROKE)){
	    						// The NumStroke text is parsed untrimmed, so surrounding
	    						// whitespace makes parseInt throw, and the exception propagates
	    						// out of the method.
	    						currentMsg.setPavilionNumStroke(Integer.parseInt(xpp.nextText()));
	    					} else if(tagName.equalsIgnoreCase(PAVILIONID)){
	    						currentMsg.setPavilionID(xpp.nextText());
	    					} else if(tagName.equalsIgnoreCase(PAVILIONZONE)){
	    						currentMsg.setPavilionZone(xpp.nextText());
	    					} else if(tagName.equalsIgnoreCase(ALTERNATENAME)){
	    						currentMsg.setPavilionAltName(xpp.nextText());
	    					} 
	    				}
	    				break;
	    			case XmlPullParser.END_TAG:
	    				tagName = xpp.getName();
	    				// Field end tags never reach this case because nextText() consumed them,
	    				// so each Pavilion is added once, when its own end tag closes it.
	    				if(tagName.equalsIgnoreCase(PAVILION) && currentMsg != null)
	    					thePavList.add(currentMsg);
	    				else if (tagName.equalsIgnoreCase(PAVILIONLIST))
	    					cont = false;
	    				break;
	    		}
	    		eventType = xpp.next();
	    	}
		} catch (Exception e) {
			throw e;
		}
	}

}
