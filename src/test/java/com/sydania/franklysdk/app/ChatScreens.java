package com.sydania.franklysdk.app;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.network.ChatTestSupport;
import com.sydania.franklysdk.network.ChatTestSupport.Peer;
import com.velritec.StubSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the chat screen tests: the app signed in to its backend as anna (so the chat signs in through the app),
 * rooms made by the chat's moderator, and the main looper run with its clock going along.
 */
final class ChatScreens {
    private ChatScreens() {
    }

    /** A fresh SDK, set up again by the app's own Application, and anna signed in to the app. */
    static Application signedIn() throws Exception {
        Application app = (Application) ChatTestSupport.resetSdk();
        app.onCreate();
        StubSession.signIn(app, "anna", "anna-pass");
        return app;
    }

    /** Runs the main looper, its clock going along, until the condition holds (at most 20 s). */
    static void await(Callable<Boolean> condition) throws Exception {
        await(condition, Duration.ofMillis(20));
    }

    /** The same with the given clock step (zero keeps the clock, so nothing delayed comes due). */
    static void await(Callable<Boolean> condition, Duration step) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
    }

    /** A new room of the moderator's, where the peer has posted the given texts. */
    static long room(Peer moderator, Peer peer, String... texts) throws Exception {
        long id = moderator.call("POST", "/rooms", "{\"title\":\"Room " + System.nanoTime() + "\"}")
                .getAsJsonObject().get("id").getAsLong();
        for (String text : texts) post(peer, id, text);
        return id;
    }

    static void post(Peer sender, long roomId, String text) throws Exception {
        sender.call("POST", "/rooms/" + roomId + "/messages",
                "{\"contents\":[{\"type\":\"text/plain\",\"value\":\"" + text + "\"}]}");
    }

    /** The ids of the room's participants or subscribers, as the server has them. */
    static List<Long> members(Peer peer, long roomId, String kind) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (JsonElement user : peer.call("GET", "/rooms/" + roomId + "/" + kind, null).getAsJsonArray()) {
            ids.add(user.getAsJsonObject().get("id").getAsLong());
        }
        return ids;
    }

    /** The room's position in the room list, once the list holds it. */
    static int position(ListView list, long roomId) throws Exception {
        int[] position = {-1};
        await(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof Room && ((Room) item).getId() == roomId) position[0] = i;
            }
            return position[0] >= 0;
        });
        return position[0];
    }

    /** The texts shown in a view tree. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The shown child of the list whose texts include the given one. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> views = new ArrayList<>();
        if (type.isInstance(view)) views.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return views;
    }
}
