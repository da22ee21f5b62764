/*
 * Integration tests that drive the deployed security app over HTTPS and assert on the HTML each
 * page returns. waitForTomcat polls until the server answers before any test runs. client builds
 * an HTTP/1.1 client trusting the build's keystore, and send, get and login add responses on top
 * of it, with shown pulling single values out of a page. Tests that log in fetch a protected page
 * first, so the login post can be redirected back to the saved request.
 */
package pelmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against Tomcat started by the build from tomcat/ with target/webapps/security.war. Each
 * flow has a client of its own: one TLS connection, and so one HTTP session.
 */
public class SecurityIT {
	/**
	 * Root for every helper URI; only the redirect test addresses the plain HTTP port.
	 */
	private static final String BASE = "https://localhost:8443/security";

	/**
	 * Tries up to 120 times, 500 ms apart, about a minute in all, until the basic page answers
	 * 401, which shows the app is deployed with its constraint in force; the last request after
	 * the loop fails the class if it never does.
	 */
	@BeforeClass
	public static void waitForTomcat() throws Exception {
		HttpClient c = client();
		for (int i = 0; i < 120; i++) {
			try {
				if (get(c, "/BasicAuthentication").statusCode() == 401) {
					return;
				}
			} catch (IOException notYet) {
				// Tomcat is not listening yet.
			}
			Thread.sleep(500);
		}
		assertEquals(401, get(c, "/BasicAuthentication").statusCode());
	}

