/*
 * Feeds small XML strings to InitialAppMessageParser through an in-memory stream and checks what
 * parseMessage returns.
 */
package de.seltatec.android.core.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The title decides whether there is a message; a broken document keeps what was read before. */
@RunWith(RobolectricTestRunner.class)
public class InitialAppMessageParserTest {

    @Test
    public void aMessageNeedsItsTitle() {
        // A longtext with no title yields null rather than a message without one.
        assertNull(parse("<xml><message><longtext>Nur Text</longtext></message></xml>"));
        // The input stops inside an unclosed longtext, yet the title read earlier still comes
        // back.
        assertEquals("Hinweis", parse("<xml><message><title>Hinweis</title><longtext>abgebrochen").getTitle());
    }

    private static InitialAppMessageParser.InitialMessage parse(String xml) {
        return new InitialAppMessageParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).parseMessage();
    }
}
