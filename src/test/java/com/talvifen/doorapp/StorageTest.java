/*
 * Robolectric tests of the app's storage: per-account SQLite files chosen by
 * CommonDBHelper.changeDBHelper, the user and message DAOs bound to the current file, the
 * logged-in user rebuilt after TestSupport.newProcess clears static state, and the activity stack
 * kept by ActivityUtils. Chat and message screens are built on top of the same message table to
 * check that they read what the DAO wrote. Every test starts from a fresh process, so no DAO
 * singleton or open database carries over from an earlier test.
 */
package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.db.dao.BaseDBDaoImpl;
import com.talvifen.doorapp.domain.CrashInfo;
import com.talvifen.doorapp.domain.EMessage;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.EMessageDao;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.push.MessageHelper;
import com.talvifen.doorapp.util.ActivityUtils;
import com.talvifen.doorapp.view.ChatActivity;
import com.talvifen.doorapp.view.MessageActivity;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;
import com.talvifen.library.util.SPManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The per-account database, the message store, the logged-in user across processes, the activity stack. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StorageTest {

    /**
     * The Application created for this test; it is replaced when a test simulates a restart.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears the CommonDBHelper and DAO singletons, so each test opens its databases anew.
        app = TestSupport.newProcess();
    }

    /**
     * Builds a User with only account, id and name set; every other field stays at its default.
     */
    private static User user(String account, String id, String name) {
        User user = new User();
        user.setUserAccount(account);
        user.setUserId(id);
        user.setUserName(name);
        return user;
    }

    @Test
    public void eachAccountHasItsOwnDatabase() {
        // Switching accounts opens, and creates if needed, the file "<account>_ebei.db" in the
        // app's database folder.
        CommonDBHelper.changeDBHelper("13900000001");
        assertTrue(app.getDatabasePath("13900000001_ebei.db").isFile());
        UserDao dao = UserDao.getInstance();
        dao.insertOrUpdate(user("13900000001", "m1", "Ann"));
        dao.insertOrUpdate(user("13900000002", "m2", "Bob"));
        // Same account with a null id: insertOrUpdate updates the existing row, and the asserts
        // below expect the name to change while the stored id "m1" stays.
        dao.insertOrUpdate(user("13900000001", null, "Ann2"));
        // Two rows, not three, because the third insert matched the first row by account.
        assertEquals(2, dao.queryCount(null, null));
        User ann = dao.getUserByAccount("13900000001");
        assertEquals("Ann2", ann.getUserName());
        assertEquals("m1", ann.getUserId());
        List<User> found = dao.queryList(null, "userId = ?", new String[] {"m2"});
        assertEquals(1, found.size());
        assertEquals("Bob", found.get(0).getUserName());
        // delete returns the number of rows it removed.
        assertEquals(1, dao.delete("userAccount = ?", new String[] {"13900000002"}));
        assertNull(dao.getUserByAccount("13900000002"));

        CommonDBHelper.changeDBHelper("13900000003");
        // After a switch, getInstance returns a new DAO bound to the new account's file.
        UserDao other = UserDao.getInstance();
        assertNotSame(dao, other);
        // The new account's file starts empty: nothing from the first account is visible.
        assertEquals(0, other.queryCount(null, null));
        other.insertOrUpdate(user("13900000003", "m3", "Cy"));
        // Switching back reopens the first file: its row survived, and the row written under the
        // other account is not in it.
        CommonDBHelper.changeDBHelper("13900000001");
        assertEquals("Ann2", UserDao.getInstance().getUserByAccount("13900000001").getUserName());
        assertEquals(1, UserDao.getInstance().queryCount(null, null));
    }

    @Test
    public void loggedInUserComesBackInNewProcess() throws Exception {
        User dee = user("13900000004", "m4", "Dee");
        // setUser stores the user id in SPManager under "userId", which the restarted process
        // reads back below.
        EbeiApplication.setUser(dee);
        UserDao.getInstance().insertOrUpdate(dee);
        // The row goes into the file named after the logged-in user's account.
        assertTrue(app.getDatabasePath("13900000004_ebei.db").isFile());

        // Simulates a restart: static state is dropped, so the user must come back from storage.
        app = TestSupport.newProcess();
        assertEquals("m4", SPManager.getInstance(app).get("userId", ""));
        User back = EbeiApplication.getUser();
        // A new object is built from storage, not the cached instance from before the restart.
        assertNotSame(dee, back);
        assertEquals("13900000004", back.getUserAccount());
        assertEquals("Dee", back.getUserName());
    }

    /**
     * Builds an unread message, readFlag "0", from a fixed sender; time is a sortable "yyyy-MM-dd
     * HH:mm:ss" text.
     */
    private static EMessage message(String id, String typeId, String time) {
        EMessage message = new EMessage();
        message.setMessageId(id);
        message.setTypeId(typeId);
        message.setTime(time);
        message.setFromId("sender");
        message.setReadFlag("0");
        return message;
    }

    @Test
    public void messagesGroupByTypeMarkReadAndPageNewestFirst() throws Exception {
        EMessageDao dao = EMessageDao.getInstance();
        // Inserted out of time order, so any ordering below must come from the time column, not
        // from insert order.
        dao.insertOrUpdate(message("a1", "1", "2024-05-01 10:00:00"));
        dao.insertOrUpdate(message("a3", "1", "2024-05-01 12:00:00"));
        dao.insertOrUpdate(message("a2", "1", "2024-05-01 11:00:00"));
        dao.insertOrUpdate(message("b1", "3", "2024-05-01 09:00:00"));

        // One row per type, each the newest of its type: a3 at 12:00 for type 1, b1 for type 3.
        List<EMessage> latest = dao.getMessageList();
        assertEquals(2, latest.size());
        assertEquals("a3", latest.get(0).getMessageId());
        assertEquals("b1", latest.get(1).getMessageId());

        // A chat screen opened now counts each type's unread rows, all from one sender.
        ListView chats = Robolectric.buildActivity(ChatActivity.class).setup().get().findViewById(R.id.listView);
        // Two rows in the chat list, one per type, once the screen has loaded them.
        assertTrue(TestSupport.waitFor(() -> chats.getAdapter().getCount() == 2, 5000));
        // Type 1 has three unread rows (a1, a2, a3) and type 3 has one (b1).
        assertEquals(3, ((EMessage) chats.getAdapter().getItem(0)).getCount());
        assertEquals(1, ((EMessage) chats.getAdapter().getItem(1)).getCount());

        // Returns the number of rows marked read; afterwards only b1 is still unread.
        assertEquals(3, dao.setMessageReadByType("1"));
        assertEquals(1, dao.queryCount("readFlag = '0'", null));

        // Pages start at 1 and run newest first: page 1 of size 2 holds a3 and a2, and page 2
        // holds only a1.
        List<EMessage> page = dao.getMessageListWithPage("1", 1, 2);
        assertEquals("a3", page.get(0).getMessageId());
        assertEquals("a2", page.get(1).getMessageId());
        page = dao.getMessageListWithPage("1", 2, 2);
        assertEquals(1, page.size());
        assertEquals("a1", page.get(0).getMessageId());

        // The type 1 screen puts a new type 1 message on top and leaves out one of type 3.
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("MESSAGE_TYPE_ID", "1")).setup().get();
        // The pull-to-refresh view wraps the ListView that holds the rows.
        ListView rows = ((PullToRefreshListView) screen.findViewById(R.id.listView)).getRefreshableView();
        // Waits until the first item is an EMessage, meaning the stored page has loaded.
        assertTrue(TestSupport.waitFor(() -> rows.getAdapter().getItem(0) instanceof EMessage, 5000));
        // A type 3 message arrives first; if the screen let it in, it would sit between a4 and a3.
        MessageHelper.getInstance(app).receiveMessage("{\"messageId\":\"b2\",\"typeId\":\"3\",\"content\":\"停电\"}");
        MessageHelper.getInstance(app).receiveMessage("{\"messageId\":\"a4\",\"typeId\":\"1\",\"content\":\"停水\"}");
        // a4 arrives last and must reach the top of the list.
        assertTrue(TestSupport.waitFor(() -> "a4".equals(((EMessage) rows.getAdapter().getItem(0)).getMessageId()), 5000));
        // a3 directly under a4 shows that the type 3 message b2 was left out.
        assertEquals("a3", ((EMessage) rows.getAdapter().getItem(1)).getMessageId());
    }

    /**
     * Builds a crash row with only time and content; the id is left to the table's autoincrement.
     */
    private static CrashInfo crash(String time, String content) {
        CrashInfo crash = new CrashInfo();
        crash.setTime(time);
        crash.setContent(content);
        return crash;
    }

    @Test
    public void updateListWithoutPrimaryKeyLeavesTheOtherRows() {
        // The crash table, as CrashHandler writes it, has an autoincrement id and no primary key.
        BaseDBDaoImpl<CrashInfo> crashes = new BaseDBDaoImpl<>(CommonDBHelper.getDBHelper(), CrashInfo.class);
        // Two rows, so the test can show that updating one leaves the other untouched.
        crashes.insert(crash("2024-05-01 10:00:00", "first"));
        crashes.insert(crash("2024-05-01 11:00:00", "second"));
        // query returns the first row matching the selection.
        CrashInfo first = crashes.query(null, "content = ?", new String[] {"first"});
        first.setContent("first, seen");
        // updateList returns one result per item; here the single result is -1, since without a
        // primary key the row cannot be matched.
        assertEquals(-1, crashes.updateList(Arrays.asList(first))[0]);
        // The other row is unchanged and the table still holds exactly two rows.
        assertEquals(1, crashes.queryCount("content = ?", new String[] {"second"}));
        assertEquals(2, crashes.queryCount(null, null));
    }

    @Test
    public void activityStackFollowsTheTopAndFinishesAll() {
        // Plain Activity instances are enough: the app tracks every activity through its
        // lifecycle.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), ActivityUtils.getTopActivity());
        // Pausing the second and resuming the first makes the first the top, so the top follows
        // resume order, not creation order.
        second.pause();
        first.resume();
        assertSame(first.get(), ActivityUtils.getTopActivity());

        // finish is called on every tracked activity, which the two isFinishing checks confirm.
        ActivityUtils.finishAllActivities();
        assertTrue(first.get().isFinishing());
        assertTrue(second.get().isFinishing());
    }
}
