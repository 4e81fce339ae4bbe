/*
 * Runs the screen where a tracking number is typed or scanned, its courier is found, and a
 * tracking query is made. Typing seven or more characters starts a background company detection.
 * The reply arrives through queryHandler and fills company and lastCode. The query button either
 * detects again, opens a stored waybill that needs no refresh, or runs an ExpressQuery. Every
 * reply arrives as a Handler message whose "status" of 1 means the request completed. The fields
 * company, code and lastCode are shared by the text watchers, the handlers and onActivityResult,
 * and request codes 0 and 1 separate company selection from scanning.
 */
package air.com.sqstudio.express.module.input;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.ads.AppServices;
import air.com.sqstudio.express.common.courier.Courier;
import air.com.sqstudio.express.common.courier.CourierRegistry;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.setting.SelfInfoSetting;
import air.com.sqstudio.express.common.database.ExpressDatabase;
import air.com.sqstudio.express.common.network.CompanyDetector;
import air.com.sqstudio.express.common.network.ExpressQuery;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.ui.LoadingDialog;
import air.com.sqstudio.express.common.util.StringUtils;
import air.com.sqstudio.express.module.company.IndexCompanyActivity;
import air.com.sqstudio.express.module.detail.DetailActivity;
import air.com.sqstudio.express.module.find.FindActivity;
import air.com.sqstudio.express.module.index.IndexActivity;
import air.com.sqstudio.express.module.select.SelectActivity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

/**
 * Lint's handler-leak warning is suppressed because every Handler here is an anonymous inner class
 * that reads and writes the activity's fields.
 */
