/*
 * Drives MainActivity through tag scans and typed text, and checks the multipart update_counters
 * form that each pair of inputs produces. Every launch sees a trigger list holding only
 * map.hq.front.all, so forms carry map_name front and map_id hq. The launch's own trigger request
 * is taken off the queue in setup, so sent() always reads the next update. Tags are comma
 * separated: the first field picks the type, then come the name, a value or image, and a
 * description. Within a test, reset starts a new sequence before the next case.
 */
package brasanex.wargame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The actions that reads turn into update_counters requests. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    /**
     * Type 0 is a counter and type 1 a location. Forms use the names lowercased (tank1, b4), while
     * rows show them as written.
     */
    private static final String COUNTER = "0,Tank1,tank_ok,Armour";
    private static final String LOCATION = "1,B4,forest,Forest";

    private final MockWebServer server = new MockWebServer();
    private final AppHost host = new AppHost();
    private final AppHost.Api api = new AppHost.Api("{\"external_triggers\": {\"map.hq.front.all\": 1}}");

    @Before
    public void launchWithTheMapList() throws Exception {
        server.setDispatcher(api);
        server.start();
        // This is set before launch so the activity's requests reach this server and not the
        // default address.
        System.setProperty("brasanex.api", server.url("/").toString());
        // NFC is present and on, so launch shows neither the missing-NFC toast nor the settings
        // dialog.
        AppHost.nfc(true, true);
        host.launch(AppHost.launcherIntent());
        // Consumes the get_external_triggers request made at launch. The wait returns null if
        // nothing arrived within five seconds.
        server.takeRequest(5, TimeUnit.SECONDS);
    }

    @After
    public void stopTheServer() throws Exception {
        server.shutdown();
        // Cleared so that later tests fall back to the default address unless they set it again.
        System.clearProperty("brasanex.api");
    }

    /** The fields of the next update_counters form the app posted. */
    private Map<String, String> sent() throws InterruptedException {
        // Blocks for up to five seconds. A null result makes the next line throw, which fails the
        // test when nothing was posted.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/v1.2/project/wargame/update_counters", request.getPath());
        // The boundary is everything after boundary= in the header; for example,
        // multipart/form-data; boundary=abc gives abc.
        String boundary = request.getHeader("Content-Type").replaceFirst(".*boundary=", "");
        Map<String, String> form = new HashMap<>();
        // Splitting on --boundary gives one chunk per field plus a leading chunk and a closing --
        // chunk. Those two have no name= and are skipped.
        for (String part : request.getBody().readUtf8().split("--" + boundary)) {
            int name = part.indexOf("name=\"");
            if (name >= 0) {
                // Offset 6 is the length of name=" and the name ends at the next quote. The value
                // starts after the blank line that ends the part headers and drops the trailing
                // CRLF. A repeated field keeps its last value.
                form.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2));
            }
        }
        return form;
    }

    private String lastRow() {
        return host.rows().get(host.rows().size() - 1).getMainText();
    }

    @Test
    public void counterThenLocationMovesTheCounter() throws Exception {
        host.scan(COUNTER);
        host.scan(LOCATION);

        Map<String, String> form = sent();
        assertEquals("move_counter", form.get("action"));
        assertEquals("tank1", form.get("counter"));
        assertEquals("b4", form.get("location"));
        assertEquals("[{\"index\":\"front.tank1.location\",\"value\":\"b4\"}]", form.get("counters"));
        assertEquals("front", form.get("map_name"));
        assertEquals("hq", form.get("map_id"));
        assertEquals("Tank1 moved to B4", lastRow());
        // The last toast is Ok because the Api answers updates with 200 unless a test changes
        // updateStatus.
        assertEquals("Ok", AppHost.toasts().get(AppHost.toasts().size() - 1));
    }

    @Test
    public void locationTypedAfterACounterOrCounterAfterALocationMovesTheCounter() throws Exception {
        host.scan(COUNTER);
        // Typed after a counter, the text is taken as the location and lowercased, so C5 becomes
        // c5.
        host.type("C5");
        assertEquals("c5", sent().get("location"));

        host.reset();
        // The reversed order, location then counter, yields the same move.
        host.scan(LOCATION);
        host.scan(COUNTER);
        Map<String, String> form = sent();
        assertEquals("tank1", form.get("counter"));
        assertEquals("b4", form.get("location"));
        assertEquals("Tank1 moved to B4", lastRow());
    }

    @Test
    public void amountTypedAfterAResourceTagOrTypedResourceSetsTheResourceOfTheCounterOrLocation() throws Exception {
        host.scan(COUNTER);
        host.scan("4,Fuel,fuel,Drums");
        // This still counts only the launch request: a resource tag after a counter waits for an
        // amount and sends nothing yet.
        assertEquals(1, server.getRequestCount());
        host.type("5");

        Map<String, String> form = sent();
        assertEquals("set_resource", form.get("action"));
        assertEquals("tank1", form.get("counter"));
        assertEquals("fuel", form.get("resource_name"));
        assertEquals("5", form.get("resource_amount"));
        // The description comes from the tag's fourth field, Drums.
        assertEquals("Drums", form.get("resource_description"));
        assertEquals("[{\"index\":\"fuel\",\"value\":\"5\"}]", form.get("resources"));

        host.reset();
        host.scan(LOCATION);
        host.scan("4,Fuel,fuel,Drums");
        host.type("3");
        form = sent();
        assertEquals("b4", form.get("counter"));
        assertEquals("3", form.get("resource_amount"));

        host.reset();
        host.scan(LOCATION);
        // Typed after a location, a name is taken as the resource (Ammo becomes ammo), and the
        // next typed text, 7, is its amount.
        host.type("Ammo");
        host.type("7");
        form = sent();
        assertEquals("b4", form.get("counter"));
        assertEquals("ammo", form.get("resource_name"));
        assertEquals("7", form.get("resource_amount"));
    }

    @Test
    public void counterThenAttributeOrAttributeThenCounterSetsTheCounterAttribute() throws Exception {
        host.scan(COUNTER);
        host.scan("3,Morale,high,Spirit");

        Map<String, String> form = sent();
        assertEquals("set_attribute", form.get("action"));
        assertEquals("tank1", form.get("counter"));
        assertEquals("morale", form.get("attribute_name"));
        assertEquals("high", form.get("attribute_value"));
        assertEquals("Spirit", form.get("attribute_description"));
        // The attributes index is the lowercased attribute name, and the value is the tag's third
        // field.
        assertEquals("[{\"index\":\"morale\",\"value\":\"high\"}]", form.get("attributes"));

        host.reset();
        // Attribute before counter gives the same action, here with the value low.
        host.scan("3,Morale,low,Spirit");
        host.scan(COUNTER);
        form = sent();
        assertEquals("set_attribute", form.get("action"));
        assertEquals("tank1", form.get("counter"));
        assertEquals("low", form.get("attribute_value"));
    }

    @Test
    public void attributeThenLocationTagOrTypedLocationSetsTheLocationAttribute() throws Exception {
        host.scan("3,Terrain,Mud,Soft");
        host.scan(LOCATION);
        Map<String, String> form = sent();
        assertEquals("set_location_attribute", form.get("action"));
        // The location goes into the counter field for location attributes too.
        assertEquals("b4", form.get("counter"));
        assertEquals("terrain", form.get("attribute_name"));
        assertEquals("mud", form.get("attribute_value"));
        // The row joins the location and the attribute name as scanned.
        assertEquals("B4 set to Terrain", lastRow());

        host.reset();
        host.scan("3,Terrain,Mud,Soft");
        host.type("C5");
        form = sent();
        assertEquals("set_location_attribute", form.get("action"));
        assertEquals("c5", form.get("counter"));
    }

    @Test
    public void counterThenStatusSetsTheStatus() throws Exception {
        host.scan(COUNTER);
        host.scan("5,Damaged,damaged,Hit");

        Map<String, String> form = sent();
        assertEquals("set_status", form.get("action"));
        assertEquals("tank1", form.get("counter"));
        // Unlike set_attribute, the status value here is the tag's second field exactly as
        // written, Damaged.
        assertEquals("[{\"index\":\"front.tank1.status\",\"value\":\"Damaged\"}]", form.get("counters"));
    }

    @Test
    public void statusThenCounterTagOrTypedCounterAndRevertToDefault() throws Exception {
        // Type 6 joins the counter image's prefix to the status image.
        host.scan("6,Wrecked,Wrecked,Burnt");
        host.scan(COUNTER);
        // From the image tank_ok and the status Wrecked, the row shows tank_wrecked, while the
        // counters value holds only wrecked.
        assertEquals("Tank1 status set to tank_wrecked", lastRow());
        assertEquals("[{\"index\":\"front.tank1.status\",\"value\":\"wrecked\"}]", sent().get("counters"));

        host.reset();
        host.scan("5,Damaged,damaged,Hit");
        // Typed after a status, the text is taken as the counter and lowercased, so Tank2 becomes
        // tank2.
        host.type("Tank2");
        Map<String, String> form = sent();
        assertEquals("set_status", form.get("action"));
        assertEquals("tank2", form.get("counter"));

        host.reset();
        host.scan(COUNTER);
        // Type 8 sets the counter's own name, Tank1, back as its status value.
        host.scan("8,Default,default,Back");
        assertEquals("[{\"index\":\"front.tank1.status\",\"value\":\"Tank1\"}]", sent().get("counters"));
    }

    @Test
    public void coordinatesAThenBOrBThenTypedASendTheirPair() throws Exception {
        host.scan("a,C,c,Column");
        host.scan("b,7,7,Row");
        Map<String, String> form = sent();
        assertEquals("c-7", form.get("counter"));
        // A coordinate pair posts no action field. Its counter field joins column and row with a
        // hyphen, so C and 7 give c-7.
        assertFalse(form.containsKey("action"));
        // Both scans share one row, which shows the second coordinate and is still flagged as the
        // start of a sequence.
        assertEquals(1, host.rows().size());
        assertEquals("Coordinate B: 7", lastRow());
        assertTrue(host.rows().get(0).getIsInitial());

        host.reset();
        host.scan("b,8,8,Row");
        // Typed after a B coordinate, the text is taken as coordinate A and lowercased, giving
        // d-8.
        host.type("D");
        assertEquals("d-8", sent().get("counter"));
        assertEquals("Coordinate A: D", lastRow());
    }

    @Test
    public void matchphraseTagOrUnknownFirstFieldSendsTheMatchphrase() throws Exception {
        host.scan("7,Charge");
        Map<String, String> form = sent();
        assertEquals("nfc", form.get("type"));
        assertEquals("charge", form.get("matchphrase"));
        // A matchphrase form has type nfc and carries neither map fields nor an action.
        assertFalse(form.containsKey("map_name") || form.containsKey("action"));
        assertEquals("Charge scanned (matchphrase)", lastRow());
        assertTrue(AppHost.toasts().contains("matchphrase sent!"));

        // Text whose first field matches no tag type is sent whole as the phrase, lowercased.
        host.scan("Hello There");
        assertEquals("hello there", sent().get("matchphrase"));
    }

    @Test
    public void refusedUpdateShowsError() throws Exception {
        // Only updates get 500; the trigger request at launch already received 200.
        api.updateStatus = 500;
        host.scan(COUNTER);
        host.scan(LOCATION);

        // Confirms that the form still went to update_counters before the Error toast is checked.
        sent();
        assertEquals("Error", AppHost.toasts().get(AppHost.toasts().size() - 1));
    }
}
