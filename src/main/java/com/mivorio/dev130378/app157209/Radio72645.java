/*
 * Supplies station 72645's pieces to StationScreen, which does all the work. They are the name
 * that builds its PlaylistManager actions and playlist file name, and the manager class with its
 * shared static playlist. They also include the four track arrays, the row layout and the title.
 * Last comes a fresh callback or runnable for each info request, bound to this screen and the item
 * so that it writes back into the screen's track info fields.
 */
package com.mivorio.dev130378.app157209;

/** Station 72645's screen: its PlaylistManager, arrays, row layout, title and track info classes. */
public class Radio72645 extends StationScreen {

    @Override
    String station() {
        return "Radio72645";
    }

    @Override
    Class<?> playlistManager() {
        return Radio72645_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Radio72645_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Radio72645_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        // StationScreen reads these by index, so the order must stay files, titles, descriptions,
        // types.
        return new int[] {R.array.Radio72645_track_files, R.array.Radio72645_track_titles,
                R.array.Radio72645_track_descriptions, R.array.Radio72645_track_types};
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_radio72645;
    }

    @Override
    int title() {
        return R.string.Radio72645_activity_title;
    }

    @Override
    StreamMetadataTask.LoadCallback streamInfoCallback(AudioItem item) {
        return new Radio72645LoadCallback(this, item);
    }

    @Override
    TrackInfoTask.Callback fileInfoCallback(AudioItem item) {
        return new Radio72645TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new Radio72645ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable errorToastRunnable() {
        return new Radio72645UnableToGetTrackInfoTask(this);
    }
}
