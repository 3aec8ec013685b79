package fr.NortaLia.Quran.Audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Utility for replacing a given View with a newly inflated one.  The previous
 * View is removed from its parent ViewGroup, while the new View is added to
 * that same parent ViewGroup in the same index location.
 */
public final class ViewReplacer {
	
	/**
	 * Replaces one given View, identified by the <code>preExistingView</code>
	 * parameter, with a newly inflated View, identified by the <code>resourceId</code>
	 * parameter.
	 * 
	 * @param preExistingView  A View which has a valid parent, to be replaced with
	 * an inflated View.
	 * @param resourceId  The id resource of the xml layout which identifies the new
	 * View to inflate.
	 *  
	 * @return  The newly inflated View, or <code>null</code> if an inflated View could
	 * not be created and added to the parent View.
	 */
	public static View replaceWithInflated(View preExistingView, int resourceId) {
		View inflatedView = null;
		
		// Without a view, an inflater or a parent, nothing is removed and null is returned.
		if (preExistingView != null) {
			LayoutInflater inflater = (LayoutInflater) preExistingView.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (inflater != null) {
				ViewGroup parent = (ViewGroup) preExistingView.getParent();
				
				if (parent != null) {
					// Read the index before removing: once the view is gone indexOfChild gives -1,
					// and adding back at the old index keeps sibling order.
					int index = parent.indexOfChild(preExistingView);
					parent.removeView(preExistingView);
					
					// Passing the parent with attachToRoot false builds layout params for that
					// parent type without adding the view, so addView controls the position.
					inflatedView = inflater.inflate(resourceId, parent, false);
					parent.addView(inflatedView, index);
				}
			}
		}
		
		return inflatedView;
	}
}
