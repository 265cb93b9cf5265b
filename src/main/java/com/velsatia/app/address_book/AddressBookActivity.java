/*
 * Shows the phonebook as a sectioned, searchable list and returns the chosen contact's name and
 * number to the caller as an activity result. onCreate wires the views and the adapter, then
 * starts a LoadContactsTask. That task builds and sorts an AddressBookImage off the main thread,
 * and its onPostExecute hands the image to the adapter through sharedImage and
 * applyLoadedContacts. Each change to the adapter data rebuilds the sticky section headers through
 * the registered data observer. While the activity is resumed, a local contact-sync broadcast
 * starts another load, and a generation counter lets only the newest load's result be applied.
 */
package com.velsatia.app.address_book;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersBuilder;
import com.eowise.recyclerview.stickyheaders.StickyHeadersItemDecoration;
import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.activities.BaseActivity;
import com.velsatia.app.address_book.AddressBookRecyclerAdapter.GroupedContactHashObject;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.TextViewTypeFaced;
import com.velsatia.app.widgets.ViewHolderClickListener;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.Comparator;

public class AddressBookActivity extends BaseActivity implements ViewHolderClickListener {
    private RecyclerView recyclerView;
    private ImageView backButton;
    private ImageView searchIcon;
    private EditText searchEditText;
    private TextViewTypeFaced cancelSearchView;
    private AddressBookRecyclerAdapter adapter;

    /**
     * Current header decoration, kept so updateStickyHeaders can remove it before adding its
     * replacement; without the removal, each rebuild would add one more decoration to the
     * RecyclerView.
     */
    private StickyHeadersItemDecoration stickyHeaders;
    /**
     * Kept in a field so onDestroy unregisters the same observer instance that onCreate
     * registered.
     */
    private RecyclerView.AdapterDataObserver adapterObserver;
    /**
     * Static so applyLoadedContacts reads the image built on the background thread. Each
     * LoadContactsTask builds and sorts its own image, and only the newest task stores it here on
     * the main thread. It outlives any single instance of this activity.
     */
    private static AddressBookRecyclerAdapter.AddressBookImage sharedImage;
    /**
     * Counts LoadContactsTask instances created. Each task copies the value when it is
     * constructed, and its onPostExecute applies its result only if no newer task has been created
     * since. Tasks are constructed in onCreate and in the local broadcast receiver, both on the
     * main thread.
     */
    private int loadGeneration;

