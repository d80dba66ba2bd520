/*
 * Shows dialog 2 for an item using only its title and description: it closes dialog 3, clears the
 * pending item and metadata task, blanks artist, album, year and shoutcast, and resets scroll.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio604808 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio604808 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
