/*
 * Supplies the StationScreen hooks for Radio72644 as fixed values: a name string, the playlist
 * manager class, resource ids, and new callback or task objects bound to this screen. Playlist
 * reads and writes are not stored here. They go straight to the static getCurrentPlaylist and
 * setCurrentPlaylist of Radio72644_PlaylistManager.
 */
package com.mivorio.dev130378.app157209;

/** Station 72644's screen: its PlaylistManager, arrays, row layout, title and track info classes. */
public class Radio72644 extends StationScreen {

    @Override
    String station() {
        return "Radio72644";
    }

    @Override
    Class<?> playlistManager() {
        return Radio72644_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Radio72644_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Radio72644_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        // Four ids in a fixed order: files, titles, descriptions, types.
        return new int[] {R.array.Radio72644_track_files, R.array.Radio72644_track_titles,
                R.array.Radio72644_track_descriptions, R.array.Radio72644_track_types};
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_radio72644;
    }

    @Override
    int title() {
        return R.string.Radio72644_activity_title;
    }

    @Override
    StreamMetadataTask.LoadCallback streamInfoCallback(AudioItem item) {
        // Each call builds a new callback bound to this screen and the given item.
        return new Radio72644LoadCallback(this, item);
    }

    @Override
    TrackInfoTask.Callback fileInfoCallback(AudioItem item) {
        return new Radio72644TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        // Returns the task that shows the item's own title and description with the other fields
        // blank.
        return new Radio72644ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable errorToastRunnable() {
        // The toast task takes no item, only this screen.
        return new Radio72644UnableToGetTrackInfoTask(this);
    }
}
