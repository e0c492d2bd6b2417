package com.alvolor.switchinspect.lite;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Starts a fresh stand-in server per test and drives MainActivity through its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity act;
    String base;

    @Before public void startServer() throws Exception {
        // Android's own HTTP client, as on a device: the JDK's refuses PATCH.
        try { URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null); }
        catch (Error alreadySet) {}
        base = "http://127.0.0.1:" + StubServer.start(0);
        Api.token = "";
        prefs().edit().putString("base", base).commit();
    }

    Session session() { return new Session(RuntimeEnvironment.getApplication()); }
    android.content.SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("piste", Context.MODE_PRIVATE); }

    MainActivity start() { return act = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Starts the app, logs in through the login screen and waits for the main shell. */
    MainActivity login(String user, String pass) {
        start();
        type("用户名", user); type("密码", pass);
        click("登 录");
        waitFor(() -> act.navBar != null && act.navBar.isShown());
        return act;
    }

    void tab(int i) { act.navBar.getChildAt(i).performClick(); idle(); }

    void waitFor(BooleanSupplier ok) { waitFor(ok, "timed out"); }
    void waitFor(BooleanSupplier ok, String what) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(30); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError(what);
    }
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    void waitToast(String part) { waitFor(() -> toast() != null && toast().contains(part), "toast " + part + ", last: " + toast()); }
    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The top view: the newest showing dialog, else the activity. */
    View top() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : act.getWindow().getDecorView();
    }
    TextView find(String text) { return find(top(), text); }
    static TextView find(View v, String text) {
        if (v instanceof TextView && !(v instanceof EditText) && v.isShown() && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }
    boolean shows(String text) { return find(text) != null; }
    /** Taps the text: the click goes to it or to the nearest parent that takes clicks. */
    void click(String text) {
        View v = find(text);
        assertNotNull("no view " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick(); idle();
    }
    /** The field labelled `label` (or, with no label, hinted so). */
    EditText field(String label) {
        EditText e = field(top(), label);
        assertNotNull("no field " + label, e);
        return e;
    }
    static EditText field(View v, String label) {
        if (v instanceof EditText && v.isShown() && (label.equals(String.valueOf(((EditText) v).getHint()))
                || ((ViewGroup) v.getParent()).getChildAt(0) instanceof TextView
                && label.equals(((TextView) ((ViewGroup) v.getParent()).getChildAt(0)).getText().toString()))) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), label);
            if (e != null) return e;
        }
        return null;
    }
    void type(String label, String value) { field(label).setText(value); }
}
