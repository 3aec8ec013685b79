package fr.NortaLia.Quran.Audio;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A collection of utility methods, all static. These methods help with 
 * common operations performed on an XmlPullParser
 */
public final class XmlParserUtils {

	/**
	 * Reads the text value of the current element.
	 * 
	 * After doing so, calls the parser's nextTag() if the parser is not
	 * positioned on an END_TAG event.
	 * 
	 * @param xpp  The parser from which to read the element's text value.
	 * 
	 * @return  The element's text value.
	 */
	public static String readTextAndEndTag(XmlPullParser xpp) throws IOException, XmlPullParserException { 
		// nextText expects the parser on a START_TAG and throws if the element holds nested tags
		// instead of text.
		String textValue = xpp.nextText();
		
		// If the parser was not left on END_TAG, nextTag skips whitespace to the next tag and
		// throws on any other content.
		if (xpp.getEventType() != XmlPullParser.END_TAG) {
			xpp.nextTag();
		}
		
		return textValue;
	}
	
	/**
	 * <p>
	 * Returns the value of the attribute specified by the given string.  This method
	 * is similar to {@link XmlPullParser#getAttributeValue(java.lang.String, java.lang.String) getAttributeValue(String, String)}
	 * but the comparison of attribute names is done in a case-insensitive way.
	 * </p>
	 * <p>
	 * Only a single value is returned.  If there are one or more attributes whose
	 * name matches <code>name</code>, the first such attribute's value is returned.
	 * </p>
	 * 
	 * @param xpp  The parser from which to get the requested attribute's value.
	 * @param name  The name of the attribute with the desired value.  If
	 * <code>null</code> or the empty String, the empty String is returned.
	 * 
	 * @return  The value of the first found attribute with the specified name.
	 * If no such attribute exists, the empty String is returned.
	 */
	public static String getAttributeValueIgnoreCase(XmlPullParser xpp, String name) {
		String value = "";
		
		// A null or empty name skips the search, so the result is the empty String, the same as
		// when nothing matches.
		if (!(name == null || "".equals(name))) {
			for (int i = 0, max = xpp.getAttributeCount(); i < max; i++) {
				// Calling equalsIgnoreCase on the known non-null name tolerates a null attribute
				// name; the break makes the first of several matches win.
				if (name.equalsIgnoreCase(xpp.getAttributeName(i))) {
					value = xpp.getAttributeValue(i);
					break;
				}
			}
		}
		
		return value;
	}
}
