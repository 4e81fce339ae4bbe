/*
 * Shows the general settings screen and keeps six on/off switches and one auto-move-to-trash
 * spinner in step with the shared OtherSetting object from WaybillManager's settings store.
 * onCreate reads the stored values into the widgets while fromUser is false, so that first fill
 * writes nothing back. A tap on a row sets fromUser, flips its switch, and onCheckedChanged copies
 * the new state into the settings. onPause saves the settings only when they are dirty, and posts
 * an AccountEvent for each open-find flag that differs from its value at creation.
 */
package air.com.sqstudio.express.module.setting;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.setting.OtherSetting;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.util.LocalInfoStore;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

public class SettingActivity extends AppActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Switch askCallSwitch, askDelSwitch, askRevertSwitch, updateSwitch, openFindSwitch, openFindGirlSwitch;

    private Spinner trashSpinner;
    /**
     * Interval values in milliseconds, indexed by the same position as the spinner labels.
     */
    private List<Integer> trashIntervals;

    private OtherSetting settings;
    /**
     * Set by onClick and cleared by onCheckedChanged, so a switch change is written to the
     * settings only when it follows a row click.
     */
    private boolean fromUser;
    /**
     * Values captured in onCreate; onPause compares against them to decide which change events to
     * post.
     */
    private boolean initialOpenFind, initialOpenFindGirl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The two open-find rows appear only when the order stats enable them; when hidden, their
        // switches are still loaded from the settings.
        boolean openFindGirlOn = App.getInstance().services.orderStats.findGirlEnabled;
        findViewById(R.id.ly_open_find_girl).setVisibility(openFindGirlOn ? View.VISIBLE : View.GONE);
        boolean openFindOn = App.getInstance().services.orderStats.findEnabled;
        findViewById(R.id.ly_open_find).setVisibility(openFindOn ? View.VISIBLE : View.GONE);

        findViewById(R.id.ly_ask_call).setOnClickListener(this);
        findViewById(R.id.ly_ask_del).setOnClickListener(this);
        findViewById(R.id.ly_ask_revert).setOnClickListener(this);
        findViewById(R.id.ly_update).setOnClickListener(this);
        findViewById(R.id.ly_old_sync).setOnClickListener(this);

        findViewById(R.id.ly_open_find).setOnClickListener(this);
        findViewById(R.id.ly_open_find_girl).setOnClickListener(this);

        askCallSwitch = (Switch) findViewById(R.id.switch_call);
        askDelSwitch = (Switch) findViewById(R.id.switch_del);
        askRevertSwitch = (Switch) findViewById(R.id.switch_revert);
        updateSwitch = (Switch) findViewById(R.id.switch_update);
        openFindGirlSwitch = (Switch) findViewById(R.id.switch_open_find_girl);
        openFindSwitch = (Switch) findViewById(R.id.switch_open_find);

        askCallSwitch.setOnCheckedChangeListener(this);
        askDelSwitch.setOnCheckedChangeListener(this);
        askRevertSwitch.setOnCheckedChangeListener(this);
        updateSwitch.setOnCheckedChangeListener(this);
        openFindGirlSwitch.setOnCheckedChangeListener(this);
        openFindSwitch.setOnCheckedChangeListener(this);

        // Shared settings object, mutated in place by the listeners below and persisted in
        // onPause.
        settings = WaybillManager.getInstance().getSettingsStore().otherSetting;

        // fromUser is still false here, so these initial setChecked calls reach onCheckedChanged
        // without writing anything back.
        askCallSwitch.setChecked(settings.getCallOn());
        askDelSwitch.setChecked(settings.getDeleteOn());
        askRevertSwitch.setChecked(settings.getRevertOn());
        updateSwitch.setChecked(settings.getWifiUpdateOn());
        openFindSwitch.setChecked(settings.getOpenFind());
        openFindGirlSwitch.setChecked(settings.getOpenFindGirl());
        initialOpenFind = settings.getOpenFind();
        initialOpenFindGirl = settings.getOpenFindGirl();

        findViewById(R.id.ly_auto_move_trash).setOnClickListener(this);
        // 0 means never; 1000 * 3600 * 24 = 86,400,000 ms is one day and three times that is
        // 259,200,000 ms, which still fits in an int.
        trashIntervals = Arrays.asList(0, 1000 * 3600 * 24, 1000 * 3600 * 24 * 3);
        trashSpinner = (Spinner) findViewById(R.id.spinner_trash);
        // The three labels line up with trashIntervals by position; the toolbar's context gives
        // the adapter its theme.
        trashSpinner.setAdapter(new SettingSpinnerAdapter(toolbar.getContext(), new String[]{"从不", "1天后", "3天后"}));
        trashSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) (view)).setTextColor(ContextCompat.getColor(view.getContext(), R.color.primary_text));
                // Not guarded by fromUser, so any selection the spinner reports, including the one
                // set below, is stored.
                settings.setInterval(trashIntervals.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A stored value outside the list falls back to position 1: for example, 7,200,000 gives
        // indexOf -1, so the one-day entry (86,400,000) is shown and, once selected, written.
        int trashIndex = trashIntervals.indexOf(settings.getInterval());
        if (trashIndex == -1) trashIndex = 1;
        trashSpinner.setSelection(trashIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Must be set before setChecked so the resulting onCheckedChanged call stores the change.
        fromUser = true;
        if (v.getId() == R.id.ly_auto_move_trash) {
            trashSpinner.performClick();
        } else if (v.getId() == R.id.ly_ask_call) {
            askCallSwitch.setChecked(!askCallSwitch.isChecked());
        } else if (v.getId() == R.id.ly_ask_del) {
            askDelSwitch.setChecked(!askDelSwitch.isChecked());
        } else if (v.getId() == R.id.ly_ask_revert) {
            askRevertSwitch.setChecked(!askRevertSwitch.isChecked());
        } else if (v.getId() == R.id.ly_update) {
            updateSwitch.setChecked(!updateSwitch.isChecked());
        } else if (v.getId() == R.id.ly_open_find) {
            openFindSwitch.setChecked(!openFindSwitch.isChecked());
        } else if (v.getId() == R.id.ly_open_find_girl) {
            // The second open-find option can only be toggled while the first is on; otherwise a
            // tip is shown and nothing changes.
            if (openFindSwitch.isChecked())
                openFindGirlSwitch.setChecked(!openFindGirlSwitch.isChecked());
            else
                App.showToast(getString(R.string.menu_tip_open_find));
        } else if (v.getId() == R.id.ly_old_sync) {
            importOldData();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (fromUser) {
            if (buttonView == askCallSwitch) {
                settings.setCallOn(isChecked);
            } else if (buttonView == askDelSwitch) {
                settings.setDeleteOn(isChecked);
            } else if (buttonView == askRevertSwitch) {
                settings.setRevertOn(isChecked);
            } else if (buttonView == updateSwitch) {
                settings.setWifiUpdateOn(isChecked);
            } else if (buttonView == openFindSwitch) {
                settings.setOpenFind(isChecked);
                // Still inside the fromUser branch, so this nested setChecked re-enters
                // onCheckedChanged with fromUser true and stores the same value for the second
                // option; it fires only if that switch's state actually changes.
                openFindGirlSwitch.setChecked(isChecked);
                openFindGirlSwitch.setEnabled(isChecked);
            } else if (buttonView == openFindGirlSwitch) {
                settings.setOpenFindGirl(isChecked);
            }
            // Cleared only after the whole chain so the cascade above is stored too; a later check
            // change that does not follow a row click is then ignored.
            fromUser = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists only when something changed; the events below are sent whether or not a save
        // happened.
        if (settings.isDirty()) {
            WaybillManager.getInstance().saveOtherSettings();
        }

        // Each comparison is against the value from onCreate, so a setting toggled and toggled
        // back posts no event.
        if (initialOpenFind != settings.getOpenFind()) {
            EventBus.getDefault().post(new AccountEvent(AccountEvent.OPEN_FIND_CHANGED));
        }

        if (initialOpenFindGirl != settings.getOpenFindGirl()) {
            EventBus.getDefault().post(new AccountEvent(AccountEvent.OPEN_FIND_GIRL_CHANGED));
        }
    }

    private void importOldData() {
        // 0 marks the waybill manager as loaded and shows the success tip, 1 shows the no-data
        // tip, 2 shows the failure tip, and any other value shows nothing.
        final int result = LocalInfoStore.getInstance().loadSavedData();

        switch (result) {
            case 0:
                WaybillManager.getInstance().loaded = true;
                App.showToast(getString(R.string.tips_old_import_suc));
                break;
            case 1:
                App.showToast(getString(R.string.tips_old_no_data));
                break;
            case 2:
                App.showToast(getString(R.string.tips_old_import_fail));
                break;
        }
    }

    /**
     * Spinner adapter that inflates drop-down rows through ThemedSpinnerAdapter.Helper so they
     * follow the drop-down theme set on it.
     */
    private static class SettingSpinnerAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {
        private final Helper helper;

        public SettingSpinnerAdapter(Context context, String[] elements) {
            super(context, android.R.layout.simple_list_item_1, elements);
            helper = new Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                LayoutInflater inflater = helper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = convertView;
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.secondary_text));
            textView.setText(getItem(position));

            return view;
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            // Theme handling is delegated to the helper, whose inflater getDropDownView uses.
            helper.setDropDownViewTheme(theme);
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return helper.getDropDownViewTheme();
        }
    }
}
