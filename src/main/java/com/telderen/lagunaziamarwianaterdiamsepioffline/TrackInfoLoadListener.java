/*
 * Callback that fills the owner's track-info fields from the item and from any returned metadata,
 * then shows dialog 2 after closing dialog 3 and clearing the pending item and metadata task.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

final class TrackInfoLoadListener implements MetadataTask.Callback {

    final Audio604808 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio604808 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onComplete(AudioInputInfo metadata) {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are blanked, so the dialog shows only the
        // title and description.
        if(metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.metadataTask = null;
        owner.showDialog(2);
    }

    @Override
    public final void onCancelled() {
        // A cancelled fetch still shows the dialog, using blank metadata, rather than dropping it.
        onComplete(null);
    }
}
