/*
 * Checks how ServerGroup picks the application server from the manifest meta-data value under
 * com.sydania.franklysdk.ServerGroup. Missing or prod means production and test means the test
 * server. auto follows the debuggable flag, and values match case-insensitively. Any other value
 * throws IllegalArgumentException on every call. ServerGroup keeps its choice in the static
 * ALLOCATED_APPLICATION_SERVER, so setUp clears it before each test. configure edits Robolectric's
 * package info for the next lookup.
 */
package com.sydania.franklysdk.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerGroupTest {
    /**
     * The explicit :443 matters: URI equality compares the port, so a URI without it would not be
     * equal.
     */
    private static final URI PROD = URI.create("https://app.chat-service.example:443");
    private static final URI TEST = URI.create("https://dev-app.chat-service.example:443");

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Without this, a URI chosen by an earlier test would be returned whatever configure sets.
        Field cache = ServerGroup.class.getDeclaredField("ALLOCATED_APPLICATION_SERVER");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    private void configure(String group, boolean debuggable) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        Bundle meta = new Bundle();
        // The bundle is replaced whole, so a null group leaves the key absent rather than keeping
        // an earlier value.
        if (group != null) meta.putString("com.sydania.franklysdk.ServerGroup", group);
        info.applicationInfo.metaData = meta;
        if (debuggable) info.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        else info.applicationInfo.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @Test
    public void missingOrProdMeansProduction() {
        // Debuggable yet missing still gives production: only auto looks at the flag.
        configure(null, true);
        assertEquals(PROD, ServerGroup.getApplicationServer(context));
        // Upper case PROD shows the value is matched ignoring case.
        configure("PROD", true);
        assertEquals(PROD, ServerGroup.getApplicationServer(context));
    }

    @Test
    public void testMeansTestServer() {
        configure("test", false);
        assertEquals(TEST, ServerGroup.getApplicationServer(context));
        // The address form carries port 443 from the same URI.
        assertEquals(443, ServerGroup.getApplicationServerAddress(context).getPort());
    }

    @Test
    public void autoFollowsDebuggable() throws Exception {
        configure("auto", true);
        assertEquals(TEST, ServerGroup.getApplicationServer(context));
        // Clears the cache, or the second lookup would return the TEST chosen just before.
        setUp();
        configure("Auto", false);
        assertEquals(PROD, ServerGroup.getApplicationServer(context));
    }

    @Test
    public void unknownValueIsRefusedEveryTime() {
        configure("staging", false);
        // Two rounds show a rejected value is not cached: the second call throws again.
        for (int i = 0; i < 2; i++) {
            try {
                ServerGroup.getApplicationServer(context);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /** The chat server's host name reaches the stub server over TLS through the hosts and trust settings. */
    @Test
    public void chatServerHostReachesStubServer() throws Exception {
        // A lower-case value, matched ignoring case like PROD above.
        configure("prod", false);
        URI server = ServerGroup.getApplicationServer(context);
        Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(server.resolve("/stub/ping").toString()).build()).execute();
        // The stub replies with the host and scheme it saw, which shows the production name went
        // out over https.
        assertEquals("pong app.chat-service.example https", response.body().string());
    }
}
