/*
 * Turns NFC text tags, or text typed into a field, into game commands that are posted as form data
 * to a remote HTTP API. Foreground dispatch delivers NDEF intents to handleIntent. NdefReaderTask
 * reads the first text record off the main thread and splits it on commas into type, ID, image ID
 * and description, then either hands them to tagRead or sends a matchphrase at once. tagRead runs
 * a sequence in activity fields: the first tag sets the subject, and a later tag or typed entry
 * picks currentAction, which AsyncTaskRunner reads when it builds the request.
 * GetExternalTriggers, started in onCreate, fills the map spinner and the parallel entities array
 * that each action send indexes by the selected spinner position. MyBaseAdapter shows each read as
 * a row in a log list.
 */
package brasanex.wargame;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public String resp;
    /**
     * Supplies the project ID, consumer key, API base URL and default partition ID read by both
     * network tasks.
     */
    private Constants myConstants = new Constants();

    /**
     * The only NDEF MIME type that the intent filter registers and that handleIntent accepts for
     * NDEF_DISCOVERED.
     */
    public static final String MIME_TEXT_PLAIN = "text/plain";

    /**
     * Read for audience_email here and for partition_id in both network tasks, which reassign it
     * from the default shared preferences.
     */
    private SharedPreferences preferences;

    /**
     * The adapter and the three dispatch values below are set up in onCreate, and onResume passes
     * them to enableForegroundDispatch.
     */
    private NfcAdapter mNfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;

    /**
     * Only one of the two layouts is visible: scanLayout until a tag or entry is read, tagLayout
     * after it, and reset restores scanLayout.
     */
    private RelativeLayout tagLayout;
    private RelativeLayout scanLayout;

    private TextView scanText;
    private EditText openText;
    private Button sendButton;
    private ImageButton resetButton;
    private Spinner map_list;

    private ListView listview;
    private MyBaseAdapter adapter;
    /**
     * This same list object is handed to MyBaseAdapter, so each clear or add here must be followed
     * by notifyDataSetChanged to refresh the rows.
     */
    private ArrayList<ActionInfo> myActionList = new ArrayList<ActionInfo>();

    /**
     * Sent as the audience_email form field; it holds the placeholder default when nothing is
     * stored under that preference key.
     */
    private String audience_email;

    /**
     * The counter or location that an action targets; type "-1" means none has been chosen yet.
     */
    private String currentRecipientType = "-1";
    private String currentRecipientID = "";
    private String currentRecipientImageID = "";
    private String currentRecipientDescription = "";
    private String currentAction = "";
    /**
     * The tag that opened the current sequence; type "-1" means no sequence is open, so the next
     * read becomes the initial one.
     */
    private String initialTagType = "-1";
    private String initialTagID = "";
    private String initialTagImageID = "";
    private String initialTagDescription = "";
    /**
     * Set by each tagRead call: isInitial marks a read that opens a sequence, isError marks one
     * that resolved no action, and both shade the log row.
     */
    private Boolean isInitial = false;
    private Boolean isError = false;
    /**
     * True while the next typed entry is to be taken as a resource amount rather than as an ID.
     */
    private Boolean isResource = false;
    private Boolean sendToBrasanex = false;
    /**
     * The tag being handled; NdefReaderTask writes these before calling tagRead, and a matchphrase
     * send reads readTagID from here.
     */
    private String readTagType = "-1";
    private String readTagID = "";
    private String readTagImageID = "";
    private String readTagDescription = "";
    /**
     * Copied from the read tag at the end of every tagRead; a previous type of "4" makes the next
     * typed text a resource amount.
     */
    private String previousTagType = "-1";
    private String previousTagID = "";
    private String previousTagImageID = "";
    private String previousTagDescription = "";
    /**
     * Sent as the location of a move and stored lowercased and trimmed when it comes from a
     * location tag.
     */
    private String currentLocationID = "";
    private String currentLocationImageID = "";
    private String currentResourceID = "";
    private String currentResourceImageID = "";
    /**
     * Typed text is stored as is, with no number check, and sent both as resource_amount and
     * inside the resources JSON.
     */
    private String currentResourceAmount = "0";
    private String currentResourceDescription = "";
    private String currentAttributeID = "";
    private String currentAttributeImageID = "";
    private String currentAttributeDescription = "";
    private String currentStatusID = "";
    private String currentStatusImageID = "";
    private String currentStatusDescription = "";
    private String currentLocation = "";
    /**
     * The two halves of a coordinate pair, joined as "A-B" into currentRecipientID when the pair
     * is complete.
     */
    private String coordinateA = "";
    private String coordinateB = "";

    private HashMap<Integer, String> spinnerMap = new HashMap<Integer, String>();

    private ProgressDialog progress;


    /**
     * Filled by GetExternalTriggers as arrays parallel to the spinner entries; they are null until
     * that response arrives.
     */
    private String[] entities;
    private String[] variables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        openText = findViewById(R.id.openText);
        scanLayout = findViewById(R.id.scanLayout);
        tagLayout = findViewById(R.id.tagLayout);
        sendButton = findViewById(R.id.sendButton);

        // Stored preferences give the audience email; the placeholder is used when none is saved.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        audience_email = preferences.getString("audience_email", "not_logged@mail.example");

        scanText = findViewById(R.id.scanText);
        tagLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.VISIBLE);

        listview = findViewById(R.id.actionList);
        // The adapter shares myActionList, so tagRead and the reset button update the list
        // directly and then notify the adapter.
        adapter = new MyBaseAdapter(this, myActionList);
        listview.setAdapter(adapter);

        resetButton = findViewById(R.id.resetButton);
        map_list = findViewById(R.id.map_list);

        // Loads the map list for the spinner at startup; action sends need a selected map, so the
        // list has to arrive before a send can build its request.
        GetExternalTriggers triggersRequest = new GetExternalTriggers();
        triggersRequest.execute();


        // Clears the initial, recipient and read-tag state so the next read opens a new sequence;
        // previousTag, coordinate, resource, attribute and status fields keep their values.
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                initialTagType = "-1";
                initialTagID = "";
                initialTagImageID = "";
                initialTagDescription = "";

                currentRecipientType = "-1";
                currentRecipientID = "";
                currentRecipientImageID = "";
                currentRecipientDescription = "";
                currentAction = "";

                readTagType = "-1";
                readTagID = "";
                readTagImageID = "";
                readTagDescription = "";

                // Without this reset, a leftover true value would color the next row as an initial
                // one until tagRead recomputes it.
                isInitial = false;
                scanLayout.setVisibility(View.VISIBLE);
                tagLayout.setVisibility(View.GONE);

                myActionList.clear();
                adapter.notifyDataSetChanged();

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Typed text enters tagRead as type "-1", with the text as both ID and image ID
                // and an empty description, so it follows the same sequence logic as a scanned
                // tag.
                tagRead("-1", openText.getText().toString(), openText.getText().toString(), "");
                openText.setText("");

                /** Hide keyboard after pressing button **/
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

            }
        });

