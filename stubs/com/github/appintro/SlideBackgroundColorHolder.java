// Stand-in for AppIntro's SlideBackgroundColorHolder (com.github.AppIntro:AppIntro 6.x, served only by
// JitPack, not by the registry): a slide whose background colour the intro may change.
package com.github.appintro;

public interface SlideBackgroundColorHolder {
    int getDefaultBackgroundColor();

    int getDefaultBackgroundColorRes();

    void setBackgroundColor(int backgroundColor);
}
