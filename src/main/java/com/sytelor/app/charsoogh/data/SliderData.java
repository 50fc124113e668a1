package com.sytelor.app.charsoogh.data;

/** One slide of the home slider: its image's address and the link that a tap opens. */
public class SliderData {
    /**
     * Both fields are final, so a slide cannot change once built.
     */
    public final String image;
    public final String link;

    public SliderData(String image, String link) {
        this.image = image;
        this.link = link;
    }
}