@SuppressLint("HandlerLeak")
public class IndexInputActivity extends AppActivity implements OnClickListener {
    private TextView codeText;
    /**
     * Trimmed content of codeText, refreshed by codeWatcher and again by queryTrack before each
     * query.
     */
    private String code;
    /**
     * The number that the current company was resolved for; queryTrack compares it with code to
     * decide whether company still applies.
     */
    private String lastCode;
    private TextView companyText;
    private TextView noteText;
    /**
     * Courier used for queries; null means none is known yet, and most paths then fall back to
     * detection or selection.
     */
    private Courier company;
    /**
     * Reused for every tracking query; a new query starts only once the previous one reports
     * finished.
     */
    private ExpressQuery orderQuery;
    /**
     * Detector used by the query button path, separate from codeQuery so typing-time detection and
     * explicit lookup keep their own handlers.
     */
    private CompanyDetector companyQuery;
    private CompanyDetector codeQuery;
    /**
     * True for two seconds after the first back press, during which a second press exits the app.
     */
    private boolean exitPending = false;
    private TextWatcher companyWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Emptying the company field drops the chosen courier so the next query detects again;
            // this also fires when codeWatcher clears the field itself.
            String company = companyText.getText().toString().trim();
            if (company.length() <= 0) {
                IndexInputActivity.this.company = null;
            }
        }
    };

    private TextWatcher codeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            code = codeText.getText().toString().trim();
            // Seven characters is the minimum before detection, e.g. "1234567" starts
            // detectCompany while "123456" clears both company and its text.
            if (code.length() >= 7) {
                detectCompany(code);
            } else {
                company = null;
                companyText.setText("");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indexinput);

        // Pans the window instead of resizing it when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        codeText = (TextView) findViewById(R.id.txt_code);
        codeText.addTextChangedListener(codeWatcher);
        noteText = (TextView) findViewById(R.id.txt_note);
        companyText = (TextView) findViewById(R.id.txt_company);
        companyText.addTextChangedListener(companyWatcher);

        companyText.setOnClickListener(this);
        findViewById(R.id.layout_company).setOnClickListener(this);
        findViewById(R.id.btn_query).setOnClickListener(this);
        findViewById(R.id.img_scan).setOnClickListener(this);

        findViewById(R.id.btn_category_index).setOnClickListener(this);
        findViewById(R.id.btn_category_send).setOnClickListener(this);
        findViewById(R.id.btn_category_find).setOnClickListener(this);

        // Each field gets a 32dp Material icon at its start; the scan button's icon uses the dark
        // primary colour instead of the default icon colour.
        Drawable icon = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setSizeDp(32)
                .setIcon(MaterialDrawableBuilder.IconValue.BARCODE_SCAN)
                .build();
        codeText.setCompoundDrawables(icon, null, null, null);
        icon = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_primary_dark))
                .setSizeDp(32)
                .setIcon(MaterialDrawableBuilder.IconValue.CAMERA)
                .build();
        ((ImageButton) findViewById(R.id.img_scan)).setImageDrawable(icon);
        icon = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setSizeDp(32)
                .setIcon(MaterialDrawableBuilder.IconValue.TRUCK_DELIVERY)
                .build();
        companyText.setCompoundDrawables(icon, null, null, null);

        icon = MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setSizeDp(32)
                .setIcon(MaterialDrawableBuilder.IconValue.NOTE_OUTLINE)
                .build();
        noteText.setCompoundDrawables(icon, null, null, null);
        // The find tab shows only when both the remote stats flag and the user's own setting allow
        // it.
        boolean isOpenFind = App.getInstance().services.orderStats.findEnabled && App.getInstance().orderManager.getSettingsStore().otherSetting.getOpenFind();
        findViewById(R.id.btn_category_find).setVisibility(isOpenFind ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Category buttons switch screens without animation; the company row and its text both
        // open selection.
        switch (v.getId()) {
            case R.id.btn_category_index:
                startActivity(new Intent(this, IndexActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
            case R.id.btn_category_find:
                startActivity(new Intent(this, FindActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
            case R.id.btn_category_send:
                startActivity(new Intent(this, IndexCompanyActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
            case R.id.img_scan:
                startScan();
                break;
            case R.id.txt_company:
            case R.id.layout_company:
                openCompanySelect();
                break;
            case R.id.btn_query:
                queryTrack();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startScan() {
        AppServices.getInstance().orderStats.logEvent(this, "scan_input");
        Intent intent = new Intent(this, CaptureActivity.class);
        // Request code 1 is matched in onActivityResult to read the scanned number.
        startActivityForResult(intent, 1);
    }

    private void queryTrack() {
        String note = noteText.getText().toString().trim();
        code = codeText.getText().toString().trim();
        if (code.length() >= 7) {
            // Detection runs again when no company is set or the number changed since the company
            // was found, e.g. company found for "1234567" but the field now holds "1234568".
            if (company == null || !code.equals(lastCode)) {
                lookupCompany(code);
            } else {
                // Stored waybills are keyed by company code followed by the number, e.g. company
                // code "ab" and "1234567" give "ab1234567".
                Waybill waybill = WaybillManager.getInstance().findByKey(company.code + code);
                // Copying the stored note into an empty note field keeps showDetail from
                // overwriting the saved note with an empty string.
                if (StringUtils.isEmpty(note) && waybill != null && waybill.hasNote()) {
                    noteText.setText(waybill.getNote());
                }
                // A stored waybill that needs no refresh opens the detail page straight away, with
                // a success bundle built here instead of a network reply.
                if (waybill != null && !waybill.needsRefresh()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("params", waybill.getKey());
                    bundle.putBoolean("isSuc", true);
                    showDetail(waybill, bundle);
                } else {
                    queryOrder(company.code, code);
                }
            }
        } else {
            Toast.makeText(this, R.string.tips_please_input_correct_number, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 联网识别单号所属的快递公司，识别成功后查询，失败时打开公司选择页
     */
    private void lookupCompany(String code) {
        // On success the detected company and the number echoed in the message become current, and
        // the query starts at once; any other status sends the user to manual company selection.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData().getInt("status") == 1) {
                    //检测成功
                    String companyCode = msg.getData().getString("company");
                    lastCode = msg.getData().getString("code");
                    company = CourierRegistry.getInstance().findByCode(companyCode);
                    companyText.setText(company.name);
                    queryOrder(companyCode, lastCode);
                } else {
                    openCompanySelect();
                }
                super.handleMessage(msg);
            }
        };
        // The first call builds the detector with the number; later calls restart it only when the
        // previous run finished, so a request made while one is running is ignored.
        if (companyQuery == null) {
            companyQuery = new CompanyDetector(code, handler);
        } else if (companyQuery.finished) {
            companyQuery.startQuery(handler, code);
        }
    }

    private void queryOrder(String companyCode, String code) {
        // Captured before the query starts so the handler can log "add_order" only for numbers
        // that were not stored when the query began.
        final boolean isNew = WaybillManager.getInstance().findByKey(companyCode + code) == null;

        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // Status 1 means the request completed, and isSuc then separates a found result
                // from a server error message; any other status is reported as no network.
                if (bundle.getInt("status") == 1) {
                    if (bundle.getBoolean("isSuc")) {
                        String orderId = bundle.getString("orderId");
                        // The reply's orderId is used directly as the waybill key to fetch the
                        // stored record for the detail page.
                        Waybill waybill = WaybillManager.getInstance().findByKey(orderId);
                        showDetail(waybill, bundle);
                        //打开详情页
                        SelfInfoSetting setting = WaybillManager.getInstance().getSettingsStore().selfInfo;
                        // Each successful query adds one to the user's stored query count.
                        setting.setQueryCount(setting.getQueryCount() + 1);
                        if (isNew) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("company", companyCode);
                            AppServices.getInstance().orderStats.logEventWithParams(IndexInputActivity.this, "add_order", params);
                        }
                        HashMap<String, String> params = new HashMap<>();
                        params.put("company", waybill.getCompanyInfo().code);
                        // The "useBack" flag, when present and true, labels the event with the
                        // "cn" api; otherwise "100".
                        boolean isChina = bundle.containsKey("useBack") && bundle.getBoolean("useBack");
                        params.put("api", isChina ? "cn" : "100");
                        AppServices.getInstance().orderStats.logEventWithParams(IndexInputActivity.this, "query_suc", params);
                    } else {
                        String error = bundle.getString("msg");
                        showQueryFailure(error);
                    }
                } else {
                    showQueryFailure(getString(R.string.txt_reason_no_net));
                }
                super.handleMessage(msg);
            }

            ;
        };

        // The combined company code and number is kept on the query object as its params.
        String params = companyCode + code;
        LoadingDialog.showLoading(this);
        // Same reuse rule as the detectors: a new query starts on first use or after the previous
        // one finished.
        if (orderQuery == null) {
            orderQuery = new ExpressQuery();
            orderQuery.startQuery(companyCode, code, handler);
        } else if (orderQuery.finished) {
            orderQuery.startQuery(companyCode, code, handler);
        }
        orderQuery.params = params;
    }

    /**
     * Writes only the note column, and only when the typed note differs from the stored one; the
     * manager's changed flag marks that stored data moved.
     */
    private void showDetail(Waybill waybill, Bundle bundle) {
        String note = noteText.getText().toString().trim();
        if (!waybill.hasNote() || !waybill.getNote().equals(note)) {
            //更新备注
            waybill.setNote(note);
            ContentValues values = new ContentValues();
            values.put("note", waybill.getNote());
            ExpressDatabase.getInstance().writeOrderValues(waybill, values, false);
            WaybillManager.getInstance().changed = true;
        }
        Intent intent = new Intent(this, DetailActivity.class);
        // The bundle from the query or cache is handed to DetailActivity unchanged under the
        // "bundle" extra.
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    private void openCompanySelect() {
        Intent intent = new Intent(this, SelectActivity.class);
        // Request code 0 marks the result as a company choice in onActivityResult.
        startActivityForResult(intent, 0);
    }

    private void showQueryFailure(final String error) {
        // Without a company and a non-empty number there is nothing to save, so no dialog is
        // shown.
        if (company == null || code == null || code.length() <= 0) {
            return;
        }
        final String note = this.noteText.getText().toString().trim();
        // Shown in the message as the courier's short name, a space and the number.
        final String key = company.shortName + " " + code;
        HashMap<String, String> params = new HashMap<>();
        params.put("reason", error);
        AppServices.getInstance().orderStats.logEventWithParams(this, "query_fail", params);
        // The format string takes the error first and the number label second.
        String failReason = String.format(getString(R.string.txt_query_fail_content), error, key);
        new AlertDialog.Builder(this).setTitle(getString(R.string.alert_title_defult))
                .setMessage(failReason)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Save creates a local waybill only if none is stored under this key; an
                        // existing one is left untouched and no toast appears.
                        String wayKey = company.code + code;
                        Waybill waybill = WaybillManager.getInstance().findByKey(wayKey);
                        if (waybill == null) {
                            waybill = Waybill.create(code, company.code);
                            waybill.setNote(note);
                            WaybillManager.getInstance().add(waybill);
                            // Marks the manager as loaded after adding, so the new waybill counts
                            // as part of the loaded list.
                            WaybillManager.getInstance().loaded = true;
                            ExpressDatabase.getInstance().writeOrder(waybill, true);
                            HashMap<String, String> params = new HashMap<>();
                            params.put("company", company.code);
                            AppServices.getInstance().orderStats.logEventWithParams(IndexInputActivity.this, "add_order", params);
                            App.showToast(IndexInputActivity.this.getString(R.string.tips_save_suc));
                        }
                    }
                })
                .setNegativeButton(getString(R.string.alert_btn_cancel), null)
                .show();
    }

    /**
     * Typing-time detection waits 200ms before it runs; as with the other detector, a request made
     * while one is running is dropped.
     */
    private void detectCompany(String code) {
        if (codeQuery == null) {
            codeQuery = new CompanyDetector(code, queryHandler);
            codeQuery.delayMillis = 200;
        } else if (codeQuery.finished) {
            codeQuery.startQuery(queryHandler, code);
        }
    }

    /**
     * Only a successful detection changes company and lastCode; a failure leaves the earlier
     * choice in place and opens nothing.
     */
    private Handler queryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData().getInt("status") == 1) {
                String companyCode = msg.getData().getString("company");
                lastCode = msg.getData().getString("code");
                IndexInputActivity.this.company = CourierRegistry.getInstance().findByCode(companyCode);
                companyText.setText(IndexInputActivity.this.company.name);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A manual company choice adopts the current number as lastCode so queryTrack uses the
        // choice instead of detecting again.
        if (requestCode == 0 && resultCode == 1) {
            String companyCode = data.getStringExtra("company");
            company = App.getInstance().courierRegistry.findByCode(companyCode);
            code = codeText.getText().toString().trim();
            lastCode = code;
            companyText.setText(company.name);
        } else if (requestCode == 1 && resultCode == 1) {
            //获取到扫描的运单号
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            // Setting the scanned number fires codeWatcher, which starts detection when it has
            // seven or more characters.
            codeText.setText(result);
            AppServices.getInstance().orderStats.logEvent(this, "scan_input_suc");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onBackPressed() {
        // Fragments on the back stack are popped first; only with none left does the two-press
        // exit apply.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            if (!exitPending) {
                exitPending = true;
                App.showToast(getString(R.string.tips_next_click_exit));
                // Clears the pending flag after 2000ms, so a second press more than two seconds
                // later only shows the toast again.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the courier reference when the screen is destroyed.
        company = null;
    }

}
