package com.telvinex.AmazonPlayReady;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LicenseServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class VOAmznPRLicRetrieverImplTest {
    private LicenseServerStandIn mServer;

    @Before
    public void startServer() throws Exception {
        mServer = LicenseServerStandIn.start();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private static VOAmznPRLicRetrieverImpl post(String url, byte[] challenge) {
        VOAmznPRLicRetrieverImpl retriever = new VOAmznPRLicRetrieverImpl();
        retriever.setLA_URL(url);
        assertNull(retriever.acquireLicense("header", challenge));
        return retriever;
    }

    @Test
    public void soapFaultsGiveServerAndClientCodes() {
        LicenseManager manager = new LicenseManager(RuntimeEnvironment.getApplication());
        manager.initPlayReadyDrmStack();
        byte[] challenge = manager.generateLicenseChallenge(TestHeaders.header("a2lkLTE="));

        VOAmznPRLicRetrieverImpl server = post(mServer.getURL(), challenge);
        assertEquals(2, server.getErrorCode());
        assertTrue(server.getErrorMessage().startsWith("License refused"));

        assertEquals(3, post(mServer.getURL(), "<AcquireLicense".getBytes()).getErrorCode());
    }

    @Test
    public void otherHttpErrorsAndNoServerGiveCode1() throws Exception {
        VOAmznPRLicRetrieverImpl notFound = post(mServer.getURL().replace(LicenseServerStandIn.PATH, "/other"), new byte[] {'x'});
        assertEquals(1, notFound.getErrorCode());
        assertEquals("Not Found", notFound.getErrorMessage());

        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals(1, post("http://127.0.0.1:" + port + "/la", new byte[] {'x'}).getErrorCode());
    }

    @Test
    public void anUnknownFaultcodeGivesTheGenericCode() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] fault = ("<Envelope><Body><Fault><faultcode>s:Server</faultcode><faultstring>no</faultstring>"
                    + "</Fault></Body></Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, fault.length);
            exchange.getResponseBody().write(fault);
            exchange.close();
        });
        server.start();
        try {
            assertEquals(268435456, post("http://127.0.0.1:" + server.getAddress().getPort() + "/", new byte[] {'x'}).getErrorCode());
        } finally {
            server.stop(0);
        }
    }
}
