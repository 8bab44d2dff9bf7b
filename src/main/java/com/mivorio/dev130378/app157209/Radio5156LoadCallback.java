/*
 * Passes a loaded stream metadata result, with its item, to the Radio5156's showTrackInfo.
 */
package com.mivorio.dev130378.app157209;

final class Radio5156LoadCallback implements StreamMetadataTask.LoadCallback
{

    final Radio5156 radio;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        radio.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the text, in lastBad7Html; any other code does nothing.
        if (i == -3 || i == -1)
        {
            radio.lastBad7Html = s;
            return;
        }
    }

    Radio5156LoadCallback(Radio5156 radio5156, AudioItem audioitem)
    {
        radio = radio5156;
        item = audioitem;
    }
}
