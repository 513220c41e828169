/*
 * Runs WebService, WebServiceHandler and the GCM registration against an in-process HttpServer on
 * port 80, so every call really goes over a socket. The handler echoes each request as "METHOD URI
 * content-type cookie body" and keeps that text in lastRequest, which the tests compare with what
 * they expect. The end of the path picks a special answer: 404, 303, a session cookie, a held
 * reply, or a 401 challenge. dropRequests makes the server close without answering. One server
 * serves the whole class, and before each test the handler's singleton and the shared flags are
 * reset.
 */
package es.norretia.desafiogp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app's HTTP calls against a server on port 80 of this machine, where main_url and
 * HOST_NAME point. Each answer echoes the request: method, path and query, content type, cookie,
 * and body.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	private static HttpServer server;
	/**
	 * Written on server threads and read on the test thread, hence volatile. Missing headers print
	 * as "null" and an empty body leaves a trailing space, as in "GET /api/next null null ".
	 */
	private static volatile String lastRequest;
	/**
	 * Each test that calls /slow sets a fresh latch first; the handler counts it down once the
	 * request has arrived.
	 */
	private static volatile CountDownLatch slowArrived;
	private static volatile boolean dropRequests;
	/**
	 * Only stopServer releases it, so a /slow answer is held for up to ten seconds.
	 */
	private static final CountDownLatch releaseSlow = new CountDownLatch(1);
	/**
	 * No port is given, so requests go to port 80 of localhost, and every endpoint name is
	 * appended after /api/.
	 */
	private static final String BASE = "http://localhost/api/";

	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(80), 0);
		// A cached pool keeps a held /slow answer from blocking other requests; the default
		// executor would run every handler on the single dispatcher thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", WebServiceTest::answer);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		// Releases any handler still waiting on /slow before the server stops.
		releaseSlow.countDown();
		server.stop(0);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		// The decoded path picks the answer, while the echo keeps the raw URI, so a query shows as
		// sent, for example q=a+b%26c.
		String path = exchange.getRequestURI().getPath();
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
				+ exchange.getRequestHeaders().getFirst("Content-Type") + " "
				+ exchange.getRequestHeaders().getFirst("Cookie") + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Stored before the drop check, so a dropped request still leaves its trace.
		lastRequest = request;
		if (dropRequests) {
			// Closing with no status line makes the client fail with an IOException.
			exchange.close();
			return;
		}
		int status = 200;
		if (path.endsWith("/missing")) {
			status = 404;
		} else if (path.endsWith("/protocol")) {
			// postDataReportsAProtocolError expects this 303 to end in an IOException.
			status = 303;
		} else if (path.endsWith("/cookie")) {
			exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
		} else if (path.endsWith("/slow")) {
			slowArrived.countDown();
			try {
				releaseSlow.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} else if (path.endsWith("/auth")) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"gp\"");
			status = 401;
			// The echo is replaced by the Authorization header, which gives "null" when the client
			// sent none.
			request = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		}
		// Every status, 404 and 303 included, carries the echo with its exact length.
		byte[] body = request.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Before
	public void newProcess() throws Exception {
		// Each test is a fresh app process: WebServiceHandler's single instance starts anew.
		Field instance = WebServiceHandler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is static, so the target object is null; getInstance then builds a new
		// instance.
		instance.set(null, null);
		lastRequest = null;
		dropRequests = false;
	}

	@Test
	public void gcmRegistrationSavesTheIdAndSendsTheDevice() {
		// A fixed ANDROID_ID makes the registration body predictable.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");

		// The registration is expected to store regId and to POST the form fields in the order
		// deviceId, tokenId, deviceType.
		service.onHandleIntent(registration.putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", context.getSharedPreferences(GCMIntentService.PREFS_NAME, Context.MODE_PRIVATE).getString("regId", ""));
		assertEquals("POST /bersusco application/x-www-form-urlencoded; charset=UTF-8 null "
				+ "deviceId=device-7&tokenId=reg-1&deviceType=ANDROID", lastRequest);

		lastRequest = null;
		// putExtra replaces the id with an empty one, which must leave the stored id and send
		// nothing.
		service.onHandleIntent(registration.putExtra("registration_id", ""));
		assertEquals("reg-1", context.getSharedPreferences(GCMIntentService.PREFS_NAME, Context.MODE_PRIVATE).getString("regId", ""));
		assertNull(lastRequest);
	}

	@Test
	public void registerDeviceClientGetSendsTheDeviceAsAQuery() {
		// The query's field order is not asserted, only that each field is present.
		context.getSharedPreferences(WebServiceHandler.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("regId", "reg-2").commit();
		WebServiceHandler.getInstance().registerDeviceClientGet(context, "device-8");
		assertTrue(lastRequest, lastRequest.startsWith("GET /bersusco?"));
		for (String field : Arrays.asList("deviceId=device-8", "tokenId=reg-2", "deviceType=ANDROID")) {
			assertTrue(lastRequest, lastRequest.contains(field));
		}
	}

	@Test
	public void registrationFailuresAreLogged() {
		// With every request dropped, both calls must log an error carrying an IOException, 2 in
		// all; counting right after them assumes both ran on this thread.
		dropRequests = true;
		WebServiceHandler.getInstance().registerDeviceClient(context, "device-9");
		WebServiceHandler.getInstance().registerDeviceClientGet(context, "device-9");
		int failures = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.type == Log.ERROR && item.throwable instanceof IOException) {
				failures++;
			}
		}
		assertEquals(2, failures);
	}

	@Test
	public void invokeAndGetsSendTheirValuesToTheMethod() throws IOException {
		WebService webService = new WebService(BASE);
		assertEquals("POST /api/invoke application/json null {\"team\":\"rojo\"}",
				webService.webInvoke("invoke", Collections.<String, Object>singletonMap("team", "rojo")));
		// Form encoding turns "a b&c" into a+b%26c, and in the next call UTF-8 turns ñ into
		// %C3%B1.
		assertEquals("GET /api/get?q=a+b%26c null null ",
				webService.webGet("get", Collections.<String, Object>singletonMap("q", "a b&c")));
		InputStream stream = webService.webStreamGet("stream", Collections.singletonMap("q", "ñ"));
		assertEquals("GET /api/stream?q=%C3%B1 null null ", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void postPutAndDeleteReturnTheServersBody() throws Exception {
		WebService webService = new WebService(BASE);
		// "x y" is form-encoded as x+y; the JSON posts use a content type without a space before
		// charset.
		assertEquals("POST /api/form application/x-www-form-urlencoded; charset=UTF-8 null a=1&b=x+y",
				webService.postData(BASE + "form", Arrays.<NameValuePair>asList(
						new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "x y"))));
		JSONObject json = new JSONObject().put("id", 3);
		assertEquals("POST /api/json application/json;charset=UTF-8 null {\"id\":3}", webService.postData(BASE + "json", json));
		assertEquals("PUT /api/put application/json;charset=UTF-8 null {\"id\":3}", webService.webPut(BASE + "put", json));
		assertEquals("DELETE /api/delete null null ", webService.webDelete(BASE + "delete"));
	}

	@Test
	public void getHttpStreamReadsOnlyAnOkHttpAnswer() throws IOException {
		WebService webService = new WebService(BASE);
		// A 200 answer yields its stream, a 404 yields null, and a file URL is rejected because it
		// is not an HTTP connection.
		assertEquals("GET /api/page null null ", new String(webService.getHttpStream(BASE + "page").readAllBytes(), StandardCharsets.UTF_8));
		assertNull(webService.getHttpStream(BASE + "missing"));
		try {
			webService.getHttpStream("file:///etc/hostname");
			fail();
		} catch (IOException e) {
			assertEquals("Not an HTTP connection", e.getMessage());
		}
	}

	@Test
	public void clearCookiesDropsTheSessionCookie() throws IOException {
		WebService webService = new WebService(BASE);
		Map<String, Object> none = new HashMap<String, Object>();
		// This first call only picks up the session cookie, which the next request is expected to
		// send back.
		webService.webGet("cookie", none);
		assertEquals("GET /api/next null session=abc ", webService.webGet("next", none));
		webService.clearCookies();
		assertEquals("GET /api/next null null ", webService.webGet("next", none));
	}

	@Test
	public void postDataReportsAProtocolError() throws Exception {
		WebService webService = new WebService(BASE);
		// A form post that succeeds comes first; then both the form and JSON variants must throw
		// on the 303.
		webService.postData(BASE + "form", Collections.<NameValuePair>emptyList());
		try {
			webService.postData(BASE + "protocol", Collections.<NameValuePair>emptyList());
			fail();
		} catch (IOException e) {
		}
		try {
			webService.postData(BASE + "protocol", new JSONObject());
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void abortEndsARequestInFlight() throws Exception {
		final WebService webService = new WebService(BASE);
		slowArrived = new CountDownLatch(1);
		// The one-element array carries the exception out of the lambda, which may only capture
		// effectively final variables.
		final IOException[] thrown = new IOException[1];
		Thread call = new Thread(() -> {
			try {
				webService.webGet("slow", new HashMap<String, Object>());
			} catch (IOException e) {
				thrown[0] = e;
			}
		});
		call.start();
		// Waiting for the request to reach the server makes sure abort hits a request already in
		// flight.
		assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
		webService.abort();
		// The join is bounded, so a call that never ends fails the assertion below instead of
		// hanging the test.
		call.join(10000);
		assertTrue(thrown[0] != null);
	}

	@Test
	public void credentialsGoOnlyToTheHostsHttpsPort() throws IOException {
		Map<String, Object> none = new HashMap<String, Object>();
		WebService webService = new WebService(BASE, "user", "secret");
		// The credentials are registered only for port 443 of localhost.
		assertEquals("user", webService.httpClient.getCredentialsProvider().getCredentials(new AuthScope("localhost", 443)).getUserPrincipal().getName());
		// Plain HTTP never carries the password.
		assertEquals("null", webService.webGet("auth", none));
	}

	/**
	 * Package-level fields whose values WebService.Object should copy into JSON.
	 */
	static class Team {
		String name = "rojo";
		int points = 7;
	}

	@Test
	public void objectBecomesAJsonObjectButAListDoesNot() {
		JSONObject json = WebService.Object(new Team());
		assertEquals("rojo", json.optString("name"));
		assertEquals(7, json.optInt("points"));
		// A list is not turned into a JSON object; the result is null.
		assertNull(WebService.Object(Arrays.asList(1, 2)));
	}
}
