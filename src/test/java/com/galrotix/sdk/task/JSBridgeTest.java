package com.galrotix.sdk.task;

import static com.galrotix.sdk.base.utils.jsbridge.JSBridge.callJsPrompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.galrotix.sdk.base.utils.jsbridge.JSBridge;
import com.galrotix.sdk.base.utils.jsbridge.JsModule;
import com.galrotix.sdk.task.ui.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The prompt bridge's message parsing, and the calls that answer null.
 */
@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {
    /**
     * A plain Activity, built but not created; it is not a WebActivity, which is what offerOnly's
     * case depends on.
     */
    private Activity game;

    /**
     * Each action is a static method that takes the calling page first and the raw argument
     * second; getModuleName gives the host part of the message.
     */
    public static class EchoModule implements JsModule {
        public String getModuleName() {
            return "echo";
        }

        public static String echo(Activity page, String arg) {
            return arg;
        }

        public static int count(Activity page, String arg) {
            return arg.length();
        }

        public static void quiet(Activity page, String arg) {
        }

        public static String fail(Activity page, String arg) {
            throw new IllegalStateException(arg);
        }

        /**
         * Declares WebActivity as its page type, so a call made from a plain Activity page does
         * not reach it.
         */
        public static String offerOnly(WebActivity page, String arg) {
            return "offer";
        }
    }

    @Before
    public void register() {
        game = Robolectric.buildActivity(Activity.class).get();
        // The configuration is static and outlives a single test, so it is cleared before
        // registering.
        JSBridge.getConfig().clear();
        JSBridge.getConfig().setProtocol("OfferBridge").registerModule(EchoModule.class);
    }

    @Test
    public void callsTheModuleMethodWithTheRawArgument() {
        // Further '?', '&' and "%20" stay in the argument as they are; nothing is decoded or
        // split.
        String json = "{\"id\":\"101\",\"enterType\":\"103\",\"q\":\"a?b&c=%20\"}";
        assertEquals(json, callJsPrompt(game, null, "OfferBridge://echo/echo?" + json));
        // An empty argument after '?' gives "", while a message with no '?' at all gives null.
        assertEquals("", callJsPrompt(game, null, "OfferBridge://echo/echo?"));
        assertNull(callJsPrompt(game, null, "OfferBridge://echo/echo"));
        // count returns the int 3, which comes back as the string "3".
        assertEquals("3", callJsPrompt(game, null, "OfferBridge://echo/count?abc"));
    }

    @Test
    public void answersNullForVoidUnknownAndFailedCalls() {
        assertNull(callJsPrompt(game, null, null));
        assertNull(callJsPrompt(game, null, "hello"));
        assertNull(callJsPrompt(game, null, "OtherBridge://echo/echo?x"));
        assertNull(callJsPrompt(game, null, "OfferBridge://echo?x"));
        assertNull(callJsPrompt(game, null, "OfferBridge://more/echo?x"));
        assertNull(callJsPrompt(game, null, "OfferBridge://echo/nothing?x"));
        assertNull(callJsPrompt(game, null, "OfferBridge://echo/quiet?x"));
        assertNull(callJsPrompt(game, null, "OfferBridge://echo/fail?x"));
        assertNull("a game page can't call a WebActivity action", callJsPrompt(game, null, "OfferBridge://echo/offerOnly?x"));
        assertNull(callJsPrompt(game, null, "OfferBridge://echo/count"));

        // With the registration cleared, even a message that worked before answers null.
        JSBridge.getConfig().clear();
        assertNull(callJsPrompt(game, null, "OfferBridge://echo/echo?x"));
    }
}
