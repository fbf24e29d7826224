/*
 * Holds one action-list row as plain mutable fields. The constructor sets only the two texts, so
 * type stays null and both flags stay false until their setters run.
 */
package brasanex.wargame;

/**
 * One row of the action list: its texts, the tag type that picks its icon, and whether it is the
 * first tag of a sequence or an unexpected one.
 */
public class ActionInfo {

    private String mainText;
    private String description;
    /**
     * Tests read it back as a string, for example "-1" for a row made from typed text, and the
     * row's icon follows it.
     */
    private String type;
    private boolean isInitial;
    private boolean isError;

    public ActionInfo(String mainText, String description) {
        this.mainText = mainText;
        this.description = description;
    }

    public String getMainText() {
        return mainText;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getIsInitial() {
        return isInitial;
    }

    public void setIsInitial(boolean isInitial) {
        this.isInitial = isInitial;
    }

    public boolean getIsError() {
        return isError;
    }

    public void setIsError(boolean isError) {
        this.isError = isError;
    }
}
