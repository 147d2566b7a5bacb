package models;

/**
 * One row of the recover list: a captured text (type 0, path = sender) or a recovered file
 * (path = file path; 1/2 audio, 3 image, 4 video, 5 status, 6 sticker, 7 gif, -1 placeholder).
 */
public class Message {
    private final String path;
    private final String text;
    private final int type;

    public Message(String path, String text, int type, String date) {
        this.path = path;
        this.text = text;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }
}
