/*
 * Shows the same sectioned courier list as a screen with category buttons that open
 * IndexInputActivity, IndexActivity and FindActivity. loadCompanies puts the favourites first and
 * the sorted couriers after them in one flat list. It derives section titles and start indexes for
 * CompanyAdapter, plus a title-to-index map for the letter sidebar. The edit menu item toggles
 * favourite editing, and leaving edit mode rebuilds the list and saves when the company setting is
 * dirty. Back first pops fragments and otherwise needs a second press within two seconds before
 * the app exits.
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
import air.com.sqstudio.express.module.find.FindActivity;
import air.com.sqstudio.express.module.index.IndexActivity;
import air.com.sqstudio.express.module.input.IndexInputActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class IndexCompanyActivity extends AppActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private PinnedHeaderListView listView;
    private LetterView letterView;
    /**
     * Section title to first row index, rebuilt with each loadCompanies and used only to jump from
     * the letter sidebar.
     */
    private HashMap<String, Integer> letterPositions;

    /**
     * Titles and start indexes of the sections, aligned by index and passed to the adapter by
     * reference.
     */
    private ArrayList<String> sectionTitles;
    private ArrayList<Integer> sectionPositions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indexcompany);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's title is cleared before it becomes the action bar; without a toolbar there
        // is no action bar.
        if(toolbar != null) {

            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        findViewById(R.id.btn_category_query).setOnClickListener(this);
        findViewById(R.id.btn_category_index).setOnClickListener(this);
        findViewById(R.id.btn_category_find).setOnClickListener(this);

        // The find button appears only when the service flag and the user's openFind setting are
        // both true.
        boolean isFindWork = App.getInstance().services.orderStats.findEnabled &&
                App.getInstance().orderManager.getSettingsStore().otherSetting.getOpenFind();
        findViewById(R.id.btn_category_find).setVisibility(isFindWork ? View.VISIBLE : View.GONE);

        // Runs after setContentView because loadCompanies looks up views by id.
        loadCompanies();
    }

    private void loadCompanies() {

        ArrayList<Courier> favCompanies = App.getInstance().courierRegistry.getSubscribedCouriers();
        ArrayList<Courier> otherCompanies = App.getInstance().courierRegistry.getSortedCouriers();

        // Favourites are placed first so the ♥ section begins at row 0.
        ArrayList<Courier> companies = new ArrayList<>();
        companies.addAll(favCompanies);
        companies.addAll(otherCompanies);

        sectionTitles = new ArrayList<>();
        HashMap<String, List<Courier>> groupedCompanies = new HashMap<>();
        sectionPositions = new ArrayList<>();
        letterPositions = new HashMap<>();

        // With no favourites there is no ♥ section and the first initial starts at 0.
        if(favCompanies.size() > 0) {
            sectionTitles.add("♥");
            groupedCompanies.put("♥", favCompanies);
        }

        // Each new initial opens a section in first-seen order. The start indexes below are
        // correct only when couriers with the same initial are adjacent in the sorted list.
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

        // Each section starts where the previous ones end. Example: 1 favourite, then initials B,
        // C, C give titles [♥, B, C] and starts [0, 1, 2].
        int pos = 0;
        for(int j = 0; j < sectionTitles.size(); j ++) {

            letterPositions.put(sectionTitles.get(j), pos);
            sectionPositions.add(pos);
            pos += groupedCompanies.get(sectionTitles.get(j)).size();
        }


        listView = (PinnedHeaderListView) findViewById(R.id.listview_content);
        // attachToRoot is false, so the header gets listView's layout params without being added
        // as a child.
        listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.listview_head, listView, false));

        CompanyAdapter adapter = new CompanyAdapter(companies, sectionTitles, sectionPositions);
        listView.setAdapter(adapter);
        // The adapter listens to scrolling so the pinned header follows the first visible row.
        listView.setOnScrollListener(adapter);
        listView.setOnItemClickListener(this);

        letterView = (LetterView) findViewById(R.id.listview_myletter);
        letterView.setOnItemClickListener(new LetterView.OnLetterSelectedListener() {

            @Override
            public void onLetterSelected(String letter) {

                // Letters with no matching section are ignored.
                if(letterPositions.get(letter) != null) {

                    int position = letterPositions.get(letter);
                    listView.setSelection(position);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_category_query:
                // Each category button opens its screen with FLAG_ACTIVITY_NO_ANIMATION, so the
                // switch shows no transition.
                startActivity(new Intent(this, IndexInputActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
            case R.id.btn_category_index:
                startActivity(new Intent(this, IndexActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
            case R.id.btn_category_find:
                startActivity(new Intent(this, FindActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if(id == android.R.id.home) {

            finish();
        } else if(id == R.id.action_edit) {

            CompanyAdapter adapter = (CompanyAdapter) listView.getAdapter();
            // Flips edit mode first; the title, icon and branch below read the new value.
            adapter.setEditMode(!adapter.isEditMode());

            item.setTitle(adapter.isEditMode() ? getString(R.string.txt_complete) : getString(R.string.txt_edit));
            item.setIcon(adapter.isEditMode() ? 0 : R.drawable.icon_menu_heart_empty_36);

            // When editing ends with changed favourites, the list is regrouped into a new adapter
            // and the settings are saved. Otherwise a redraw hides the heart buttons.
            if(!adapter.isEditMode()) {

                if(WaybillManager.getInstance().getSettingsStore().companySetting.isDirty()) {

                    loadCompanies();
                    WaybillManager.getInstance().saveCompanys();
                } else {

                    adapter.notifyDataSetChanged();
                }
            } else {

                // Starting to edit shows a tip with ♥ filled in and redraws to show the heart
                // buttons.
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

        // The row index maps straight into the adapter's flat list.
        final Courier courier = (Courier) listView.getAdapter().getItem(position);
        showCompanyDialog(courier);
    }

    private void showCompanyDialog(final Courier courier) {

        String message = String.format(getString(R.string.alert_msg_company_check), courier.shortName, courier.phone);

        // Cancel only closes the dialog, Call dials the courier's phone, and the neutral button
        // opens its website through ActionHandler.
        new AlertDialog.Builder(IndexCompanyActivity.this)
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

                        ActionHandler.dispatch(ActionHandler.OPEN_URL, IndexCompanyActivity.this, courier.website);
                    }
                }).show();
    }

    /**
     * Set by the first back press and cleared 2000 ms later; a second press while it is set exits
     * the app.
     */
    private boolean exitPending = false;

    @Override
    public void onBackPressed() {
        // A fragment back stack entry is popped first; the exit logic runs only when nothing was
        // popped.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            if (!exitPending) {
                exitPending = true;
                App.showToast(getString(R.string.tips_next_click_exit));
                // The Handler is created on the thread running onBackPressed, so the reset runs on
                // that thread's looper.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            } else {
                App.getInstance().exitApp();
            }

        }
    }
}
