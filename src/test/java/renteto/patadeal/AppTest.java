package renteto.patadeal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import webservice.WebService;

/**
 * Runs each test against a fresh web service stand-in, reached through the JVM's proxy settings
 * as the app reaches it in the README's start. AsyncTasks run their background work at once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    WebService backend;

    @Before
    public void startBackend() throws Exception {
        backend = WebService.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void prefs(String key, String value) {
        app().getSharedPreferences("patadeal", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static String pref(String key) {
        return app().getSharedPreferences("patadeal", Context.MODE_PRIVATE).getString(key, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app(), type));
    }

    /** The intent of the next activity started from this one. */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Taps entry i of the latest dialog's list. */
    static void choose(int i) {
        shadowOf(dialog()).clickOnItem(i);
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void tap(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        idle();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog. */
    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** A phone call goes off hook and ends, as the app's call-state listeners see it. */
    static void callEnds() {
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
    }

    static ConnectivityManager network() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The given extras of an intent, joined with "|". */
    static String extras(Intent intent, String... names) {
        List<String> values = new ArrayList<>();
        for (String name : names) values.add(intent.getStringExtra(name));
        return String.join("|", values);
    }

    /** Asks the web service as the app does, through the app's JSONParser. */
    static JSONObject post(String endpoint, String... namesAndValues) {
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return new JSONParser().makeHttpRequest(AppConfiguration.getBaseURL() + endpoint, "POST", params);
    }

    /** Types into a search box and waits until the list's filter (run on its own thread) gives rows. */
    static void search(EditText box, String text, ListView list, int rows) {
        box.setText(text);
        settle(list, rows);
    }

    static void settle(ListView list, int rows) {
        for (int i = 0; i < 500 && list.getAdapter().getCount() != rows; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
    }
}