// check if nfc is present
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // With no NFC hardware, setup of foreground dispatch and handling of the launching intent
        // are skipped; typed entry still works.
        if (mNfcAdapter == null) {
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
            return;
        }

        // A disabled adapter only prompts the user to open settings; setup continues, so dispatch
        // starts working once NFC is turned on.
        if (!mNfcAdapter.isEnabled()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("Please activate NFC and press Back to return to the application!");
            builder.setPositiveButton("Turn On", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // The dedicated NFC settings screen exists only from Jelly Bean; older
                    // releases open the general wireless settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    }
                }
            });

            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    ; // Close dialog
                }
            });
            builder.show();
        }

        // SINGLE_TOP delivers tag intents to onNewIntent of this instance instead of starting a
        // new copy of the activity on each scan.
        try {
// create an intent with tag data and deliver to this activity
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
// set an intent filter for all MIME based dispatches
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                // addDataType throws a checked exception; rethrowing it as a runtime exception
                // lets the outer catch turn it into a toast.
                ndef.addDataType(MIME_TEXT_PLAIN);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
            intentFiltersArray = new IntentFilter[]{
                    ndef,
            };
            techListsArray = new String[][]{new String[]{NfcF.class.getName()}};
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "onCreate " + ex.toString(), Toast.LENGTH_LONG).show();
        }
