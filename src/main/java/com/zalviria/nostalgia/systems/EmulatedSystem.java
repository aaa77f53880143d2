/*
 * Holds the fixed description of one emulated console: a display name, a sort position, three
 * drawable resource ids, the ids stored as idGameFaq, idMobyGames and idGamesDB, a search name, a
 * cover aspect ratio and a list of emulator names. Apart from plain getters and setters, the only
 * computation is getCoverSize, which turns the stored ratio into pixel dimensions that fit inside
 * a given bound.
 */
package com.zalviria.nostalgia.systems;

import android.graphics.Point;

public class EmulatedSystem {

    private String fancyName;
    private int idSort;
    private int drawableConsole;
    private int drawablePlaceholder;
    private int drawableTitle;
    private int idGameFaq;
    private int idMobyGames;
    private int idGamesDB;
    private String searchNameGDB;
    private final int limitingDimension = 350;
    /**
     * Cover width divided by height. getCoverSize treats values above 1 as landscape, exactly 1 as
     * square and values between 0 and 1 as portrait. A value of 0 or below gives a zero-sized
     * Point.
     */
    private float widthHeightCoverRatio;
    /**
     * The array is stored and returned by reference, so a change made through the array returned
     * by getSupportingEmulators is seen by every holder of this object.
     */
    private String supportingEmulators[];


    /**
     * Leaves every field at its Java default, so widthHeightCoverRatio is 0 and getCoverSize
     * returns (0, 0) until setWidthHeightCoverRatio is called.
     */
    public EmulatedSystem() {
    }

    public EmulatedSystem(String fancyName, int idSort, int drawableConsole,
                          int drawablePlaceholder, int drawableTitle, int idGameFaq,
                          int idMobyGames, int idGamesDB, String searchNameGDB,
                          float widthHeightCoverRatio, String supportingEmulators[], String demoHash) {
        this.fancyName = fancyName;
        this.idSort = idSort;
        this.drawableConsole = drawableConsole;
        this.drawablePlaceholder = drawablePlaceholder;
        this.drawableTitle = drawableTitle;
        this.idGameFaq = idGameFaq;
        this.idMobyGames = idMobyGames;
        this.idGamesDB = idGamesDB;
        this.searchNameGDB = searchNameGDB;
        this.widthHeightCoverRatio = widthHeightCoverRatio;
        this.supportingEmulators = supportingEmulators;
    }

    public String getFancyName() {
        return fancyName;
    }

    public void setFancyName(String fancyName) {
        this.fancyName = fancyName;
    }

    public int getIdSort() {
        return idSort;
    }

    public int getDrawableConsole() {
        return drawableConsole;
    }

    public int getDrawablePlaceholder() {
        return drawablePlaceholder;
    }

    public int getDrawableTitle() {
        return drawableTitle;
    }

    public int getIdGameFaq() {
        return idGameFaq;
    }

    public int getIdMobyGames() {
        return idMobyGames;
    }

    public int getIdGamesDB() {
        return idGamesDB;
    }

    public String getSearchNameGDB() {
        return searchNameGDB;
    }

    public String[] getSupportingEmulators() {
        return supportingEmulators;
    }

    public void setIdSort(int idSort) {
        this.idSort = idSort;
    }

    public void setDrawableConsole(int drawableConsole) {
        this.drawableConsole = drawableConsole;
    }

    public void setDrawablePlaceholder(int drawablePlaceholder) {
        this.drawablePlaceholder = drawablePlaceholder;
    }

    public void setDrawableTitle(int drawableTitle) {
        this.drawableTitle = drawableTitle;
    }

    public void setIdGameFaq(int idGameFaq) {
        this.idGameFaq = idGameFaq;
    }

    public void setIdMobyGames(int idMobyGames) {
        this.idMobyGames = idMobyGames;
    }

    public void setIdGamesDB(int idGamesDB) {
        this.idGamesDB = idGamesDB;
    }

    public float getWidthHeightCoverRatio() {
        return widthHeightCoverRatio;
    }

    public void setWidthHeightCoverRatio(float widthHeightCoverRatio) {
        this.widthHeightCoverRatio = widthHeightCoverRatio;
    }

    /**
     * The argument bounds the longer side, and the other side is derived from the ratio. The int
     * cast truncates that side toward zero.
     */
    public Point getCoverSize(int limitingDimension) {
        Point size = new Point();

        // Landscape case, where the width takes the full bound: ratio 1.39 with a bound of 350
        // gives y = (int) 251.8 = 251 and x = 350.
        if (this.widthHeightCoverRatio > 1) {
            size.y = (int) ((float) limitingDimension / this.widthHeightCoverRatio);
            size.x = limitingDimension;
        } else if (this.widthHeightCoverRatio == 1) {
            // Square covers use 85 percent of the bound on both sides: 350 * 0.85 = 297.5,
            // truncated to 297 by 297.
            size.x = (int) (limitingDimension * 0.85f);
            size.y = size.x;
        } else if (this.widthHeightCoverRatio > 0) {
            size.x = (int) (limitingDimension * this.widthHeightCoverRatio);
            size.y = limitingDimension;
        }
        return size;
    }

    public void setSupportingEmulators(String[] supportingEmulators) {
        this.supportingEmulators = supportingEmulators;
    }
}
