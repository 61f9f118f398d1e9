package com.ralronia.aegis.offline;

/** The tracks of a video chosen for download, as indices into its options' available tracks. */
public class DownloadSelections {
    public final DownloadOptions downloadOptions;
    public final int[] selectedTrackIndices;

    public DownloadSelections(DownloadOptions downloadOptions, int[] selectedTrackIndices) {
        this.downloadOptions = downloadOptions;
        this.selectedTrackIndices = selectedTrackIndices;
    }
}
