/*
 * Wraps one DownloadSelections and can be made only through Builder, since the constructor is
 * private; build() hands the selections over unchanged and checks nothing, so null passes through.
 */
package com.ralronia.aegis.offline;

/** A download to enqueue with VdoDownloadManager. */
public class DownloadRequest {
    public final DownloadSelections downloadSelections;

    private DownloadRequest(DownloadSelections downloadSelections) {
        this.downloadSelections = downloadSelections;
    }

    public static class Builder {
        private final DownloadSelections downloadSelections;

        public Builder(DownloadSelections downloadSelections) {
            this.downloadSelections = downloadSelections;
        }

        public DownloadRequest build() {
            return new DownloadRequest(downloadSelections);
        }
    }
}
