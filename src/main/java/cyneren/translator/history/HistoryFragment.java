/*
 * Shows the saved translation history as a list, or an empty-state layout when there is none, and
 * lets the user wipe it from the options menu. The fragment owns a HistoryDao that onAttach
 * creates, onCreate opens and onDestroy closes. Each refresh reloads every entry from the database
 * before choosing which view to show. Tapping an entry hands its History to the host activity,
 * which must implement ActivtyCallerListener; the fragment also registers itself with that host
 * under FRAGMENT_ID.
 */
package cyneren.translator.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import cyneren.translator.R;
import cyneren.translator.adapter.HistoryAdapter;
import cyneren.translator.history.dao.HistoryDao;
import cyneren.translator.listeners.ActivtyCallerListener;

import java.util.ArrayList;

public class HistoryFragment extends Fragment{

    public static final int FRAGMENT_ID = 0;
    private static final String TITLE1 = "Clean History";
    private static final String MESSAGE1 = "Are you sure?";
	private static final String BUTTON1 = "Yes";
	private static final String BUTTON2 = "No";
	public ActivtyCallerListener activityCallerListener;
	private ListView listView;
	private LinearLayout linearLayout;
	private Context context;
	private ArrayList<History> historyList;
	private HistoryDao daoHistory;
    private View view;
	
	public HistoryFragment(Context cont) {
		super();
		this.context = cont;
		this.daoHistory = new HistoryDao(context);
        // The cast throws ClassCastException when the context is not an ActivtyCallerListener;
        // onAttach repeats the same cast.
        activityCallerListener = (ActivtyCallerListener) context;
        activityCallerListener.onCallingActivity(this, FRAGMENT_ID);
	}

	/**
	 * Android recreates the fragment through this constructor; onAttach then gives it the hosting
	 * activity, and onCreateView registers it once its views exist.
	 */
	public HistoryFragment() {
	}

	@Override
	public void onAttach(Context cont) {
		super.onAttach(cont);
		this.context = cont;
		// onAttach runs before onCreate, so this DAO, which replaces any made by the constructor,
		// is the one opened in onCreate.
		this.daoHistory = new HistoryDao(context);
		activityCallerListener = (ActivtyCallerListener) context;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	FlurryAgent.logEvent("Viewed History");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Opened here so the queries made from onCreateView, which runs later, have a database.
        daoHistory.open();
    }
	
	@Override
	public void onDestroy() {
		daoHistory.close();
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.history_layout, container,false);
		initLayoutVar(view);
		initArbitraryVar();
		// Registers with the host on every view creation, which also covers instances made by the
		// no-argument constructor.
		activityCallerListener.onCallingActivity(this, FRAGMENT_ID);
		return view;
	}
	
	public void initLayoutVar(View view) {
		listView = (ListView) view.findViewById(R.id.listHistory);
		linearLayout = (LinearLayout) view.findViewById(R.id.historEmpty);
	}
	
	public void initArbitraryVar(){
		setHistoryView(this);	
	}
	
	public boolean isHistoryListEmpty(){
		// Reloads the full list on each call, so historyList matches what showHistoryList will
		// display.
		checkDatabase();
		return historyList.isEmpty();
	}

	public void setHistoryView(HistoryFragment fragHistory) {
		// Re-reads the view fields from the given fragment; with this, as initArbitraryVar passes,
		// they stay the same.
		listView = fragHistory.getListView();
		linearLayout = fragHistory.getLinearLayout();
		if(isHistoryListEmpty()){
			hideHistoryList();
		}else{
			showHistoryList();
		}
	}
	
	public void updateHistoryView(){
		if(isHistoryListEmpty()){
			hideHistoryList();
		}else{
			showHistoryList();
		}
	}
	
	private void checkDatabase(){
		historyList = (ArrayList<History>) daoHistory.retrieveAllHistory();
	}
	
	private void hideHistoryList(){
		// INVISIBLE keeps the list's space in the layout while the empty-state view is shown.
		listView.setVisibility(View.INVISIBLE);
		linearLayout.setVisibility(View.VISIBLE);
	}
	
	private void showHistoryList(){
		listView.setVisibility(View.VISIBLE);
		linearLayout.setVisibility(View.INVISIBLE);
		// A new adapter is built from the freshly loaded list on each refresh, so the click
		// listener can index historyList directly by item position.
		ArrayAdapter<History> ad = new HistoryAdapter(context, R.layout.history_item, historyList);
		listView.setAdapter(ad);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				History history = historyList.get(position);
				activityCallerListener.onCallingActivity(history);
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.history_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_CleanHistory:
				new AlertDialog.Builder(context).setTitle(TITLE1)
								   .setMessage(MESSAGE1)
								   .setIcon(android.R.drawable.ic_dialog_alert)
								   .setPositiveButton(BUTTON1,new DialogInterface.OnClickListener() {
								         @Override
										 public void onClick(DialogInterface dialog,  int which) {
									        // Deletes every history row (translations stay) and
									        // resets the stored counter to 1, then refreshes,
									        // which shows the empty-state layout.
									        daoHistory.cleanlHistory();
									        updateHistoryView(); 
									      }})
								   .setNegativeButton(BUTTON2, null).show();
				break;
		}
		// Returns the superclass result even after handling the clean item.
		return super.onOptionsItemSelected(item);
	}
	
	public ListView getListView() {
		return listView;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public LinearLayout getLinearLayout() {
		return linearLayout;
	}

	public void setLinearLayout(LinearLayout linearLayout) {
		this.linearLayout = linearLayout;
	}
	
}
