/*
 * Shows couriers in a sectioned list with favourites on top, letting the user mark favourites and
 * then call a courier or open its website. loadCompanies puts the subscribed couriers first and
 * the sorted couriers after them in one flat list. From that list it derives each section's title
 * and the index where the section starts. Both lists go to CompanyAdapter, which draws row headers
 * and the pinned header from them, while letterPositions serves the letter sidebar. The edit menu
 * item flips the adapter's edit mode, and leaving edit mode rebuilds the whole list when the
 * company setting is dirty.
 */
package air.com.sqstudio.express.module.company;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.ads.ActionHandler;
import air.com.sqstudio.express.common.courier.Courier;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.ui.list.LetterView;
import air.com.sqstudio.express.common.ui.list.PinnedHeaderListView;
import air.com.sqstudio.express.common.util.CommonUtils;
import air.com.sqstudio.express.module.company.CompanyAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CompanyActivity extends AppActivity implements AdapterView.OnItemClickListener {

    private PinnedHeaderListView listView;
    private LetterView letterView;
    /**
     * Maps a section title to the list index of its first row; replaced on every loadCompanies and
     * read only by the letter sidebar listener.
     */
    private HashMap<String, Integer> letterPositions;

    /**
     * Parallel to sectionPositions: entry i is the title of section i and sectionPositions entry i
     * is its start index. The adapter keeps these same list objects, so they must not be changed
     * without rebuilding it.
     */
    private ArrayList<String> sectionTitles;
    private ArrayList<Integer> sectionPositions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Runs after setContentView because loadCompanies looks up the list and letter views by
        // id.
        loadCompanies();
    }

    private void loadCompanies() {

        ArrayList<Courier> favCompanies = App.getInstance().courierRegistry.getSubscribedCouriers();
        ArrayList<Courier> otherCompanies = App.getInstance().courierRegistry.getSortedCouriers();

        // Favourites go first so that the ♥ section's rows begin at index 0 of the flat list the
        // adapter indexes into.
        ArrayList<Courier> companies = new ArrayList<>();
        companies.addAll(favCompanies);
        companies.addAll(otherCompanies);

        sectionTitles = new ArrayList<>();
        HashMap<String, List<Courier>> groupedCompanies = new HashMap<>();
        sectionPositions = new ArrayList<>();
        letterPositions = new HashMap<>();

        // The ♥ section exists only with at least one favourite; with none, the first initial's
        // section starts at 0.
        if(favCompanies.size() > 0) {
            sectionTitles.add("♥");
            groupedCompanies.put("♥", favCompanies);
        }

        // Sections are created in the order their initials first appear. The start indexes below
        // therefore match the flat list only if couriers sharing an initial are adjacent in the
        // sorted list.
        for(int i = 0; i < otherCompanies.size(); i ++) {

            Courier courier = otherCompanies.get(i);
            String initial = String.valueOf(courier.initial);

            if(sectionTitles.contains(initial)) {

                List<Courier> group = groupedCompanies.get(initial);
                group.add(courier);
            } else {

                sectionTitles.add(initial);
                List<Courier> newGroup = new ArrayList<>();
                newGroup.add(courier);
                groupedCompanies.put(initial, newGroup);
            }
        }

        // Running sum of section sizes. Example: 2 favourites, then couriers with initials A, A, B
        // give titles [♥, A, B] and starts [0, 2, 4].
        int pos = 0;
        for(int j = 0; j < sectionTitles.size(); j ++) {

            letterPositions.put(sectionTitles.get(j), pos);
            sectionPositions.add(pos);
            pos += groupedCompanies.get(sectionTitles.get(j)).size();
        }


        listView = (PinnedHeaderListView) findViewById(R.id.listview_content);
        // The header is inflated against listView for its layout params but not attached
        // (attachToRoot false); PinnedHeaderListView draws it itself.
        listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.listview_head, listView, false));

        CompanyAdapter adapter = new CompanyAdapter(companies, sectionTitles, sectionPositions);
        listView.setAdapter(adapter);
        // The adapter is also the scroll listener so it can move the pinned header on each scroll.
        listView.setOnScrollListener(adapter);
        listView.setOnItemClickListener(this);

        letterView = (LetterView) findViewById(R.id.listview_myletter);
        letterView.setOnItemClickListener(new LetterView.OnLetterSelectedListener() {

            @Override
            public void onLetterSelected(String letter) {

                // Letters without a section map to null and are ignored, so the list stays where
                // it is.
                if(letterPositions.get(letter) != null) {

                    int position = letterPositions.get(letter);
                    listView.setSelection(position);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if(id == android.R.id.home) {

            finish();
        } else if(id == R.id.action_edit) {

            CompanyAdapter adapter = (CompanyAdapter) listView.getAdapter();
            // Toggles edit mode; the title, icon and redraw below all read the new state.
            adapter.setEditMode(!adapter.isEditMode());

            item.setTitle(adapter.isEditMode() ? getString(R.string.txt_complete) : getString(R.string.txt_edit));
            item.setIcon(adapter.isEditMode() ? 0 : R.drawable.icon_menu_heart_empty_36);

            // Leaving edit mode: if favourites changed, sections and order shift, so the adapter
            // is rebuilt and the change is saved. Otherwise a plain redraw hides the heart buttons
            // again.
            if(!adapter.isEditMode()) {

                if(WaybillManager.getInstance().getSettingsStore().companySetting.isDirty()) {

                    loadCompanies();
                    WaybillManager.getInstance().saveCompanys();
                } else {

                    adapter.notifyDataSetChanged();
                }
            } else {

                // Entering edit mode: the ♥ is put into the tip text, and the redraw makes every
                // row's heart button visible.
                String tips = String.format(getString(R.string.tips_set_fav_company), "♥");
                App.showToast(tips);

                adapter.notifyDataSetChanged();
            }
        } else {

            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.company, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // getItem returns the Courier at this index of the flat list.
        final Courier courier = (Courier) listView.getAdapter().getItem(position);
        showCompanyDialog(courier);
    }

    private void showCompanyDialog(final Courier courier) {

        String message = String.format(getString(R.string.alert_msg_company_check), courier.shortName, courier.phone);

        // The negative button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(CompanyActivity.this)
                .setTitle(courier.name)
                .setMessage(message)
                .setNegativeButton(getString(R.string.alert_btn_cancel), null)
                .setPositiveButton(getString(R.string.alert_btn_call), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        CommonUtils.dial(courier.phone);
                    }
                })
                .setNeutralButton(getString(R.string.alert_btn_check_website), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ActionHandler.dispatch(ActionHandler.OPEN_URL, CompanyActivity.this, courier.website);
                    }
                }).show();
    }
}
