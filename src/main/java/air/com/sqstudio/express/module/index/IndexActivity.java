/*
 * Shows the user's saved waybills (a tracking number tied to a courier company) as a list filtered
 * by status, with a toolbar spinner for the status, a navigation drawer, a dismissible top
 * message, and a search action with filter checkboxes. Each spinner choice replaces the content
 * area with a new PlaceholderFragment for that status index. The fragment reads orders from
 * WaybillManager, starts an ExpressQuery on tap and forwards the result through its Handler to
 * DetailActivity. Its swipe and long-press menus copy, delete, restore or purge orders. Search
 * text waits 400 ms in scheduleQuery, then doQuery filters WaybillManager.search results and
 * pushes them into currentFragment. WaybillManager's loaded and changed flags, read in onResume,
 * decide whether the fragment is rebuilt or only refreshed, and switchFragment clears both flags.
 */
package air.com.sqstudio.express.module.index;

import air.com.jauker.widget.BadgeView;
import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.ads.ActionHandler;
import air.com.sqstudio.express.ads.AppServices;
import air.com.sqstudio.express.ads.PromoManager;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.bmob.BmobAccountManager;
import air.com.sqstudio.express.common.bmob.ServerUserBean;
import air.com.sqstudio.express.common.constants.ApiConstants;
import air.com.sqstudio.express.common.courier.Courier;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.setting.SelfInfoSetting;
import air.com.sqstudio.express.common.database.ExpressDatabase;
import air.com.sqstudio.express.common.network.ExpressQuery;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.ui.LoadingDialog;
import air.com.sqstudio.express.common.util.CommonUtils;
import air.com.sqstudio.express.common.util.NetworkHelper;
import air.com.sqstudio.express.common.util.StringUtils;
import air.com.sqstudio.express.module.about.AboutActivity;
import air.com.sqstudio.express.module.about.HelpActivity;
import air.com.sqstudio.express.module.account.AccountIndexActivity;
import air.com.sqstudio.express.module.account.LoginActivity;
import air.com.sqstudio.express.module.company.CompanyActivity;
import air.com.sqstudio.express.module.company.IndexCompanyActivity;
import air.com.sqstudio.express.module.detail.DetailActivity;
import air.com.sqstudio.express.module.find.FindActivity;
import air.com.sqstudio.express.module.input.IndexInputActivity;
import air.com.sqstudio.express.module.setting.SettingActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

/**
 * Hosts the order list fragment and owns the drawer, toolbar spinner, search action and top
 * message; it is also the click listener for the category buttons, the message bar, its close
 * button and the logged-out drawer button.
 */
