/*
 * Configures the main window's SSOAuthHandler against the stub server's OpenID Connect endpoints.
 * Sign-in is driven by fetching the authorization URL with redirects turned off, then calling the
 * redirect target by hand. The tests cover the settings window reflecting a sign-in, refusal of
 * malformed extra JSON, TOTP codes, and state that can be used only once. All tests share one
 * handler, so a test that disables SSO must enable it again.
 */
package audiomanager.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.Studio;
import audiomanager.TestSupport;
import audiomanager.ui.KeyboardShortcuts;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sign-in, MFA and state checks of SSOAuthHandler against the stand-in OpenID Connect provider. */
class SSOAuthHandlerTest {
    /**
     * Redirects are never followed, so the provider's 302 can be inspected and its Location
     * fetched as a separate step.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private static SSOAuthHandler handler;
    private static String redirect;

    @BeforeAll
    static void configure() throws Exception {
        String stub = TestSupport.stubServerUrl();
        // The socket is closed at once so the handler's listener can take the port; only the port
        // number is kept.
        try (ServerSocket free = new ServerSocket(0)) {
            redirect = "http://127.0.0.1:" + free.getLocalPort() + "/callback";
        }
        SSOAuthHandler.SSOConfig config = new SSOAuthHandler.SSOConfig();
        config.provider = SSOAuthHandler.SSOProvider.OKTA;
        config.clientId = "audiomanager";
        config.clientSecret = "secret";
        config.redirectUri = redirect;
        config.authorizationEndpoint = stub + "/oidc/authorize";
        config.tokenEndpoint = stub + "/oidc/token";
        config.userInfoEndpoint = stub + "/oidc/userinfo";
        handler = TestSupport.studio().getSsoHandler();
        // enableSSO reports whether the configuration was accepted, so a bad setup fails here
        // rather than in every test.
        assertTrue(handler.enableSSO(config));
    }

    @AfterAll
    static void shutdown() {
        handler.shutdown();
    }

    private static String authorize(String state) throws Exception {
        return atProvider(handler.initiateAuth(redirect, state));
    }

    /** Opens an authorization URL at the provider and returns where it redirects (the loopback listener). */
    private static String atProvider(String authorizationUrl) throws Exception {
        HttpResponse<Void> r = HTTP.send(HttpRequest.newBuilder(URI.create(authorizationUrl)).build(),
                HttpResponse.BodyHandlers.discarding());
        // Any status other than a 302 back to the redirect URI means the provider refused the
        // authorization request.
        assertEquals(302, r.statusCode());
        return r.headers().firstValue("Location").orElseThrow();
    }

