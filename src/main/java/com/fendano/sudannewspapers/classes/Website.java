/*
 * Holds a website's id, newspaper name and link, fixed in the constructor. AdapterWebsite shows
 * the name through getNewspaperName.
 */
package com.fendano.sudannewspapers.classes;

public class Website {
    private String mNewspaper;
    private String mLink;
    private int mId;

    public Website(int id, String name, String link) {
        mId = id;
        mNewspaper = name;
        mLink = link;
    }

    public String getNewspaperName() {
        return mNewspaper;
    }

    public String getLink() {
        return mLink;
    }

    public int getId() {
        return mId ;
    }
}
