/*
 * Loads saved chooser history into a ChooserHistoryModel in three phases. First the file is parsed
 * on the calling thread without the lock. Then the records are merged in a short step under
 * model.lock. Last, trimming and re-sorting are posted to the model's handler. Parsing outside the
 * lock keeps file I/O from blocking other users of historicalRecords. Saved records are put in
 * front, so the list stays oldest first, the order HistoryWriteRunnable writes.
 */
package fr.NortaLia.Quran.Audio;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a ChooserHistoryModel's history file (the format HistoryWriteRunnable writes) on the
 * model's executor. The saved records go before the ones made since, skipping those already
 * there; then, on the model's handler, the history is trimmed and the activities re-ranked. A
 * missing file leaves the model as it is; so does a damaged one (logged).
 */
final class HistoryReadRunnable implements Runnable {
    private final ChooserHistoryModel model;

    HistoryReadRunnable(final ChooserHistoryModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        FileInputStream in;
        // No file yet means no saved history; it returns without logging.
        try {
            in = model.context.openFileInput(model.historyFileName);
        } catch (FileNotFoundException e) {
            return;
        }

        // Records are collected here, and the model is not touched until the whole file has
        // parsed.
        List saved = new ArrayList();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Every historical-record start tag is read wherever it appears; other tags are
            // skipped.
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && HistoryWriteRunnable.TAG_RECORD.equals(parser.getName())) {
                    ComponentTimeWeightKey record = readRecord(parser);
                    // A malformed record is dropped on its own without failing the rest of the
                    // file.
                    if (record != null) {
                        saved.add(record);
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error mid-file discards every record read so far, so a damaged file adds
            // nothing.
            Log.e(ChooserHistoryModel.TAG, "Error reading history file " + model.historyFileName, e);
            return;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // Nothing left to do with the file.
            }
        }

        synchronized (model.lock) {
            List records = model.historicalRecords;
            List older = new ArrayList();
            for (int i = 0; i < saved.size(); i++) {
                // List.contains relies on ComponentTimeWeightKey equality, so a record already in
                // memory is not added twice.
                if (!records.contains(saved.get(i))) {
                    older.add(saved.get(i));
                }
            }
            // Returning here also skips the trim and re-sort when the file brought nothing new.
            if (older.isEmpty()) {
                return;
            }
            // Index 0 puts the saved, older records ahead of those recorded since.
            records.addAll(0, older);
            model.historyChanged = true;
        }

        // The trim runs under the lock on the handler's thread; sortAndNotify runs after it,
        // outside the lock.
        model.handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (model.lock) {
                    model.trimHistory();
                }
                model.sortAndNotify();
            }
        });
    }

    /**
     * The record at the parser's historical-record tag, or null when an attribute is missing or
     * not a number, or the activity is not a component name.
     */
    private static ComponentTimeWeightKey readRecord(final XmlPullParser parser) {
        String activity = parser.getAttributeValue(null, HistoryWriteRunnable.ATTRIBUTE_ACTIVITY);
        String time = parser.getAttributeValue(null, HistoryWriteRunnable.ATTRIBUTE_TIME);
        String weight = parser.getAttributeValue(null, HistoryWriteRunnable.ATTRIBUTE_WEIGHT);

        if (activity == null || time == null || weight == null) {
            return null;
        }
        ComponentTimeWeightKey record;
        try {
            record = new ComponentTimeWeightKey(activity, Long.parseLong(time), Float.parseFloat(weight));
        } catch (NumberFormatException e) {
            return null;
        }
        // A record whose activity string did not give a component has a null activity and is
        // dropped.
        return record.activity != null ? record : null;
    }
}
