/*
 * Turns a command file into a printed transcript of the app's behaviour. play launches once and
 * prints the first state. For each line it splits off the first word as the command, passes the
 * rest to AppHost, and then calls show. show keeps state across calls, so each row and toast
 * prints once. A line whose command is unknown is echoed, and show is skipped.
 */
package brasanex.wargame;

import android.widget.Spinner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    private final AppHost host = new AppHost();
    /**
     * Rows are tracked by identity, because ActionInfo defines no equals. A row object reused with
     * new text would not print again.
     */
    private final Set<Object> rowsShown = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Count of toasts already printed; only the tail past this index is printed next time.
     */
    private int toastsShown = 0;
    private boolean mapsShown = false;

    @Test
    public void play() throws Exception {
        AppHost.nfc(true, true);
        host.launch(AppHost.launcherIntent());
        show();
        // Reads the whole file at once. Without -Dscans, the path is null and the run fails here.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("scans")))) {
            // Splits only at the first space, so the text may hold spaces. A blank line gives the
            // empty command, which falls to default.
            String[] command = line.trim().split(" ", 2);
            String text = command.length > 1 ? command[1] : "";
            System.out.println("> " + line.trim());
            switch (command[0]) {
                case "tag":
                    host.scan(text);
                    break;
                case "type":
                    host.type(text);
                    break;
                case "reset":
                    host.reset();
                    break;
                // Parses the rest of the line as the item index; text that is not a number throws
                // and ends the run.
                case "map":
                    ((Spinner) host.activity.findViewById(R.id.map_list)).setSelection(Integer.parseInt(text));
                    break;
                default:
                    // continue skips show for commands that are not recognised.
                    continue;
            }
            show();
        }
    }

    /** Prints the map labels (once), the rows not shown yet and the new toasts. */
    private void show() {
        Spinner maps = (Spinner) host.activity.findViewById(R.id.map_list);
        // Labels print on the first show that finds an adapter, and never again.
        if (!mapsShown && maps.getAdapter() != null) {
            mapsShown = true;
            StringBuilder labels = new StringBuilder("maps:");
            for (int i = 0; i < maps.getAdapter().getCount(); i++) {
                // The first label follows a space and later labels follow commas, as in maps:
                // front, theatre (EUROPE).
                labels.append(i == 0 ? " " : ", ").append(maps.getAdapter().getItem(i));
            }
            System.out.println(labels);
        }
        for (ActionInfo row : host.rows()) {
            if (rowsShown.add(row)) {
                System.out.println("row: " + row.getMainText() + " | " + row.getDescription());
            }
        }
        List<String> toasts = AppHost.toasts();
        for (String toast : toasts.subList(toastsShown, toasts.size())) {
            System.out.println("toast: " + toast);
        }
        toastsShown = toasts.size();
    }
}