	// Trusts only the keystore that the build made for Tomcat.
	static HttpClient client() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/localhost.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// No key managers, so the client presents no certificate of its own.
		ssl.init(null, trust.getTrustManagers(), null);
		// HTTP/1.1 is fixed because the tests read the Connection header, which HTTP/2 does not
		// carry.
		return HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_1_1)
				.followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	/**
	 * ofString decodes with the charset named in the response's Content-Type, so the Windows-31J
	 * pages come back as readable Japanese text.
	 */
	static HttpResponse<String> send(HttpClient c, HttpRequest.Builder req) throws Exception {
		return c.send(req.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> get(HttpClient c, String path) throws Exception {
		return send(c, HttpRequest.newBuilder(URI.create(BASE + path)));
	}

	// Posts the pair to the form login on the client's connection; its redirect to the saved
	// request is followed.
	static HttpResponse<String> login(HttpClient c, String password) throws Exception {
		return send(c, HttpRequest.newBuilder(URI.create(BASE + "/j_security_check"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("j_username=demo_user&j_password=" + password)));
	}

	// The value after "<br>label: " on the page.
	static String shown(String body, String label) {
		// Captures up to the next tag: for "<br>sslID: 3f<br>" and label sslID it returns "3f".
		Matcher m = Pattern.compile("<br>" + label + ": ([^<]*)<br>").matcher(body);
		assertTrue(label, m.find());
		return m.group(1);
	}

	@Test
	public void sslSessionPageCountsVisitsOnOneConnection() throws Exception {
		HttpClient c = client();
		String first = get(c, "/sslsession/SslSessionTest").body();
		assertTrue(first.contains("getEffectiveSessionTrackingModes:&nbsp SSL<br>"));
		assertTrue(first.contains("訪問回数：1"));
		String second = get(c, "/sslsession/SslSessionTest").body();
		assertTrue(second.contains("訪問回数：2"));
		assertTrue(shown(second, "sslID").matches("[0-9a-f]+"));
		// Equal values show the HTTP session is tracked by the SSL session rather than by a
		// cookie.
		assertEquals(shown(second, "getRequestedSessionId"), shown(second, "sslID"));
	}

	@Test
	public void resetStartsTheCountAgainOnTheNextRequest() throws Exception {
		HttpClient c = client();
		get(c, "/sslsession/SslSessionTest");
		// The reset page still shows 2, so the reset takes effect only from the next request,
		// which counts from 1.
		assertTrue(get(c, "/sslsession/SslSessionTest?reset=x").body().contains("訪問回数：2"));
		assertTrue(get(c, "/sslsession/SslSessionTest").body().contains("訪問回数：1"));
	}

	@Test
	public void resetSslClosesTheConnectionAndTheNextOneStartsAgain() throws Exception {
		HttpClient c = client();
		String before = get(c, "/sslsession/SslSessionTest").body();
		HttpResponse<String> reset = get(c, "/sslsession/SslSessionTest?resetssl=x");
		// The server closes the connection, so the next request opens a new TLS session with a new
		// ID and a fresh count.
		assertEquals("close", reset.headers().firstValue("Connection").get());
		String after = get(c, "/sslsession/SslSessionTest").body();
		assertTrue(after.contains("訪問回数：1"));
		assertNotEquals(shown(before, "sslID"), shown(after, "sslID"));
	}

	@Test
	public void confidentialPageRedirectsHttpToHttps() throws Exception {
		// The default client follows no redirects, so the 302 and its Location stay visible.
		HttpResponse<String> res = send(HttpClient.newHttpClient(),
				HttpRequest.newBuilder(URI.create("http://localhost:8080/security/sslsession/SslSessionTest")));
		assertEquals(302, res.statusCode());
		assertEquals("https://localhost:8443/security/sslsession/SslSessionTest",
				res.headers().firstValue("Location").get());
	}

	@Test
	public void basicAuthenticationChallengesThenShowsTheEscapedPair() throws Exception {
		HttpClient c = client();
		HttpResponse<String> challenge = get(c, "/BasicAuthentication");
		assertEquals(401, challenge.statusCode());
		assertEquals("Basic realm=\"Secure Area\"", challenge.headers().firstValue("WWW-Authenticate").get());

		// The '<' in the user name makes the page prove it escapes what it decodes.
		String auth = "Basic " + Base64.getEncoder().encodeToString("a<b:pw".getBytes());
		HttpResponse<String> res = send(c, HttpRequest.newBuilder(URI.create(BASE + "/BasicAuthentication"))
				.header("Authorization", auth));
		assertEquals(200, res.statusCode());
		assertTrue(res.body().contains("Decoded auth. data: a&lt;b:pw"));
	}

	@Test
	public void programmaticLoginLogsInAndOut() throws Exception {
		String body = get(client(), "/ProgrammaticLogin").body();
		assertTrue(body.matches("(?s).*ログイン後.*getRemoteUser: demo_user<br>.*ログアウト後.*getRemoteUser: null<br>.*"));
	}

	@Test
	public void formLoginRefusesAWrongPasswordThenShowsTheDump() throws Exception {
		HttpClient c = client();
		String name = URLEncoder.encode("名前", "Windows-31J");
		String value = URLEncoder.encode("日本語", "Windows-31J");
		// The unauthenticated request gets the login form while the server keeps the request and
		// its parameter for after login.
		assertTrue(get(c, "/FormAuthentication?" + name + "=" + value).body().contains("j_security_check"));
		assertTrue(login(c, "wrong").body().contains("Login failed."));

		// The wrong attempt did not lose the saved request, since this login still reaches the
		// dump with its parameter.
		String dump = login(c, "PASSWORD_PLACEHOLDER").body();
		assertTrue(dump.contains("getRemoteUser: demo_user"));
		assertTrue(dump.contains("isUserInRole(\"manager\"): true"));
		assertTrue(dump.contains("  名前:\n  0)  日本語"));
		// Canonical, so the expected path matches the absolute form the server reports.
		String page = new File("target/webapps/security/FormAuthentication").getCanonicalPath();
		assertTrue(dump.contains("getRealPath: " + page + "\n"));
	}

	@Test
	public void programmaticAuthenticationShowsTheLoginPageThenLogsOut() throws Exception {
		HttpClient c = client();
		// authenticate answers with the login form; the login's redirect then replays the request,
		// now authenticated.
		assertTrue(get(c, "/ProgrammaticAuthentication").body().contains("j_security_check"));
		String body = login(c, "PASSWORD_PLACEHOLDER").body();
		assertTrue(body.matches("(?s).*認証後.*getRemoteUser: demo_user<br>.*ログアウト後.*getRemoteUser: null<br>.*"));
	}

	@Test
	public void programmaticLoginFailsWhenAlreadyLoggedIn() throws Exception {
		HttpClient c = client();
		get(c, "/FormAuthentication");
		login(c, "PASSWORD_PLACEHOLDER");
		// The same connection is already logged in, so the servlet's login call throws.
		assertTrue(get(c, "/ProgrammaticLogin").body().contains("Login Failed with a ServletException"));
	}

	@Test
	public void sslLoginDumpsAfterLoginLogoutAndSslEnd() throws Exception {
		HttpClient c = client();
		assertTrue(get(c, "/ssllogin/SslLoginTest").body().contains("j_security_check"));
		HttpResponse<String> res = login(c, "PASSWORD_PLACEHOLDER");
		assertEquals("close", res.headers().firstValue("Connection").get());
		// Text before the first marker lands in dumps[0]; dumps 1 to 3 are the states after login,
		// after logout and after the SSL session ends, which has no HTTP session left to show.
		String[] dumps = res.body().split("＊＊＊　");
		assertTrue(dumps[1].contains("getRemoteUser: demo_user"));
		assertTrue(dumps[1].contains("＊その要求に対応するセッションの情報"));
		assertTrue(dumps[2].contains("getRemoteUser: null"));
		assertTrue(dumps[3].startsWith("SSLセッション終了後"));
		assertFalse(dumps[3].contains("＊その要求に対応するセッションの情報"));
	}
}
