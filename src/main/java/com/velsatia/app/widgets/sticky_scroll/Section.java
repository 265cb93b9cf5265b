/*
 * Describes one run of adapter positions, from startPosition to endPosition inclusive, with an
 * accumulated height and two image-loaded flags.
 */
package com.velsatia.app.widgets.sticky_scroll;

public class Section {
    private int startPosition;
    /**
     * Stays 0 until setEndPosition is called.
     */
    private int endPosition;
    private int sectionHeight = 0;
    private Boolean mBoolIsImageLoaded = false;
    private boolean mBoolIsThumbImgLoaded = false;

    public Section(int position) {
        startPosition = position;
    }

    public boolean getmBoolIsThumbImgLoaded() {
        return mBoolIsThumbImgLoaded;
    }

    public void setmBoolIsThumbImgLoaded(boolean mBoolIsThumbImgLoaded) {
        this.mBoolIsThumbImgLoaded = mBoolIsThumbImgLoaded;
    }

    public Boolean getmBoolIsImaeLoaded() {
        return this.mBoolIsImageLoaded;
    }

    public void setmBoolIsImaeLoaded(Boolean imageLoaded) {
        this.mBoolIsImageLoaded = imageLoaded;
    }

    public void setEndPosition(int position) {
        this.endPosition = position;
    }

    /**
     * Adds to the running total instead of replacing it; resetSectionHeight starts it again from
     * 0.
     */
    public void setViewHeight(int height) {
        sectionHeight += height;
    }

    public int getSectionHeight() {
        return sectionHeight;
    }

    public void resetSectionHeight() {
        sectionHeight = 0;
    }

    /**
     * Counts both ends: a section from 4 to 7 holds 4 positions.
     */
    public int getMessageCount() {
        return endPosition - startPosition + 1;
    }

    public int getStartPosition() {
        return startPosition;
    }


    public int getEndPosition() {
        return endPosition;
    }
}
