/*
 * Click listener for Audio25664's track-info dialog; it ignores which button was pressed and
 * touches only the owner's showingTrackInfo field.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25664TrackInfoOkListener
    implements DialogInterface.OnClickListener {
    final Audio25664 owner;

    Audio25664TrackInfoOkListener(Audio25664 audio) {
        owner = audio;
    }

    /**
     * Any button press resets showingTrackInfo, the same as cancelling.
     */
    public final void onClick(DialogInterface dialoginterface, int i) {
        owner.showingTrackInfo = false;
    }
}
