/*
 * Parses an XML stream of Error elements into a list of ErrorMsg objects with a SAX handler.
 * getErrors builds a namespace-aware parser and runs the private handler over the stream. The
 * handler builds one ErrorMsg per Error element from the text of its item, ch-zn, en and
 * ch-zn-desc children. getErrors then closes the stream and returns the handler's list.
 */
package com.velrolor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SAXErrorService {

	public static List<ErrorMsg> getErrors(InputStream xml) throws IOException,
			ParserConfigurationException, SAXException {
		List<ErrorMsg> errorMsgs = null;

		// 创建一个解析xml的工厂对象
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser fill in localName, which the handler compares
		// against; without it localName can arrive empty.
		spf.setNamespaceAware(true);
		// 解析xml
		SAXParser parser = spf.newSAXParser();

		PersonParser personParser = new PersonParser();

		parser.parse(xml, personParser);

		// The stream is closed here after parsing, so callers should not read it again.
		xml.close();
		errorMsgs = personParser.getErrors();

		return errorMsgs;
	}

	private static class PersonParser extends DefaultHandler {
		private List<ErrorMsg> errorMsgs = null;
		private ErrorMsg mErrorMsg = null;

		private String tag = null; // 用于记住解析到那个元素了
		private final StringBuilder text = new StringBuilder();

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (tag != null) {
				// SAX may split one element's text across several characters calls, so each call
				// appends to the buffer and sets the field again with all text seen so far;
				// startElement empties the buffer, so the last call leaves the full text.
				String data = text.append(ch, start, length).toString();

				if ("item".equals(tag)) {
					mErrorMsg.setErrorCode(data);
				} else if ("ch-zn".equals(tag)) {
					mErrorMsg.setErrorChinese(data);
				} else if ("en".equals(tag)) {
					mErrorMsg.setErrorEnglish(data);
				} else if ("ch-zn-desc".equals(tag)) {
					mErrorMsg.setErrorChineseDesc(data);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			if ("Error".equals(localName)) {
				errorMsgs.add(mErrorMsg);
				mErrorMsg = null;
			}

			// Clearing tag keeps whitespace between a closing tag and the next opening tag out of
			// the ErrorMsg fields.
			tag = null;
		}

		public List<ErrorMsg> getErrors() {
			return errorMsgs;
		}

		@Override
		public void startDocument() throws SAXException {
			errorMsgs = new ArrayList<ErrorMsg>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// A new ErrorMsg is started only at Error; the child elements that follow fill that
			// same object until the matching end tag adds it to the list.
			if ("Error".equals(localName)) {
				mErrorMsg = new ErrorMsg();
			}
			text.setLength(0);
			this.tag = localName;
		}

	}

}