    /*
    * Broadcast receiver to listen to contact sync event
    *
    * */
    BroadcastReceiver contactsSyncReceiver;
    /**
     * Created lazily by getLocalBroadcastManager from the application instance, so the same
     * manager serves both registration in onResume and unregistration in onPause.
     */
    LocalBroadcastManager localBroadcastManager=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_book_act_lay);

        recyclerView = (RecyclerView) findViewById(R.id.address_book_al_rv);

        backButton=(ImageView)findViewById(R.id.imageViewBack);
        backButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cancelled result with no data tells the caller that no contact was chosen.
                AddressBookActivity.this.setResult(RESULT_CANCELED);
                finish();
            }
        });

        adapter = new AddressBookRecyclerAdapter(this,this);
        searchEditText=(EditText)findViewById(R.id.editTextSearch);
        searchIcon=(ImageView)findViewById(R.id.imageViewSearch);
        cancelSearchView=(TextViewTypeFaced)findViewById(R.id.lsb_tv_cancel);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter runs on every change with the raw text. The icon swap below only
                // checks whether the trimmed text is empty, so a query of spaces still filters but
                // keeps the search icon showing.
                adapter.getFilter() .filter(s);
                if(s==null||s.toString().trim().length()==0)
                {
                    searchIcon.setVisibility(View.VISIBLE);
                    cancelSearchView.setVisibility(View.GONE);
                }
                else
                {
                    searchIcon.setVisibility(View.GONE);
                    cancelSearchView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Left-aligned while the field has focus, centred otherwise.
                if(hasFocus)
                {
                    searchEditText.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                }
                else
                {
                    searchEditText.setGravity(Gravity.CENTER);
                }
            }
        });
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is requested first because showSoftInput targets the focused view.
                searchEditText.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        cancelSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which resets the filter and brings the
                // search icon back.
                searchEditText.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(AddressBookActivity.this.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                searchEditText.clearFocus();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Stable ids let the RecyclerView track items across data changes; this only holds if the
        // adapter returns a distinct id for each item.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        // Builds the first header decoration before any data has loaded; the observer registered
        // below replaces it after each data change.
        updateStickyHeaders();

        // rebuild the sticky headers whenever the adapter data changes
        adapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateStickyHeaders();
            }
        };
        adapter.registerAdapterDataObserver(adapterObserver);

        // The shared thread pool lets this load run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        new LoadContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onStart() {
        super.onStart();
        trackScreen("AddressBook Page");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registration in onResume: sync broadcasts are only acted on while the
        // activity is in the foreground, so a sync that ends while it is paused starts no load.
        getLocalBroadcastManager().unregisterReceiver(contactsSyncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerContactsSyncReceiver();
    }

    private LocalBroadcastManager getLocalBroadcastManager(){
        if(localBroadcastManager==null)
            localBroadcastManager=LocalBroadcastManager.getInstance(BaseApplication.getInstance());
        return localBroadcastManager;
    }

    private void registerContactsSyncReceiver() {
        // The receiver is created on the first resume and reused afterwards, so onPause
        // unregisters the same instance that was registered.
        if(contactsSyncReceiver==null){
            contactsSyncReceiver= new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each sync starts a full reload. Several tasks can overlap: each sorts its
                    // own image, and only the most recently started task applies its result.
                    new LoadContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            };
        }
        getLocalBroadcastManager().registerReceiver(contactsSyncReceiver,new IntentFilter("com.velsatia.app.address_book.ACTION.CONTACTS_SYNCED"));
    }

    @Override
    protected void onDestroy() {
        // Stops the adapter from calling updateStickyHeaders on this activity after it is
        // destroyed.
        adapter.unregisterAdapterDataObserver(adapterObserver);
        super.onDestroy();
    }

    private void updateStickyHeaders() {
        if (stickyHeaders != null) {
            recyclerView.removeItemDecoration(stickyHeaders);
        }
        // The header adapter reads from the list returned by adapter.getAll() when it is built,
        // which is why a new decoration is built on each data change instead of the old one being
        // kept.
        stickyHeaders = new StickyHeadersBuilder()
                .setAdapter(adapter)
                .setRecyclerView(recyclerView)
                .setStickyHeadersAdapter(new AddressBookHeaderAdapter(adapter.getAll()))
                .build();
        recyclerView.addItemDecoration(stickyHeaders);
    }

    private class LoadContactsTask extends AsyncTask<Void, Void, Void>{
        /**
         * Runs as a field initializer, so the counter is bumped when the task is constructed on
         * the main thread, not when it later executes.
         */
        private final int generation = ++loadGeneration;
        private AddressBookRecyclerAdapter.AddressBookImage image;

        @Override
        protected Void doInBackground(Void... params) {
            // Reads all contacts, the distinct starred lookups and the recent chat contacts,
            // builds a new image from them, then sorts that image on this background thread.
            image = AddressBookRecyclerAdapter.AddressBookImage.create(AddressBookDB.getAllUsers(), AddressBookDB.getDistinctStarredUsers(), SWXmppDB.getRecentChatContacts(), true);
            image.sort(new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    // A NullPointerException during comparison, for example a missing model or
                    // grouped contact, makes the two items compare as equal instead of failing the
                    // whole load.
                    try {
                        return compareItems((AddressBookRecyclerAdapter.AddressBookListItem) lhs, (AddressBookRecyclerAdapter.AddressBookListItem) rhs);
                    } catch (NullPointerException e) {
                    }
                    return 0;
                }

                public int compareItems(AddressBookRecyclerAdapter.AddressBookListItem left, AddressBookRecyclerAdapter.AddressBookListItem right) {
                    // Sections ascend by number: an item in section 1 sorts before one in section
                    // 3 because 1 - 3 = -2.
                    if (left.getSection() != right.getSection()) {
                        return left.getSection() - right.getSection();
                    }

                    // in the first section, put the most recent one on the top
                    if (left.getSection() == 0) {
                        // Newest first: when right has the larger timestamp the result is 1,
                        // placing right above left.
                        if (right.getTimestamp() > left.getTimestamp()) return 1;
                        if (right.getTimestamp() < left.getTimestamp()) return -1;

                        return 0;
                    }

                    // Put all contacts having an app number before those that don't
                    boolean lsc = image.getGroupedContact(left.getModel().getLookup()).getVelsaTiaNumbers() > 0 ? true : false;
                    boolean rsc = image.getGroupedContact(right.getModel().getLookup()).getVelsaTiaNumbers() > 0 ? true : false;
                    if (lsc && !rsc) return -1;
                    if (rsc && !lsc) return 1;

                    // sort normally
                    String leftString = left.toString();
                    String rightString = right.toString();
                    // Names that start with a letter sort before names that start with a digit or
                    // symbol, so "Bob" comes before "#work". Ties fall to a case-insensitive
                    // compare, so "alice" comes before "Bob". The text comes from toString, which
                    // gives the name, then the mobile.
                    if (Character.isLetter(leftString.charAt(0)) && !Character.isLetter(rightString.charAt(0)))
                        return -1;
                    else if (!Character.isLetter(leftString.charAt(0)) && Character.isLetter(rightString.charAt(0)))
                        return 1;
                    return leftString.compareToIgnoreCase(rightString);
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid){
            // A newer task was created after this one, so this result is dropped; a slower, older
            // load can then never overwrite newer data.
            if (generation != loadGeneration) {
                return;
            }
            // Stored in the static field first, because applyLoadedContacts reads the image from
            // there.
            sharedImage = image;
            adapter.clear();
            applyLoadedContacts();
            GATracker.sendAppEvent("PHONEBOOK_LOADED", "", 1, getGaCustomVariablePrefilled());
        }
    }

    private void showMultipleNumbersDialog(GroupedContactHashObject groupedContact){
        final Dialog dialog = new Dialog(AddressBookActivity.this, R.style.DialogSlideAnim);
        // The name is taken from the first row, so the group must have at least one row.
        final String contactName = groupedContact.getContactRows().get(0).getContactName();
        LayoutInflater inflater = getLayoutInflater();
        View helpView = inflater.inflate(R.layout.multiple_contact_dialog, null);
        helpView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ListView listView = (ListView)helpView.findViewById(R.id.listView);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddressBookActivity.this,R.layout.address_book_multiple_number_alert_list_cell);
        for(AddressBookModel model : groupedContact.getContactRows()){
            // If the group has no app numbers, every number is listed; otherwise only rows that
            // belong to app users are. For example, three rows with two app users list two
            // numbers, while three rows with no app users list all three.
            if (groupedContact.getVelsaTiaNumbers() == 0 || model.isVelsaTiaUser()) {
                adapter.add(model.getMobile());
            }
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before returning, because returnSelectedContact finishes
                // the activity.
                dialog.dismiss();
                String number= adapter.getItem(position);
                returnSelectedContact(contactName, number);
            }
        });
        TextViewTypeFaced titleView=(TextViewTypeFaced)helpView.findViewById(R.id.header);
        titleView.setText("Select a number for " + groupedContact.getContactRows().get(0).getContactName());
        dialog.setContentView(helpView);
        dialog.show();

        // The current window attributes are copied and only size and margins are overridden, so
        // the dialog spans the full width and sits at the bottom of the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.horizontalMargin=0;
        lp.verticalMargin=0;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
    }

    /*
    * Finish with result with selected contact name and number fetched from phonebook
    * To be called when a contact is clicked
    *
    * */
    private void returnSelectedContact(String name, String number){
        try {
            Intent data = new Intent();
            data.putExtra("contact_name", name);
            data.putExtra("contact_number", number);
            // The result is set before finish so the caller receives it. finish does not end this
            // method, so the analytics below are still sent while the activity closes.
            setResult(RESULT_OK, data);
            finish();

            /**
             * Track analytics event for return selected contact
             * */
            GACustomVariables gaCustomVariablesPrefilled = getGaCustomVariablePrefilled();
            gaCustomVariablesPrefilled.addPinfo(name);
            gaCustomVariablesPrefilled.addPinfo(number);
            Editable query=searchEditText.getText();
            // The search query is reported only when it has non-blank text.
            if(query!=null&&query.toString().trim().length()!=0){
                gaCustomVariablesPrefilled.addPinfo("Searched For:" + query);
            }
            GATracker.sendAppEvent("SELECTED_CONTACT_FROM_PHONEBOOK", "", 1, gaCustomVariablesPrefilled);
        } catch (Exception e) {
            // Any exception here, including one from analytics, is printed and logged, then
            // swallowed; setResult and finish may already have run by then.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public GACustomVariables getGaCustomVariablePrefilled() {
        // A new object is built on each call, so the pinfo values added for one event never carry
        // over into another.
        GACustomVariables customVariables =new GACustomVariables();
        Utils.fillAnalyticsVariables(customVariables, null);
        return customVariables;
    }

    @Override
    public void onItemClick(int position) {
        AddressBookRecyclerAdapter.AddressBookListItem item=adapter.getItem(position);
        // A null item at the tapped position is ignored.
        if(item==null){
            return;
        }
        // Section 1 items and recent talkers in section 0 carry a SweetTalkersModel, and its name
        // and mobile are returned directly. Other section 0 items return their own
        // AddressBookModel.
        if (item.getSection() == 1
                || (item.getSection() == 0 && item.isRecentTalker())) {
            SweetTalkersModel stModel = item.getStModel();
            returnSelectedContact(stModel.getContactName(), stModel.getMobile());
        } else {
            AddressBookModel contact = item.getModel();
            if (item.getSection() == 0) {
                returnSelectedContact(contact.getContactName(), contact.getMobile());
            } else {
                // Later sections resolve the whole grouped contact by lookup key. With exactly one
                // app number or a single row, the first app-user row is returned, falling back to
                // the tapped row when no row is an app user; for example, rows A (app), B and C
                // return A. Otherwise, such as with two app numbers or several plain numbers, the
                // user chooses in a dialog.
                GroupedContactHashObject groupedContact = adapter.getGroupedContact(contact.getLookup());
                if (groupedContact.getVelsaTiaNumbers() == 1 || groupedContact.getContactRows().size() == 1) {
                    for (AddressBookModel model : groupedContact.getContactRows()) {
                        if (model.isVelsaTiaUser()) {
                            contact = model;
                            break;
                        }
                    }
                    returnSelectedContact(contact.getContactName(), contact.getMobile());
                } else {
                    showMultipleNumbersDialog(groupedContact);
                }
            }
        }
    }

    /**
     * Pushes the static sharedImage into this activity's adapter. The null check covers a call
     * made before onCreate has created the adapter.
     */
    public void applyLoadedContacts() {
        if (adapter != null) {
            adapter.setAddressBookImage(sharedImage);
        }
    }
}
