/*
 * Serializable bean for one uploaded file's links, notes, size and time. Each link getter takes a
 * flag that, when true, rewrites http links to https on the way out; the stored fields themselves
 * are never changed by it.
 */
package de.selnodor.fileupload.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

public class UploadRecord implements Serializable {
    private String filename;
    private String mainUrl;
    private String html;
    private String bbcode;
    private String deleteLink;
    private String comment;
    private String tags;
    private Date timestamp;
    private long filesize;
    private boolean pending = false;

    private String toHttps(String url) {
        return !TextUtils.isEmpty(url) ? url.replace("http://", "https://") : url;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setTimestamp(Date time) {
        this.timestamp = time;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * With isHttps false this returns the stored value, which is the form the history database
     * persists.
     */
    public String getBbcode(boolean isHttps) {
        return isHttps ? toHttps(bbcode) : bbcode;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setBbcode(String bbcode) {
        this.bbcode = bbcode;
    }

    public String getComment() {
        return comment;
    }

    public String getMainUrl(boolean isHttps) {
        return isHttps ? toHttps(mainUrl) : mainUrl;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setMainUrl(String url) {
        this.mainUrl = url;
    }

    public String getTags() {
        return tags;
    }

    public void setDeleteLink(String link) {
        this.deleteLink = link;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getHtml(boolean isHttps) {
        return isHttps ? toHttps(html) : html;
    }

    public String getDeleteLink(boolean isHttps) {
        return isHttps ? toHttps(deleteLink) : deleteLink;
    }

    public long getFilesize() {
        return filesize;
    }
}
