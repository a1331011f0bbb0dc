/*
 * Collects buddies from a SAX parse of XML: each amibuddy element becomes a Buddy whose nick,
 * email and msisdn child texts fill its nick, email and mobile fields, and it is appended when
 * amibuddy closes. startDocument creates the list and text buffer, characters appends text, and
 * endElement consumes and clears it. getBuddies returns null before a parse starts.
 */
package com.velvetor.android.common.utils.commonlib;

import com.velvetor.android.common.utils.commonlib.domain.Buddy;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BuddiesHandler extends DefaultHandler {

	private List<Buddy> buddies;
	private StringBuilder builder;
	private Buddy buddy;

	public List<Buddy> getBuddies() {
		return buddies;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		buddies = new ArrayList<Buddy>();
		builder = new StringBuilder();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	/** Gets be called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		// Tags match by local name, or by qualified name when the local name differs, which covers
		// parsers that report an empty local name.
		if (localName.equalsIgnoreCase("amibuddy")) {
			buddy = new Buddy();
		} else if(name.equalsIgnoreCase("amibuddy")) {
			buddy = new Buddy();
		}  
	}

	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		System.out.println("name : " + name + " localName: " + localName + " value: " + builder.toString().trim());
		// Text is applied only once a buddy exists, and from then on the buffer is cleared at
		// every closing tag, so for <nick>Al</nick> it holds exactly Al. Text read before the
		// first amibuddy is not cleared, and trim drops any leading whitespace carried over.
		if (buddy != null) {
			if (localName.equalsIgnoreCase("nick")) {
				buddy.setNick(builder.toString().trim());
			} else if (localName.equalsIgnoreCase("email")) {
				buddy.setEmail(builder.toString().trim());
			} else if (localName.equalsIgnoreCase("msisdn")) {
				buddy.setMobile(builder.toString().trim());
			} else if (localName.equalsIgnoreCase("amibuddy")) {
				buddies.add(buddy);
			} else 
			if (name.equalsIgnoreCase("nick")) {
				buddy.setNick(builder.toString().trim());
			} else if (name.equalsIgnoreCase("email")) {
				buddy.setEmail(builder.toString().trim());
			} else if (name.equalsIgnoreCase("msisdn")) {
				buddy.setMobile(builder.toString().trim());
			} else if (name.equalsIgnoreCase("amibuddy")) {
				buddies.add(buddy);
			} 
			
			 
			builder.setLength(0);
		}
	}

	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

}
