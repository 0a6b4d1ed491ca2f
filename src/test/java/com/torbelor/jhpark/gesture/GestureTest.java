/*
 * Tests the gesture lock from end to end: the page's gesture actions turning the lock on and off,
 * CreateGestureActivity checking, confirming and storing a pattern, and GestureLoginActivity
 * unlocking or leaving the app. Patterns are drawn as real touch events on LockPatternView with
 * draw, using cells numbered row by row from cells, and private view state such as displayMode and
 * pattern is read by reflection. Activities that MainActivity opens are built here from the intent
 * it started, so their extras carry through. A backend is started before each test and stopped
 * after.
 */
package com.torbelor.jhpark.gesture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.TestSupport;
import com.torbelor.jhpark.activity.CreateGestureActivity;
import com.torbelor.jhpark.activity.GestureLoginActivity;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.utils.CacheUtil;
import com.torbelor.jhpark.utils.LockPatternUtil;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.view.LockPatternView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageShadow.class)
public class GestureTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void gestureOnWithoutPasswordAsksForOneAndOffTurnsItOff() throws Exception {
        MainActivity main = TestSupport.startMain(true).get();
        WebView webView = main.findViewById(R.id.webview);
        TestSupport.pageAction(webView, "gesture", "true");
        // With no stored pattern, turning the lock on sets the flag at once and then sends the
        // user off to create a pattern.
        assertTrue(SpUtil.getBoolean("is_gusture"));
        assertEquals("请设置手势密码", ShadowToast.getTextOfLatestToast());
        assertEquals(CreateGestureActivity.class.getName(), started(main).getComponent().getClassName());

