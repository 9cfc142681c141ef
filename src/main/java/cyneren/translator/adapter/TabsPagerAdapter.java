/*
 * Supplies the three tab pages, each built with the Context given to the constructor: history at
 * index 0, the translator at 1 and practice at 2.
 */
package cyneren.translator.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cyneren.translator.BYUTranslatorFragment;
import cyneren.translator.history.HistoryFragment;
import cyneren.translator.practice.PracticeFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

  private HistoryFragment fragHistory;				// if( position == 0 )
  private BYUTranslatorFragment fragBYUTranslator;	// if( position == 1 )
  private PracticeFragment fragPractice;			// if( position == 2 )
  
  private Context context;
  
	public TabsPagerAdapter(FragmentManager fm, Context c) {
		super(fm);
		this.context = c;
	}

	/**
	 * FragmentPagerAdapter calls this only when it holds no fragment for the index. Each call
	 * builds a new instance and keeps it in the matching field, and an index outside 0 to 2
	 * returns null.
	 */
	@Override
	public Fragment getItem(int index) {

		Fragment f = null;
		switch (index) {
		case 0:
			// History fragment
			fragHistory = new HistoryFragment(this.context);
			f = fragHistory;
			break;
		case 1:
			// Translator fragment
			fragBYUTranslator = new BYUTranslatorFragment(this.context);
			f = fragBYUTranslator;
			break;
		case 2:
			// Practice fragment
			fragPractice = new PracticeFragment(this.context);
			f = fragPractice;
			break;
		}

		return f;
	}

	/**
	 * Must match the three cases handled in getItem.
	 */
	@Override
	public int getCount() {
		// get item count - equal to number of tabs
		return 3;
	}

}
