/*
 * Holds one game entry: an id plus name, description, link, image and radio strings. All are fixed
 * at construction and exposed by getters.
 */
package com.fendano.sudannewspapers.classes;

public class Game {
    private String mName;
    private String mDescription;
    private String mRadio;
    private String mImage;
    private String mUrl;
    private int mId;

    /**
     * Arguments arrive as id, name, description, link, image, radio, and link becomes what getUrl
     * returns. The five Strings share one type, so callers must keep this exact order.
     */
    public Game(int gameId, String gameName, String gameDescription, String gameLink, String gameImage, String gameRadio) {
        mId = gameId;
        mName = gameName;
        mDescription = gameDescription;
        mUrl = gameLink;
        mImage = gameImage;
        mRadio = gameRadio;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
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
