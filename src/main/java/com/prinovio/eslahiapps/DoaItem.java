/*
 * Plain holder for one item's title texts, month and year, holiday flag, note, numbering and
 * download data. Its fields are public, so the getters, the setters and direct field access all
 * reach the same state.
 */
package com.prinovio.eslahiapps;

public class DoaItem {

    public String title;
    public String subtitle;
    public String description;
    public int month, year;
    /**
     * holiday has a setter but no getter, so it is read through the field.
     */
    public boolean holiday;
    public String note;
    /**
     * downloadId has no accessor at all and is used only through the field.
     */
    public int number, textId, downloadId;
    /**
     * link, path and tempPath each have a getter and a setter with no checks, so null is stored as
     * given.
     */
    public String link, path, tempPath;
    /**
     * downloaded, like holiday, is set through its setter but read only through the field.
     */
    public boolean downloaded;

    public String getNote() {
        return note;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setHoliday(boolean holiday) {
        this.holiday = holiday;
    }

    public String getTitle() {
        return title;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public int getTextId() {
        return textId;
    }

    public void setTextId(int textId) {
        this.textId = textId;
    }

}
