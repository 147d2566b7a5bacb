package models;

/**
 * A predefined effect of the sound editor: a name, an icon (a drawable or Iconify markup) and an
 * ffmpeg command template with three %s slots (input, range options, output).
 */
public class AudioEffect {
    private final String name;
    private final String iconName;
    private final int iconRes;
    private final String command;
    private boolean selected = false;

    public AudioEffect(String name, int iconRes, String command) {
        this(name, null, iconRes, command);
    }

    public AudioEffect(String name, String iconName, String command) {
        this(name, iconName, -1, command);
    }

    private AudioEffect(String name, String iconName, int iconRes, String command) {
        this.name = name;
        this.iconName = iconName;
        this.iconRes = iconRes;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    /** The key the effect list reports a toggle with: the name. */
    public String getEffectKey() {
        return name;
    }

    public String getKey() {
        return name;
    }

    public String getIconName() {
        return iconName;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getCommand() {
        return command;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