    private static int get(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding())
                .statusCode();
    }

    @Test
    void signInWhileTheSsoSettingsWindowIsOpenListsTheSessionAndFiresItsCallback() throws Exception {
        Studio studio = TestSupport.studio();
        Stage window = TestSupport.onFx(() -> {
            studio.getShortcuts().simulateShortcut(KeyboardShortcuts.Shortcut.SSO_SETTINGS);
            return (Stage) Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && "SSO Settings".equals(((Stage) w).getTitle()))
                    .findFirst().orElseThrow();
        });
        // A 200 from the callback means the handler accepted the code, and getUserId then reports
        // the signed-in user.
        assertEquals(200, get(authorize("state-sign-in")));
        assertEquals("stub-user-1", handler.getUserId());
        long until = System.currentTimeMillis() + 10_000;
        boolean shown = false;
        // The window's list and the main window's log update asynchronously after sign-in, so this
        // polls on the FX thread every 100 ms for up to 10 seconds.
        while (!shown && System.currentTimeMillis() < until) {
            Thread.sleep(100);
            shown = TestSupport.onFx(() -> !((ListView<?>) window.getScene().getRoot().lookup(".list-view"))
                    .getItems().isEmpty() && studio.getPrimaryStage().getScene().getRoot().lookupAll(".text-area")
                    .stream().anyMatch(t -> ((TextArea) t).getText().contains("✅ SSO sign-in: stub-user-1")));
        }
        TestSupport.onFx(() -> {
            window.close();
            return null;
        });
        assertTrue(shown, "session listed in the window and sign-in logged by its onAuthSuccess callback");
    }

    @Test
    void enablingWithMalformedExtraConfigIsRefusedAndSsoStaysOff() throws Exception {
        SSOAuthHandler.SSOConfig config = handler.getConfig();
        config.issuer = config.prompt = ""; // as the dialog stores them, so its fields are not null
        // SSO is turned off first, so that staying disabled after the click shows that enabling
        // was refused.
        handler.disableSSO();
        Stage window = TestSupport.onFx(() -> {
            TestSupport.studio().getShortcuts().simulateShortcut(KeyboardShortcuts.Shortcut.SSO_SETTINGS);
            return (Stage) Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && "SSO Settings".equals(((Stage) w).getTitle()))
                    .findFirst().orElseThrow();
        });
        try {
            Button enable = TestSupport.onFx(() -> {
                window.getScene().getRoot().lookupAll(".text-area").stream().map(t -> (TextArea) t)
                        .filter(t -> t.getPromptText().contains("\"key\"")).findFirst().orElseThrow()
                        .setText("{\"team\": \"audio\"");
                return (Button) window.getScene().getRoot().lookupAll(".button").stream()
                        .filter(b -> "✅ Enable SSO".equals(((Button) b).getText())).findFirst().orElseThrow();
            });
            // fire is queued with runLater rather than run through onFx, because the button's
            // handler may not return until the alert closes, and onFx would wait for it.
            Platform.runLater(enable::fire);
            DialogPane alert = null;
            for (long until = System.currentTimeMillis() + 10_000; alert == null && System.currentTimeMillis() < until; ) {
                Thread.sleep(100);
                alert = TestSupport.onFx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
                        .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r).findFirst().orElse(null));
            }
            DialogPane shown = alert;
            String text = TestSupport.onFx(() -> {
                shown.getScene().getWindow().hide();
                return shown.getContentText();
            });
            assertTrue(text.startsWith("Invalid extra configuration JSON"), text);
            assertFalse(handler.isEnabled());
        } finally {
            TestSupport.onFx(() -> {
                window.close();
                return null;
            });
            // Enabling again with the saved configuration restores the shared handler for the
            // other tests.
            assertTrue(handler.enableSSO(config));
        }
    }

    @Test
    void totpAcceptsTheRightCodeAndRefusesAWrongOne() throws Exception {
        // RFC 6238 test vector (SHA1 secret "12345678901234567890" at T = 59 s), last 6 digits
        assertEquals("287082", SSOAuthHandler.totp("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 59_000L));
        // A real sign-in supplies the user that MFA is enabled for.
        assertEquals(200, get(authorize("state-mfa")));
        String user = handler.getUserId();
        SSOAuthHandler.MFASetupResult setup = handler.enableMFA(user, SSOAuthHandler.MFAType.TOTP).get();
        assertTrue(setup.qrCodeData.startsWith("otpauth://totp/"));
        // The expected code is computed from the returned secret at the current time, using the
        // same static totp function.
        String right = SSOAuthHandler.totp(setup.secret, System.currentTimeMillis());
        // Adding one modulo a million gives a different six-digit code, so 999999 wraps to 000000,
        // and %06d keeps any leading zeros.
        String wrong = String.format("%06d", (Integer.parseInt(right) + 1) % 1_000_000);
        // The wrong code is checked before the right one, so its refusal cannot depend on whether
        // an accepted code may be reused.
        assertFalse(handler.verifyMFA(user, SSOAuthHandler.MFAType.TOTP, wrong).get());
        assertTrue(handler.verifyMFA(user, SSOAuthHandler.MFAType.TOTP, right).get());
    }

    @Test
    void reusedOrWrongStateIsRefused() throws Exception {
        String url = handler.initiateAuth(redirect, "state-once");
        assertEquals(200, get(atProvider(url)));
        int sessions = handler.getUserSessions("stub-user-1").size();
        // Replaying the same authorization URL brings the already used state back to the callback,
        // which answers 400.
        assertEquals(400, get(atProvider(url)));
        // A state the handler never issued is rejected in the same way.
        assertEquals(400, get(authorize("state-real").replace("state=state-real", "state=forged")));
        // Neither refusal may add a session for the user.
        assertEquals(sessions, handler.getUserSessions("stub-user-1").size());
    }
}
