package brasanex.wargame;

/**
 * The Brasanex API values that the app sends with its requests.
 */
public class Constants {

    public final String GOOGLE_CLOUD_SENDER_ID = "";
    public final String BRASANEX_PROJECT_ID = "wargame";
    public final String BRASANEX_CONSUMER_KEY = "wargame-consumer-key";
    public final String BRASANEX_PARTITION_ID = "1";
}
