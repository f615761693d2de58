/*
 * Receives SAX events while PortalResponse parses its XML, and copies element text into that
 * response. startElement marks which field the coming text belongs to through
 * response.currentElement, or records the reply kind in response.state for the three reply
 * elements. characters writes the text into the marked field, and endElement clears the mark.
 * Several element names share one code, so their text lands in the same field.
 */
package com.evtatix.wifisdk.connect.chinanet;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

import com.evtatix.wifisdk.common.AppLog;

class PortalXmlHandler implements ContentHandler {
    final PortalResponse response;
    /**
     * Text of the element currently open; reset at each start tag and null until the first one.
     */
    private StringBuilder textBuffer;

    PortalXmlHandler (PortalResponse response) {
        this.response = response;
        this.textBuffer = null;
    }

    @Override
    public void characters(char[] cha, int start, int length) {
        // SAX may split one text node across several calls, so the text is accumulated and the
        // field is reassigned from the whole buffer each time. For example, if "100" arrives as
        // "10" then "0", messageType becomes 10 and then 100.
        this.textBuffer.append(cha, start, length);
        switch(this.response.currentElement) {
            case 1: // MessageType
                // Integer.valueOf does not trim, so text with surrounding whitespace fails. The
                // failure is only logged, and the field keeps its earlier value.
                try {
                    this.response.messageType = Integer.valueOf(this.textBuffer.toString());
                } catch(NumberFormatException ex) {
                    AppLog.info(this.response.tag, "N_MT" + ex.getLocalizedMessage());
                }
                break;
            case 101: // AccessLocation / KeepAlive
                try {
                    this.response.accessLocation = Integer.valueOf(this.textBuffer.toString());
                } catch(NumberFormatException ex) {
                    AppLog.info(this.response.tag, "N_I1" + ex.getLocalizedMessage());
                }
                break;
            case 201: // LoginURL / LogoffURL
                this.response.loginUrl = this.textBuffer.toString();
                break;
            case 202: // AbortLoginURL / LoginResultsURL
                this.response.resultsUrl = this.textBuffer.toString();
                break;
            case 203: // LocationName / ReplyMessage
                this.response.replyMessage = this.textBuffer.toString();
                break;
            case 204: // AccessProcedure
                this.response.accessProcedure = this.textBuffer.toString();
                break;
            case 2: // ResponseCode
                try {
                    this.response.responseCode = Integer.valueOf(this.textBuffer.toString());
                } catch(NumberFormatException ex) {
                    AppLog.info(this.response.tag, "N_RC" + ex.getLocalizedMessage());
                }
                break;
        }
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Clearing the code here stops whitespace or text between elements from being written into
        // the last field. Such text still goes into textBuffer, which the next start tag discards.
        this.response.currentElement = 0;
    }

    @Override
    public void endPrefixMapping(String arg0) {
    }

    @Override
    public void ignorableWhitespace(char[] arg0, int arg1, int arg2) {
    }

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) {
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes atts) {
        this.textBuffer = new StringBuilder();
        // The three reply elements only set the state and leave currentElement as it is; names not
        // listed here change neither.
        if (localName.equals("Redirect")) {
            this.response.state = PortalState.Redirect;
        } else if(localName.equals("AuthenticationReply")) {
            this.response.state = PortalState.AuthenticationReply;
        } else if(localName.equals("LogoffReply")) {
            this.response.state = PortalState.LogoffReply;
        } else if (localName.equals("MessageType")) {
            this.response.currentElement = 1;
        } else if (localName.equals("ResponseCode")) {
            this.response.currentElement = 2;
        } else if(localName.equals("AccessLocation") || localName.equals("KeepAlive")) {
            this.response.currentElement = 101;
        } else if(localName.equals("LoginURL") || localName.equals("LogoffURL")) {
            this.response.currentElement = 201;
        } else if(localName.equals("AbortLoginURL") || localName.equals("LoginResultsURL")) {
            this.response.currentElement = 202;
        } else if(localName.equals("LocationName") || localName.equals("ReplyMessage")) {
            this.response.currentElement = 203;
        } else if(localName.equals("AccessProcedure")) {
            this.response.currentElement = 204;
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

}
