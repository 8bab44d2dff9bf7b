/*
 * Passes a loaded stream metadata result, with the item it was built for, to the Radio24247's
 * showTrackInfo. On error, it stores the returned text in lastBadHtml only for codes -1 and -3.
 */
package com.mivorio.dev130378.app157209;

// Referenced classes of package com.mivorio.dev130378.app157209:
//            Radio24247, StreamMetadataTask, LoadResult

final class Radio24247LoadCallback implements StreamMetadataTask.LoadCallback
{

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        radio.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other code is ignored, and lastBadHtml keeps its previous value.
        switch (i)
        {
        case -3: 
        case -1: 
            radio.lastBadHtml = s;
            break;
        }
    }

    final Radio24247 radio;
    final AudioItem item;

    Radio24247LoadCallback(Radio24247 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