public class IndexActivity extends AppActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Its selected position is passed to switchFragment as the section index, which the fragment
     * uses to index statusTypes, emptyTips and ApiConstants.ORDER_TYPE_NAMES.
     */
    private Spinner categorySpinner;
    /**
     * Kept hidden by refreshBanner unless bannerVisible is true and a top message exists, and
     * hidden again by the close button.
     */
    private View topView;//顶部消息
    /**
     * These three views sit in the drawer header; onCreate must bind them before refreshUserInfo
     * writes the user name, account level or the fixed app title into them.
     */
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    /**
     * Set by the first back press and cleared 2000 ms later; a second back press while it is true
     * exits the app.
     */
    private boolean exitPending = false;
    /**
     * Its drawer indicator is turned off while logged out, and btn_nav with a badge stands in for
     * it.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Created lazily the first time the logged-out state is drawn, then only shown or hidden on
     * later calls.
     */
    private BadgeView navBadge;
    /**
     * The drawer's account entry; its action view holds a badge that refreshUserInfo shows only
     * while logged out.
     */
    private MenuItem accountItem;
    /**
     * The three filter checkboxes stay null until the first setSearchFilterVisible call binds
     * them, which onCreate makes.
     */
    private CheckBox precisionBox;
    private CheckBox noCheckedBox;
    private CheckBox todayBox;
    /**
     * The fragment most recently committed by switchFragment; doQuery and the onResume refresh act
     * on this instance.
     */
    private PlaceholderFragment currentFragment;

    /**
     * One list page showing the orders of a single status, chosen by the section number in its
     * arguments. It handles row taps (query and detail), long presses and swipe buttons (more
     * menu, delete or restore).
     */
    public static class PlaceholderFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SwipeMenuListView.OnMenuItemClickListener {
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Indexed by the section number, so valid section numbers are 0 to 3; emptyTips follows
         * the same order.
         */
        private static ApiConstants.OrderStatus[] statusTypes =
                new ApiConstants.OrderStatus[]{ApiConstants.OrderStatus.ALL, ApiConstants.OrderStatus.ING, ApiConstants.OrderStatus.COMPLETE, ApiConstants.OrderStatus.RECYLE};
        /**
         * Filled when the class is first initialised, so App.getInstance() must already be able to
         * return strings at that point.
         */
        private static String[] emptyTips = new String[]{
                App.getInstance().getString(R.string.txt_empty_tips_all), App.getInstance().getString(R.string.txt_empty_tips_ing),
                App.getInstance().getString(R.string.txt_empty_tips_checked), App.getInstance().getString(R.string.txt_empty_tips_recyle)
        };
        private SwipeMenuListView listView;
        /**
         * Stays null when the list was empty at creation; switchFragment checks this field to
         * rebuild the fragment instead of calling refreshList.
         */
        private ExpressListAdapter orderAdapter;
        private View headerView;
        private View emptyView;
        /**
         * Read from the arguments in onCreateView; onResume and onPause use it to name the
         * analytics page.
         */
        private int sectionIndex;

        /**
         * Every row gets two swipe buttons in a fixed order, index 0 for more and index 1 for
         * delete or restore; onMenuItemClick switches on that same index.
         */
        SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "more" item
                SwipeMenuItem moreItem = new SwipeMenuItem(getContext().getApplicationContext());
                moreItem.setBackground(new ColorDrawable(getResources().getColor(R.color.color_line_divider)));
                // Both buttons are 90 dp wide, so a fully swiped row reveals 180 dp of actions.
                moreItem.setWidth(CommonUtils.dpToPx(90.0F));
                moreItem.setTitle(App.getInstance().getString(R.string.txt_more));
                moreItem.setTitleSize(18);
                moreItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(moreItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(getContext().getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.color_accent)));
                deleteItem.setWidth(CommonUtils.dpToPx(90.0F));
                int resID = R.drawable.icon_delete;
                // The menu's view type picks the icon: type 1 gets the undo icon for restoring
                // from the recycle bin, and any other type keeps the delete icon.
                if (menu.getViewType() != 0) {
                    if (menu.getViewType() == 1) {//进入回收站
                        resID = R.drawable.icon_undo_variant;
                    }
                }

                deleteItem.setIcon(resID);
                menu.addMenuItem(deleteItem);
            }
        };

        /**
         * The host activity goes into a plain field, not into the arguments bundle; gotoDetail
         * falls back to getActivity() whenever that field is null.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, Activity act) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            fragment.activity = act;
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tab, container, false);

            // The section number must be 0 to 3 here, since it indexes both static arrays
            // directly.
            sectionIndex = getArguments().getInt(ARG_SECTION_NUMBER);


            // Orders are loaded fresh on every view creation, which is how a forced switchFragment
            // picks up changed data.
            ArrayList<Waybill> orders = WaybillManager.getInstance().getOrders(statusTypes[sectionIndex]);
            listView = (SwipeMenuListView) rootView.findViewById(R.id.listview_content);
            emptyView = rootView.findViewById(R.id.layout_index_empty);
            TextView emptyInfo = (TextView) rootView.findViewById(R.id.tv_info);
            emptyInfo.setText(emptyTips[sectionIndex]);
            // The count and tip line is added as a footer, before any setAdapter call, which older
            // ListView versions require. It is not selectable, so taps on it reach no item listener.
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_head, listView, false); // header
            listView.addFooterView(headerView, null, false);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            listView.setMenuCreator(menuCreator);
            listView.setOnMenuItemClickListener(this);
            listView.setSwipeDirection(1);// 左滑
            // When the list is empty no adapter is set and orderAdapter stays null;
            // updateEmptyState(true) then shows the empty view and never reads the adapter.
            boolean empty = orders.isEmpty();
            if (!empty) {
                orderAdapter = new ExpressListAdapter(orders);
                listView.setAdapter(orderAdapter);
            }
            updateEmptyState(empty);
            return rootView;
        }

        /**
         * Receives the outcome of an ExpressQuery started by queryOrder. The data bundle carries
         * the order key under params; status 1 means the query finished, and isSuc and msg then
         * tell success or the failure reason. Any other status is treated as a network failure.
         */
        Handler resultHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                String id = b.getString("params");
                Waybill order = WaybillManager.getInstance().findByKey(id);
                HashMap<String, String> props = new HashMap<>();
                // The analytics property api is kd when the bundle carries useBack set to true,
                // and 100 otherwise, including when the key is absent.
                boolean useBack = b.containsKey("useBack") && b.getBoolean("useBack");
                props.put("api", useBack ? "kd" : "100");
                // A finished query hands its own bundle to the detail screen and adds one to the
                // stored query counter. Only then is success, with the company code, or failure,
                // with the message, sent to analytics.
                if (b.getInt("status") == 1) {
                    gotoDetail(b);
                    //统计查询次数
                    SelfInfoSetting setting = WaybillManager.getInstance().getSettingsStore().selfInfo;
                    setting.setQueryCount(setting.getQueryCount() + 1);
                    if (b.getBoolean("isSuc")) {
                        props.put("company", order.getCompanyInfo().code);
                        AppServices.getInstance().orderStats.trackEvent(activity, "query_suc", props);
                    } else {
                        props.put("reason", b.getString("msg"));
                        AppServices.getInstance().orderStats.trackEvent(activity, "query_fail", props);
                    }
                } else {
                    // With no finished query, a new bundle is built with the same key, isSuc false
                    // and the no-network text, so the detail screen still opens showing the
                    // failure.
                    Bundle failBundle = new Bundle();
                    failBundle.putString("params", id);
                    failBundle.putBoolean("isSuc", false);
                    String tip = App.getInstance().getString(R.string.txt_reason_no_net);
                    failBundle.putString("msg", tip);
                    gotoDetail(failBundle);
                    props.put("reason", tip);
                    AppServices.getInstance().orderStats.trackEvent(activity, "query_fail", props);
                }


                super.handleMessage(msg);
            }
        };
        private Activity activity;

        @Override
        public void onResume() {
            super.onResume();
            // The page name joins Index_ with the status value's string form. onPause builds the
            // same name so that each start is paired with a matching end.
            MobclickAgent.onPageStart("Index_" + statusTypes[sectionIndex]);
        }

        @Override
        public void onPause() {
            super.onPause();
            MobclickAgent.onPageEnd("Index_" + statusTypes[sectionIndex]);
        }

        /**
         * Called by the activity's search. It always installs a new adapter, even for zero
         * results, and passes search as true. The header then shows the result count or the
         * empty-result text, and the empty view stays hidden.
         */
        public void showOrders(ArrayList<Waybill> orders) {
            orderAdapter = new ExpressListAdapter(orders);
            listView.setAdapter(orderAdapter);
            updateVisibility(false, true);
        }

        /**
         * Requires a non-null orderAdapter, which switchFragment checks before calling. It redraws
         * the adapter's current rows and recounts the header; it does not reload orders from
         * WaybillManager.
         */
        public void refreshList() {
            orderAdapter.notifyDataSetChanged();
            updateHeaderText(false, orderAdapter.getCount());
        }

        private void updateEmptyState(boolean empty) {
            updateVisibility(empty, false);
        }

        /**
         * When empty is false the header is rebuilt from orderAdapter.getCount(), so an adapter
         * must exist in that case; when empty is true the adapter is never touched.
         */
        private void updateVisibility(boolean empty, boolean search) {
            if (empty) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                updateHeaderText(search, orderAdapter.getCount());
            }
        }

        /**
         * In search mode the header shows the result count, or the empty-result text at 0.
         * Otherwise it shows the section label and count. The recycle bin appends the 7-day note.
         * With fewer than 3 rows, a random tip replaces the count text: 50% the first tip, 30% the
         * second, and the last 20% the third, but only when App.firstRun is false; otherwise the
         * count text stays.
         */
        private void updateHeaderText(boolean search, int count) {
            TextView txtHead = (TextView) headerView.findViewById(R.id.list_header_text);
            if (search) {
                if (count > 0) {
                    txtHead.setText(String.format(App.getInstance().getString(R.string.txt_query_result), count));
                } else {
                    txtHead.setText(R.string.txt_search_result_empty);
                }
            } else {
                // ORDER_TYPE_NAMES is indexed by the same section number, so its order must match
                // statusTypes.
                String type = ApiConstants.ORDER_TYPE_NAMES[sectionIndex];
                txtHead.setText(String.format(App.getInstance().getString(R.string.txt_index_order_count), type, count));

                // Because of the else-if, the recycle bin never gets a random tip: with 2 deleted
                // orders it shows the label, the count and the 7-day note.
                if (statusTypes[sectionIndex] == ApiConstants.OrderStatus.RECYLE) {
                    String tipMsg = String.format(App.getInstance().getString(R.string.txt_save_7_days), "7");
                    txtHead.append(tipMsg);
                } else if (count < 3) {//记录太少
                    // Worked cases: rand 0.3 gives the long-press tip, and rand 0.65 gives the
                    // drawer tip. Rand 0.9 gives the search tip only when App.firstRun is false;
                    // otherwise the count text set above stays.
                    double rand = Math.random();
                    if (rand < 0.5) {
                        txtHead.setText(" * 快递订单可长按、左滑 *");
                    } else if (rand < 0.8) {
                        txtHead.setText(" ↑ 左上角是侧滑菜单");
                    } else if (!App.firstRun) {
                        txtHead.setText(" ↗ 右上角上角可模糊搜索");
                    }

                }
            }
        }


        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Marks the pressed row as selected and redraws before opening the same menu as the
            // more swipe button. Returning true consumes the long press, so onItemClick does not
            // also fire.
            orderAdapter.selectedPosition = position;
            orderAdapter.notifyDataSetChanged();
            showOrderMenu(orderAdapter.getItemAt(position), position);
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            orderAdapter.selectedPosition = position;
            orderAdapter.notifyDataSetChanged();
            Waybill order = orderAdapter.getItemAt(position);
            queryOrder(order);
        }

        /**
         * An order that needs a refresh shows a loading dialog and starts a network query whose
         * result reaches resultHandler. Otherwise the detail screen opens at once with isSuc true,
         * reusing the stored data.
         */
        private void queryOrder(Waybill order) {
            if (order.needsRefresh()) {
                LoadingDialog.showLoading(getActivity());

                ExpressQuery query = new ExpressQuery();
                query.startQuery(order.getCompanyInfo().code, order.getNumber(), resultHandler);
                query.params = order.getKey();
            } else {
                Bundle b = new Bundle();
                b.putString("params", order.getKey());
                b.putBoolean("isSuc", true);
                gotoDetail(b);
            }

        }

        /**
         * The bundle is passed under the extra name bundle. An empty params value opens nothing,
         * and a key that WaybillManager cannot find throws an Error instead of starting
         * DetailActivity.
         */
        private void gotoDetail(Bundle b) {
            Intent intent;
            if (activity != null) {
                intent = new Intent(activity, DetailActivity.class);
            } else {
                intent = new Intent(getActivity(), DetailActivity.class);
            }
            intent.putExtra("bundle", b);
            String param = b.getString("params");
            if (!StringUtils.isEmpty(param)) {
                if (WaybillManager.getInstance().findByKey(param) != null) {
                    startActivity(intent);
                } else {
                    throw new Error("IndexActivity gotoDetail bundle id is null");
                }
            }
        }

        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            // The order is read through the list's own adapter, and its deleted flag picks the
            // action for button 1: a live order goes to the recycle bin, a deleted one is
            // restored.
            Waybill order = (Waybill) listView.getAdapter().getItem(position);
            switch (index) {
                case 0:// more
                    showOrderMenu(order, position);
                    break;
                case 1:// delete
                    if (!order.isDeleted()) {
                        confirmDelete(order, position);
                    } else {
                        confirmRecycle(order, position);
                    }
                    break;
            }
            // false : close the menu; true : not close the menu
            return true;
        }

        //移动到回收站
        private void confirmDelete(final Waybill order, final int position) {
            // The deleteOn setting decides whether a confirmation dialog is shown first. The
            // dialog title uses the note when there is one, otherwise the short company name and
            // the number, and it quotes 7 days of retention.
            boolean confirm = WaybillManager.getInstance().getSettingsStore().otherSetting.getDeleteOn();
            if (confirm) {
                String title = order.hasNote() ? order.getNote() : order.getCompanyInfo().shortName + " " + order.getNumber();
                String msg = String.format(App.getInstance().getString(R.string.alert_msg_delete_order), title, "7");
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.alert_title_defult)).setMessage(msg).setNegativeButton(getString(R.string.alert_btn_cancel), null).setPositiveButton(R.string.alert_btn_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        markDeleted(order, position);
                    }

                }).show();
            } else {
                markDeleted(order, position);
            }
        }


        /**
         * Soft delete: sets the flag and the current time and writes only those two columns back
         * through ExpressDatabase. It then drops the row from this list and switches to the empty
         * view once the last row is gone.
         */
        private void markDeleted(Waybill order, int position) {
            order.setDeleted(true);
            order.setDelTime(System.currentTimeMillis());
            //写入数据中
            ContentValues conValues = new ContentValues();
            conValues.put("isDel", order.isDeleted());
            conValues.put("delTime", order.getDelTime());
            ExpressDatabase.getInstance().writeOrderValues(order, conValues, false);

            // Removal by position works because rows come before the footer, so a row's position
            // equals its index in the adapter's items list.
            orderAdapter.items.remove(position);
            orderAdapter.notifyDataSetChanged();
            updateEmptyState(orderAdapter.isEmpty());
        }

        //移动到全部
        private void confirmRecycle(final Waybill order, final int position) {
            String title = order.hasNote() ? order.getNote() : order.getCompanyInfo().shortName + " " + order.getNumber();
            boolean confirm = WaybillManager.getInstance().getSettingsStore().otherSetting.getRevertOn();
            if (confirm) {
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.alert_title_defult)).setMessage(String.format(App.getInstance().getString(R.string.alert_msg_recyle), title)).setNegativeButton(getString(R.string.alert_btn_cancel), null).setPositiveButton(R.string.alert_btn_recyle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        restoreOrder(order, position);
                    }

                }).show();
            } else {
                restoreOrder(order, position);
            }
        }


        /**
         * Clears the deleted flag, sets delTime to 0 and signTime to now, and writes these three
         * columns. The row then leaves the list being shown, as the order now belongs to the
         * active lists.
         */
        private void restoreOrder(Waybill order, int position) {
            order.setDeleted(false);
            order.setDelTime(0);
            order.setSignTime(App.getInstance().now());
            //写入数据中
            ContentValues conValues = new ContentValues();
            conValues.put("isDel", order.isDeleted());
            conValues.put("delTime", order.getDelTime());
            conValues.put("signTime", order.getSignTime());
            ExpressDatabase.getInstance().writeOrderValues(order, conValues, false);

            orderAdapter.items.remove(position);
            orderAdapter.notifyDataSetChanged();
            updateEmptyState(orderAdapter.isEmpty());
        }

        /**
         * Live orders get four choices and deleted orders five; choice 4, clearing the recycle
         * bin, exists only in the deleted menu. The text copied by choice 0 is always the company
         * short name plus the number, never the note.
         */
        private void showOrderMenu(final Waybill order, final int position) {
            final String title = order.getCompanyInfo().shortName + " " + order.getNumber();
            final String[] menu;
            if (!order.isDeleted()) {
                menu = new String[]{String.format(App.getInstance().getString(R.string.txt_copy_something), title), App.getInstance().getString(R.string.txt_copy_order_detail), String.format(App.getInstance().getString(R.string.txt_call_company_customer_service), order.getCompanyInfo().shortName), App.getInstance().getString(R.string.txt_delete_order),};
            } else {
                menu = new String[]{String.format(App.getInstance().getString(R.string.txt_copy_something), title), App.getInstance().getString(R.string.txt_copy_order_detail), String.format(App.getInstance().getString(R.string.txt_call_company_customer_service), order.getCompanyInfo().shortName), App.getInstance().getString(R.string.txt_absolutely_delete), App.getInstance().getString(R.string.txt_clear_recyle),};
            }
            new AlertDialog.Builder(getActivity()).setItems(menu, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        CommonUtils.copyToClipboard(title);
                        App.showToast(App.getInstance().getString(R.string.tips_copy_order_num_suc));
                    } else if (which == 1) {
                        CommonUtils.copyToClipboard(order.describe());
                        App.showToast(App.getInstance().getString(R.string.tips_copy_order_detail_suc));
                    } else if (which == 2) {
                        showCompanyCheck(order.getCompanyInfo());//联系快递公司客服
                    } else if (which == 3) {
                        // Choice 3 reads the same deleted flag that built the menu, so it gives a
                        // permanent delete for recycle-bin orders and a move to the recycle bin
                        // otherwise.
                        if (order.isDeleted()) {
                            confirmAbsoluteDelete(order, position);// 彻底删除
                        } else {
                            confirmDelete(order, position);// 移除到回收站
                        }
                    } else if (which == 4) {
                        confirmClearRecycle();//清空回收站
                    }

                }
            }).setTitle(R.string.txt_more).setNegativeButton(getString(R.string.alert_btn_cancel), null).show();

        }

        //彻底删除
        private void confirmAbsoluteDelete(final Waybill order, final int position) {
            // Always asks for confirmation, unlike the soft delete. On confirm the order is
            // removed from WaybillManager and the row at position leaves the list.
            String title = order.hasNote() ? order.getNote() : order.getCompanyInfo().shortName + " " + order.getNumber();
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.alert_title_defult)).setMessage(String.format(App.getInstance().getString(R.string.alert_msg_absolute_delete), title)).setNegativeButton(getString(R.string.alert_btn_cancel), null).setPositiveButton(R.string.txt_absolutely_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    WaybillManager.getInstance().remove(order);
                    orderAdapter.items.remove(position);
                    orderAdapter.notifyDataSetChanged();
                    updateEmptyState(orderAdapter.isEmpty());
                }
            }).show();
        }


        /**
         * On confirm, every deleted order is removed from WaybillManager and every row of this
         * adapter is cleared, so the empty view appears.
         */
        private void confirmClearRecycle() {
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.alert_title_defult)).setMessage(R.string.alert_msg_clear_recyle).setNegativeButton(getString(R.string.alert_btn_cancel), null).setPositiveButton(R.string.alert_btn_clear, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    WaybillManager.getInstance().removeDeleted();
                    orderAdapter.items.clear();
                    orderAdapter.notifyDataSetChanged();
                    updateEmptyState(orderAdapter.isEmpty());
                }
            }).show();
        }

        /**
         * Fills the dialog text with the company short name and phone number, then hands both to
         * CommonUtils.confirmAndDial for confirmation and dialing.
         */
        private void showCompanyCheck(Courier info) {
            String customerMsg = String.format(getString(R.string.alert_msg_company_check), info.shortName, info.phone);
            CommonUtils.confirmAndDial(info.phone, customerMsg, getActivity());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the header views, topView and the spinner must be bound before
        // refreshTabs, refreshBanner and refreshUserInfo use them, and EventBus registration comes
        // last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar title is blanked because either the spinner or tv_app_title supplies the
        // visible title, as refreshTabs chooses.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        // syncState runs after the listener is added so the hamburger indicator matches the
        // drawer's current open or closed state.
        drawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_version);
        if (menuItem != null) {
            String version = App.getInstance().getVersionName();
            String menuTitle = !StringUtils.isEmpty(version) ? "V" + version + " © DemoSoft.example" : "© DemoSoft.example";
            menuItem.setTitle(menuTitle);
        }
        //帐号
        accountItem = navigationView.getMenu().findItem(R.id.nav_account);
        // Each drawer item gets a Material icon tinted with an app color; unlike nav_version,
        // these lookups assume the items exist in the menu.
        accountItem.setIcon(MaterialDrawableBuilder.with(this).setColor(ContextCompat.getColor(this, R.color.color_accent)).setIcon(MaterialDrawableBuilder.IconValue.ACCOUNT_OUTLINE).build());
        //公司
        menuItem = navigationView.getMenu().findItem(R.id.nav_company);
        menuItem.setIcon(MaterialDrawableBuilder.with(this).setColor(ContextCompat.getColor(this, R.color.color_primary_dark)).setIcon(MaterialDrawableBuilder.IconValue.FORMAT_LIST_BULLETED).build());
        //设置
        menuItem = navigationView.getMenu().findItem(R.id.nav_settings);
        menuItem.setIcon(MaterialDrawableBuilder.with(this).setColor(ContextCompat.getColor(this, R.color.color_primary_dark)).setIcon(MaterialDrawableBuilder.IconValue.SETTINGS).build());
        //评价
        menuItem = navigationView.getMenu().findItem(R.id.nav_vualuate);
        menuItem.setIcon(MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_accent_dark))
                .setIcon(MaterialDrawableBuilder.IconValue.THUMB_UP_OUTLINE)
                .build());
        //分享
        menuItem = navigationView.getMenu().findItem(R.id.nav_share);
        menuItem.setIcon(MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_yellow_dark))
                .setIcon(MaterialDrawableBuilder.IconValue.SHARE_VARIANT).build());
        //about
        menuItem = navigationView.getMenu().findItem(R.id.nav_about);
        menuItem.setIcon(MaterialDrawableBuilder.with(this)
                .setColor(ContextCompat.getColor(this, R.color.color_default_icon))
                .setIcon(MaterialDrawableBuilder.IconValue.INFORMATION_OUTLINE).build());


        // Header view 0 is the drawer header that holds the title, subtitle and icon views.
        View headView = navigationView.getHeaderView(0);
        titleView = (TextView) headView.findViewById(R.id.tv_big_title);
        subtitleView = (TextView) headView.findViewById(R.id.tv_sub_title);
        iconView = (ImageView) headView.findViewById(R.id.img_icon_company);
        iconView.setImageResource(R.drawable.icon_company_shunfeng);

        categorySpinner = (Spinner) findViewById(R.id.spinner);
        // Built with the toolbar's context so the closed spinner matches the toolbar theme;
        // ThemedStringAdapter themes the dropdown separately.
        categorySpinner.setAdapter(new ThemedStringAdapter(toolbar.getContext(), ApiConstants.ORDER_TYPE_NAMES));
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Every spinner selection forces a new fragment for that position rather than
                // refreshing the current one.
                switchFragment(position, true);
            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        findViewById(R.id.ly_top_banner).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        topView = findViewById(R.id.ly_top);
        findViewById(R.id.btn_category_query).setOnClickListener(this);
        findViewById(R.id.btn_category_send).setOnClickListener(this);
        findViewById(R.id.btn_category_find).setOnClickListener(this);


        // The find button shows only when both the remote findEnabled flag and the user's openFind
        // setting are true; the CONFIG_UPDATED event recomputes this rule.
        boolean open = App.getInstance().services.orderStats.findEnabled && App.getInstance().orderManager.getSettingsStore().otherSetting.getOpenFind();
        findViewById(R.id.btn_category_find).setVisibility(open ? View.VISIBLE : View.GONE);

        refreshTabs();
        // Binds the three filter checkboxes on this first call and hides the filter row until
        // search opens.
        setSearchFilterVisible(false);
        App.getInstance().trackActivityStart(this);

        refreshBanner();
        refreshUserInfo();
        // Paired with the unregister call in onDestroy; between the two, AccountEvent posts reach
        // onEventMainThread.
        EventBus.getDefault().register(this);
    }

    /**
     * With zero orders it forces section 0 and swaps the spinner for the plain app title. With
     * orders it only swaps the visibility back and leaves the current fragment as it is.
     */
    public void refreshTabs() {
        if (WaybillManager.getInstance().size() == 0) {
            switchFragment(0, true);
            categorySpinner.setVisibility(View.GONE);
            findViewById(R.id.tv_app_title).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_app_title).setVisibility(View.GONE);
            categorySpinner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!getSupportFragmentManager().popBackStackImmediate()) {
                if (!exitPending) {
                    exitPending = true;
                    App.showToast(getString(R.string.tips_next_click_exit));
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

    @Override
    protected void onResume() {
        super.onResume();

        // Logs the network type on each resume for debugging.
        App.logDebug("onResume : net " + NetworkHelper.getInstance().getNetworkType());

        // loaded rebuilds the current section from WaybillManager, and changed only refreshes the
        // existing list when it has an adapter. With neither flag set the list is left untouched.
        if (WaybillManager.getInstance().loaded) {//数据加载完的需要刷新
            switchFragment(categorySpinner.getSelectedItemPosition(), true);
        } else if (WaybillManager.getInstance().changed) {//内部数据加载
            switchFragment(categorySpinner.getSelectedItemPosition(), false);
        }
        refreshTabs();
    }

    /**
     * A new fragment is built when forced, when none exists, or when the current one has no
     * adapter, since refreshList needs one. commitAllowingStateLoss lets the replace run even
     * after the activity state has been saved. Both WaybillManager flags are then cleared, so one
     * change causes one refresh.
     */
    private void switchFragment(int position, boolean force) {
        if (force || currentFragment == null || currentFragment.orderAdapter == null) {
            currentFragment = PlaceholderFragment.newInstance(position, this);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commitAllowingStateLoss();
        } else {
            if (currentFragment != null) {
                currentFragment.refreshList();
            }
        }
        WaybillManager.getInstance().loaded = false;
        WaybillManager.getInstance().changed = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.index, menu);
        // Help and search share the action bar slot, and their visibility is settled only when
        // this menu is created.
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final MenuItem helpItem = menu.findItem(R.id.action_help);
        // Exactly one of search and help is visible. Search is hidden when there are no orders or
        // when App.firstRun is set.
        boolean orderEmpty = WaybillManager.getInstance().size() == 0;
        if (orderEmpty || App.firstRun) {
            searchItem.setVisible(false);
            helpItem.setVisible(true);
        } else {
            helpItem.setVisible(false);
            searchItem.setVisible(true);
        }

        // Both submitting and typing go through scheduleQuery without immediate, so text equal to
        // the last searched text does not search again.
        SearchView sv = (SearchView) MenuItemCompat.getActionView(searchItem);
        sv.setQueryHint(getString(R.string.hint_search_input));
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                scheduleQuery(s, false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                scheduleQuery(s, false);
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) {
                // searching is set before the empty query is scheduled, because doQuery only
                // pushes results into the fragment while searching is true.
                searching = true;
                setSearchFilterVisible(true);
                scheduleQuery("", false);
                return true;
            }

            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing ends search mode, hides the filter row and forces a rebuild of the
                // spinner's section, which replaces the search results with the normal list.
                searching = false;
                setSearchFilterVisible(false);
                switchFragment(categorySpinner.getSelectedItemPosition(), true);
                return true;
            }
        });

        return true;
    }

    /**
     * True while a delayed search is pending, so extra keystrokes only update pendingQuery instead
     * of posting more timers.
     */
    private boolean queryScheduled;
    /**
     * The text last passed to doQuery; it is null until the first search runs and is reused when a
     * filter checkbox changes.
     */
    private String lastQuery;
    /**
     * The newest requested text, read when the 400 ms timer fires, so the search uses the latest
     * keystroke.
     */
    private String pendingQuery;
    private boolean searching;
    private boolean precisionOnly;
    private boolean todayOnly;
    private boolean noCheckedOnly;

    /**
     * Debounces search: typing a at 0 ms posts a run for 400 ms, and typing ab at 100 ms only
     * replaces pendingQuery, so one search runs for ab. The immediate flag skips only the
     * same-text check; the search still waits for the timer.
     */
    private void scheduleQuery(String query, boolean immediate) {
        if (!query.equals(lastQuery) || immediate) {//变化；
            pendingQuery = query;
            if (!queryScheduled) {//没有执行
                queryScheduled = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        doQuery(pendingQuery);
                        queryScheduled = false;
                    }
                }, 400);
            }
        }
    }

    /**
     * Records the query, searches with the precision flag, then walks the results backwards so
     * that removing an entry does not shift those not yet checked. Today-only drops orders not
     * added on the current day, and not-signed drops signed orders.
     */
    private void doQuery(String query) {
        lastQuery = query;
        ArrayList<Waybill> result = WaybillManager.getInstance().search(query, precisionOnly);
        for (int i = result.size() - 1; i >= 0; i--) {
            Waybill order = result.get(i);
            if (todayOnly && !CommonUtils.isSameDay(App.getInstance().now(), order.getAddTime())) {
                result.remove(i);
            } else if (noCheckedOnly && order.isSigned()) {
                result.remove(i);
            }
        }
        // Results are dropped if the fragment is gone or search was closed before the timer fired.
        if (currentFragment != null && searching) {
            currentFragment.showOrders(result);
        }
        App.logDebug("doQuery ： " + lastQuery);
    }

    /**
     * 处理账号相关事件
     */
    public void onEventMainThread(AccountEvent event) {
        if (event.getType().equals(AccountEvent.USER_UPDATED)) {
            refreshUserInfo();
            BmobAccountManager.getInstance().pullOrdersFromServer();
        } else if (event.getType().equals(AccountEvent.CONFIG_UPDATED)) {
            boolean visible = App.getInstance().services.orderStats.findEnabled && App.getInstance().orderManager.getSettingsStore().otherSetting.getOpenFind();
            findViewById(R.id.btn_category_find).setVisibility(visible ? View.VISIBLE : View.GONE);
        } else if (event.getType().equals(AccountEvent.LOGIN) || event.getType().equals(AccountEvent.LOGOUT)) {
            refreshUserInfo();
            if (event.getType().equals(AccountEvent.LOGIN)) {
                BmobAccountManager.getInstance().pullOrdersFromServer();//获取登录的订单，退出不需要同步
            }
        }
    }

    //登录的情况
    private void refreshUserInfo() {
        // With App.enabled false the header shows the fixed title, slogan and icon, and neither
        // the login state nor the badges are touched.
        if (!App.enabled) {//屏蔽功能
            titleView.setText(R.string.app_title);
            subtitleView.setText(R.string.app_slogan);
            iconView.setImageResource(R.drawable.icon_company_shunfeng);
        } else {
            boolean logined = BmobAccountManager.getInstance().isLoggedIn();

            if (logined) {
                ServerUserBean curUser = BmobAccountManager.getInstance().getCurrentUser();
                titleView.setText(curUser.getUserDisplayName());
                // A VIP user's subtitle is the account level label, a colon and the expiry value;
                // other logged-in users see the no-account text.
                if (curUser.isVip()) {
                    ApiConstants.AccountType level = BmobAccountManager.getInstance().getAccountLevel();
                    subtitleView.setText(level.getLabel() + ": " + curUser.getAccountToDate().getDate());
                } else {
                    subtitleView.setText(getString(R.string.txt_you_no_account));
                }

            } else {
                subtitleView.setText("");
                titleView.setText("您还未登录");
            }


            // Logged in, the normal drawer toggle shows and btn_nav plus its badge are hidden.
            // Logged out, the toggle is disabled and btn_nav opens the drawer from onClick, marked
            // with a badge count of 1.
            if (logined) {
                drawerToggle.setDrawerIndicatorEnabled(true);
                findViewById(R.id.btn_nav).setVisibility(View.GONE);
                if (navBadge != null) {
                    navBadge.setVisibility(View.GONE);
                }
            } else {
                drawerToggle.setDrawerIndicatorEnabled(false);
                View btnNav = findViewById(R.id.btn_nav);
                btnNav.setVisibility(View.VISIBLE);
                btnNav.setOnClickListener(this);
                if (navBadge == null) {
                    navBadge = new BadgeView(this);
                    navBadge.setTargetView(btnNav);
                    navBadge.setBadgeGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                    navBadge.setBackground(48, ContextCompat.getColor(this, R.color.color_accent_dark));
                    navBadge.setBadgeCount(1);
                }
                navBadge.setVisibility(View.VISIBLE);
            }

            // The account item's badge in the drawer follows the same rule, shown with count 1
            // only while logged out.
            if (!logined) {//没有登录的话
                View view = accountItem.getActionView();
                view.setVisibility(View.VISIBLE);
                if (view != null) {
                    BadgeView badge = (BadgeView) view.findViewById(R.id.msg_badge);
                    badge.setBackground(48, ContextCompat.getColor(this, R.color.color_accent_dark));
                    badge.setBadgeCount(1);
                }
            } else {
                accountItem.getActionView().setVisibility(View.GONE);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The search item needs no handling here, as its action view expands it; returning true
        // stops further processing.
        if (id == R.id.action_search) {
            return true;
        }
        //帮助
        if (id == R.id.action_help) {
            Intent helpIntent = new Intent(this, HelpActivity.class);
            startActivity(helpIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_account) {
            //帐号
            if (BmobAccountManager.getInstance().isLoggedIn()) {
                startActivity(new Intent(this, AccountIndexActivity.class));
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
        } else if (id == R.id.nav_company) {
            startActivity(new Intent(this, CompanyActivity.class));
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            AppServices.getInstance().orderStats.share(this);
        } else if (id == R.id.nav_vualuate) {
            evaluateApp();
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }

        return true;

    }


    //评价一下
    private void evaluateApp() {
        // The evaluated state is saved before the rating flow starts, so it persists even if the
        // user leaves the app to rate.
        SelfInfoSetting setting = WaybillManager.getInstance().getSettingsStore().selfInfo;
        setting.setEnabled(false);
        setting.setEvaluated(true);
        //保存。
        WaybillManager.getInstance().saveSelfInfo();
        AppServices.getInstance().orderStats.markEvaluated();
        AppServices.getInstance().orderStats.rateApp(this, "evaluate");
    }

    /**
     * The last top message fetched by refreshBanner, null when there is none; the banner and close
     * handlers check for null before using it.
     */
    private PromoManager.TopMessage banner;

    /**
     * Hides the bar first, then shows it only when bannerVisible is true and a message exists. The
     * close button appears only when that message allows closing.
     */
    private void refreshBanner() {
        topView.setVisibility(View.GONE);
        if (bannerVisible) {
            banner = AppServices.getInstance().orderStats.getTopMessage();
            if (banner != null) {
                topView.setVisibility(View.VISIBLE);
                ((TextView) topView.findViewById(R.id.tv_context)).setText(banner.content);

                findViewById(R.id.btn_close).setVisibility(banner.canClose ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Public flag cleared by the close button; once false, refreshBanner keeps the message bar
     * hidden.
     */
    public boolean bannerVisible = true;

    /**
     * Shows or hides the filter row, binds the checkboxes on the first call, and then unchecks all
     * three each time.
     */
    private void setSearchFilterVisible(boolean visible) {
        findViewById(R.id.ly_search_filter).setVisibility(visible ? View.VISIBLE : View.GONE);
        if (noCheckedBox == null) {
            noCheckedBox = (CheckBox) findViewById(R.id.btn_search_role_nochecked);
            noCheckedBox.setOnCheckedChangeListener(filterListener);
            precisionBox = (CheckBox) findViewById(R.id.btn_search_role_percision);
            precisionBox.setOnCheckedChangeListener(filterListener);
            todayBox = (CheckBox) findViewById(R.id.btn_search_role_today);
            todayBox.setOnCheckedChangeListener(filterListener);
        }
        //默认：全部，实时更新；
        noCheckedBox.setChecked(false);
        precisionBox.setChecked(false);
        todayBox.setChecked(false);

    }

    /**
     * Acts only while searching. It maps the checkbox id to its filter flag and re-runs the last
     * query with immediate set, so the same text is searched again under the new filter after the
     * usual 400 ms.
     */
    private CompoundButton.OnCheckedChangeListener filterListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (searching) {//查询状态下的状况。
                if (compoundButton.getId() == R.id.btn_search_role_percision) {
                    precisionOnly = isChecked;
                }
                //本日单
                else if (compoundButton.getId() == R.id.btn_search_role_today) {
                    todayOnly = isChecked;
                }
                //未签收
                else if (compoundButton.getId() == R.id.btn_search_role_nochecked) {
                    noCheckedOnly = isChecked;
                }

                scheduleQuery(lastQuery, true);
            }
        }
    };

    @Override
    public void onClick(View view) {
        // The three category buttons open their screens without a transition animation; btn_nav,
        // visible only when logged out, opens the drawer.
        switch (view.getId()) {
            case R.id.btn_category_find:
                Intent findIntent = new Intent(this, FindActivity.class);
                findIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(findIntent);
                break;
            case R.id.btn_category_query:
                Intent inputIntent = new Intent(this, IndexInputActivity.class);
                inputIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(inputIntent);
                break;

            case R.id.btn_category_send:
                Intent companyIntent = new Intent(this, IndexCompanyActivity.class);
                companyIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(companyIntent);
                break;
            case R.id.btn_nav: {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.openDrawer(GravityCompat.START);
                break;
            }
            case R.id.ly_top_banner:
                // A tap runs the message's action and copies its tempNoAd value into the ad
                // config. Click actions 1 and 2 record the message id in self info and save it;
                // other values record nothing.
                if (banner != null) {
                    ActionHandler.dispatch(banner.opt, this, banner.optParams);
                    AppServices.getInstance().adConfig.tempNoAd = banner.tempNoAd;
                    if (banner.clickAction == 1 || banner.clickAction == 2) {
                        WaybillManager.getInstance().getSettingsStore().selfInfo.addTopMsg(banner.msgId);
                        WaybillManager.getInstance().saveSelfInfo();
                    }
                }
                break;
            case R.id.btn_close:
                topView.setVisibility(View.GONE);
                bannerVisible = false;
                // Closing records the message id only for click action 1, so an action 2 message
                // is recorded when tapped but not when closed.
                if (banner != null && banner.clickAction == 1) {
                    WaybillManager.getInstance().getSettingsStore().selfInfo.addTopMsg(banner.msgId);
                    WaybillManager.getInstance().saveSelfInfo();
                }

                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so a destroyed activity no longer receives account
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Spinner adapter whose closed view uses the adapter's context and whose dropdown rows are
     * inflated through ThemedSpinnerAdapter.Helper, so the popup can follow a separate theme.
     */
    private static class ThemedStringAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {
        private final Helper dropDownHelper;

        public ThemedStringAdapter(Context context, String[] objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
            dropDownHelper = new Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;

            // A recycled row is reused as it is; only new rows are inflated, with the helper's
            // inflater so they pick up the dropdown theme.
            if (convertView == null) {
                // Inflate the drop down using the helper's LayoutInflater
                LayoutInflater inflater = dropDownHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = convertView;
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(getItem(position));

            return view;
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            dropDownHelper.setDropDownViewTheme(theme);
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return dropDownHelper.getDropDownViewTheme();
        }
    }

}
