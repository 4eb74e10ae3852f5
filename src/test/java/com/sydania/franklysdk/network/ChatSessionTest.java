package com.sydania.franklysdk.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.squareup.picasso.Downloader;
import com.sydania.franklysdk.app.WebSocketActivator;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.media.FranklyImageDownloader;
import com.sydania.franklysdk.service.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatSessionTest {

    /** Nonce, identity token and /auth give a token, seed and user id, which a later run reads back without asking again. */
    @Test
    public void authenticatesAndKeepsSession() throws Exception {
        Context context = ChatTestSupport.freshSdk();
        Authenticator authenticator = Authenticator.getInstance(context);
        String token = authenticator.getToken();
        long userId = authenticator.getAppUserId();
        assertNotEquals(0, authenticator.getSeed());

        Field instance = Authenticator.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        Authenticator later = Authenticator.getInstance(context);
        later.setOnAuthenticationRequestListener((a, nonce) -> {
            throw new IOException("asked to sign in again");
        });
        assertEquals(token, later.getToken());
        assertEquals(userId, (long) later.getAppUserId());
    }

    /** Forcing the socket off before any chat screen was opened (as signing out may) does nothing, and does not fail. */
    @Test
    public void deactivatingBeforeAnyChatScreenDoesNothing() throws Exception {
        ChatTestSupport.resetSdk();
        WebSocketActivator.deactivate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picked avatar is reserved, uploaded, and served back at the returned URL through the SDK's image downloader. */
    @Test
    public void uploadsAvatar() throws Exception {
        Context context = ChatTestSupport.freshSdk();
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        File picked = new File(context.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png);

        String url = UserManager.getInstance(context).uploadUserAvatar(context, new Intent().setData(Uri.fromFile(picked)));

        Downloader.Response response = new FranklyImageDownloader(context).load(Uri.parse(url), 0);
        byte[] served = new byte[png.length + 1];
        int read = response.getInputStream().read(served);
        assertEquals(png.length, read);
        assertArrayEquals(png, java.util.Arrays.copyOf(served, read));
    }
}
