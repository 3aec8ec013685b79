/*
 * Pairs a ResolveInfo with a mutable float weight so entries can be sorted, with the heaviest
 * first when weights are non-negative.
 */
package fr.NortaLia.Quran.Audio;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {
	final ChooserHistoryModel owner;
	public final ResolveInfo resolveInfo;

	public float weight;

	public WeightedResolveInfo(ChooserHistoryModel owner, ResolveInfo resolveInfo) {
		this.owner = owner;
		this.resolveInfo = resolveInfo;
	}

    /**
     * Subtracts this weight's raw float bits from the other's; for non-negative floats the bits
     * grow with the value. Example: weights 1 and 2 give a positive result for the lighter entry,
     * placing it after.
     */
    public final int compareTo(Object another) {
		return Float.floatToIntBits(((WeightedResolveInfo)another).weight) - Float.floatToIntBits(weight);
	}

    /**
     * Equality looks only at weight, so entries for different ResolveInfo values with the same
     * weight are equal. hashCode uses the same bits to stay consistent.
     */
    public final boolean equals(Object object) {
    	boolean flag = true;
		if (this != object) {
			if (object == null) {
				flag = false;
			} else if (getClass() != object.getClass()) {
				flag = false;
			} else {
		    	WeightedResolveInfo weightedresolveinfo = (WeightedResolveInfo)object;
				if (Float.floatToIntBits(weight) != Float.floatToIntBits(weightedresolveinfo.weight)) {
					flag = false;
				}
			}
		}
		return flag;
	}

	public final int hashCode() {
		return Float.floatToIntBits(weight) + 31;
	}

	public final String toString() {
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append("[");
		stringbuilder.append("resolveInfo").append(':').append(resolveInfo
				.toString());
		// new BigDecimal(weight) prints the float's exact binary value; for example, 0.1f shows as
		// 0.100000001490116119384765625.
		stringbuilder.append("; weight").append(':').append(new BigDecimal(
				weight));
		stringbuilder.append("]");
		return stringbuilder.toString();
	}
}