// handle the intent that started the activity
        handleIntent(getIntent());

    }

    @Override
    protected void onResume() {

        super.onResume();
        try {
            // While the activity is resumed, NDEF text/plain intents for discovered tags come to
            // this activity before any other app.
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, null);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "onResume " + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each tag scanned while the activity runs arrives here through the PendingIntent; exceptions
     * become a toast so a bad tag does not crash the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
/**
 * This method gets called, when a new Intent gets associated with the current activity instance.
 * Instead of creating a new activity, onNewIntent will be called. At the activity onResume() gets
 * called after this method.
 *
 * This method gives the activity a hint that it needs to reload data from an intent
 */
        super.onNewIntent(intent);

        try {
            handleIntent(intent);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "onNewIntent " + ex.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Starts NdefReaderTask for an NDEF_DISCOVERED intent of type text/plain, or for a
     * TECH_DISCOVERED tag that lists Ndef among its techs; other actions, such as a plain launch,
     * do nothing.
     */
    private void handleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                String type = intent.getType();
                if (MIME_TEXT_PLAIN.equals(type)) {
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    new NdefReaderTask().execute(tag);
                }
            } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
// In case we would still use the Tech Discovered Intent
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                String[] techList = tag.getTechList();
                String searchedTech = Ndef.class.getName();
                // Stops at the first Ndef entry so one tag starts only one reader task.
                for (String tech : techList) {
                    if (searchedTech.equals(tech)) {
                        new NdefReaderTask().execute(tag);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "handleIntent "
                    + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Advances the tag sequence by one read. A read whose type equals the initial type, or any
     * read when no sequence is open, opens a new sequence: it clears the log, stores the initial
     * tag and sets the prompts. Otherwise the pair of initial type and read type picks
     * currentAction; every action except "set_resource" is posted at once by AsyncTaskRunner,
     * "set_resource" waits for a typed amount, and no match marks the row as an error. The read is
     * then stored as the previous tag and appended to the log.
     */
    public void tagRead(String readTagType, String readTagID, String readTagImageID, String readTagDescription) {

        Log.i("tagRead", readTagType + " - " + readTagID + " - " + readTagImageID + " - " + readTagDescription);

        scanLayout.setVisibility(View.GONE);
        tagLayout.setVisibility(View.VISIBLE);

        // Re-enables the typed entry field and send button for the next step of the sequence.
        openText.setAlpha(1);
        openText.setClickable(true);
        sendButton.setAlpha(1);
        sendButton.setClickable(true);

        // The parameters shadow the fields of the same name, so the fields are set through this
        // and read through this below.
        this.readTagType = readTagType;
        this.readTagID = readTagID;
        this.readTagImageID = readTagImageID;
        this.readTagDescription = readTagDescription;

        /** Hide keyboard **/
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // A resource read that still waits for its amount (currentAction "set_resource") makes
        // the next typed entry that amount.
        isResource = currentAction.equals("set_resource");
        // Cleared so each read resolves its own action; if it is still empty at the end of the
        // non-initial branch, the read is an error.
        currentAction = "";
        isInitial = false;
        isError = false;

        // For example, with a counter "0" as the initial tag, scanning another counter starts over
        // with the new counter, while scanning a location completes a move. Typed text read with
        // no sequence open leaves initialTagType at "-1", so the next read also opens a new
        // sequence.
        if (this.readTagType.equals(initialTagType) || initialTagType.equals("-1")) {
            isInitial = true;
            initialTagType = this.readTagType;
            initialTagID = this.readTagID;
            initialTagImageID = this.readTagImageID;
            initialTagDescription = this.readTagDescription;
            myActionList.clear();
        }

        // The default row text; the branches below replace it when they resolve an action.
        ActionInfo action = new ActionInfo(this.readTagID + " scanned", this.readTagDescription);
        action.setIsInitial(false);
        action.setIsError(false);

        // A counter or location read always becomes the recipient, whether it opens the sequence
        // or completes it.
        if (this.readTagType.equals("0") || this.readTagType.equals("1")) {
            currentRecipientType = this.readTagType;
            currentRecipientID = this.readTagID;
            currentRecipientImageID = this.readTagImageID;
            currentRecipientDescription = this.readTagDescription;
        }

        // Opening reads only store the tag and set prompts; they never set currentAction, so
        // nothing is sent and no error is flagged.
        if (isInitial) {
            if (this.readTagType.equals("0")) {
                scanText.setText("Scan position or send position below");
                openText.setHint("Enter position");

            } else if (this.readTagType.equals("1")) { // location
                scanText.setText("");
                openText.setHint("Enter resource");
                // Stored lowercased and trimmed so that a later counter read can move the counter
                // here.
                currentLocationID = this.readTagID.toLowerCase().trim();

            } else if (this.readTagType.equals("3")) { // attribute
                currentAttributeID = this.readTagID.toLowerCase().trim();
                currentAttributeImageID = this.readTagImageID.toLowerCase().trim();
                currentAttributeDescription = this.readTagDescription.trim();

                action.setMainText(this.readTagID + " set to " + this.readTagImageID);
                action.setDescription(this.readTagDescription);

                scanText.setText("Scan position or send position below");
                openText.setHint("Enter position");

            } else if (this.readTagType.equals("4")) { // resource
                scanText.setText("Add how many of resource to " + currentRecipientID);
                openText.setHint("Enter amount");
                currentResourceID = this.readTagID;
                currentResourceImageID = this.readTagImageID;
                currentResourceDescription = this.readTagDescription;
                // Makes a following typed entry an amount even though currentAction stays empty
                // after this read.
                isResource = true;

            } else if (this.readTagType.equals("5") || this.readTagType.equals("6")) { // status
                scanText.setText("Scan a counter or type the ID");
                openText.setHint("Enter ID");

                action.setMainText(this.readTagID + " set to " + this.readTagImageID);
                action.setDescription(this.readTagDescription);

                currentStatusID = this.readTagID.toLowerCase().trim();
                currentStatusImageID = this.readTagImageID.toLowerCase().trim();
                currentStatusDescription = this.readTagDescription.trim();
                // The status image is also kept as the recipient image, to be combined with a
                // counter image for type "6".
                currentRecipientImageID = this.readTagImageID.toLowerCase().trim();

            } else if (this.readTagType.equals("8")) { // revert to default status
                scanText.setText("Scan a counter or type the ID");
                openText.setHint("Enter ID");

                action.setMainText("Revert to default status");
                action.setDescription(this.readTagDescription);

                currentStatusID = this.readTagID.toLowerCase().trim();
                currentStatusImageID = this.readTagImageID.toLowerCase().trim();
                currentStatusDescription = this.readTagDescription.trim();
                currentRecipientImageID = this.readTagImageID.toLowerCase().trim();

            } else if (this.readTagType.equals("a") || this.readTagType.equals("b")) { // coordinates
                String my_letter =  this.readTagType.toUpperCase(); // a to A, b to B
                String next_letter =  "A";
                if (this.readTagType.equals("a")) {
                    coordinateA = this.readTagID;
                    next_letter = "B";
                } else  {
                    coordinateB = this.readTagID;
                }

                scanText.setText("Scan a " + next_letter + " coordinate or type the name");
                openText.setHint("Enter " + next_letter + " name");

                action.setMainText("Coordinate " + my_letter + ": " + this.readTagID);
                action.setDescription(this.readTagDescription);

                currentStatusID = this.readTagID.toLowerCase().trim();
                currentStatusImageID = this.readTagImageID.toLowerCase().trim();
                currentStatusDescription = this.readTagDescription.trim();
                currentRecipientImageID = this.readTagImageID.toLowerCase().trim();

            }

        } else {
            // Typed text continuing a sequence is read as an amount, a location, a resource name,
            // a counter ID or a coordinate, depending on the initial tag.
            if (this.readTagType.equals("-1")) {
                // A previous tag of type "4", or a resource name typed after a location, makes the
                // typed text an amount.
                if (previousTagType.equals("4") || isResource) {
                    // For example, location tag "1,forest", then typed "wood" (set_resource), then
                    // typed "5" stores amount "5" and sends set_location_resource with resources
                    // [{"index":"wood","value":"5"}].
                    currentResourceAmount = this.readTagID;
                    isResource = true;

                    if (initialTagType.equals("0")) {
                        action.setMainText(currentResourceID + " set to " + this.readTagID);
                        currentAction = "set_counter_resource";
                        scanText.setText("Scan position or send position below");
                        openText.setHint("Enter position");

                    } else if (initialTagType.equals("1")) {
                        action.setMainText(currentResourceID + " set to " + this.readTagID);
                        currentAction = "set_location_resource";
                        scanText.setText("");
                        openText.setHint("Enter resource");

                    }

                } else {
                    // A counter followed by a typed position moves the counter to the typed text,
                    // which is not lowercased here but is lowercased when the request is built.
                    if (initialTagType.equals("0")) { // move counter
                        currentLocationID = this.readTagID;
                        action.setMainText(initialTagID + " moved to " + this.readTagID);
                        currentAction = "move_counter_location";

                    } else if (initialTagType.equals("1")) { // resource
                        currentAction = "set_resource";
                        scanText.setText("Add how many of resource to " + currentRecipientID);
                        openText.setHint("Enter amount");
                        currentResourceID = this.readTagID;
                        currentResourceImageID = this.readTagID;
                        currentResourceDescription = this.readTagID;

                    } else if (initialTagType.equals("3")) { // attribute
                        currentRecipientType = this.readTagType;
                        currentRecipientID = this.readTagID;
                        currentStatusImageID = this.readTagImageID;
                        currentRecipientDescription = this.readTagDescription;
                        currentLocationID = this.readTagID;
                        action.setMainText(currentLocationID + " set to " + initialTagID);
                        currentAction = "set_location_attribute";

                    } else if (initialTagType.equals("5") || initialTagType.equals("6")) { // status
                        currentRecipientType = this.readTagType;
                        currentRecipientID = this.readTagID;
                        currentRecipientDescription = this.readTagDescription;

                        currentRecipientImageID = currentStatusImageID;
                        if (initialTagType.equals("6")) {
                            // For type "6", the text before the first underscore of the typed
                            // image ID is joined with the status image; typed "u1" and status
                            // image "x" give "u1_x".
                            currentRecipientImageID = this.readTagImageID.split("_")[0].trim() + "_" + currentStatusImageID.toLowerCase().trim();
                        } else {
                            currentRecipientImageID = currentStatusImageID;
                        }
                        action.setMainText(this.readTagID + " set to " + currentStatusImageID);
                        currentAction = "set_counter_status";

                    } else if (initialTagType.equals("a") || initialTagType.equals("b")) {

                        // The typed name is the coordinate that the prompt asked for: B after A, A after B.
                        String my_letter =  initialTagType.equals("a") ? "B" : "A";

                        if (my_letter.equals("A")) {
                            coordinateA = this.readTagID;
                        } else  {
                            coordinateB = this.readTagID;
                        }


                        // Both halves are known, so the pair "A-B" becomes the recipient;
                        // AsyncTaskRunner adds no action fields for this action, so the request
                        // carries the common fields with the pair as counter.
                        currentAction = "set_coordinates";
                        currentRecipientID = coordinateA + "-" + coordinateB;

                        action.setMainText("Coordinate " + my_letter + ": " + this.readTagID);
                        action.setDescription(this.readTagDescription);

                        // A completed pair closes the sequence: the log is cleared and the row is
                        // colored as initial, and initialTagType becomes an empty string rather
                        // than "-1".
                        isInitial = true;
                        initialTagType = "";
                        initialTagID = "";
                        initialTagImageID = "";
                        initialTagDescription = "";
                        myActionList.clear();

                        scanText.setText("");
                        openText.setHint("");
                    }
                }

            } else if (this.readTagType.equals("0")) { // counter
                currentRecipientType = this.readTagType;
                currentRecipientID = this.readTagID;
                currentRecipientDescription = this.readTagDescription;
                currentRecipientImageID = this.readTagImageID;
                // A location opened the sequence, so the counter moves to the location stored from
                // the opening read.
                if (initialTagType.equals("1")) {
                    action.setMainText(this.readTagID + " moved to " + initialTagID);
                    currentAction = "move_counter_location";

                } else if (initialTagType.equals("3")) { // attribute
                    // Sends the attribute ID, image and description stored from the opening
                    // attribute read.
                    currentAction = "set_counter_attribute";

                } else if (initialTagType.equals("4")) { // resource
                    // Sends the stored currentResourceAmount, which is "0" until an amount has
                    // been typed.
                    currentAction = "set_counter_resource";

                } else if (initialTagType.equals("5") || initialTagType.equals("6")) { // status
                    currentAction = "set_counter_status";

                    // For type "6", the counter's image ID up to its first underscore is joined
                    // with the status image; counter image "u1_normal" and status image "x" give
                    // "u1_x".
                    currentRecipientImageID = currentStatusImageID;
                    if (initialTagType.equals("6")) {
                        currentRecipientImageID = this.readTagImageID.split("_")[0].trim() + "_" + currentStatusImageID.toLowerCase().trim();
                    } else {
                        currentRecipientImageID = currentStatusImageID;
                    }
                    action.setMainText(this.readTagID + " status set to " + currentRecipientImageID);
                    action.setDescription(currentRecipientDescription);

                }

            } else if (this.readTagType.equals("1")) { // Location Tag
                currentLocationID = this.readTagID.toLowerCase().trim();
                // The step at the type "0"/"1" check made this location the recipient, so the
                // counter from the opening read is restored as recipient before the move is sent.
                if (initialTagType.equals("0")) { // the initial tag is the counter, this one is the location
                    currentRecipientType = initialTagType;
                    currentRecipientID = initialTagID;
                    currentRecipientImageID = initialTagImageID;
                    currentRecipientDescription = initialTagDescription;
                    action.setMainText(initialTagID + " moved to " + this.readTagID);
                    currentAction = "move_counter_location";

                } else if (initialTagType.equals("3")) {
                    currentRecipientType = this.readTagType;
                    currentRecipientID = this.readTagID;
                    currentStatusImageID = this.readTagImageID;
                    currentRecipientDescription = this.readTagDescription;
                    currentLocationID = this.readTagID;
                    action.setMainText(currentLocationID + " set to " + initialTagID);
                    currentAction = "set_location_attribute";

                } else if (initialTagType.equals("4")) { // resource
                    currentRecipientType = this.readTagType;
                    currentRecipientID = this.readTagID;
                    currentStatusImageID = this.readTagImageID;
                    currentRecipientDescription = this.readTagDescription;
                    currentLocationID = this.readTagID;
                    currentAction = "set_location_resource";

                }


            } else if (this.readTagType.equals("3")) { // attribute
                currentAttributeID = this.readTagID;
                currentAttributeImageID = this.readTagImageID;
                currentAttributeDescription = this.readTagDescription.trim();

                // Only a counter or location opening the sequence gives an attribute action; other
                // openers leave the read as an error.
                if (initialTagType.equals("0")) { // counter scanned first
                    currentAction = "set_counter_attribute";
                    action.setMainText(currentRecipientID + " " + this.readTagID + " set to " + this.readTagImageID);
                    action.setDescription(this.readTagDescription);

                } else if (initialTagType.equals("1")) {
                    currentAction = "set_location_attribute";
                    action.setMainText(currentRecipientID + " " + this.readTagID + " set to " + this.readTagImageID);
                    action.setDescription(this.readTagDescription);

                }

            } else if (this.readTagType.equals("4")) {
                currentResourceID = this.readTagID;
                currentResourceImageID = this.readTagImageID;
                currentResourceDescription = this.readTagDescription.trim();
                currentAction = "set_resource";
                scanText.setText("Add how many of resource to " + currentRecipientID);
                openText.setHint("Enter amount");

            } else if (this.readTagType.equals("5") || this.readTagType.equals("6")) { // status
                if (initialTagType.equals("0")) { // counter scanned first
                    currentAction = "set_counter_status";
                    currentStatusID = this.readTagID;
                    currentStatusImageID = this.readTagImageID;
                    currentStatusDescription = this.readTagDescription.trim();
                    // For example, counter image "u1_normal" and type "6" image "x" give "u1_x",
                    // while a type "5" read uses its own image ID unchanged.
                    if (this.readTagType.equals("6")) {
                        currentRecipientImageID = initialTagImageID.split("_")[0].trim() + "_" + this.readTagImageID.toLowerCase().trim();
                    } else {
                        currentRecipientImageID = this.readTagImageID;
                    }
                    action.setMainText(currentRecipientID + " " + this.readTagID + " set to " + this.readTagImageID);
                    action.setDescription(this.readTagDescription);

                }

            } else if (this.readTagType.equals("8")) { // revert to default status
                if (initialTagType.equals("0")) { // counter scanned first
                    currentAction = "set_counter_status";
                    currentStatusID = currentRecipientID;
                    currentStatusDescription = currentRecipientDescription.trim();
                    action.setMainText(currentRecipientID + " reverted tp default status");
                    action.setDescription(this.readTagDescription);

                }

            } else if (this.readTagType.equals("a") || this.readTagType.equals("b")) { // coordinates
                // The other letter completes the pair; a second tag of the same letter was already
                // caught by the opening check above and started over.
                if (initialTagType.equals("a") || initialTagType.equals("b")) {

                    String my_letter =  this.readTagType.toUpperCase(); // a to A, b to B

                    if (this.readTagType.equals("a")) {
                        coordinateA = this.readTagID;
                    } else  {
                        coordinateB = this.readTagID;
                    }


                    currentAction = "set_coordinates";
                    currentRecipientID = coordinateA + "-" + coordinateB;

                    action.setMainText("Coordinate " + my_letter + ": " + this.readTagID);
                    action.setDescription(this.readTagDescription);

                    isInitial = true;
                    initialTagType = "";
                    initialTagID = "";
                    initialTagImageID = "";
                    initialTagDescription = "";
                    myActionList.clear();

                    scanText.setText("");
                    openText.setHint("");
                }

            }

            // Reads that resolved no action get an error row; a pending "set_resource" is not an
            // error, since it is set to a non-empty action.
            if (currentAction.equals("")) {
                isError = true;
            }

            // The toast appears as soon as the task starts, before the server answers; the result
            // gets its own toast in onPostExecute.
            if (!currentAction.equals("") && !currentAction.equals("set_resource")) {
                AsyncTaskRunner runner = new AsyncTaskRunner();
                runner.execute("");
                Toast.makeText(MainActivity.this, "Sent!", Toast.LENGTH_LONG).show();
            } else if (!currentAction.equals("set_resource")) {
                action.setMainText(this.readTagID + " scanned -> Not expected tag");
                action.setDescription("");
            }
        }

        // Stored for opening reads too, so a resource tag that opens a sequence still makes the
        // next typed entry an amount.
        previousTagType = this.readTagType;
        previousTagID = this.readTagID;
        previousTagImageID = this.readTagImageID;
        previousTagDescription = this.readTagDescription;

        // The row type picks the icon in MyBaseAdapter, and the two flags pick its background
        // color.
        action.setType(this.readTagType);
        action.setIsInitial(isInitial);
        action.setIsError(isError);
        myActionList.add(action);
        adapter.notifyDataSetChanged();
    }


    /**
     * Draws each ActionInfo of the activity's shared list as a row with an icon for its type, its
     * main and description text, and a background chosen by its flags.
     */
    public class MyBaseAdapter extends BaseAdapter {

        ArrayList<ActionInfo> myList = new ArrayList<ActionInfo>();
        LayoutInflater inflater;
        Context context;

        /**
         * Keeps the list it receives rather than a copy, so changes to myActionList show after
         * notifyDataSetChanged.
         */
        public MyBaseAdapter(Context context, ArrayList<ActionInfo> myList) {
            this.myList = myList;
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public Object getItem(int position) {
            return myList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // All three flag cases inflate the same layout, so a recycled row of any kind fits any
            // position; its icon, texts and color are set again below.
            if(convertView == null){
                if (myList.get(position).getIsInitial()) {
                    convertView = inflater.inflate(R.layout.action_details, null);
                } else if (myList.get(position).getIsError()) {
                    convertView = inflater.inflate(R.layout.action_details, null);
                } else {
                    convertView = inflater.inflate(R.layout.action_details, null);
                }
            }

            ImageView mIcon = convertView.findViewById(R.id.icon);
                // Both the numeric tag types and the named types set for matchphrase rows are
                // mapped, since rows carry either form.
                switch (myList.get(position).getType()) {
                    case "0":
                    case "counter":
                        mIcon.setImageResource(R.drawable.counter);
                        break;

                    case "1":
                    case "location":
                        mIcon.setImageResource(R.drawable.location);
                        break;

                    case "3":
                    case "attribute":
                        mIcon.setImageResource(R.drawable.attribute);
                        break;

                    case "5":
                    case "6":
                    case "status":
                        mIcon.setImageResource(R.drawable.status);
                        break;

                    case "7":
                    case "matchphrase":
                        mIcon.setImageResource(R.drawable.matchphrase);
                        break;

                    default:
                        // No icon, as in a newly inflated row, so a recycled row drops its old one.
                        mIcon.setImageDrawable(null);
                        break;

                }

            RelativeLayout layout = convertView.findViewById(R.id.detailsRelativeLayout);

            TextView mainText = convertView.findViewById(R.id.mainText);
            TextView descriptionText = convertView.findViewById(R.id.descriptionText);

            mainText.setText(myList.get(position).getMainText());
            descriptionText.setText(myList.get(position).getDescription());

            // Initial rows get one color; error and normal rows share the other.
            if (myList.get(position).getIsInitial()) {
                layout.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.teamxp_blue, null));
            } else if (myList.get(position).getIsError()) {
                layout.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.teamxp_blue_light, null));
            } else {
                layout.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.teamxp_blue_light, null));

            }

            return convertView;
        }

    }


    /**
     * Posts the action chosen in currentAction to the update_counters endpoint and shows whether
     * the server answered 200.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, BrasanexResponse> {

        private static final String TAG = "GCMRelated";
        private CommonsHttpOAuthConsumer consumer;
        /**
         * Starts as a BrasanexResponse rather than null, so onPostExecute gets an object even
         * when the request throws before a response is assigned.
         */
        private BrasanexResponse resp = new BrasanexResponse();
        /**
         * Neither this nor regid below is read in doInBackground or onPostExecute.
         */
        private String SENDER_ID = myConstants.GOOGLE_CLOUD_SENDER_ID;
        private String regid = null;

        /**
         * Changes the activity's audience_email, which the next request of either kind sends.
         */
        public void sendParameter(String audience) {
            audience_email = audience;
        }

        /**
         * Builds a multipart form of common fields, fields for the current action and trailing map
         * fields, then POSTs it with the bearer consumer key. The activity fields are read when
         * the task runs, not when it was started. Any exception, including one from an empty
         * spinner or unloaded map list, is logged and the default response is returned.
         */
        protected BrasanexResponse doInBackground(String... params) {



            try {

                preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                String BRASANEX_PROJECT_ID = myConstants.BRASANEX_PROJECT_ID;
                String BRASANEX_CONSUMER_KEY = myConstants.BRASANEX_CONSUMER_KEY;
                // The partition defaults to "0" here, while GetExternalTriggers defaults to the
                // constant partition ID.
                String BRASANEX_PARTITION_ID = preferences.getString("partition_id", "0");

                OkHttpClient client = new OkHttpClient();


                MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
                requestBodyBuilder.setType(MultipartBody.FORM);

                requestBodyBuilder.addFormDataPart("audience_email",  audience_email);
                requestBodyBuilder.addFormDataPart("partition_id", BRASANEX_PARTITION_ID);
                requestBodyBuilder.addFormDataPart("wargame", "1");

                requestBodyBuilder.addFormDataPart("map_name", map_list.getSelectedItem().toString());
                // The map ID comes from the entities array at the spinner's selected position, so
                // it depends on GetExternalTriggers having filled both.
                requestBodyBuilder.addFormDataPart("map_id", entities[map_list.getSelectedItemPosition()]);
                requestBodyBuilder.addFormDataPart("counter", currentRecipientID.toLowerCase());
                requestBodyBuilder.addFormDataPart("description", currentRecipientDescription);


                // Actions with no branch here, such as "set_coordinates", send only the common and
                // trailing fields.
                if (currentAction.equals("move_counter_location")) {
                    requestBodyBuilder.addFormDataPart("location", currentLocationID.toLowerCase());
                    requestBodyBuilder.addFormDataPart("action", "move_counter");
                    // For example, map "front", counter "U1" and location "Hill" give index
                    // "front.u1.location" and value "hill".
                    requestBodyBuilder.addFormDataPart("counters", "[{\"index\":\""+map_list.getSelectedItem().toString() + "." + currentRecipientID.toLowerCase() + ".location" + "\",\"value\":\""+currentLocationID.toLowerCase()+"\"}]");

                } else if (currentAction.equals("set_counter_resource") || currentAction.equals("set_location_resource")) {
                    // For example, resource "Wood" and amount "5" give
                    // [{"index":"wood","value":"5"}].
                    String my_resources = "[{\"index\":\""+currentResourceID.toLowerCase() + "\",\"value\":\"" + currentResourceAmount + "\"}]";

                    requestBodyBuilder.addFormDataPart("resource_name", currentResourceID.toLowerCase());
                    requestBodyBuilder.addFormDataPart("resource_amount", currentResourceAmount);
                    requestBodyBuilder.addFormDataPart("resource_description", currentResourceDescription);
                    requestBodyBuilder.addFormDataPart("resources", my_resources);
                    requestBodyBuilder.addFormDataPart("action", "set_resource");


                } else if (currentAction.equals("set_counter_attribute")) {
                    String my_attributes = "[{\"index\":\""+currentAttributeID.toLowerCase() + "\",\"value\":\"" + currentAttributeImageID + "\"}]";

                    requestBodyBuilder.addFormDataPart("attribute_name", currentAttributeID.toLowerCase());
                    requestBodyBuilder.addFormDataPart("attribute_value", currentAttributeImageID);
                    requestBodyBuilder.addFormDataPart("attribute_description", currentAttributeDescription);
                    requestBodyBuilder.addFormDataPart("attributes", my_attributes);
                    requestBodyBuilder.addFormDataPart("action", "set_attribute");

                } else if (currentAction.equals("set_location_attribute")) { // Drop Location Attribute
                    requestBodyBuilder.addFormDataPart("attribute_name", currentAttributeID.toLowerCase());
                    requestBodyBuilder.addFormDataPart("attribute_value", currentAttributeImageID);
                    requestBodyBuilder.addFormDataPart("action", "set_location_attribute");

                } else if (currentAction.equals("set_counter_status")) {

                    requestBodyBuilder.addFormDataPart("action", "set_status");
                    // The value is currentStatusID: the status tag's ID, or the counter's own ID
                    // when reverting to default.
                    requestBodyBuilder.addFormDataPart("counters", "[{\"index\":\""+map_list.getSelectedItem().toString() + "." + currentRecipientID.toLowerCase() + ".status" + "\",\"value\":\""+currentStatusID+"\"}]");

                }

                // These trailing fields are added for every action, after the action-specific
                // ones.
                requestBodyBuilder.addFormDataPart("external_trigger", "1");
                requestBodyBuilder.addFormDataPart("type", "map");
                requestBodyBuilder.addFormDataPart("metadata", entities[map_list.getSelectedItemPosition()]);
                requestBodyBuilder.addFormDataPart("matchphrase", map_list.getSelectedItem().toString());
                requestBodyBuilder.addFormDataPart("end_matchphrase", "1");



                RequestBody requestBody = requestBodyBuilder.build();

                // A matchphrase replaces the whole body with one that carries only the audience,
                // partition, trigger flags and the lowercased readTagID, dropping the map and
                // counter fields.
                if (currentAction.equals("send_matchphrase")) {
                    requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("audience_email", audience_email)
                            .addFormDataPart("partition_id", BRASANEX_PARTITION_ID)
                            .addFormDataPart("external_trigger", "1")
                            .addFormDataPart("type", "nfc")
                            .addFormDataPart("metadata", "a")
                            .addFormDataPart("matchphrase", readTagID.toLowerCase())
                            .addFormDataPart("end_matchphrase", "1")
                            .build();
                }



                // Build the URL specifying all the path segments and URL query parameters.
                HttpUrl.Builder httpBuilder = HttpUrl.get(myConstants.BRASANEX_API).newBuilder();

                // The resulting URL is the API base followed by /v1.2/project/<project
                // ID>/update_counters.
                httpBuilder.addPathSegment("v1.2");
                httpBuilder.addPathSegment("project");
                httpBuilder.addPathSegment(BRASANEX_PROJECT_ID);
                httpBuilder.addPathSegment("update_counters");

                HttpUrl httpUrl = httpBuilder.build();

                Request request = new Request.Builder()
                        .header("Authorization", "Bearer " + BRASANEX_CONSUMER_KEY)
                        .url(httpUrl)
                        .post(requestBody)
                        .build();


                Response response = client.newCall(request).execute();
                // OkHttp returns non-2xx answers as responses, so only transport or parsing
                // failures reach the catch; the body is read fully into a string.
                resp = new BrasanexResponse(response.code(), response.body().string());
            } catch (Exception e) {
                Log.i("Exception", e.toString());
            }
            return resp;
        }

        /**
         * Only status 200 counts as success; every other code, including that of the default
         * response object, shows "Error".
         */
        protected void onPostExecute(BrasanexResponse result) {
            int sc = result.getStatus();
            Log.i("result.getBody()", result.getBody());
            try {
                if (sc == 200) {
                    // 'ok' - we received the expected status code
                    Toast.makeText(MainActivity.this, "Ok", Toast.LENGTH_LONG).show();

                } else {
                    // 'bad' - we did not receive the expected status code
                    Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.i("Exception", e.toString());
                Log.i("Exception", e.getStackTrace().toString());
            }
        }
    }


