/*
 * An immutable status and body pair. The no-argument constructor delegates to the full one, so an
 * unanswered request still yields a body that is never null.
 */
package brasanex.wargame;

/**
 * The status code and body of an answer from the Brasanex API. The empty response stands for a
 * request that got no answer: status 0 and an empty body.
 */
public class BrasanexResponse {

    private final int status;
    private final String body;

    public BrasanexResponse() {
        this(0, "");
    }

    public BrasanexResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }
}
