/*
 * Holds a component name, a time and a weight as an immutable value, with equality and hashing
 * over all three so it can key a map or set. Two null components count as equal. Weights are
 * compared by their float bit patterns, so NaN equals NaN while 0.0f and -0.0f differ. hashCode
 * follows the same rules, so equal keys always hash alike.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ComponentTimeWeightKey
{

    public final long time;
    public final float weight;
    public final ComponentName activity;

    public ComponentTimeWeightKey(ComponentName componentname, long l, float f)
    {
        activity = componentname;
        time = l;
        weight = f;
    }

    /**
     * unflattenFromString returns null for a string without a '/' separator, which leaves activity
     * null; equals and hashCode handle that case.
     */
    public ComponentTimeWeightKey(String s, long l, float f)
    {
        this(ComponentName.unflattenFromString(s), l, f);
    }

    @Override
    public final boolean equals(Object obj)
    {
        boolean equal = true;
        if(this != obj)
        {
            if(obj == null)
                equal = false;
            else
            if(getClass() != obj.getClass())
            {
                equal = false;
            } else
            {
                ComponentTimeWeightKey componenttimeweightkey = (ComponentTimeWeightKey)obj;
                if(activity == null)
                {
                    if(componenttimeweightkey.activity != null)
                        return false;
                } else
                if(!activity.equals(componenttimeweightkey.activity))
                    return false;
                if(time != componenttimeweightkey.time)
                    equal = false;
                else
                if(Float.floatToIntBits(weight) != Float.floatToIntBits(componenttimeweightkey.weight))
                    equal = false;
            }
        }
        return equal;
    }

    @Override
    public final int hashCode()
    {
        int i;
        if(activity == null)
            i = 0;
        else
            i = activity.hashCode();
        // Combines the parts with the usual multiplier of 31: first 31 plus the component hash,
        // then the long time folded to an int by xoring its high and low halves, then the weight
        // bits. For example, a null component, time 0 and weight 0f give (31*31+0)*31+0 = 29791.
        return (31 * (i + 31) + (int)(time ^ time >>> 32)) * 31 + Float.floatToIntBits(weight);
    }

    @Override
    public final String toString()
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("[");
        stringbuilder.append("; activity:").append(activity);
        stringbuilder.append("; time:").append(time);
        // new BigDecimal(float) prints the exact binary value, so 0.1f shows as
        // 0.100000001490116119384765625.
        stringbuilder.append("; weight:").append(new BigDecimal(weight));
        stringbuilder.append("]");
        return stringbuilder.toString();
    }
}
