/*
 * Parses a login response from XML into a User with android.sax listeners. Under the "login" root,
 * the <success> text sets a flag, each <permission> adds its key and value to the user's
 * permission map, and <errorMessage> is captured. Parse errors are logged and swallowed, so only
 * the success flag decides the result: unless it was exactly "true", an Exception is thrown
 * carrying the server message or a fixed fallback. The static SAX helper is also used by
 * InitialAppMessageParser.
 */
package de.seltatec.android.core.xml;

import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;

import de.seltatec.android.model.User;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DefaultLoginParser implements LoginParser {
    /**
     * Holders live on the instance and are reset after each permission, so a permission without a
     * key or value stores null for it.
     */
    private final String[] keyHolder = new String[1];
    private final String[] valueHolder = new String[1];
    /**
     * Read once by parse and not closed here.
     */
    private final InputStream inputStream;

    public DefaultLoginParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public User parse() throws Exception {
        final User user = new User();
        // One-element arrays let the anonymous listeners write results back to this method.
        final boolean[] success = { false };
        final String[] errorMessage = { "" };

        RootElement root = new RootElement("login");

        root.getChild("success").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                // Case-sensitive, so "True" or " true " count as failure.
                success[0] = text.equals("true");
            }
        });

        root.getChild("permissions").getChild("permission").getChild("key").setEndTextElementListener( new EndTextElementListener() {
            @Override
            public void end( String text ) {
                keyHolder[0] = text;
            }
        });

        root.getChild("permissions").getChild("permission").getChild("value").setEndTextElementListener( new EndTextElementListener() {
            @Override
            public void end( String text ) {
                valueHolder[0] = text;
            }
        });

        root.getChild("permissions").getChild("permission").setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Runs when </permission> ends, after its key and value have been read. A repeated
                // key overwrites the earlier value.
                user.getPermissions().put( keyHolder[0], valueHolder[0]);
                keyHolder[0] = null;
                valueHolder[0] = null;
            }
        });

        root.getChild("errorMessage").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                errorMessage[0] = text;
            }
        });

        try {
            parseWithSax(inputStream, root.getContentHandler());
        } catch (Throwable t) {
            Log.e("SELTATEC", "error parsing login result: "+ Log.getStackTraceString(t));
        }

        // A missing <success> element leaves the flag false, so the login fails.
        if ( !success[0] ) {
            String error = errorMessage[0];
            // A blank or missing server message is replaced by the fixed fallback text.
            if ( StringUtils.isBlank( error ) ) error = "Ihre Anmeldung war leider nicht erfolgreich. Bitte überprüfen Sie Ihre Anmeldedaten.";
            throw new Exception(error);
        }

        return user;
    }

    /**
     * Reads the document into the handler with a SAX parser from javax.xml.parsers (android.util.Xml
     * needs a native library that Robolectric doesn't have).
     */
    static void parseWithSax(InputStream inputStream, ContentHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser report local names, which the android.sax elements
        // are matched against.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(inputStream));
    }
}
