/*
 * Supplies the StationScreen hooks for Radio5163 as fixed values: a name string, the playlist
 * manager class, resource ids, and new callback or task objects bound to this screen. The playlist
 * is not held here. The getter and setter pass straight through to static methods on
 * Radio5163_PlaylistManager.
 */
package com.mivorio.dev130378.app157209;

/** Station 5163's screen: its PlaylistManager, arrays, row layout, title and track info classes. */
public class Radio5163 extends StationScreen {

    @Override
    String station() {
        return "Radio5163";
    }

    @Override
    Class<?> playlistManager() {
        return Radio5163_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Radio5163_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Radio5163_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        // Four ids in a fixed order: files, titles, descriptions, types.
        return new int[] {R.array.Radio5163_track_files, R.array.Radio5163_track_titles,
                R.array.Radio5163_track_descriptions, R.array.Radio5163_track_types};
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_radio5163;
    }

    @Override
    int title() {
        return R.string.Radio5163_activity_title;
    }

    @Override
    StreamMetadataTask.LoadCallback streamInfoCallback(AudioItem item) {
        // Each call builds a new callback bound to this screen and the given item.
        return new Radio5163LoadCallback(this, item);
    }

    @Override
    TrackInfoTask.Callback fileInfoCallback(AudioItem item) {
        return new Radio5163TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        // Returns the task that shows the item's own title and description with the other fields
        // blank.
        return new Radio5163ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable errorToastRunnable() {
        // The toast task takes no item, only this screen.
        return new Radio5163UnableToGetTrackInfoTask(this);
    }
}