/**
 * Reads the first NFC Forum Text record of a tag's NDEF message off the main thread, then routes
 * the parsed fields on the main thread.
 */
private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

    @Override
    protected String doInBackground(Tag... params) {

        Tag tag = params[0];

        // Ndef.get returns null for tags without NDEF support, which ends the task with a null
        // result and no UI change.
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
// NDEF is not supported by this Tag.
            return null;
        }

        // The cached message is the one read when the tag was discovered, so no connection to the
        // tag is opened here.
        NdefMessage ndefMessage = ndef.getCachedNdefMessage();

        NdefRecord[] records = ndefMessage.getRecords();
        for (NdefRecord ndefRecord : records) {
            // Only well-known Text records are read; other records, such as URIs or MIME records,
            // are skipped.
            if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                try {
                    // A record whose encoding cannot be decoded is skipped and the loop tries the
                    // next one.
                    return readText(ndefRecord);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return null;

    }

    /**
     * Decodes a Text record payload by reading its status byte, skipping the language code and
     * decoding the rest with the flagged encoding.
     */
    private String readText(NdefRecord record) throws UnsupportedEncodingException {

/*
         * bit_7 defines encoding
         * bit_6 reserved for future use, must be 0
         * bit_5..0 length of IANA language code
         */


        byte[] payload = record.getPayload();

// Get the Text Encoding
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
// Get the Language Code
        int languageCodeLength = payload[0] & 0x3F;

        // For example, a status byte of 0x02 followed by "en" gives a two-byte language code, so
        // the text starts at index 3 and runs to the end of the payload.
        return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);

    }

    /**
     * Expects text of the form "type,ID,image ID,description"; missing fields keep the values left
     * by the previous read, so "7,opening" reuses the earlier image ID and description.
     */
    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            Log.i("nfcscanner result ", result);
            // A comma inside the description splits it, and only the first four fields are used.
            String[] nfcArray = result.split(",");

            // Lowercased so that tags written with "A" or "B" route as coordinate types.
            readTagType = nfcArray[0].trim().toLowerCase();

            // Each later field is read only when present, which avoids indexing past the end of a
            // short tag.
            if (nfcArray.length > 1) {
                readTagID = nfcArray[1].trim();
            }
            if (nfcArray.length > 2) {
                readTagImageID = nfcArray[2].trim();
            }
            if (nfcArray.length > 3) {
                readTagDescription = nfcArray[3].trim();
            }

            // These types, the revert to default status "8" among them, go through the sequence
            // logic in tagRead. Type "7" and any other first field are sent at once as matchphrases.
            if (readTagType.equals("-1") || readTagType.equals("0") || readTagType.equals("1") || readTagType.equals("2")
                    || readTagType.equals("3") || readTagType.equals("4") || readTagType.equals("5") || readTagType.equals("6")
                    || readTagType.equals("8") || readTagType.equals("a") || readTagType.equals("b")) {

                // The fields were just assigned above, so tagRead receives the parsed values or
                // those kept from the previous read.
                tagRead(readTagType, readTagID, readTagImageID, readTagDescription);

            } else if (readTagType.equals("7")) { // matchphrase


                // A matchphrase is logged and sent without touching the tag sequence, so an open
                // sequence continues with the next read.
                ActionInfo action = new ActionInfo(readTagID + " scanned (matchphrase)", "");
                action.setType("matchphrase");
                action.setIsInitial(false);
                action.setIsError(false);

                myActionList.add(action);
                adapter.notifyDataSetChanged();

                // AsyncTaskRunner checks this value to build the matchphrase body from readTagID.
                currentAction = "send_matchphrase";
                AsyncTaskRunner runner = new AsyncTaskRunner();
                runner.execute(readTagID);
                Toast.makeText(MainActivity.this, "matchphrase sent!", Toast.LENGTH_LONG).show();

            } else {
                // Any other first field is itself the matchphrase; tag text "Start" is sent as
                // "start", and a second field on such a tag is overwritten here.
                readTagID = readTagType;
                ActionInfo action = new ActionInfo(readTagID + " scanned (matchphrase)", "");
                action.setType("matchphrase");
                action.setIsInitial(false);
                action.setIsError(false);

                myActionList.add(action);
                adapter.notifyDataSetChanged();

                currentAction = "send_matchphrase";
                AsyncTaskRunner runner = new AsyncTaskRunner();
                runner.execute(readTagID);
                Toast.makeText(MainActivity.this, "matchphrase sent!", Toast.LENGTH_LONG).show();

            }
        }

    }
}

    /**
     * Fetches the external triggers of the configured partition and turns their map-type keys into
     * the spinner entries and the parallel entities and variables arrays.
     */
    private class GetExternalTriggers extends AsyncTask<String, String, BrasanexResponse> {

        /**
         * Stays null when the request throws, which onPostExecute checks before reading it.
         */
        private BrasanexResponse resp;

        private static final String TAG = "GCMRelated";
        private String SENDER_ID = myConstants.GOOGLE_CLOUD_SENDER_ID;
        private String regid = null;
        private String audience_email = "";
        private String audience_password = "";



        protected BrasanexResponse doInBackground(String... params) {
            try{

                preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                String BRASANEX_PROJECT_ID = myConstants.BRASANEX_PROJECT_ID;
                String BRASANEX_CONSUMER_KEY = myConstants.BRASANEX_CONSUMER_KEY;
                // The stored partition_id wins; the constant is the fallback when none is saved.
                String BRASANEX_PARTITION_ID = preferences.getString("partition_id", myConstants.BRASANEX_PARTITION_ID);

                OkHttpClient client = new OkHttpClient();

                // Build the URL specifying all the path segments and URL query parameters.
                HttpUrl.Builder httpBuilder = HttpUrl.get(myConstants.BRASANEX_API).newBuilder();


                httpBuilder.addPathSegment("v1.2");
                httpBuilder.addPathSegment("project");
                httpBuilder.addPathSegment(BRASANEX_PROJECT_ID);
                httpBuilder.addPathSegment("get_external_triggers");
                // The resulting URL is the API base followed by /v1.2/project/<project
                // ID>/get_external_triggers?partition_id=<partition>.
                httpBuilder.addQueryParameter("partition_id", BRASANEX_PARTITION_ID);
                HttpUrl httpUrl = httpBuilder.build();

                Request request = new Request.Builder()
                        .header("Authorization", "Bearer " + BRASANEX_CONSUMER_KEY)
                        .url(httpUrl)
                        .build();

                Response response = client.newCall(request).execute();



                resp = new BrasanexResponse(response.code(), response.body().string());
                Log.i("url", httpUrl.toString());

            } catch (Exception e){
                Log.i("ex", e.getMessage());
            }
            return resp;
        }

        /**
         * Parses the external_triggers object on a 200 answer and installs the spinner adapter;
         * any other status or a JSON error leaves the spinner unchanged.
         */
        protected void onPostExecute(BrasanexResponse result) {

            // no response when the request failed
            if (result == null) {
                Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_LONG).show();
                return;
            }

            int sc = result.getStatus();



            Log.i("result.getBody()", result.getBody());
            try {
                if (sc == 200) {
                    // 'ok' - we received the expected status code
                    JSONObject response = new JSONObject(result.getBody());
                    // retrieve all external triggers
                    JSONObject jsonObj = response.getJSONObject("external_triggers");

                    // myList holds unique "entity.variable" strings; map counts how many distinct
                    // entities share each variable name.
                    List<String> myList = new ArrayList<String>();

                    Map<String, String> map = new HashMap<String, String>();
                    Iterator<String> it = jsonObj.keys();

                    // The insertion index always equals the list size, so entries are appended in
                    // key iteration order.
                    int map_triggers = 0;
                    // loop through its keys
                    while(it.hasNext()) {
                        String key = it.next();
                        try {
                            // Keys need at least four dot-separated parts; a shorter key throws
                            // inside this try and is skipped alone, without stopping the loop.
                            String[] parts = key.split("\\.");

                            String type = parts[0];
                            String entity = parts[1];
                            String variable = parts[2];
                            String filter = parts[3];


                            String entityVariable = entity + "." + variable;

                            // For example, "map.front.turn.x" yields "front.turn"; other types are
                            // ignored, and the fourth part is required but not used.
                            if (type.equals("map")) {
                                if (!myList.contains(entityVariable)) {
                                    myList.add(map_triggers, entityVariable);
                                    map_triggers++;
                                    int counter = 0;
                                    // The count rises only for a new entity and variable pair, so
                                    // duplicate keys do not inflate it.
                                    if (map.containsKey(variable)) {
                                        counter = Integer.parseInt(map.get(variable));
                                    }
                                    map.put(variable, Integer.toString(counter + 1));

                                }
                            }
                        } catch (Exception e){
                            Log.i("Exception", e.toString());
                            Log.i("Exception", e.getStackTrace().toString());

                        }
                    }
                    Log.i("map",map.toString());
                    Log.i("myList.size()",String.valueOf(myList.size()));

                    // Index j of list_values, entities and variables describes the same spinner
                    // entry, which lets a send find the entity from the selected position.
                    String[] list_values = new String[myList.size()];
                    entities = new String[myList.size()];
                    variables = new String[myList.size()];


                    for ( int j=0; j < myList.size(); j++) {
                        Log.i("j",String.valueOf(j));
                        Log.i("myList.get(j)", myList.get(j));
                        String[] parts = myList.get(j).split("\\.");

                        Log.i("params.length",String.valueOf(parts.length));

                        String entity = parts[0];
                        String variable = parts[1];
                        // For example, "front.turn" and "rear.turn" get labels "turn (FRONT)" and
                        // "turn (REAR)", while a variable found once keeps its plain name.
                        String label = variable;

                        if (map.containsKey(variable)) {
                            Log.i("map.get(variable)", map.get(variable));

                            // tell apart variables with the same name on several entities
                            if (Integer.parseInt(map.get(variable)) > 1) {
                                label += " (" + entity.toUpperCase() + ")";

                            }
                        }

                        list_values[j] = label;
                        entities[j] = entity;
                        variables[j] = variable;


                    }

                    // This local adapter shadows the activity's adapter field, so the action log
                    // adapter is not replaced.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this,
                            android.R.layout.simple_spinner_dropdown_item, list_values);
                    map_list.setAdapter(adapter);

                } else {
                    // 'bad' - we did not receive the expected status code
                    Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.i("Exception", e.toString());
                Log.i("Exception", e.getStackTrace().toString());

            }

        }
    }



}
