/*
 * Keeps the request values as instance fields. BRASANEX_API reads the system property when an
 * instance is built, so setting brasanex.api later does not change an instance that already
 * exists.
 */
package brasanex.wargame;

/**
 * The Brasanex API values that the app sends with its requests. BRASANEX_API is the address of
 * the API; the system property brasanex.api points the app at another server, e.g.
 * http://127.0.0.1:8099 for the stand-in in stubs/.
 */
public class Constants {

    public final String GOOGLE_CLOUD_SENDER_ID = "";
    public final String BRASANEX_API = System.getProperty("brasanex.api", "https://api.brasanex.com");
    public final String BRASANEX_PROJECT_ID = "wargame";
    public final String BRASANEX_CONSUMER_KEY = "wargame-consumer-key";
    public final String BRASANEX_PARTITION_ID = "1";
}
