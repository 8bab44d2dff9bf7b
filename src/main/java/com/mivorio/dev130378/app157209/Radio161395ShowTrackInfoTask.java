/*
 * Fills the Radio161395 track fields from the AudioItem only, with artist, album, year and
 * shoutcast as empty strings. It then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio161395ShowTrackInfoTask implements Runnable {
    final Radio161395 radio;
    final AudioItem item;

    Radio161395ShowTrackInfoTask(Radio161395 paramRadio, AudioItem paramAudioItem) {
        this.radio = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.showTrackInfo();
        // Set before showDialog(2), so code run by that call already sees it as true.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
