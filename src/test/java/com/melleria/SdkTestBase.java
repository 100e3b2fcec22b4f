package com.melleria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.melleria.config.ConfigService;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.PlugRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Starts the stand-in server, so that the settings point the SDK at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final StandInServer SERVER;

    static {
        try {
            SERVER = StandInServer.shared();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final String SHARED_SETTINGS = System.getProperty(ConfigService.OVERRIDE_PROPERTY);

    private final List<ActivityController<Activity>> mStarted = new ArrayList<>();

    /**
     * Reads the settings again: the JVM's first application read them before the server was up.
     */
    @Before
    public void readSettings() {
        ConfigService.getService().init(RuntimeEnvironment.getApplication());
    }

    /**
     * Closes the test's dialogs and ends its activities, so that their plugs stop listening (MBus
     * and DialogStack outlive the test).
     */
    @After
    public void endActivities() {
        DialogStack.getInstance().clear();
        for (ActivityController<Activity> started : mStarted) {
            started.pause().stop().destroy();
        }
    }

    @After
    public void restoreSettings() {
        System.setProperty(ConfigService.OVERRIDE_PROPERTY, SHARED_SETTINGS);
    }

    /**
     * The settings entity of that name in the settings laid over the shipped ones.
     */
    protected static JsonObject entity(JsonObject settings, String name) {
        JsonObject configInfo = settings.getAsJsonObject("configInfo");
        if (!configInfo.has(name)) {
            configInfo.add(name, new JsonObject());
        }
        return configInfo.getAsJsonObject(name);
    }

    /**
     * Lays these settings over the shipped ones for the rest of the test and reads them again.
     */
    protected static void useSettings(JsonObject settings) throws IOException {
        File file = File.createTempFile("settings", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(ConfigService.OVERRIDE_PROPERTY, file.getAbsolutePath());
        ConfigService.getService().init(RuntimeEnvironment.getApplication());
    }

    /**
     * The registered plug of that class.
     */
    protected static <T extends Plug> T plug(Class<T> type) {
        for (Plug plug : PlugRouter.getRouter().getPlugs()) {
            if (type.isInstance(plug)) {
                return type.cast(plug);
            }
        }
        throw new AssertionError("no plug " + type);
    }

    /**
     * The game activity: the first one created, which the SDK's plugs are given.
     */
    protected Activity startActivity() {
        ActivityController<Activity> started = Robolectric.buildActivity(Activity.class).setup();
        mStarted.add(started);
        return started.get();
    }

    /**
     * Runs the main thread's work until the condition holds, for at most 10 s.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * How many log lines of that tag hold the text, e.g. the events an analytics stand-in logged.
     */
    protected static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(line -> line.msg.contains(text)).count();
    }

    /**
     * Whether the stand-in server got a request on that path whose body holds all the texts.
     */
    protected static boolean sent(String path, String... texts) {
        return SERVER.requests(path).stream().anyMatch(request -> Arrays.stream(texts).allMatch(request.body::contains));
    }

    /**
     * The button of that text in a dialog on screen, or null.
     */
    public static Button button(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View found = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (found != null) {
                return (Button) found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static void press(String text) {
        await(() -> button(text) != null);
        button(text).performClick();
    }

    /**
     * Collects what a function answers.
     */
    public static class Answers implements OptCallBack<Object> {
        public final List<Object> results = new ArrayList<>();
        public final List<Throwable> errors = new ArrayList<>();

        @Override
        public void onComplete(Object result, Object... extras) {
            results.add(result);
        }

        @Override
        public void onError(Throwable throwable) {
            errors.add(throwable);
        }

        public Object await() {
            SdkTestBase.await(() -> !results.isEmpty() || !errors.isEmpty());
            return results.isEmpty() ? null : results.get(0);
        }
    }
}
