/*
 * Exercises the application's loginProvider against the sample content server, using login URLs
 * signed by WebserviceAccessValidator.signUrl with the configured phrase. Every attempt goes
 * through payload, which sends the URL together with a user name and password. assertRefused
 * expects an exception with an exact message and then checks that no current user was set. The
 * server from serveSampleContent runs for each test and is stopped after it.
 */
package de.seltatec.android.login;

import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import contentserver.ContentServer;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.security.WebserviceAccessValidator;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultLoginProviderTest {

    /**
     * This URL holds every parameter the signature covers; the tests alter one of them after
     * signing.
     */
    private static final String LOGIN = "http://127.0.0.1:18080/login?username=max.muster&password=Lesen%202024&app=de.ihklimburg.magazin&version=1.0";

    private ContentServer server;
    private SeltatecAndroidApplication application;

    @Before
    public void setUp() throws Exception {
        server = serveSampleContent();
        application = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theSignatureCoversEveryParameterSoAnAlteredOneIsRefused() throws Exception {
        String signed = WebserviceAccessValidator.signUrl(LOGIN, application.configuration.getPhrase(), null);
        // Changing a parameter after signing is refused with the signature message, and so is
        // signing with a different key.
        assertRefused(signed.replace("version=1.0", "version=2.0"), "Die Anfrage ist nicht gültig signiert.");
        assertRefused(WebserviceAccessValidator.signUrl(LOGIN, "anderer-schluessel", null), "Die Anfrage ist nicht gültig signiert.");
        // Only the unaltered signed URL logs in.
        application.loginProvider.login(payload(signed));
        assertEquals("max.muster", application.loginProvider.getCurrentUser().getUserName());
    }

    @Test
    public void aFailedAnswerThrowsTheServersMessageOrTheFallbackAndLogsNobodyIn() throws Exception {
        String fallback = "Ihre Anmeldung war leider nicht erfolgreich. Bitte überprüfen Sie Ihre Anmeldedaten.";
        String phrase = application.configuration.getPhrase();
        // Changing the password before signing leaves the signature valid, so the server's own
        // wrong-credentials message is passed through.
        assertRefused(WebserviceAccessValidator.signUrl(LOGIN.replace("Lesen", "Schreiben"), phrase, null), "Benutzername oder Passwort sind falsch.");
        // A request to a path the server does not have returns 404, and the provider falls back to
        // its own message.
        assertRefused("http://127.0.0.1:18080/kein-login", fallback);   // 404: the error page is no login answer
        // Setting APIClass in the provider's config changes which parser reads the answer. This
        // parser rejects the sample answer, so the fallback message appears.
        application.loginProvider.getConfig().put("APIClass", "de.seltatec.android.core.xml.SoneparLoginParser");
        assertRefused(WebserviceAccessValidator.signUrl(LOGIN, phrase, null), fallback);   // another root than Sonepar's
    }

    private void assertRefused(String url, String message) {
        try {
            application.loginProvider.login(payload(url));
            fail("logged in with " + url);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
        // This is checked on every path, so a refused login must never leave a user behind.
        assertNull(application.loginProvider.getCurrentUser());
    }

    private static Map<String, Object> payload(String url) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("url", url);
        // The user name and password travel beside the URL, and only the URL varies between tests.
        payload.put("username", "max.muster");
        payload.put("password", "Lesen 2024");
        return payload;
    }
}
