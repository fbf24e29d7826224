/*
 * Wraps a Robolectric activity controller so tests reach MainActivity through the same paths a
 * device uses. launch builds and sets up the activity, and scan, type and reset each feed one
 * input and then call settle. AsyncTasks go to a paused executor, so no request runs until settle.
 * Settle alternates main-looper idling with draining that executor until both are empty. launch
 * sets controller and activity, so it must run before the other instance methods. nfc and toasts
 * act on the shared application, so their state carries across AppHost instances within one test.
 */
package brasanex.wargame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android host for the tests and the start: the device's NFC, the launcher, tag scans,
 * the user's taps, and the background threads that the activity's AsyncTasks run on.
 */
class AppHost {

    private final PausedExecutorService background = new PausedExecutorService();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** The device's NFC: whether it has the hardware and whether it is switched on. */
    static void nfc(boolean hardware, boolean enabled) {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager always reports NFC; only whether the adapter exists, and whether it
        // is on, vary.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(hardware);
        if (hardware) {
            // The adapter's state is set only when the hardware exists.
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled);
        }
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** What Android hands the activity when a tag holding the NDEF text record TEXT is scanned. */
    static Intent tagIntent(String text) {
        // createTextRecord builds a well-known text record with language en and UTF-8 text.
        return tagIntent(new NdefMessage(NdefRecord.createTextRecord("en", text)));
    }

    static Intent tagIntent(NdefMessage message) {
        Bundle ndefExtras = new Bundle();
        ndefExtras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        // A mock tag with one NDEF technology. Its single extras bundle, matched by position to
        // that technology, carries the message under EXTRA_NDEF_MSG.
        return tagIntent(Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF},
                new Bundle[] {ndefExtras}, 0));
    }

    static Intent tagIntent(Tag tag) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(MainActivity.MIME_TEXT_PLAIN)
                .putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    MainActivity launch(Intent intent) {
        // This must come before setup, so that any AsyncTask started while the activity is created
        // lands on the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // setup runs the activity through create, start and resume, as the launcher would.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    void scan(Intent tagIntent) {
        // Delivers the intent to the activity that is already running, the path taken by a tag
        // scanned while the app is open.
        controller.newIntent(tagIntent);
        settle();
    }

    void scan(String text) {
        scan(tagIntent(text));
    }

    void type(String text) {
        ((EditText) activity.findViewById(R.id.openText)).setText(text);
        // Send is clicked only after the field is filled, so the activity reads the new text.
        activity.findViewById(R.id.sendButton).performClick();
        settle();
    }

    void reset() {
        activity.findViewById(R.id.resetButton).performClick();
        settle();
    }

    /** Runs the background requests and what they post back to the main thread. */
    void settle() {
        do {
            // Idling runs what the main thread has queued, which may queue background work. The
            // loop stops only after a pass where the executor ran nothing, so chains of request,
            // callback and new request all finish.
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    List<ActionInfo> rows() {
        ListView list = (ListView) activity.findViewById(R.id.actionList);
        List<ActionInfo> rows = new ArrayList<>();
        // The list adapter's items are the activity's ActionInfo rows, in list order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((ActionInfo) list.getAdapter().getItem(i));
        }
        return rows;
    }

    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The text is read by reflection from the toast shadow's field named text.
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return texts;
    }

    /** Answers the API's calls in tests: the triggers for get_external_triggers, 200 otherwise. */
    static class Api extends Dispatcher {
        final String triggers;
        /**
         * Status for the trigger request, and below it for every other request; tests change these
         * before the requests are made.
         */
        int triggersStatus = 200;
        int updateStatus = 200;

        Api(String triggers) {
            this.triggers = triggers;
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // Requests are matched by a path substring, so query parameters do not matter, and
            // every other request gets body {}.
            return request.getPath().contains("/get_external_triggers")
                    ? new MockResponse().setResponseCode(triggersStatus).setBody(triggers)
                    : new MockResponse().setResponseCode(updateStatus).setBody("{}");
        }
    }
}
