/*
 * Keeps one shared registry of session users keyed by user code, plus the list of users whose
 * network status the monitor draws and a map of users currently on air with layout data and
 * counters. addUser and removeUser change the user map under its own lock and then post messages
 * 1000 and 1001 with the user to Main. Lookups by code, ID or DTS key read that same map under the
 * lock, while getUser answers the local user from session info first. The on-air map, layout
 * collections and monitor list are read and changed without any lock.
 */
package com.BriteTor.Ta.MainSingleton;

import android.graphics.Point;

import com.BriteTor.Ta.Main;
import com.BriteTor.Ta.TUser;
import com.BriteTor.Ta.TVALayoutInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class UserManager {
    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization makes that creation happen once across threads.
     */
    private static class UserManagerHolder {
        public static final UserManager instance = new UserManager();
    }

    public TreeMap<Long, TUser> mUserMap;   /** key : usercode */
    public ArrayList<TUser> mNetStatusMonitorUser;  /** socket monitoring을 위한 유저 리스트. Monitor에서 네트워크 상태를 창에 그리는 유저 리스트.  Control_MonitorKICK */
    private TreeMap<Long, TUser> mMapOnAirList; /** 송출중인 유저 목록 관리하는 맵 */
    private TreeMap<Long, TUser> mMapOnAirListLayout; /** 송출중인 유저 레이아웃 화면 */
    private ArrayList<TVALayoutInfo> mArrayLayoutInfo; /** 레이아웃 화면을 위한 레이아웃 정보 */
    private int displayUserVideoCount; /** 비디오 화면 표시 갯수. Control_MonitorCount */
    private int onAirCount; /** 송출 갯수 */

    private UserManager() {
        mUserMap = new TreeMap<>();
        mNetStatusMonitorUser = new ArrayList<>();
        mMapOnAirList = new TreeMap<>();
        mMapOnAirListLayout = new TreeMap<>();
        mArrayLayoutInfo = new ArrayList<>();
    }

    public static UserManager getInstance() {
        return UserManagerHolder.instance;
    }

    public TreeMap<Long,TUser> getMapOnAirList() { return mMapOnAirList; }

    public TreeMap<Long,TUser> getMapOnAirListLayout() { return mMapOnAirListLayout; }

    public ArrayList<TVALayoutInfo> getArrayLayoutInfo() { return mArrayLayoutInfo; }

    public void setDisplayUserVideoCount(int userCount) { displayUserVideoCount = userCount; }

    public int getDisplayUserVideoCount() { return displayUserVideoCount; }

    public void setOnAirCount(int count) { onAirCount = count; }

    public int getOnAirCount() { return onAirCount; }

    public void increaseOnAirCount() { onAirCount++; }

    /**
     * A user with the same code replaces the earlier entry; the message is posted after the lock
     * is released so Main's handling does not run while holding the map.
     */
    public void addUser(TUser user) {
        synchronized (mUserMap) {
            mUserMap.put(user.code(), user);
        }
        //CSS Message 이벤트
        Main.getInstance().postMessage(1000, user);
    }

    public void removeUser(TUser user) {
        synchronized (mUserMap) {
            mUserMap.remove(user.code());
        }
        //CSS Message 이벤트
        Main.getInstance().postMessage(1001, user);
    }

    /**
     * Scans every user in ascending code order and returns the first whose ID compares equal, or
     * null when none matches.
     */
    public TUser getUserByID(String ID) {
        synchronized (mUserMap) {
            for (Map.Entry<Long, TUser> userEntry : mUserMap.entrySet()) {
                if (userEntry.getValue().ID().compareTo(ID) == 0) {
                    return userEntry.getValue();
                }
            }

            return null;
        }
    }

    /**
     * Collects the keys of every user whose DTS key equals dtsKey, in ascending code order; the
     * list is empty when nobody matches.
     */
    public ArrayList<Long> getUserOnDTS(long dtsKey) {
        synchronized (mUserMap) {
            ArrayList<Long> userList = new ArrayList<>();

            for (Map.Entry<Long, TUser> userEntry : mUserMap.entrySet()) {
                if (userEntry.getValue().dtsKey() == dtsKey) {
                    userList.add(userEntry.getKey());
                }
            }

            return userList;
        }
    }

    /**
     * The local user comes from session info and not from the map, so its code resolves even if it
     * was never added.
     */
    public TUser getUser(long usercode) {
        if (usercode == Main.getInstance().getSessionInfo().myInfo.code()) {
            return Main.getInstance().getSessionInfo().myInfo;
        }

        synchronized (mUserMap) {
            return mUserMap.get(usercode);
        }
    }

    public int getUserCount() {
        synchronized (mUserMap) {
            return mUserMap.size();
        }
    }

    /**
     * An unknown code yields an empty string instead of null.
     */
    public String getUserName(long usercode) {
        TUser user = getUser(usercode);

        if (user == null) {
            return "";
        }

        return user.displayName();
    }

    /**
     * Code 0 selects the local user; any other code goes through getUser, and an unknown user
     * counts as not normal.
     */
    public boolean isNormalUser(long usercode) {
        TUser user;

        if (usercode == 0) {
            user = Main.getInstance().getSessionInfo().myInfo;
        }
        else {
            user = UserManager.getInstance().getUser(usercode);
        }

        if (user == null) {
            return false;
        }

        return user.isNormalUser();
    }

    public boolean canProcessAuth(long usercode) {
        TUser user;

        if (usercode == 0) {
            user = Main.getInstance().getSessionInfo().myInfo;
        }
        else {
            user = UserManager.getInstance().getUser(usercode);
        }

        if (user == null) {
            return false;
        }

        return user.canProcessAuth();
    }

    /**
     * Duplicates are found by user code, so a second TUser object with code 7 is ignored when one
     * with code 7 is already listed.
     */
    public void addNetStatusMonitorUser(TUser user) {
        if (user == null) {
            return;
        }

        if (mNetStatusMonitorUser == null) {
            mNetStatusMonitorUser = new ArrayList<>();
        }

        //이미 등록되었는지 확인
        for (TUser item : mNetStatusMonitorUser) {
            if (item.code() == user.code()) {
                return;
            }
        }

        mNetStatusMonitorUser.add(user);
    }

    public void removeNetStatusMonitorUser(TUser user) {
        if (user == null) {
            return;
        }

        if (mNetStatusMonitorUser == null) {
            return;
        }

        // Removal relies on the list's equality check, so the argument has to be the stored object
        // or equal to it; codes are not compared here.
        mNetStatusMonitorUser.remove(user);
    }

    /**
     * Returns the map size after the call: with two users on air, adding a third returns 3, and
     * adding it again also returns 3 with nothing changed.
     */
    public int addOnAirMap(TUser user) {
        int userCount = mMapOnAirList.size();

        if (user == null) {
            return userCount;
        }

        TUser regUser = null;

        regUser = mMapOnAirList.get(user.code());

        if (regUser != null) {
            return userCount;
        }

        //내가 캡처인경우에는 비디오 스틱 세팅
        if (user.code() != Main.getInstance().getSessionInfo().myCode()) {
            user.setOnAir(true);
        }

        user.mediaType();

        mMapOnAirList.put(user.code(), user);

        userCount = mMapOnAirList.size();

        return userCount;
    }

    /**
     * Any user found, the local user included, has its on-air flag cleared before removal; the
     * size left over is returned.
     */
    public int removeOnAirMap(long usercode) {
        int userCount;

        TUser user = null;

        user = mMapOnAirList.get(usercode);
        if (user != null) {
            //내가 캡처인경우 비디오 스틱 해제
            user.setOnAir(false);

            user.mediaType();

            mMapOnAirList.remove(usercode);
        }

        userCount = mMapOnAirList.size();

        return userCount;
    }

    /**
     * Returns the first on-air user, in ascending code order, whose hitTest accepts the point, or
     * null.
     */
    public TUser getUserByPosition(Point curpos) {
        TUser retUser = null;

        for (Map.Entry<Long, TUser> entry : mMapOnAirList.entrySet()) {
            TUser user = entry.getValue();

            if (user == null) {
                continue;
            }

            if (user.hitTest(curpos)) {
                retUser = user;
                break;
            }
        }

        return retUser;
    }

}
