/*
 * Singleton holding the camera contacts of the current account (NpcCommon.mThreeNum) from
 * DataManager, plus the last LAN search result. getInstance reloads the contacts whenever the
 * account differs from the one last loaded. Contacts and found devices are matched by contactId: a
 * search writes device addresses onto contacts, and getLocalDevicesNoAP returns found devices that
 * are not contacts. Search end and state changes go out as in-app broadcasts. Every access to the
 * lists locks the single instance, either through synchronized methods or through an explicit
 * block.
 */
package com.brilevan.ucanwell.zigbee.jw;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.brilevan.ucanwell.zigbee.jw.data.DataManager;
import com.p2p.core.LocalSearch;
import com.p2p.core.P2PHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 摄像头联系人列表（当前摄像头账号 NpcCommon.mThreeNum 的联系人，存于 DataManager）和局域网搜索结果
 */
public class FList {
    private static final FList instance = new FList();
    /**
     * This list is static but guarded by the instance's monitor. Since there is one instance,
     * synchronized instance methods and the explicit blocks all use the same lock.
     */
    private static final List<Contact> lists = new ArrayList<>();
    private static String loadedUser;
    /**
     * loaded separates "never read" from "read for a null account", which loadedUser alone cannot
     * do.
     */
    private static boolean loaded;
    private final List<LocalDevice> localDevices = new ArrayList<>();

    public static synchronized FList getInstance() {
        // 账号变了就重新读出该账号的联系人
        String user = NpcCommon.mThreeNum;
        synchronized (instance) {
            // Reload happens on the first call or when the account changed, including to or from
            // null. For example, with "A" loaded and mThreeNum now "B", the list is cleared and
            // B's contacts are read. With null loaded and still null, nothing is read again.
            if (!loaded || (user == null ? loadedUser != null : !user.equals(loadedUser))) {
                lists.clear();
                lists.addAll(DataManager.findContactByActiveUser(context(), user));
                loadedUser = user;
                loaded = true;
            }
        }
        return instance;
    }

    private static Context context() {
        return MyApp.getInstance();
    }

