package models;

/**
 * One bot rule: the text to match, the reply, the match type (0 exact, 1 contains) and the row id
 * in the "patterns" table.
 */
public class AutoReply {
    private String pattern;
    private String answer;
    private int type;
    private long id;

    public AutoReply(String pattern, String answer, int type, long id) {
        this.pattern = pattern;
        this.answer = answer;
        this.type = type;
        this.id = id;
    }

    public String getPattern() {
        return pattern;
    }

    public String getAnswer() {
        return answer;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public void copyFrom(AutoReply other) {
        this.pattern = other.pattern;
        this.answer = other.answer;
        this.type = other.type;
        this.id = other.id;
    }
}
