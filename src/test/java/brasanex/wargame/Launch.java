package brasanex.wargame;

import static org.robolectric.Shadows.shadowOf;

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
import android.widget.Spinner;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric plays the Android host. Launches MainActivity as the launcher does, with
 * NFC on, then plays the user actions in the file named by -Dscans, one a line: "tag TEXT" (a tag
 * holding the NDEF text record TEXT is scanned), "type TEXT" (TEXT typed, then Send), "reset",
 * "map N" (map list item N chosen). After each it waits for the background requests and prints
 * the map labels (once), the new rows of the action list and the toasts.
 *
 *     mvn test -Dtest=Launch -Dbrasanex.api=http://127.0.0.1:8099 -Dscans=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private final PausedExecutorService background = new PausedExecutorService();
    private final Set<Object> rowsShown = Collections.newSetFromMap(new IdentityHashMap<>());
    private int toastsShown = 0;
    private boolean mapsShown = false;

    @Test
    public void play() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity activity = controller.get();
        settle(activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("scans")))) {
            String[] command = line.trim().split(" ", 2);
            String text = command.length > 1 ? command[1] : "";
            System.out.println("> " + line.trim());
            switch (command[0]) {
                case "tag":
                    controller.newIntent(tagIntent(text));
                    break;
                case "type":
                    ((EditText) activity.findViewById(R.id.openText)).setText(text);
                    activity.findViewById(R.id.sendButton).performClick();
                    break;
                case "reset":
                    activity.findViewById(R.id.resetButton).performClick();
                    break;
                case "map":
                    ((Spinner) activity.findViewById(R.id.map_list)).setSelection(Integer.parseInt(text));
                    break;
                default:
                    continue;
            }
            settle(activity);
        }
    }

    /** What Android hands the activity when a tag holding one NDEF text record is scanned. */
    private static Intent tagIntent(String text) {
        Bundle ndefExtras = new Bundle();
        ndefExtras.putParcelable(Ndef.EXTRA_NDEF_MSG,
                new NdefMessage(NdefRecord.createTextRecord("en", text)));
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF},
                new Bundle[] {ndefExtras}, 0);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(MainActivity.MIME_TEXT_PLAIN)
                .putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Runs the background requests and what they post back, then prints what changed. */
    private void settle(MainActivity activity) {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);

        Spinner maps = (Spinner) activity.findViewById(R.id.map_list);
        if (!mapsShown && maps.getAdapter() != null) {
            mapsShown = true;
            StringBuilder labels = new StringBuilder("maps:");
            for (int i = 0; i < maps.getAdapter().getCount(); i++) {
                labels.append(i == 0 ? " " : ", ").append(maps.getAdapter().getItem(i));
            }
            System.out.println(labels);
        }
        ListView rows = (ListView) activity.findViewById(R.id.actionList);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            ActionInfo row = (ActionInfo) rows.getAdapter().getItem(i);
            if (rowsShown.add(row)) {
                System.out.println("row: " + row.getMainText() + " | " + row.getDescription());
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : toasts.subList(toastsShown, toasts.size())) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        toastsShown = toasts.size();
    }
}