    private static void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context().getPackageName());
        context().sendBroadcast(intent);
    }

    public synchronized int size() {
        return lists.size();
    }

    public synchronized Contact get(int position) {
        // An out-of-range position returns null instead of throwing.
        return position >= 0 && position < lists.size() ? lists.get(position) : null;
    }

    /** id 对应的联系人，没有时为 null */
    public static Contact isContact(String contactId) {
        // This method is static, so it locks the instance explicitly. It calls equals on each
        // stored contactId, so every stored contact needs a non-null id; a null argument simply
        // finds nothing.
        synchronized (instance) {
            for (Contact contact : lists) {
                if (contact.contactId.equals(contactId)) {
                    return contact;
                }
            }
            return null;
        }
    }

    public synchronized void insert(Contact contact) {
        DataManager.insertContact(context(), contact);
        // There is no duplicate check, so inserting the same id twice leaves two entries.
        lists.add(contact);
    }

    public synchronized void update(Contact contact) {
        DataManager.updateContact(context(), contact);
        // Every entry with the id is replaced. If no entry matches, only the database row is
        // updated.
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).contactId.equals(contact.contactId)) {
                lists.set(i, contact);
            }
        }
    }

    /** 删除联系人，完成后给 handler 发消息 0（刷新列表） */
    public void delete(Contact contact, int position, Handler handler) {
        synchronized (this) {
            // The row is deleted by the contact's own activeUser, not by the current account.
            DataManager.deleteContact(context(), contact.activeUser, contact.contactId);
            Contact c = isContact(contact.contactId);
            if (c != null) {
                lists.remove(c);
            }
        }
        // The handler message is sent outside the lock, and it is sent even when no list entry was
        // found.
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /** 密码未设置的联系人，没有时为 null */
    public Contact isContactUnSetPassword(String contactId) {
        Contact contact = isContact(contactId);
        // A null or empty contactPassword both count as unset.
        if (contact != null && (contact.contactPassword == null || contact.contactPassword.isEmpty())) {
            return contact;
        }
        return null;
    }

    public void setIsClickGetDefenceState(String contactId, boolean isClick) {
        Contact contact = isContact(contactId);
        if (contact != null) {
            contact.isClickGetDefenceState = isClick;
        }
    }

    /** 处于 AP 模式的联系人个数 */
    public synchronized int apListsize() {
        int n = 0;
        for (Contact contact : lists) {
            if (contact.apModeState == 1) {
                n++;
            }
        }
        return n;
    }

    /** 联系人在局域网时的地址，否则为 null */
    public String getCompleteIPAddress(String contactId) {
        Contact contact = isContact(contactId);
        // The address is null if the contact is unknown or was not in the last search.
        return contact == null || contact.ipadressAddress == null ? null : contact.ipadressAddress.getHostAddress();
    }

    /** 查询各联系人的布防状态，结果以 RET_GET_REMOTE_DEFENCE 广播回来 */
    public void getDefenceState() {
        // The loop runs over a copy, so the P2P requests are made without holding the lock, and
        // list changes during the loop do not affect it.
        for (Contact contact : snapshot()) {
            P2PHandler.getInstance().getDefenceStates(contact.contactId, contact.contactPassword);
        }
    }

    /** 摄像头 SDK 没有固件检查的命令，这里无事可做 */
    public void getCheckUpdate() {
    }

    /** 刷新联系人的在线信息（局域网地址）并通知界面 */
    public void updateOnlineState() {
        updateLocalDeviceWithLocalFriends();
        broadcast("com.sjg.yyt.GET_FRIENDS_STATE");
    }

    /** 搜索局域网的摄像头，结束时发 LOCAL_DEVICE_SEARCH_END */
    public void searchLocalDevice() {
        // The search blocks and returns id-to-address strings. It runs before any lock is taken.
        Map<String, String> found = LocalSearch.search();
        List<LocalDevice> devices = new ArrayList<>();
        for (Map.Entry<String, String> e : found.entrySet()) {
            try {
                LocalDevice device = new LocalDevice();
                device.contactId = e.getKey();
                device.name = e.getKey();
                // An address that cannot be resolved throws UnknownHostException. That entry is
                // dropped and the others are kept.
                device.address = InetAddress.getByName(e.getValue());
                devices.add(device);
            } catch (UnknownHostException ignored) {
            }
        }
        // The device list is swapped in one locked step, so the synchronized readers see either
        // the old result or the new one, never a mix.
        synchronized (this) {
            localDevices.clear();
            localDevices.addAll(devices);
        }
        // Addresses are written before the end broadcast, so receivers already see current
        // addresses.
        updateLocalDeviceWithLocalFriends();
        broadcast("com.sjg.yyt.LOCAL_DEVICE_SEARCH_END");
    }

    /** 把搜索结果的地址写到联系人上 */
    public synchronized void updateLocalDeviceWithLocalFriends() {
        for (Contact contact : lists) {
            // The address is cleared first, so a contact missing from this search loses its old
            // address.
            contact.ipadressAddress = null;
            for (LocalDevice device : localDevices) {
                if (device.contactId.equals(contact.contactId)) {
                    contact.ipadressAddress = device.address;
                }
            }
        }
    }

    /** 局域网上还不是联系人的摄像头 */
    public synchronized List<LocalDevice> getLocalDevicesNoAP() {
        List<LocalDevice> result = new ArrayList<>();
        for (LocalDevice device : localDevices) {
            // isContact takes the same lock again, which Java allows because the lock is
            // reentrant. A new list is returned, so callers can keep it while later searches run.
            if (isContact(device.contactId) == null) {
                result.add(device);
            }
        }
        return result;
    }

    private synchronized List<Contact> snapshot() {
        return new ArrayList<>(lists);
    }
}
