package jp.co.velbemex.android.eclear;

import java.io.IOException;

import cloudserver.CloudServer;

import org.junit.rules.ExternalResource;

/** Points the app at the cloud server stand-in for each test. */
public class Cloud extends ExternalResource {
    public CloudServer server;

    @Override
    protected void before() throws IOException {
        server = CloudServer.start(0);
        System.setProperty("eclear.server", server.baseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("eclear.server");
    }
}
