/*
 * Holds one channel's id, name, stream url, image and radio value. All are set once in the
 * constructor and read only through getters.
 */
package com.fendano.sudannewspapers.classes;

public class Channel {
    private String mName;
    private String mUrl;
    private String mImage;
    private String mRadio;
    private int mId;

    /**
     * The link argument is stored as the url that getUrl returns. Because four arguments are
     * Strings, the compiler cannot catch them being swapped.
     */
    public Channel(int id, String name, String link, String image, String radio) {
        mId = id;
        mName = name;
        mUrl = link;
        mImage = image;
        mRadio = radio;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getImage() {
        return mImage;
    }

    public String getRadio() {
        return mRadio;
    }

    public int getId() {
        return mId;
    }
}