        TestSupport.pageAction(webView, "gesture", "false");
        // Off clears the flag without opening anything.
        assertFalse(SpUtil.getBoolean("is_gusture"));
    }

    @Test
    public void createChecksLengthThenConfirmsAndStores() throws Exception {
        Activity create = Robolectric.buildActivity(CreateGestureActivity.class).setup().get();
        TextView tips = create.findViewById(R.id.gesture_tips);
        LockPatternView view = create.findViewById(R.id.gesture_lock_pattern_view);

        // Three cells are too few, and the tip turns to the error colour.
        draw(view, 0, 1, 2);
        assertEquals(create.getString(R.string.create_gesture_less_error), tips.getText().toString());
        assertEquals(create.getColor(R.color.text_error), tips.getCurrentTextColor());

        // Four cells are enough for a first entry, which the small indicator then shows.
        draw(view, 0, 1, 2, 5);
        assertEquals(create.getString(R.string.create_gesture_correct), tips.getText().toString());
        assertEquals(cells(0, 1, 2, 5), field(create.findViewById(R.id.gesture_lock_patter_indicator), "cells"));

        // A second pattern that differs is rejected, and nothing is stored.
        draw(view, 0, 1, 2, 4);
        assertEquals(create.getString(R.string.create_gesture_confirm_error), tips.getText().toString());
        assertEquals(LockPatternView.DisplayMode.ERROR, field(view, "displayMode"));
        assertNull(CacheUtil.get(create).getAsBinary("gesture_password"));
        // The error display clears after a delay; 600 ms of looper time returns the view to its
        // default mode with the pattern wiped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(LockPatternView.DisplayMode.DEFAULT, field(view, "displayMode"));
        assertTrue(((List<?>) field(view, "pattern")).isEmpty());

        // Repeating the first pattern stores its hash and closes the screen.
        draw(view, 0, 1, 2, 5);
        assertArrayEquals(LockPatternUtil.patternToHash(cells(0, 1, 2, 5)), CacheUtil.get(create).getAsBinary("gesture_password"));
        assertEquals(create.getString(R.string.lock_pattern_success), ShadowToast.getTextOfLatestToast());
        assertTrue(create.isFinishing());
    }

    @Test
    public void skipBackOrArrowFromGestureTurnsLockOff() throws Exception {
        MainActivity main = TestSupport.startMain(true).get();
        WebView webView = main.findViewById(R.id.webview);
        // Round 0 taps skip, round 1 presses back and round 2 taps the toolbar arrow; each must
        // end the same way.
        for (int way = 0; way < 3; way++) {
            TestSupport.pageAction(webView, "gesture", "true");
            // Clears the recorded page calls so that lastCall below sees only this round's.
            TestSupport.SCRIPTS.clear();
            // Built from the intent MainActivity started, so the extras it passes for a new lock
            // reach the screen.
            Activity create = Robolectric.buildActivity(CreateGestureActivity.class, started(main)).setup().get();
            assertEquals(View.VISIBLE, create.findViewById(R.id.gesture_pass).getVisibility());
            if (way == 0) {
                create.findViewById(R.id.gesture_pass).performClick();
            } else if (way == 1) {
                create.onBackPressed();
            } else {
                navigationButton(create).performClick();
            }
            TestSupport.settle();
            assertTrue(create.isFinishing());
            assertFalse(SpUtil.getBoolean("is_gusture"));
            // The page is told through isGusture, with 0, that the lock is off.
            assertEquals("0", TestSupport.lastCall("isGusture"));
        }
    }

    @Test
    public void modifyHasNoSkipAndBackKeepsLockOn() throws Exception {
        MainActivity main = TestSupport.startMain(true).get();
        SpUtil.setBoolean("is_gusture", true);
        TestSupport.pageAction((WebView) main.findViewById(R.id.webview), "modifyGusture", "");
        Intent intent = started(main);
        // Modifying passes flag 1, and that hides skip.
        assertEquals(1, intent.getIntExtra("flag", 0));
        Activity create = Robolectric.buildActivity(CreateGestureActivity.class, intent).setup().get();
        assertEquals(View.GONE, create.findViewById(R.id.gesture_pass).getVisibility());

        create.onBackPressed();
        TestSupport.settle();
        assertTrue(create.isFinishing());
        // Backing out of a change keeps the lock on and tells the page nothing.
        assertTrue(SpUtil.getBoolean("is_gusture"));
        assertNull(TestSupport.lastCall("isGusture"));
    }

    @Test
    public void launchWithLockOpensUnlockThatOnlyTheRightPatternCloses() throws Exception {
        // logged out: the lock stays off, the last screen started is the permission request
        SpUtil.setBoolean("is_gusture", true);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(TestSupport.startMain(true).get()).getAction());
        Activity login = startLocked(cells(0, 3, 6, 7, 8));
        TextView tips = login.findViewById(R.id.gesture_login_tips);
        LockPatternView view = login.findViewById(R.id.gesture_login_pattern_view);

        // Four of the five stored cells is a wrong pattern, so the screen stays open.
        draw(view, 0, 3, 6, 7);
        assertFalse(login.isFinishing());
        assertEquals("密码错误，请重试", tips.getText().toString());
        assertEquals(login.getColor(R.color.text_error), tips.getCurrentTextColor());
        assertEquals(LockPatternView.DisplayMode.ERROR, field(view, "displayMode"));
        // After the error delay, the drawn pattern is wiped for another try.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(((List<?>) field(view, "pattern")).isEmpty());

        // The full stored pattern unlocks.
        draw(view, 0, 3, 6, 7, 8);
        assertTrue(login.isFinishing());
    }

    @Test
    public void backOnUnlockLeavesTheApp() throws Exception {
        Activity login = startLocked(cells(0, 1, 2, 5));
        login.onBackPressed();
        assertTrue(login.isFinishing());
        // Back on the unlock screen kills the process rather than returning to the app beneath.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * MainActivity launched with the tip accepted, a token, the lock on and a stored pattern; the page learns
     * of the lock once it has finished loading; the unlock page it opens.
     */
    private Activity startLocked(List<LockPatternView.Cell> password) throws Exception {
        SpUtil.setBoolean("is_gusture", true);
        SpUtil.setString("token", "tk");
        // Stored as the hash from LockPatternUtil, the same form the create screen writes.
        CacheUtil.get(RuntimeEnvironment.getApplication()).put("gesture_password", LockPatternUtil.patternToHash(password));
        MainActivity main = TestSupport.launch(true).get();
        WebView webView = main.findViewById(R.id.webview);
        // Waits for the page load to begin before simulating its end.
        TestSupport.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The lock is not reported before the page has finished loading.
        assertNull(TestSupport.lastCall("isGesture"));
        TestSupport.pageFinished(webView);
        assertEquals("1", TestSupport.lastCall("isGesture"));
        // MainActivity opens the unlock screen; it is built here from that intent.
        Intent intent = started(main);
        assertEquals(GestureLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GestureLoginActivity.class, intent).setup().get();
    }

    private static Intent started(Activity activity) {
        // Consumes the next plain start from the queue, or gives null when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Cells numbered 0-8, row by row. */
    private static List<LockPatternView.Cell> cells(int... numbers) {
        List<LockPatternView.Cell> cells = new ArrayList<>();
        for (int n : numbers) {
            // n/3 is the row and n%3 the column, so 5 is row 1, column 2.
            cells.add(new LockPatternView.Cell(n / 3, n % 3));
        }
        return cells;
    }

    /** The finger goes down on the first cell's centre, through the others', and up on the last. */
    private static void draw(LockPatternView view, int... numbers) {
        // A view that hasn't been laid out has no size; a 300x300 layout gives each cell 100x100.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 300);
        }
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        // Runs one more time than there are cells: DOWN on the first, MOVE on each of the others,
        // and UP on the last again through the clamped index. For 0,1,2 that is DOWN (50,50), MOVE
        // (150,50), MOVE (250,50), UP (250,50).
        for (int i = 0; i <= numbers.length; i++) {
            int n = numbers[Math.min(i, numbers.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == numbers.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The cell's centre is at the column plus a half times the cell width and the row plus
            // a half times the cell height, so cell 5 is at (250,150).
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (n % 3 + 0.5f) * w, (n / 3 + 0.5f) * h, 0));
        }
        TestSupport.idle();
    }

    private static View navigationButton(Activity activity) {
        // The toolbar's navigation arrow is taken to be its first ImageButton child; null if the
        // toolbar has none.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared
        // there, not inherited.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
