/*
 * Keeps one shared model per history file name. Each model holds the activities that can handle an
 * intent and a list of timestamped, weighted choice records, and notifies DataSetObservable
 * observers when the ranking changes. getInstance returns the model for a name and queues a
 * history read on a single background thread. setIntent fills the activity list from
 * PackageManager. chooseActivity and setDefaultActivity add records, which trigger a background
 * write and a re-rank through the ResultListsCallback.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ChooserHistoryModel extends DataSetObservable{
    static final String TAG = ChooserHistoryModel.class.getSimpleName();
    private static final String HISTORY_FILE_EXTENSION = ".xml";
	    
    /**
     * Guards the instances map, so two callers with the same name get one model.
     */
    private static final Object registryLock = new Object();
    /**
     * Maps a file name to its model; this class never removes entries, so each name keeps one
     * instance.
     */
    private static final Map instances = new HashMap();

	    /**
	     * A single worker thread runs reads and writes one at a time, in the order they were
	     * queued.
	     */
	    private static final Executor executor =
	            Executors.newSingleThreadExecutor();
    final Object lock = new Object();
    private final List activities = new ArrayList();
    /**
     * Oldest record first; trimHistory keeps at most historySize entries.
     */
    final List historicalRecords = new ArrayList();
    private Intent intent;
    final Context context;
    final String historyFileName;
	    
    private Availability chooseListener;
	    
    private ResultListsCallback historyPersister;
    private int historySize;
	    
    /**
     * Set while a read may be scheduled; cleared when getInstance queues one and set again after
     * each write is queued.
     */
    private boolean needsRead;
    private boolean historyRead;
    boolean historyChanged;
	    
    final Handler handler;
	    
    /**
     * A read is queued only when needsRead and historyChanged are both true. A new model starts
     * with both true, so the first call for a name schedules one read.
     */
    public static ChooserHistoryModel getInstance(Context context, String fileName) {
	        synchronized(registryLock)
	        {
		        ChooserHistoryModel activityModel = (ChooserHistoryModel) instances.get(fileName);
		        if(activityModel == null)
		        {
			            activityModel = new ChooserHistoryModel(context, fileName);
			            instances.put(fileName, activityModel);
			        }
		        synchronized(activityModel.lock)
		        {
		            if(activityModel.needsRead && activityModel.historyChanged)
		            {
		                activityModel.needsRead = false;
		                activityModel.historyRead = true;
		                // With an empty name no read is queued, but historyRead is still set, so
		                // later records do not throw.
		                if(!TextUtils.isEmpty(activityModel.historyFileName))
		                {
		                    executor.execute(new HistoryReadRunnable(activityModel));
		                }
		            }
		        }
		        return activityModel;
			   
		    }
			}

    private ChooserHistoryModel(Context context, String fileName)
    {
        // Ranking is delegated to a PackageRanker, and history is capped at 50 records.
        historyPersister = new PackageRanker(this);
        historySize = 50;
        needsRead = true;
        historyRead = false;
        historyChanged = true;
        handler = new Handler();
        // The application context is kept instead of the caller's, so a model held in the static
        // map does not retain an activity.
        this.context = context.getApplicationContext();

        // For example, "history" becomes "history.xml", "a.xml" is kept as is, and an empty or
        // null name is stored unchanged.
        if(!TextUtils.isEmpty(fileName) && !fileName.endsWith(HISTORY_FILE_EXTENSION))
        {
            historyFileName = fileName + HISTORY_FILE_EXTENSION;
        }
        else
        {
            historyFileName = fileName;
        }
    }

    /**
     * Adds a record, trims to capacity, queues a write and re-ranks, all under lock. It throws
     * IllegalStateException if no read was ever scheduled through getInstance.
     */
    private boolean addHistoricalRecord(ComponentTimeWeightKey historicalRecord)
    {
         
        boolean added;
        synchronized(lock)
        {
        	added = historicalRecords.add(historicalRecord);
            if(added)
            {
                historyChanged = true;
                
                trimHistory();
                
                synchronized(lock)
                {
                    if(!historyRead)
                    {
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                    if(historyChanged)
                    {
                        // needsRead is set again so that a later getInstance can reload once the
                        // history is marked changed.
                        historyChanged = false;
                        needsRead = true;
                        if(!TextUtils.isEmpty(historyFileName))
                        {
                            executor.execute(new HistoryWriteRunnable(this));
                        }
                    }
                }
                sortAndNotify();
            }
        }
       	return added;
    }

    /**
     * Observers are notified only when there are activities and a ranking callback. The callback
     * gets a read-only view of the records.
     */
    final void sortAndNotify()
    {
        synchronized(lock)
        {
            if(historyPersister != null && !activities.isEmpty())
            {
                ResultListsCallback _tmp = historyPersister;
                Intent _tmp1 = intent;
                
                _tmp.onListsReady(activities, Collections.unmodifiableList(historicalRecords));
                notifyChanged();
            }
        }
    }

    /**
     * The caller must hold lock. Example: with 53 records and a cap of 50, remove is 3 and index 0
     * is removed three times, dropping the oldest.
     */
    final void trimHistory()
    {
        List recordList = historicalRecords;
        int recordCount = recordList.size();
        int remove = recordCount - historySize;
        
        if(remove <= 0)
        {
            return;
        }
        historyChanged = true;
        
        for(int i = 0; i < remove; i++)
        {
            recordList.remove(0);
        }
    }

    /**
     * Always returns true after flagging the history as changed.
     */
    static boolean markHistoryChanged(ChooserHistoryModel model)
    {
        model.historyChanged = true;
        return true;
    }
    
    public final int getActivityCount()
    {
        int i;
        synchronized(lock)
        {
            i = activities.size();
        }
        return i;
    }

  
    /**
     * Matches by reference, so an equal but distinct ResolveInfo gives -1. This method does not
     * take lock.
     */
    public final int indexOfActivity(ResolveInfo info)
    {
        List list = activities;
        int j = list.size();
        for(int i = 0; i < j; i++)
        {
            if(((WeightedResolveInfo)list.get(i)).resolveInfo == info)
            {
                return i;
            }
        }

        return -1;
    }

   
    public final ResolveInfo getActivity(int index)
    {
        synchronized(lock)
        {
            // An index outside the list throws IndexOutOfBoundsException.
            return ((WeightedResolveInfo)activities.get(index)).resolveInfo;
        }
    }

   
    public final void setIntent(Intent intent1)
    {
        synchronized(lock)
        {
            // Passing the same Intent object again skips the PackageManager query. A null intent
            // empties the list and notifies observers.
            if(intent != intent1)
            {
                intent = intent1;
                activities.clear();
                if(intent != null)
                {
                    PackageManager packageManager = context.getPackageManager();
                    List willServe = packageManager.queryIntentActivities(intent, 0);
                    int serviceCount = willServe.size();
                    
                    for(int i = 0; i < serviceCount; i++)
                    {
                        ResolveInfo resolveInfo = (ResolveInfo)willServe.get(i);
                        activities.add(new WeightedResolveInfo(this, resolveInfo));
                    }

                    sortAndNotify();
                }
                else
                {
                    notifyChanged();
                }
            }
        }
    }

    
    public final void setChooseListener(Availability onChooseActivityListener)
    {
        chooseListener = onChooseActivityListener;
    }

   
    public final Intent chooseActivity(int index)
    {
       WeightedResolveInfo info = (WeightedResolveInfo)activities.get(index);
       ComponentName chosenName = new ComponentName(info.resolveInfo.activityInfo.packageName, info.resolveInfo.activityInfo.name);
       // The copy is made explicit by setting the chosen component, so it opens that activity
       // only.
       Intent choiceIntent = new Intent(intent);
       choiceIntent.setComponent(chosenName);
       
       if(chooseListener != null)
       {
           Intent choiceIntentCopy = new Intent(choiceIntent);
           if(chooseListener.isAvailable())
           {
               return null;
           }
       }
       
       // Each plain choice is recorded with weight 1.0 and the current time.
       ComponentTimeWeightKey historicalRecord = new ComponentTimeWeightKey(chosenName, System.currentTimeMillis(), 1.0F);
       addHistoricalRecord(historicalRecord);
       
       return choiceIntent;
    }

   
    /**
     * The head of the list after ranking, or null when no activity matches.
     */
    public final ResolveInfo getDefaultActivity()
    {
        synchronized(lock)
        {
            if(!activities.isEmpty())
            {
                return ((WeightedResolveInfo)activities.get(0)).resolveInfo;
            }
        }

        return null;
    }

   
    /**
     * Records a choice for the entry at index, weighted by the gap to the head entry plus 5.
     * Example: head weight 3.0 and chosen weight 1.0 give 3.0 − 1.0 + 5 = 7.0.
     */
    public final void setDefaultActivity(int index)
    {
        WeightedResolveInfo oldDefault = (WeightedResolveInfo)activities.get(index);
        WeightedResolveInfo newDefault = (WeightedResolveInfo)activities.get(0);
        float weight;
        
        if(newDefault != null)
        {
            weight = ((newDefault.weight - oldDefault.weight)) + 5F;
        }
        else
        {
            weight = 1.0F;
        }
        
        ComponentName defaultName = new ComponentName(oldDefault.resolveInfo.activityInfo.packageName, oldDefault.resolveInfo.activityInfo.name);
        ComponentTimeWeightKey historicalRecord = new ComponentTimeWeightKey(defaultName, System.currentTimeMillis(), weight);
        addHistoricalRecord(historicalRecord);
    }
}
