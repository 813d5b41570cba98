/*
 * Robolectric tests of OaidFacade.getOaid, run against the local server that setUp starts, or
 * against sockets that never answer or that refuse. Each listener call is stored as one array in
 * results, so index 0 is the first answer. getOaidAndWait runs the main looper until a new answer
 * arrives. The tests check that the cert the server returns is stored in CertInfoStore and sent
 * again, the timeout path, the order and sign of the request form, and the answers when the server
 * cannot be reached.
 */
package com.dorrevik.oaid;

import static com.dorrevik.stub.StandInServer.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorrevik.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OaidFacadeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry holds res, verdict, detail, msg and oaid in that order; the tests read them by
     * index.
     */
    private final List<Object[]> results = new ArrayList<>();
    private final OaidResultListener listener = (res, verdict, detail, msg, oaid) ->
            results.add(new Object[]{res, verdict, detail, msg, oaid});

    /**
     * Returns the same OAID and limit-tracking flag every time; only the supported flag varies, to
     * reach the device-not-supported answer.
     */
    private static OaidProvider provider(boolean supported) {
        return new OaidProvider() {
            public boolean isSupported() {
                return supported;
            }

            public String getOaid() {
                return "oaid-123";
            }

            public boolean isLimitTracking() {
                return true;
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        // Starts the server once per run, and on every call points the dorrevik.server property
        // back at it, which undoes tests that aim it elsewhere.
        TestServer.start();
    }

    private void getOaidAndWait(OaidProvider provider) throws Exception {
        int before = results.size();
        OaidFacade.getOaid(context, provider, listener);
        // Waits for one more result rather than a fixed count, so it also works for a test's
        // second and third calls.
        TestServer.idleUntil(() -> results.size() > before);
    }

    @Test
    public void getOaidStoresTheServersCertAndReportsTheOaid() throws Exception {
        getOaidAndWait(provider(true));
        assertEquals(ErrorCodes.CODE_OK, results.get(0)[0]);
        // The detail carries the provider's limit-tracking flag as text, and msg carries the
        // expiry that the next request sends back as expireDate.
        assertEquals("true", results.get(0)[2]);
        assertEquals("1924905600000", results.get(0)[3]);
        // The OAID comes back prefixed with the cert's OAID version and a colon.
        assertEquals("2.0.0:oaid-123", results.get(0)[4]);
        assertEquals("2.0.0", CertInfoStore.read(context).oaidVersion);

        // The next request sends the stored cert, and the server accepts its sign.
        assertEquals("1924905600000", OaidCertRequest.buildCertRequest(context).params.get("expireDate"));
        // The second call sends the stored cert fields and must still be answered OK.
        getOaidAndWait(provider(true));
        assertEquals(ErrorCodes.CODE_OK, results.get(1)[0]);
    }

    @Test
    public void aSilentServerGivesOneTimeoutAndTheLateResultIsDropped() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // This socket accepts the connection but never replies, so the request hangs until the
            // facade gives up.
            System.setProperty("dorrevik.server", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            OaidFacade.getOaid(context, provider(true), listener);
            Socket accepted = silent.accept();
            // No answer arrives before 3000 ms of looper time, and the next millisecond delivers
            // it, which pins the timeout at 3 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
            assertEquals(0, results.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(1, results.size());
            assertEquals(197, results.get(0)[0]);
            assertEquals("timeout", results.get(0)[1]);

            // Without a listener the client's retry is refused too, so the late result comes at once.
            silent.close();
            accepted.close();
            // Waits for the facade's log line about the late call, then checks that it added no
            // second result.
            TestServer.idleUntil(() -> ShadowLog.getLogsForTag("OaidFacade").stream()
                    .anyMatch(l -> l.msg.equals("re-call onGotOaid after timeout")));
            assertEquals(1, results.size());
        }
    }

    @Test
    public void theFormIsSignedInItsFieldOrder() throws Exception {
        Map<String, String> params = OaidCertRequest.buildCertRequest(context).params;
        // With no stored cert only packageName, timestamp and sign are sent, yet the sign still
        // covers empty expireDate and oaidVersion.
        assertEquals(List.of("packageName", "timestamp", "sign"), new ArrayList<>(params.keySet()));
        // The sign is the md5 of expireDate, oaidVersion, packageName and timestamp as key=value
        // pairs joined by &, in that order, with the salt appended directly.
        assertEquals(md5("expireDate=&oaidVersion=&packageName=com.dorrevik.util&timestamp="
                + params.get("timestamp") + "YOUR_SIGN_SALT"), params.get("sign"));

        CertInfo cert = new CertInfo();
        cert.expireDate = "2030";
        CertInfoStore.write(context, cert);
        params = OaidCertRequest.buildCertRequest(context).params;
        // Once a cert with an expiry is stored, expireDate and oaidVersion join the form; this
        // cert sets no version, so the sign holds it empty.
        assertEquals(List.of("expireDate", "oaidVersion", "packageName", "timestamp", "sign"), new ArrayList<>(params.keySet()));
        assertEquals(md5("expireDate=2030&oaidVersion=&packageName=com.dorrevik.util&timestamp="
                + params.get("timestamp") + "YOUR_SIGN_SALT"), params.get("sign"));
    }

    @Test
    public void failedAnswersFallBackToTheStoredCert() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            // The port is released when the try block ends, so requests to it are refused at once
            // instead of hanging.
            System.setProperty("dorrevik.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        // No cert stored and none returned: the cert is invalid.
        getOaidAndWait(provider(true));
        assertEquals(ErrorCodes.CODE_CERT_INVALID, results.get(0)[0]);
        // No OAID is passed on when the cert is invalid.
        assertNull(results.get(0)[4]);

        CertInfo cert = new CertInfo();
        cert.expireDate = "2030";
        cert.oaidVersion = "1.1";
        CertInfoStore.write(context, cert);
        // With a cert stored, the failed request still ends OK, reporting the stored expiry and
        // version.
        getOaidAndWait(provider(true));
        assertEquals(ErrorCodes.CODE_OK, results.get(1)[0]);
        assertEquals("2030", results.get(1)[3]);
        assertEquals("1.1:oaid-123", results.get(1)[4]);

        // An unsupported provider is answered with device-not-supported.
        getOaidAndWait(provider(false));
        assertEquals(ErrorCodes.CODE_DEVICE_NOT_SUPPORTED, results.get(2)[0]);
    }
}
