package com.telderen.lagunaziamarwianaterdiamsepioffline;

final class ShoutcastInfoListener implements ShoutcastFetchTask.Callback {

    final Audio604808 owner;
    final AudioItem item;

    ShoutcastInfoListener(Audio604808 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onComplete(ShoutcastInfo info) {
        // Passes the fetched Shoutcast info for this item back to the owning activity.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int httpStatus) {
        // Only the HTTP status codes -3 and -1 record the failing url on the owner; all other
        // errors are ignored.
        if(httpStatus == -3 || httpStatus == -1) {
            // -1 is an unreachable server and -3 an unreadable reply; a failing HTTP status leaves
            // lastFailedUrl unchanged.
            owner.lastFailedUrl = url;
        }
    }

    @Override
    public final void onCancelled() {
        // After a cancel the owner holds no running task or pending item.
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.removeDialog(3);
    }
}
