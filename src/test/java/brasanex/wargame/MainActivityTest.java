/*
 * Launches MainActivity under Robolectric against a MockWebServer. It checks the two screens, the
 * map list built from get_external_triggers, NFC handling, typed entry, reset, and how action rows
 * are drawn. The API address comes from the brasanex.api property set in setup. The dispatcher
 * answers trigger requests with TRIGGERS and everything else with 200. Toasts come from the shared
 * application, so a test that launches several activities counts matching toasts rather than
 * reading one position.
 */
package brasanex.wargame;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start and map list, NFC tags, typed entry, reset and the action list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Worked cases: map.hq.front.all and map.hq.front.red both give front; the two theatre keys
     * share a variable, so map.europe.theatre.all gives theatre (EUROPE); nfc.tags.scan.all is not
     * a map key.
     */
    private static final String TRIGGERS = "{\"external_triggers\": {\"map.broken\": 1,"
            + " \"map.hq.front.all\": 1, \"map.hq.front.red\": 1, \"nfc.tags.scan.all\": 1,"
            + " \"map.europe.theatre.all\": 1, \"map.pacific.theatre.all\": 1}}";

    private final MockWebServer server = new MockWebServer();
    private final AppHost host = new AppHost();
    private final AppHost.Api api = new AppHost.Api(TRIGGERS);

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        server.start();
        System.setProperty("brasanex.api", server.url("/").toString());
        // Set before any launch, so the trigger request made at launch is answered by api.
        server.setDispatcher(api);
    }

    @After
    public void stopTheServer() throws Exception {
        server.shutdown();
        System.clearProperty("brasanex.api");
    }

    private static List<String> labels(MainActivity activity) {
        SpinnerAdapter adapter = ((Spinner) activity.findViewById(R.id.map_list)).getAdapter();
        List<String> labels = new ArrayList<>();
        // The null check lets a list that was never given an adapter read as empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            labels.add((String) adapter.getItem(i));
        }
        return labels;
    }

    private static List<String> mainTexts(List<ActionInfo> rows) {
        List<String> texts = new ArrayList<>();
        for (ActionInfo row : rows) {
            texts.add(row.getMainText());
        }
        return texts;
    }

    @Test
    public void startShowsTheScanScreenAndFillsTheMapListFromMapTriggers() throws Exception {
        MainActivity activity = host.launch(AppHost.launcherIntent());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tagLayout).getVisibility());
        // Only map keys, each entity.variable once, the entity named where a variable repeats;
        // the key of too few parts is skipped and the others still load.
        assertEquals(asList("front", "theatre (EUROPE)", "theatre (PACIFIC)"), labels(activity));
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // The single request at launch asks for partition 1, with the consumer key sent as the
        // bearer token.
        assertEquals("/v1.2/project/wargame/get_external_triggers?partition_id=1", request.getPath());
        assertEquals("Bearer wargame-consumer-key", request.getHeader("Authorization"));
    }

    @Test
    public void mapListErrorOrNoAnswerShowsErrorAndLeavesTheListEmpty() throws Exception {
        api.triggersStatus = 401;
        MainActivity refused = new AppHost().launch(AppHost.launcherIntent());
        // The first launch gets 401. The server is then shut down so the second launch's request
        // gets no answer. Both are expected to show Error.
        server.shutdown();
        MainActivity unanswered = host.launch(AppHost.launcherIntent());

        assertTrue(labels(refused).isEmpty());
        assertTrue(labels(unanswered).isEmpty());
        assertEquals(2, Collections.frequency(AppHost.toasts(), "Error"));
    }

    @Test
    public void tagIsReadAtLaunchAndWhileOpen() {
        AppHost.nfc(true, true);
        // A tag carried by the launching intent is read during setup, so the tag screen shows at
        // once.
        MainActivity activity = host.launch(AppHost.tagIntent("0,Tank1,tank_ok,Armour"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tagLayout).getVisibility());
        assertEquals("Tank1 scanned", host.rows().get(0).getMainText());
        assertEquals("Armour", host.rows().get(0).getDescription());

        // Spaces around the type field are trimmed. A second counter leaves a single row rather
        // than adding one.
        host.scan(" 0 ,Tank2,tank_ok,Heavy");
        assertEquals(asList("Tank2 scanned"), mainTexts(host.rows()));
    }

    @Test
    public void textRecordIsDecodedPastOtherRecordsAndMissingFieldsKeepThePreviousRead() {
        AppHost.nfc(true, true);
        host.launch(AppHost.launcherIntent());
        byte[] language = "en-GB".getBytes(StandardCharsets.US_ASCII);
        byte[] text = "0,Tänk1,tank_ok,Armour".getBytes(StandardCharsets.UTF_16);
        byte[] payload = new byte[1 + language.length + text.length];
        // The status byte sets bit 7 for UTF-16 and puts the language length in its low bits, so
        // en-GB gives 0x85. UTF_16 encoding writes a byte order mark before the text.
        payload[0] = (byte) (0x80 | language.length);
        System.arraycopy(language, 0, payload, 1, language.length);
        System.arraycopy(text, 0, payload, 1 + language.length, text.length);
        // The URI record comes first, so the text record is found only by reading past it.
        host.scan(AppHost.tagIntent(new NdefMessage(NdefRecord.createUri("https://example.org"),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload))));
        assertEquals("Tänk1 scanned", host.rows().get(0).getMainText());

        // With only two fields, the missing description keeps Armour from the earlier read.
        host.scan("0,Tank2");
        assertEquals("Tank2 scanned", host.rows().get(0).getMainText());
        assertEquals("Armour", host.rows().get(0).getDescription());
    }

    @Test
    public void tagWithoutNdefOrWithoutATextRecordIsIgnored() {
        AppHost.nfc(true, true);
        host.launch(AppHost.launcherIntent());
        // Counted after launch, so only toasts caused by the two scans below could change it.
        int toasts = AppHost.toasts().size();
        // An NFC-A tag with no NDEF technology, followed by an NDEF message that holds only a URI
        // record.
        host.scan(AppHost.tagIntent(Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.NFC_A},
                new Bundle[] {new Bundle()}, 0)));
        host.scan(AppHost.tagIntent(new NdefMessage(NdefRecord.createUri("https://example.org"))));

        assertTrue(host.rows().isEmpty());
        assertEquals(toasts, AppHost.toasts().size());
    }

    @Test
    public void nfcMissingOffOrOn() {
        AppHost.nfc(false, false);
        new AppHost().launch(AppHost.launcherIntent());
        // This is the test's first launch, so the missing-NFC toast is at index 0.
        assertEquals("This device doesn't support NFC.", AppHost.toasts().get(0));

        AppHost.nfc(true, false);
        MainActivity nfcOff = new AppHost().launch(AppHost.launcherIntent());
        // With NFC present but off, an Info dialog appears, and its positive button opens the NFC
        // settings screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Info", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the started activity is read.
        host.settle();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(nfcOff).getNextStartedActivity().getAction());

        AppHost.nfc(true, true);
        MainActivity nfcOn = host.launch(AppHost.launcherIntent());
        // With NFC on, the activity is registered with the adapter for foreground dispatch.
        assertSame(nfcOn, shadowOf(NfcAdapter.getDefaultAdapter(nfcOn)).getEnabledActivity());
    }

    @Test
    public void typedEntryIsReadAsTypeMinusOne() {
        MainActivity activity = host.launch(AppHost.launcherIntent());
        host.type("B4");

        // The field is cleared once its text has been taken.
        assertEquals("", ((EditText) activity.findViewById(R.id.openText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tagLayout).getVisibility());
        assertEquals("B4 scanned", host.rows().get(0).getMainText());
        assertEquals("-1", host.rows().get(0).getType());
    }

    @Test
    public void resetShowsTheScanScreenEmptiesTheListAndForgetsTheSequence() throws Exception {
        AppHost.nfc(true, true);
        MainActivity activity = host.launch(AppHost.launcherIntent());
        host.scan("0,Tank1,tank_ok,Armour");
        host.reset();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tagLayout).getVisibility());
        assertTrue(host.rows().isEmpty());
        // A location after the counter would move it; after reset it starts a new sequence.
        host.scan("1,B4,forest,Forest");
        assertTrue(host.rows().get(0).getIsInitial());
        // Still only the launch request: after reset the location started a new sequence instead
        // of moving Tank1.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void actionListRowsShowTheIconOfTheTypeOnTheColourOfTheRow() {
        AppHost.nfc(true, true);
        MainActivity activity = host.launch(AppHost.launcherIntent());
        host.scan("0,Tank1,tank_ok,Armour");
        host.scan("1,B4,forest,Forest");

        ListView list = (ListView) activity.findViewById(R.id.actionList);
        // Each pair gives the icon resource and the background colour expected for that row
        // position.
        int[][] expected = {{R.drawable.counter, R.color.teamxp_blue}, {R.drawable.location, R.color.teamxp_blue_light}};
        for (int i = 0; i < expected.length; i++) {
            // A null convertView makes the adapter build a new row view on each call.
            View row = list.getAdapter().getView(i, null, list);
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            assertEquals(expected[i][0], shadowOf(icon.getDrawable()).getCreatedFromResId());
            // The colour is resolved with no theme, so it matches the resource value directly.
            assertEquals(activity.getResources().getColor(expected[i][1], null),
                    ((ColorDrawable) row.findViewById(R.id.detailsRelativeLayout).getBackground()).getColor());
        }
    }

    @Test
    public void tagThatNoBranchPairsWithTheFirstIsNotExpectedAndSendsNothing() {
        AppHost.nfc(true, true);
        host.launch(AppHost.launcherIntent());
        host.scan("0,Tank1,tank_ok,Armour");
        // A coordinate after a counter fits no pairing, so the second row is flagged as an error
        // with an empty description.
        host.scan("a,C,c,Column");

        ActionInfo row = host.rows().get(1);
        assertEquals("C scanned -> Not expected tag", row.getMainText());
        assertEquals("", row.getDescription());
        assertTrue(row.getIsError());
        // The single request is the one made at launch, so nothing was sent for the unexpected
        // tag.
        assertEquals(1, server.getRequestCount());
    }
}
