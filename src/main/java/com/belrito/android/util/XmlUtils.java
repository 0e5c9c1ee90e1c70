/*
 * Parses XML text into a DOM Document using a parser that is not namespace aware and has external
 * entity resolution turned off where the parser supports it. When parsing fails, the error and the
 * source text are logged one line per entry, then rethrown as IOException.
 */
package com.belrito.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.belrito.android.log.Logger;

public final class XmlUtils
{
	private static DocumentBuilder newDocumentBuilder() throws IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Element and attribute names keep any prefixes as plain text.
		dbf.setNamespaceAware(false);
		
		// Keep external entities from being resolved where the parser supports these features
		try
		{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// features not supported by this parser
		}
		
		// A configuration failure is rethrown as IOException so callers handle a single exception
		// type.
		try
		{
			return dbf.newDocumentBuilder();
		} 
		catch (ParserConfigurationException e)
		{
			throw new IOException(e.getMessage());
		}
	}
	
	public static Document parseXml (String xmlString) throws IOException
	{

		final DocumentBuilder db = XmlUtils.newDocumentBuilder();
		ByteArrayInputStream bais = null;
		try
		{
			// Reading through a StringReader parses the string's characters directly, with no byte
			// encoding step.
			return db.parse(new InputSource(new StringReader(xmlString)));
		}
		catch (Exception e)
		{
			// The full source text is included, so long input produces long log output.
			final String errMsg = "Failed to parse XML source(" + e.getMessage() + ") [" + xmlString + "]";
			XmlUtils.logLines("XMLUtils", errMsg);
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new IOException(e.getMessage());
		}
		finally
		{
			if (bais != null)
			{
				try
				{
					bais.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

    private static void logLines (final String tag, String multiLines)
    {
        // Splits on CRLF, CR or LF so each line becomes its own info entry. For example, "a\r\nb"
        // gives "a" and "b".
        final String[] messages = multiLines.split("\r\n|\r|\n");
        for (String msg : messages)
        {
            Logger.logInfo(tag, msg);
        }
    }
}
