// Stand-in for iconify's Entypo icon list: only the icons this app names, on the glyphs of the
// stand-in font (see EntypoModule).
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;

public enum EntypoIcons implements Icon {
    entypo_arrow_left('\u2190'),
    entypo_magnet('\u25C9'),
    entypo_modern_mic('\u266A');

    private final char character;

    EntypoIcons(char character) {
        this.character = character;
    }

    @Override
    public String key() {
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}
