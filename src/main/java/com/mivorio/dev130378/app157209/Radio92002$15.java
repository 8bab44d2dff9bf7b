package com.mivorio.dev130378.app157209;

final class TrackLoadListener implements LoadTask.LoadCallback
{
    final Radio92002 radio;
    final AudioItem item;

    TrackLoadListener(Radio92002 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Radio92002.access$3100(radio, item, loadresult);
    }

    /**
     * Only codes -1 and -3 record their text in lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onStatus(String text, int code)
    {
        switch (code)
        {
        default:
            return;

        case -1: 
        case -3: 
            radio.lastBadHtml = text;
            break;
        }
    }
}
