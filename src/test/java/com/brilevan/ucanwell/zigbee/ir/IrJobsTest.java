/*
 * Walks IR remote jobs through the real screens, using the main activity, serial link, app and
 * follow and waitFor helpers inherited from GatewayMainBase. Each test must call openBlaster
 * first: it finds the home list row, opens IRDeviceListActivity and sets list and grid, which add
 * and open then use. The add helper goes from the add screen's per-type menu to a brand, model or
 * learning screen, and pick, manual and name fill those screens in. lastSent reads the newest
 * frame from the serial transmissions. Assertions compare the sent bytes with ParseTV, ParseDVD
 * and AIR search results and inspect the current ETGlobal group and its devices.
 */
package com.brilevan.ucanwell.zigbee.ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.GatewayMainBase;
import com.brilevan.ucanwell.zigbee.view.ZjzPullToRefreshGridView;
import com.eltezo.ir.bean.ETDevice;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.ir.bean.ETGroup;
import com.eltezo.ir.bean.ETInfo;
import com.eltezo.ir.bean.ETPage;
import com.eltezo.ir.etclass.AIR;
import com.eltezo.ir.etclass.ParseDVD;
import com.eltezo.ir.etclass.ParseTV;
import com.eltezo.zllctl.IRDataInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** IR jobs from the home list's IR blaster row, through the real screens and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IrJobsTest extends GatewayMainBase {

    /**
     * The uid every asserted frame must be addressed to, and the uid the opened blaster group must
     * carry.
     */
    private static final int BLASTER = 0x3A1D01;
    /**
     * Null until openBlaster clicks the row; the scan loop also uses that null as its stop
     * condition.
     */
    private IRDeviceListActivity list;
    private GridView grid;

    /** The blaster's row on the home list opens its remotes. */
    private void openBlaster() throws Exception {
        // Cleared so that the page checked afterwards is the one the list screen sets, not one
        // left over from an earlier test.
        ETGlobal.mPage = null;
        RecyclerView rv = main.findViewById(R.id.rv_all_devices);
        // The scan below only starts once the adapter reports more than ten items.
        waitFor("the home list's gateway devices", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 10);
        // Only bound rows are children, so each position is scrolled into view and the looper
        // idled before the visible children are searched. The loop ends as soon as list is set or
        // every position has been tried.
        for (int pos = 0; list == null && pos < rv.getAdapter().getItemCount(); pos++) {
            rv.scrollToPosition(pos);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView name = rv.getChildAt(i).findViewById(R.id.name);
                // Matches on the row's displayed name rather than its position, so the row order
                // does not matter.
                if (name != null && "红外转发器".contentEquals(name.getText())) {
                    rv.getChildAt(i).findViewById(R.id.device_root).performClick();
                    // break leaves only the inner loop; the outer loop stops because list is no
                    // longer null.
                    list = follow(main, IRDeviceListActivity.class);
                    break;
                }
            }
        }
        // If no row matched, list is still null and this line throws, which fails the test.
        grid = ((ZjzPullToRefreshGridView) list.findViewById(R.id.deviceList)).getRefreshableView();
        // The grid's adapter is set only after the screen loads the blaster's remotes, so add and
        // open wait on it first.
        waitFor("the blaster's remotes", () -> grid.getAdapter() != null);
    }

    /** The add screen's menu for a type, the entry at this position (smart, manual, learn). */
    private <T extends Activity> T add(int type, int entry, Class<T> next) {
        list.findViewById(R.id.ivAdd).performClick();
        IRAddDeviceActivity add = follow(list, IRAddDeviceActivity.class);
        add.findViewById(type).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Fails fast if the type's menu has fewer entries than asked for, instead of clicking a
        // row that is not there.
        assertTrue(entry < menu.getCount());
        // The menu is the dialog the type button just opened, so getLatestDialog finds it.
        menu.performItemClick(null, entry, entry);
        return follow(add, next);
    }

    /** The brand with this name. */
    private static void pick(Activity brands, String name) {
        ListView l = brands.findViewById(R.id.list);
        // Clicks every entry equal to the name; if none matches, nothing is clicked.
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (name.equals(l.getAdapter().getItem(i))) {
                l.performItemClick(null, i, i);
            }
        }
    }

    /** A remote matched by hand: the brand, then its first model. */
    private void manual(int type, String brand) throws Exception {
        // Entry 1 of the type menu leads to the brand list.
        Activity brands = add(type, 1, IRSelectBrandActivity.class);
        pick(brands, brand);
        IRSelectModeActivity models = follow(brands, IRSelectModeActivity.class);
        ListView l = models.findViewById(R.id.list);
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        models.findViewById(R.id.sure).performClick();
        // Returns only after the model screen is finishing, so the next add or open sees the saved
        // remote.
        waitFor("the model saved and its screen closed", models::isFinishing);
    }

    /** The remote at this place in the blaster's grid. */
    private <T extends Activity> T open(int position, Class<T> cls) {
        // Grid positions follow the order in which the remotes were added.
        grid.performItemClick(null, position, position);
        return follow(list, cls);
    }

    private byte[] lastSent() {
        // Checks that the newest transmission went to BLASTER before returning its payload, so a
        // frame sent to any other uid fails here. If nothing was sent, the get at index -1 throws.
        assertEquals(BLASTER, serial.getTransmissions().get(serial.getTransmissions().size() - 1).uId);
        return serial.getTransmissions().get(serial.getTransmissions().size() - 1).data;
    }

    @Test
    public void aNewBlasterGetsItsOwnGroupAsTheCurrentOne() throws Exception {
        // Saves a page holding one other group, with a different uid, to the same xml.db file
        // before the blaster is opened.
        ETPage saved = new ETPage(app, new ETInfo(), app.getFilesDir().getPath() + File.separator + "xml.db");
        ETGroup other = new ETGroup();
        other.SetGroupName("卧室转发器");
        other.SetUid(0x3A0001);
        saved.AddGroup(other);
        saved.save();

        openBlaster();

        // Two groups means the saved group was kept and the blaster's group was added beside it;
        // the current index must point to the blaster's group.
        assertEquals(2, ETGlobal.mPage.GetGroupList().size());
        assertEquals(BLASTER, ETGlobal.mPage.GetGroup(ETGlobal.mCurrentGroupIndex).GetUid());
    }

    /** The TV smart-match pad sends each key's own code from the brand's code set; named, it is added. */
    @Test
    public void tvSmartMatchPadSendsEachKeysOwnCode() throws Exception {
        openBlaster();
        Activity brands = add(R.id.tv, 0, IRSelectBrandActivity.class);
        pick(brands, "远景 Vista");
        // follow waits for the underscore subclass, since that is the class the brand screen
        // starts.
        IrStepKnowTVActivity pad = follow(brands, IrStepKnowTVActivity_.class);
        // Every expected frame below is computed with set index 2 and its string from
        // ParseTV.CODE_SETS.
        String set = ParseTV.CODE_SETS[2];

        // Each key click must send exactly the frame that search gives for that key's code, so a
        // wrong key or a wrong set fails at the first mismatch.
        pad.findViewById(R.id.bt_back).performClick();
        assertArrayEquals(ParseTV.search(2, set, 8231), lastSent());
        pad.findViewById(R.id.next).performClick();
        assertArrayEquals(ParseTV.search(2, set, 8195), lastSent());
        pad.findViewById(R.id.forward).performClick();
        assertArrayEquals(ParseTV.search(2, set, 8199), lastSent());
        name(pad, "客厅电视");
        // The named pad's device is the first in the current group and remembers code group index
        // 2.
        assertEquals("客厅电视", ETGlobal.mCurrentGroup.GetDeviceList().get(0).GetDeviceName());
        assertEquals(2, ETGlobal.mCurrentGroup.GetDeviceList().get(0).GetCodeGroupIndex());
    }

    /** Smart-match pads named before any key is tried keep the first model's codes. */
    @Test
    public void padsSavedBeforeAnyKeyKeepTheFirstModelsCodes() throws Exception {
        openBlaster();
        Activity brands = add(R.id.tv, 0, IRSelectBrandActivity.class);
        pick(brands, "远景 Vista");
        name(follow(brands, IrStepKnowTVActivity_.class), "卧室电视");
        ETDevice tv = ETGlobal.mCurrentGroup.GetDeviceList().get(0);
        // No key was tried, yet the saved device must already hold the set 2 frame for key 8203.
        assertArrayEquals(ParseTV.search(2, ParseTV.CODE_SETS[2], 8203), tv.Found(8203).GetKeyValue());

        brands = add(R.id.cinema, 0, IRSelectBrandActivity.class);
        pick(brands, "乐声 Melody");
        // The cinema's first model is the first entry of MyApp.mSmatchIndexList, and its code data
        // is the entry of mCmdDataList at that index; the saved device must carry both.
        int first = Integer.parseInt(MyApp.mSmatchIndexList.get(0));
        String set = MyApp.mCmdDataList.get(first);
        name(follow(brands, IrStepKnowCinemaActivity_.class), "卧室影院");
        // Index 1, because the TV from above already sits at index 0 in the same group.
        ETDevice cinema = ETGlobal.mCurrentGroup.GetDeviceList().get(1);
        assertEquals(set, cinema.GetCmdData());
        assertArrayEquals(ParseDVD.search(first, set, 24577), cinema.Found(24577).GetKeyValue());
    }

    /** 保存 on a pad, then this name. */
    private static void name(Activity pad, String name) {
        // Both dialog lookups use the latest dialog, which is the one the save click opened.
        pad.findViewById(R.id.tv_save).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_sure).performClick();
    }

    /** Matched remotes send each key's own code; an air remote starts off, as it was saved. */
    @Test
    public void matchedRemotesSendEachKeysOwnCode() throws Exception {
        openBlaster();
        manual(R.id.air, "北风 Boreal");
        manual(R.id.tv, "远景 Vista");
        manual(R.id.cinema, "乐声 Melody");

        // Air is at 0, TV at 1 and cinema at 2, matching the order of the manual calls above.
        IRAirDeviceActivity air = open(0, IRAirDeviceActivity.class);
        // A new AIR instance gives the expected frames, so the first two taps are checked against
        // its starting state with set 0.
        AIR remote = new AIR();
        air.findViewById(R.id.power).performClick();
        assertArrayEquals(remote.search(0, AIR.CODE_SETS[0], 49153), lastSent());
        air.findViewById(R.id.mode).performClick();
        assertArrayEquals(remote.search(0, AIR.CODE_SETS[0], 49154), lastSent());
        // Counting the transmissions before and after the TV tap checks that one tap sends exactly
        // one frame.
        int sent = serial.getTransmissions().size();
        open(1, IRTvDeviceActivity.class).findViewById(R.id.num).performClick();
        assertEquals("one tap, one frame", sent + 1, serial.getTransmissions().size());
        assertArrayEquals(ParseTV.search(2, ParseTV.CODE_SETS[2], 8225), lastSent());
        open(2, IRCinemaDeviceActivity.class).findViewById(R.id.cinema_title).performClick();
        assertArrayEquals(ParseDVD.search(0, ParseDVD.CODE_SETS[0], 24607), lastSent());
    }

    /** Two keys saved from a remote are both on the gateway, beside what it held (id 1 freed). */
    @Test
    public void twoSavedKeysAreBothOnTheGateway() throws Exception {
        // Puts one entry with id 2 on the gateway first, so the listing at the end must show it
        // beside the two keys saved by the test.
        IRDataInfo kept = new IRDataInfo();
        kept.IRDataId = 2;
        kept.IRDataName = "客厅灯开";
        serial.SaveIRDataToGW(kept, new byte[] {1, 2});
        openBlaster();
        manual(R.id.tv, "远景 Vista");
        IRTvDeviceActivity tv = open(0, IRTvDeviceActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        // Each pair is a view id name, resolved at runtime with getIdentifier, and the text typed
        // into the MaterialDialog that the long click opens; the positive button saves the key.
        for (String[] key : new String[][] {{"power", "开电视"}, {"add", "音量加"}}) {
            tv.findViewById(app.getResources().getIdentifier(key[0], "id", app.getPackageName())).performLongClick();
            MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
            name.getInputEditText().setText(key[1]);
            name.getActionButton(DialogAction.POSITIVE).performClick();
        }

        Set<String> names = new HashSet<>();
        // Names go into a set because the comparison ignores order.
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                names.add(((IRDataInfo) intent.getSerializableExtra("extra_ir_data_info_ir")).IRDataName);
            }
        };
        app.registerReceiver(r, new IntentFilter("action_all_ir_data_receiver"));
        // The listing is requested only after the receiver is registered, and idling the looper
        // delivers the broadcasts before the assertion.
        serial.getAllIRdataName();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList("客厅灯开", "开电视", "音量加")), names);
    }

    /** The air menu's learn entry opens the air learning screen. */
    @Test
    public void airLearnEntryOpensTheAirLearningScreen() throws Exception {
        openBlaster();
        // Entry 2 is the learn entry; the test passes once add reaches IRStudyAirDeviceActivity.
        add(R.id.air, 2, IRStudyAirDeviceActivity.class);
    }

    /** The cinema learning screen learns its stop key too. */
    @Test
    public void theCinemaLearningScreenLearnsItsStopKey() throws Exception {
        openBlaster();
        IrStudyCinemaActivity study = add(R.id.cinema, 2, IrStudyCinemaActivity_.class);
        // Clicking a key on the learning screen must start IrStudyTestActivity_ with that key's
        // code, expected here as 24599, in the key extra.
        study.findViewById(R.id.stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent test = shadowOf(study).getNextStartedActivity();
        assertEquals(IrStudyTestActivity_.class.getName(), test.getComponent().getClassName());
        assertEquals(24599, test.getIntExtra("key", 0));
    }

    /** A remote learned after another was opened is added beside it, once. */
    @Test
    public void aLearnedTvRemoteIsAddedBesideTheOpenedOne() throws Exception {
        openBlaster();
        manual(R.id.tv, "远景 Vista");
        // The opened TV screen is finished, so the learning flow starts again from the list.
        open(0, IRTvDeviceActivity.class).finish();
        IRStudyTvDeviceActivity study = add(R.id.tv, 2, IRStudyTvDeviceActivity_.class);

        study.findViewById(R.id.power).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent test = shadowOf(study).getNextStartedActivity();
        assertEquals(IrStudyTestActivity_.class.getName(), test.getComponent().getClassName());
        assertEquals(8203, test.getIntExtra("key", 0));
        name(study, "卧室电视");

        // Two devices in all: the learned remote is added after the matched one, not written over
        // it, and it is added only once.
        List<ETDevice> remotes = ETGlobal.mCurrentGroup.GetDeviceList();
        assertEquals(2, remotes.size());
        assertEquals(app.getString(R.string.tv), remotes.get(0).GetDeviceName());
        // The matched remote still has its own set 2 frame for key 8203.
        assertArrayEquals(ParseTV.search(2, ParseTV.CODE_SETS[2], 8203), remotes.get(0).Found(8203).GetKeyValue());
        assertEquals("卧室电视", remotes.get(1).GetDeviceName());
        // The learned remote's data is only checked to be non-empty.
        assertTrue(remotes.get(1).Found(8203).GetKeyValue().length > 0);
    }
}
