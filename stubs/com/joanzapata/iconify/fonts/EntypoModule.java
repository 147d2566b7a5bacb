// Stand-in for iconify's Entypo module (android-iconify-entypo 2.2.2), which no registry serves.
// Its font (assets/iconify/android-iconify-entypo.ttf) is a copy of a font of this machine.
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class EntypoModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "iconify/android-iconify-entypo.ttf";
    }

    @Override
    public Icon[] characters() {
        return EntypoIcons.values();
    }
}
