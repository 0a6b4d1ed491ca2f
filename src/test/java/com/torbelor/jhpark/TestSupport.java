package com.torbelor.jhpark;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.anthonycr.grant.PermissionsManager;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.utils.Rxbus;
import com.torbelor.jhpark.utils.SpUtil;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import backend.BackendServer;

/**
 * What the tests share. Each test class runs with {@code @Config(shadows = TestSupport.PageShadow.class)},
 * calls {@link #reset()} in its @Before (the app's singletons outlive a Robolectric test) and stops the
 * backend it started in its @After.
 */
public final class TestSupport {
    /** Every script the app ran in a page, in order. */
    public static final List<String> SCRIPTS = new ArrayList<>();

    private TestSupport() {
    }

    /** Records what the app runs in its pages: what the page would receive. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded first, then handed on so the shadow's own bookkeeping still
            // runs.
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** A new bus and no pending permission answers or page scripts from an earlier test. */
    public static void reset() throws Exception {
        // The static field is nulled so the bus an earlier test's activity subscribed to is no
        // longer held there.
        Field bus = Rxbus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
        // This singleton keeps queued permission actions across tests unless its list is emptied.
        Field pending = PermissionsManager.class.getDeclaredField("pendingActions");
        pending.setAccessible(true);
        ((List<?>) pending.get(PermissionsManager.getInstance())).clear();
        SCRIPTS.clear();
    }

    /** The stand-in backend on base_url's port, serving a fresh copy of the sample data. */
    public static BackendServer startBackend() throws IOException {
        // A relative path, so tests have to run with the module root as the working directory.
        Path source = new File("stubs/backend/data").toPath();
        // Each call gets its own temp copy, so a test that edits the data (banners.json, say)
        // changes neither the sample files nor later tests.
        Path target = Files.createTempDirectory("backend");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Files.walk yields the source directory first; its empty relative path resolves
                // to target, which createDirectories accepts as already there.
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        BackendServer server = new BackendServer(target.toFile(), 8765);
        server.start();
        return server;
    }

    /** MainActivity started as the launcher does, the privacy tip accepted before or not; an accepted tip loads the page. */
    public static ActivityController<MainActivity> startMain(boolean tipAccepted) throws Exception {
        ActivityController<MainActivity> controller = launch(tipAccepted);
        // Only an accepted tip loads a page; waiting for a load without one would fail after 10 s.
        if (tipAccepted) {
            pageFinished(controller.get().findViewById(R.id.webview));
        }
        return controller;
    }

    /** MainActivity started, its page not finished yet. */
    public static ActivityController<MainActivity> launch(boolean tipAccepted) {
        // This has to be stored before setup() runs create, start and resume.
        SpUtil.setBoolean("show_tip", tipAccepted);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** The page the app loads finishes loading, as the WebView reports it. */
    public static void pageFinished(WebView webView) throws Exception {
        // The shadow WebView never finishes a load by itself, so the finish is reported by hand
        // once loadUrl has been called.
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        settle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (bus subscriptions, HTTP, threads) finish and its main-thread answers run. */
    public static void settle() {
        // Five rounds of idle plus a 20 ms sleep, about 100 ms; the last idle runs answers posted
        // during the final sleep.
        for (int i = 0; i < 5; i++) {
            idle();
            sleep(20);
        }
        idle();
    }

    /** Idles the main looper until the condition holds, for 10 s at most. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline; the condition is checked right after each idle, so it can hold on
        // the very first round.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            sleep(20);
        }
        // Callers need no check of their own: a timeout fails the test here.
        fail("condition not met in 10 s");
    }

    /** The page sends a message to one of the app's handlers, as javascriptBridge.js does. */
    public static void pageSends(WebView webView, String handlerName, String data) throws Exception {
        // The callbackId comes from the handler name, so tests find the reply by name; two sends
        // to one handler share an id.
        JSONObject message = new JSONObject().put("handlerName", handlerName).put("data", data).put("callbackId", "cb_" + handlerName);
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");
        // Called by reflection on whatever object is registered as "AndroidBridge", the way the
        // page calls send(String).
        bridge.getClass().getMethod("send", String.class).invoke(bridge, message.toString());
        settle();
    }

    /** The page asks for one of JavascriptParse's actions through "bridgeMessage". */
    public static void pageAction(WebView webView, String action, Object data) throws Exception {
        // The resolve and reject names come from the action, e.g. "resolve_getVersion"; tests
        // assert these come back.
        JSONObject message = new JSONObject().put("action", action).put("data", data)
                .put("resolve", "resolve_" + action).put("reject", "reject_" + action);
        pageSends(webView, "bridgeMessage", message.toString());
    }

    /** The messages the app sent to the page, in order. */
    public static List<JSONObject> pageMessages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : SCRIPTS) {
            int start = script.indexOf("_handleMessageFromNative(");
            if (start > -1) {
                // 25 is the length of "_handleMessageFromNative("; cutting at the last ')' keeps
                // any parentheses inside the message. The argument may be a JSON object or a
                // string holding JSON, and both become a JSONObject.
                Object value = new JSONTokener(script.substring(start + 25, script.lastIndexOf(')'))).nextValue();
                messages.add(value instanceof JSONObject ? (JSONObject) value : new JSONObject((String) value));
            }
        }
        return messages;
    }

    /** The data of the last call of the page's handler, or null when the app never called it. */
    public static String lastCall(String handlerName) throws Exception {
        String data = null;
        for (JSONObject message : pageMessages()) {
            // Later calls overwrite earlier ones, so the last call wins; a message without data
            // gives "".
            if (handlerName.equals(message.optString("handlerName"))) {
                data = message.optString("data");
            }
        }
        return data;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the wait goes on without
            // the sleep.
            Thread.currentThread().interrupt();
        }
    }
}
