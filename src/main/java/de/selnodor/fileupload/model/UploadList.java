/*
 * Serializable holder for a list of upload records; it keeps the caller's list reference without
 * copying it.
 */
package de.selnodor.fileupload.model;

import java.io.Serializable;
import java.util.List;

public class UploadList implements Serializable {
    private List<UploadRecord> records;

    public UploadList(List<UploadRecord> records) {
        this.records = records;
    }

    public List<UploadRecord> getRecords() {
        return this.records;
    }
}
