/*
 * Saves ChooserHistoryModel.historicalRecords as XML in the app's private file storage. The list
 * is copied under model.lock and the file is written from the copy without holding the lock, so
 * slow disk writes do not block other users of the list. The tag and attribute names are shared
 * constants, so HistoryReadRunnable parses exactly what is written here.
 */
package fr.NortaLia.Quran.Audio;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a ChooserHistoryModel's records to its history file, oldest first, on the model's
 * executor:
 * <pre>
 * &lt;historical-records&gt;
 *     &lt;historical-record activity="pkg/pkg.Class" time="1400000000000" weight="1.0"/&gt;
 * &lt;/historical-records&gt;
 * </pre>
 * HistoryReadRunnable reads the same format.
 */
final class HistoryWriteRunnable implements Runnable {
    /**
     * These names define the file format; renaming any of them stops files saved earlier from
     * being read.
     */
    static final String TAG_RECORDS = "historical-records";
    static final String TAG_RECORD = "historical-record";
    static final String ATTRIBUTE_ACTIVITY = "activity";
    static final String ATTRIBUTE_TIME = "time";
    static final String ATTRIBUTE_WEIGHT = "weight";

    private final ChooserHistoryModel model;

    HistoryWriteRunnable(final ChooserHistoryModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        List records;
        synchronized (model.lock) {
            // The copy is taken under the lock; changes made to the model after it are not in this
            // write.
            records = new ArrayList(model.historicalRecords);
        }

        FileOutputStream out = null;
        try {
            // MODE_PRIVATE truncates an existing file, so each run rewrites the whole history
            // rather than appending.
            out = model.context.openFileOutput(model.historyFileName, Context.MODE_PRIVATE);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, TAG_RECORDS);
            for (int i = 0; i < records.size(); i++) {
                ComponentTimeWeightKey record = (ComponentTimeWeightKey) records.get(i);
                serializer.startTag(null, TAG_RECORD);
                // flattenToString gives the string that HistoryReadRunnable passes back to the
                // ComponentTimeWeightKey constructor.
                serializer.attribute(null, ATTRIBUTE_ACTIVITY, record.activity.flattenToString());
                serializer.attribute(null, ATTRIBUTE_TIME, String.valueOf(record.time));
                // String.valueOf of a float round-trips through Float.parseFloat in the reader.
                serializer.attribute(null, ATTRIBUTE_WEIGHT, String.valueOf(record.weight));
                serializer.endTag(null, TAG_RECORD);
            }
            serializer.endTag(null, TAG_RECORDS);
            serializer.endDocument();
        } catch (IOException e) {
            // A failed write is only logged; a partly written file then fails to parse on the next
            // read, which leaves the in-memory history as it is.
            Log.e(ChooserHistoryModel.TAG, "Error writing history file " + model.historyFileName, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Nothing left to do with the file.
                }
            }
        }
    }
}
