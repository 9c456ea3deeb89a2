/*
 * Plain data holder for one reply: its IDs, status, value text, update time and file path, plus
 * two shared delimiter constants.
 */
package hk.ralteto.schoolinkdev.models.message;

public class MessageReplies {
    public static final String REPLY_DELIMTER = "--;;--";
    public static final String REPLY_DELIMTER_FALLBACK = ",";

    public int replyID;
    public int questionID;
    public int statusID;
    public String replyValue;
    public String lastUpdateTime;
    public String filePath;
}
