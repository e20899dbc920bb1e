/*
 * Parses a startup message from XML into an InitialMessage using android.sax listeners and the SAX
 * helper of DefaultLoginParser. Each child of <message> under the "xml" root fills one field, and
 * <block> is read as a case-insensitive "true". Parse failures are logged and swallowed. The
 * method returns null when no title was read, so the title decides whether a message is usable.
 */
package de.seltatec.android.core.xml;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;

import java.io.InputStream;

public class InitialAppMessageParser {
    private final InputStream inputStream;

    public InitialAppMessageParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the parser that created it.
     */
    public class InitialMessage {
        private String title;
        private String longtext;
        private String buttonTitle;
        private String linkAndroid;
        private String linkButtonTitle;
        /**
         * Stays false when no <block> element is present.
         */
        private boolean block = false;

        public String getTitle() {
            return this.title;
        }

        public void setTitle( String title ) {
            this.title = title;
        }

        public void setBlock( boolean block ) {
            this.block = block;
        }

        public String getLongtext() {
            return this.longtext;
        }

        public void setLongtext( String longtext ) {
            this.longtext = longtext;
        }

        public String getButtonTitle() {
            return this.buttonTitle;
        }

        public void setButtonTitle( String buttonTitle ) {
            this.buttonTitle = buttonTitle;
        }

        public String getLinkAndroid() {
            return this.linkAndroid;
        }

        public void setLinkAndroid( String linkAndroid ) {
            this.linkAndroid = linkAndroid;
        }

        public String getLinkButtonTitle() {
            return this.linkButtonTitle;
        }

        public void setLinkButtonTitle( String linkButtonTitle ) {
            this.linkButtonTitle = linkButtonTitle;
        }

        public boolean isBlock() {
            return this.block;
        }
    }

    public InitialMessage parseMessage() {
        final InitialMessage message = new InitialMessage();

        RootElement root = new RootElement("xml");

        // A repeated <message> or child element overwrites earlier values, so the last one wins.
        root.getChild("message").getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                message.setTitle( text );
            }
        });

        root.getChild("message").getChild("longtext").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                message.setLongtext( text );
            }
        });

        root.getChild("message").getChild("button_title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                message.setButtonTitle( text );
            }
        });

        root.getChild("message").getChild("link_android").setEndTextElementListener( new EndTextElementListener() {
            @Override
            public void end( String text ) {
                message.setLinkAndroid( text );
            }
        });

        root.getChild("message").getChild("link_button_title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end( String text ) {
                message.setLinkButtonTitle( text );
            }
        });

        // Compared without regard to case, unlike the success flag in DefaultLoginParser.
        root.getChild("message").getChild("block").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end( String text ) { message.setBlock(text.toLowerCase().equals("true")); }
        });

        // Errors are swallowed, and fields set before a failure are kept.
        try {
            DefaultLoginParser.parseWithSax(inputStream, root.getContentHandler());
        } catch (Throwable t) {
            Log.e("SELTATEC", "error parsing login result: "+ Log.getStackTraceString(t));
        }

        // Only the title is checked, so the other fields of a returned message can still be null.
        if ( message.getTitle() == null ) return null;

        return message;
    }
}
