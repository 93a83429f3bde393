/*
 * Draws a game companion panel on a fixed artboard that is scaled to fit the view, and turns
 * touches on it into text commands. setSnapshot parses a JSON snapshot into fields and lists,
 * resetting them first. On each frame onDraw reads those fields, picks a page (pocket, map, talk,
 * goals or the touchpad layout), paints it and rebuilds the list of hit boxes as it goes.
 * onTouchEvent maps screen points back to artboard units and tests them against the boxes of the
 * last frame. It either handles a command locally in fire or passes it to the Sender. Card
 * drag-to-combine and the touchpad are small state machines fed by the same touch events, and they
 * report through Pad and Feedback.
 */
package com.fensaza.spongebob;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws the companion panel and does all of its touch handling.
 *
 * Everything is laid out on a fixed 1240x1080 artboard and scaled to fit the
 * view, centred.
 */
public class CompanionView extends View {

    /** Sends one engine command. */
    public interface Sender {
        /**
         * Gets every command that fire does not handle itself: "item:", "choice:", "travel:" and
         * "voice:" commands, "combine:from:onto" from a card drop, and plain words such as
         * "advance", "skip", "menu", "hint", "reveal" and "noitem". It is called from touch
         * handling on the UI thread.
         */
        void send(String cmd);
    }

    /** Moves the game's cursor, for the touchpad. */
    public interface Pad {
        /**
         * dx and dy already include the pointer acceleration from padMove. state is 1 to press the
         * button, 0 to release it and -1 for plain movement, and every press or release call
         * passes zero deltas.
         */
        void move(float dx, float dy, int state);
    }

    /** Lets the device react to a touch. */
    public interface Feedback {
        // 1 = push, 2 = pick up.
        void tap(int kind);
    }

    /** Told when the layout mode is switched from the panel. */
    public interface ModeListener {
        /**
         * Called from fire on every tap of the header switch, even a tap on the side that is
         * already active. setMode never calls it.
         */
        void modeChanged(int mode);
    }

    /**
     * These values are also the suffix of the "mode:" commands that the header switch builds from
     * its loop index. fire treats a suffix of 1 as the pad, so MODE_PAD must stay 1.
     */
    public static final int MODE_PANEL = 0;
    public static final int MODE_PAD = 1;

    // Pages.
    public static final int PAGE_POCKET = 0;
    public static final int PAGE_MAP = 1;
    public static final int PAGE_TALK = 2;
    public static final int PAGE_GOALS = 3;

    /**
     * Artboard size in layout units. All drawing, all hit boxes and all touch state use these
     * units, and onDraw derives the screen scale from them.
     */
    private static final float W = 1240f;
    private static final float H = 1080f;

    // Palette.
    private static final int SEA_TOP = 0xFF1B8FB4;
    private static final int SEA_BOT = 0xFF0A4E70;
    private static final int GOLD = 0xFFFFD43B;
    private static final int GOLD_DK = 0xFFE0A800;
    private static final int PAPER = 0xFFFFF4D2;
    private static final int PAPER_EDGE = 0xFFD9C48A;
    private static final int INK = 0xFF3A2A18;
    private static final int WOOD = 0xFF9C6A3A;
    private static final int WOOD_LT = 0xFFB98550;
    private static final int WOOD_DK = 0xFF6B4423;
    private static final int WOOD_EDGE = 0xFF3F2814;
    private static final int ROPE = 0xFFD8C08A;
    private static final int ROPE_DK = 0xFF9B8350;
    private static final int KELP = 0xFF2E9A4E;
    private static final int KELP_DK = 0xFF1F7038;
    private static final int SAND = 0xFFE3C98B;
    private static final int SAND_DK = 0xFFC9A862;
    private static final int TEAL = 0xFF28B7B0;
    private static final int RED = 0xFFD1493B;
    private static final int GREY = 0xFF8A9AA0;

    /**
     * Tab labels indexed by page number, so their order must match the PAGE_ constants; drawTabs
     * draws exactly four.
     */
    private static final String[] TABS = {"POCKET", "MAP", "TALK", "GOALS"};

    /**
     * One paint shared by every draw helper. Each helper sets the style, colour, shader and font
     * it needs, so no caller can rely on the paint's state after another helper has run. picPaint
     * adds bitmap filtering for icons drawn at a scaled size.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint picPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch rectangle and path reused throughout drawing to avoid allocation. Nested helpers
     * such as plank overwrite r, so a caller must set it again after calling one.
     */
    private final RectF r = new RectF();
    private final Path path = new Path();

    private Sender sender;
    private Pad pad;
    private Feedback feedback;
    private ModeListener modeListener;

    private int mode = MODE_PANEL;

    /**
     * Stays false until a snapshot with a nonzero "game" field parses. While it is false, only the
     * header and the waiting board are drawn, and there are no tabs.
     */
    private boolean haveGame;
    private String sceneTitle = "";
    private String chapterTitle = "";
    private String hint = "";
    private String caption = "";
    /**
     * Id of the item in hand. It is compared with card ids ignoring case to frame that card and to
     * change its command to "noitem".
     */
    private String selected = "";
    private boolean cutscene;
    private boolean dialogue;
    private boolean choiceMode;
    private String speaker = "";
    private String line = "";
    /**
     * Item ids and display names are parallel lists matched by index. A missing or empty name
     * falls back to prettyName of the id.
     */
    private final List<String> items = new ArrayList<>();
    private final List<String> itemNames = new ArrayList<>();
    /**
     * Folder of item icons named by the snapshot; when it is empty no icon is loaded.
     */
    private String iconDir = "";
    /**
     * Decoded icons keyed by item id alone; this class never clears the map. picMiss holds the
     * uptime of the last failed load for each id.
     */
    private final Map<String, Bitmap> pics = new HashMap<>();
    private final Map<String, Long> picMiss = new HashMap<>();
    /**
     * A tappable rectangle in artboard units and the command it fires. A fresh set is built during
     * every onDraw, in draw order.
     */
    private static final class Hit {
        final RectF box = new RectF();
        String cmd;
        // Set on card hits so dropping one card on another combines them.
        String item;
        Hit(float l, float t, float rr, float b, String c) {
            box.set(l, t, rr, b);
            cmd = c;
        }
    }

    /**
     * Choice texts, used only in choice mode. At most five become buttons, and each button fires
     * "choice:" plus its index.
     */
    private final List<String> choices = new ArrayList<>();
    /**
     * Place names from the snapshot. drawTrail shows up to the last six and marks the final one as
     * current.
     */
    private final List<String> visited = new ArrayList<>();

    private int page = PAGE_POCKET;
    /**
     * Places on the map page, rebuilt from the "map" array by each snapshot.
     */
    private final List<Area> areas = new ArrayList<>();
    /**
     * When true, no area can be travelled to, and the map shows a fixed busy message in place of
     * any tap note.
     */
    private boolean mapBusy;
    /**
     * Set by a "note:" command and shown beside the map until mapNoteUntil, which is 3.5 seconds
     * of uptime after the tap.
     */
    private String mapNote = "";
    private long mapNoteUntil;

    /**
     * One place on the chart, in plan units of 640 by 480 that drawMap scales by 1.28. ok marks it
     * as open, visited as already seen, and here as the player's current place.
     */
    private static final class Area {
        String name = "";
        String cmd = "";
        int x, y, w, h;
        boolean ok;
        boolean visited;
        boolean here;
    }

    /**
     * Conversation log. Each snapshot replaces it completely.
     */
    private final List<Line> talk = new ArrayList<>();
    /**
     * Offset in artboard units from the top of the talk list. talkStick keeps it pinned to the end
     * while the user is at the bottom, and talkSeen is the line count seen at the last draw.
     */
    private float talkScroll;
    private boolean talkStick = true;
    private int talkSeen;
    /**
     * Viewport of the talk list. drawTalk sets it and onDraw zeroes it every frame, so a touch can
     * start a scroll only while the list is on screen.
     */
    private final RectF listRect = new RectF();

    /**
     * -1 means no combine answer has been seen yet. After that it holds the last "n" counter from
     * the snapshot, and only a changed counter brings up the banner.
     */
    private int combineSerial = -1;
    private String combineText = "";
    private boolean combineOk;
    private long combineAt;

    // Pocket: which slice of the bag is on screen, for bags too big to fit.
    private int invPage;

    /**
     * Scene counts and the story script count from the "goals" object. placeCounts runs parallel
     * to placeNames.
     */
    private int goalSeen;
    private int goalTotal;
    private int goalScripts;
    private final List<String> placeNames = new ArrayList<>();
    private final List<int[]> placeCounts = new ArrayList<>(); // {seen, total}

    /**
     * One line that was said. When voice is set, id is sent back as "voice:" plus the id to replay
     * it.
     */
    private static final class Line {
        int id;
        String speaker = "";
        String text = "";
        boolean voice;
    }

    // What is being dragged: which card, and where it is now. dragging becomes
    // true once the finger has moved enough to be a drag and not a tap.
    private Hit dragCand;
    /**
     * Current finger position in artboard units while dragging. itemCard reads it to frame the
     * card underneath, and drawDragGhost draws the moving card there.
     */
    private float dragX, dragY;
    private boolean dragging;

    /**
     * Cleared and rebuilt in each onDraw. Touches between frames are tested against the boxes of
     * the last frame drawn.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Screen pixels per artboard unit, and the letterbox offsets, all computed in onDraw. Until
     * the first draw they map screen to artboard one to one.
     */
    private float scale = 1f;
    private float offX, offY;

    /**
     * The hit under the finger at ACTION_DOWN. Draw code shows it pressed through pressed(). It is
     * cleared when the touch turns into a scroll, a drag ends or the finger lifts.
     */
    private Hit down;

    /**
     * In artboard units. On a view scaled by 0.871, a card becomes a drag after about 22.6 screen
     * pixels.
     */
    private static final float DRAG_SLOP = 26f;

    // Touchpad state - all of it in artboard units so the scale cancels.
    private final RectF padRect = new RectF();
    /**
     * True from a touch that starts inside padRect until that touch lifts or is cancelled.
     */
    private boolean padOn;
    /**
     * True while the pad button has been reported down for a hold-and-drag.
     */
    private boolean padHeld;
    /**
     * Becomes true once the finger has travelled PAD_SLOP from where it started. From then on the
     * touch can be neither a tap nor a hold.
     */
    private boolean padSlopLeft;
    private float padX, padY;
    /**
     * Previous position and event time, used to work out the next delta and speed.
     */
    private float padLastX, padLastY;
    private long padLastT;
    private float padStartX, padStartY;
    private long padStartT;
    /**
     * Smoothed finger speed in artboard units per millisecond, reset at the start of each pad
     * touch.
     */
    private float padSpeed;
    private static final float PAD_SLOP = 22f;

    /**
     * Only sets the accessibility description. Listeners are attached afterwards with the setters,
     * and every use checks them for null.
     */
    public CompanionView(Context c) {
        super(c);
        setContentDescription("SpongeBob companion panel");
    }

    public void setSender(Sender s) {
        sender = s;
    }

    public void setPad(Pad p) {
        pad = p;
    }

    public void setFeedback(Feedback f) {
        feedback = f;
    }

    public void setModeListener(ModeListener l) {
        modeListener = l;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int m) {
        // Any value other than MODE_PAD becomes MODE_PANEL. A real change first releases the pad,
        // so a button held in touchpad mode is reported up before the layout switches. No
        // ModeListener call is made here.
        m = m == MODE_PAD ? MODE_PAD : MODE_PANEL;
        if (m != mode) {
            padRelease(false);
            mode = m;
        }
        invalidate();
    }

    /** Fires the feedback if there is any, so draw code does not need the null check. */
    private void tap(int kind) {
        // Kind 2 is used for picking up a card and arming a pad hold; kind 1 is used for pushes,
        // drops and pad clicks.
        if (feedback != null) {
            feedback.tap(kind);
        }
    }

    /** Parses one snapshot. Malformed input leaves the panel in its waiting
     *  state rather than throwing. */
    public void setSnapshot(String json) {
        // Every field that comes from the snapshot is reset first, so a key missing from the new
        // snapshot shows as empty instead of keeping its old value. page, invPage, the talk
        // scroll, the map note and the combine state are not reset and carry over.
        haveGame = false;
        cutscene = false;
        choiceMode = false;
        dialogue = false;
        items.clear();
        itemNames.clear();
        choices.clear();
        visited.clear();
        iconDir = "";
        areas.clear();
        talk.clear();
        placeNames.clear();
        placeCounts.clear();
        mapBusy = false;
        goalScripts = 0;
        goalTotal = 0;
        goalSeen = 0;
        line = "";
        speaker = "";
        selected = "";
        caption = "";
        hint = "";
        chapterTitle = "";
        sceneTitle = "";

        // Null, or a string of two characters or fewer such as an empty object, skips parsing and
        // leaves the panel waiting.
        if (json != null && json.length() > 2) {
            try {
                JSONObject o = new JSONObject(json);
                haveGame = o.optInt("game", 0) != 0;
                chapterTitle = o.optString("chapter_title", "");
                sceneTitle = o.optString("scene_title", "");
                hint = o.optString("hint", "");
                caption = o.optString("caption", "");
                selected = o.optString("sel", "");
                cutscene = o.optInt("cut", 0) != 0;

                // Values are appended in array order. strings turns non-string entries into text
                // with optString, and null entries become empty strings.
                strings(o.optJSONArray("items"), items);
                strings(o.optJSONArray("names"), itemNames);
                iconDir = o.optString("icons", "");
                strings(o.optJSONArray("visited"), visited);
                parseExtra(o);

                // Any "dlg" object counts as dialogue, even an empty one. Its "choice" flag then
                // picks between choice buttons and the speech board.
                JSONObject d = o.optJSONObject("dlg");
                if (d != null) {
                    dialogue = true;
                    choiceMode = d.optInt("choice", 0) != 0;
                    speaker = d.optString("speaker", "");
                    line = d.optString("text", "");
                    strings(d.optJSONArray("choices"), choices);
                }
            } catch (JSONException | RuntimeException e) {
                haveGame = false;
            }
        }
        invalidate();
    }

    /** Map, talk, combine banner and goals progress. */
    private void parseExtra(JSONObject o) {
        // Entries that are not objects are skipped. Missing numbers default to 0, so an area with
        // no size is drawn at the minimum disc radius of 44.
        JSONArray m = o.optJSONArray("map");
        if (m != null) {
            for (int i = 0; i < m.length(); i++) {
                JSONObject j = m.optJSONObject(i);
                if (j == null) {
                    continue;
                }
                Area a = new Area();
                a.name = j.optString("n", "");
                a.cmd = j.optString("c", "");
                a.x = j.optInt("x");
                a.y = j.optInt("y");
                a.w = j.optInt("w");
                a.h = j.optInt("h");
                a.ok = j.optInt("ok") != 0;
                a.visited = j.optInt("v") != 0;
                a.here = j.optInt("here") != 0;
                areas.add(a);
            }
        }
        mapBusy = o.optInt("mapbusy", 0) != 0;

        // Lines keep the order of the array, and drawTalk lists them top to bottom.
        JSONArray t = o.optJSONArray("talk");
        if (t != null) {
            for (int i = 0; i < t.length(); i++) {
                JSONObject j = t.optJSONObject(i);
                if (j == null) {
                    continue;
                }
                Line l = new Line();
                l.id = j.optInt("i");
                l.speaker = j.optString("s", "");
                l.text = j.optString("t", "");
                l.voice = j.optInt("v") != 0;
                talk.add(l);
            }
        }

        // Combine feedback: new text arrives in a snapshot; show it briefly.
        JSONObject cb = o.optJSONObject("combine");
        // Example: if the counter arrives as 3, then 3, then 4, the first snapshot records 3
        // silently, the second changes nothing, and the third shows its text for six seconds from
        // that moment.
        if (cb != null) {
            int n = cb.optInt("n", 0);
            if (combineSerial < 0) {
                combineSerial = n; // first snapshot: don't replay an old answer
            } else if (n != combineSerial) {
                combineSerial = n;
                combineOk = cb.optInt("ok") != 0;
                combineText = cb.optString("t", "");
                combineAt = SystemClock.uptimeMillis();
            }
        }

        // A snapshot without "goals" leaves the counts at zero, which shows empty bars and a zero
        // ratio.
        JSONObject g = o.optJSONObject("goals");
        if (g != null) {
            goalSeen = g.optInt("sv");
            goalTotal = g.optInt("st");
            goalScripts = g.optInt("sc");
            JSONArray pl = g.optJSONArray("places");
            if (pl != null) {
                for (int i = 0; i < pl.length(); i++) {
                    JSONObject j = pl.optJSONObject(i);
                    if (j == null) {
                        continue;
                    }
                    placeNames.add(j.optString("n", ""));
                    // Stored as {seen, total} pairs. drawGoals clamps the ratio to 1 and draws an
                    // empty bar when the total is 0.
                    placeCounts.add(new int[] {j.optInt("v"), j.optInt("t")});
                }
            }
        }
    }

    public void setPage(int pg) {
        // Clamps any index into the four pages. Turning talkStick back on makes the Talk page open
        // at its newest line.
        page = Math.max(PAGE_POCKET, Math.min(PAGE_GOALS, pg));
        talkStick = true;
        invalidate();
    }

    public int getPage() {
        return page;
    }

    /** The icon for an item from the icon folder, or null when there isn't one.
     *  A miss is not retried for 1.5 seconds. */
    private Bitmap picture(String id) {
        // With no icon folder, or no id, nothing is looked up, and callers draw the coloured disc
        // with initials.
        if (iconDir.length() == 0 || id == null || id.length() == 0) {
            return null;
        }
        Bitmap b = pics.get(id);
        if (b != null) {
            return b;
        }
        long now = SystemClock.uptimeMillis();
        Long miss = picMiss.get(id);
        // Example: after a miss at uptime 10000 ms, the method returns null without touching the
        // disk until 11500. An icon written to the folder later therefore shows up within 1.5
        // seconds.
        if (miss != null && now - miss < 1500) {
            return null;
        }
        // The file is the id in lower case with ".png" added, inside iconDir.
        File f = new File(iconDir, id.toLowerCase() + ".png");
        if (f.isFile()) {
            try {
                // decodeFile returns null for a file it cannot decode, so that case and a thrown
                // runtime exception are both recorded as a miss.
                b = BitmapFactory.decodeFile(f.getPath());
            } catch (RuntimeException e) {
                b = null;
            }
        }
        if (b == null) {
            picMiss.put(id, now);
            return null;
        }
        // Hits are kept forever. A changed icon file is not reloaded once its id has been decoded.
        pics.put(id, b);
        return b;
    }

    /** What to call item number idx: the name from the snapshot, or one made
     *  from the id when there is none. */
    private String itemName(int idx, String id) {
        // idx is -1 when the id is not in items, as happens with items.indexOf on the in-hand id;
        // that case falls through to prettyName.
        if (idx >= 0 && idx < itemNames.size() && itemNames.get(idx).length() > 0) {
            return itemNames.get(idx);
        }
        return prettyName(id);
    }

    /**
     * Only appends and never clears the list; setSnapshot clears every target list before parsing.
     */
    private static void strings(JSONArray a, List<String> out) {
        if (a == null) {
            return;
        }
        for (int i = 0; i < a.length(); i++) {
            out.add(a.optString(i, ""));
        }
    }

    // ------------------------------------------------------------------ animation

    /** Redraws, so the animated parts keep moving. */
    public void tick() {
        // Every animation is computed from uptime inside the draw methods. Bubbles, kelp, the map
        // pulse and the end of the combine banner therefore change only when this method or some
        // other caller invalidates the view.
        invalidate();
    }

    // ------------------------------------------------------------------ touch

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Converts screen coordinates to artboard units. With a 1080 by 1920 view, scale is 0.871
        // and offY is about 489.7, so a touch at screen (540, 960) lands at artboard (620, about
        // 540).
        float x = (e.getX() - offX) / scale;
        float y = (e.getY() - offY) / scale;
        long t = e.getEventTime();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The boxes come from the last frame drawn, so the touch is tested against what
                // the user saw.
                down = hitAt(x, y);
                // Only card hits carry an item, so only a card can start a drag.
                dragCand = down != null && down.item != null ? down : null;
                scrolling = false;
                dragging = false;
                touchX0 = dragX = x;
                touchY0 = dragY = y;
                scrollLastY = y;
                // The Talk list can scroll only when the touch starts inside the list rectangle
                // that the last frame drew.
                scrollTouch = page == PAGE_TALK
                        && x >= listRect.left && x <= listRect.right
                        && y >= listRect.top && y <= listRect.bottom;
                if (down != null) {
                    // Cards give the pick-up buzz and every other control gives a push.
                    tap(down.cmd.startsWith("item:") ? 2 : 1); // pick up vs push
                } else if (mode == MODE_PAD && x >= padRect.left && x <= padRect.right
                        && y >= padRect.top && y <= padRect.bottom) {
                    padStart(x, y, t);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (padOn) {
                    // For a pad touch, down and dragCand are null and the Talk list is not on
                    // screen, so the branches below do nothing.
                    padMove(x, y, t);
                }
                // Past the slop a card becomes a drag.
                if (dragCand != null && !dragging && Math.hypot(x - touchX0, y - touchY0) > DRAG_SLOP) {
                    dragging = true;
                    tap(2); // picked up a card
                }
                if (dragging) {
                    dragX = x;
                    dragY = y;
                    invalidate();
                }
                // Once a drag gets going it is a scroll, not a tap - let go of
                // any button so lifting the finger does not fire it.
                if (scrollTouch && !scrolling && Math.abs(y - touchY0) > 18) {
                    scrolling = true;
                    down = null;
                }
                if (scrolling) {
                    // Moving the finger down by 30 units lowers talkScroll by 30 and brings
                    // earlier lines into view. Scrolling unpins the view until drawTalk finds it
                    // within 2 units of the end again.
                    talkScroll -= y - scrollLastY;
                    talkStick = false;
                    invalidate();
                }
                scrollLastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                // A pad touch is checked first, because it never has a card or a button to act on.
                if (padOn) {
                    padEnd(x, y, t);
                    invalidate();
                    return true;
                }
                if (dragging) {
                    // cardAt ignores every hit that is not a card, so a drop on a button does
                    // nothing. A drop on the card's own id, compared ignoring case, sends nothing
                    // either. The drag state is cleared before the command is sent.
                    Hit onto = cardAt(x, y);
                    String from = dragCand.item;
                    dragging = false;
                    dragCand = null;
                    down = null;
                    invalidate();
                    if (onto != null && !onto.item.equalsIgnoreCase(from) && sender != null) {
                        tap(1); // dropped: push
                        sender.send("combine:" + from + ":" + onto.item);
                    }
                    return true;
                }
                if (scrolling) {
                    // The finger was scrolling, not pressing: let go of the
                    // button and do nothing else.
                    scrollTouch = false;
                    scrolling = false;
                    down = null;
                    invalidate();
                    return true;
                }
                // The command fires only if the box under the lifted finger has the same command
                // as the one pressed. Sliding onto another control or onto empty space cancels the
                // tap.
                Hit h = hitAt(x, y);
                boolean same = pressed(h);
                down = null;
                invalidate();
                if (same) {
                    fire(h.cmd);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture fires nothing and releases a held pad button, so the game
                // never keeps the button down.
                down = null;
                scrollTouch = false;
                scrolling = false;
                dragging = false;
                dragCand = null;
                padRelease(true);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    // Drag-to-scroll in the Talk tab.
    private boolean scrollTouch;
    private boolean scrolling;
    private float scrollLastY;
    private float touchX0, touchY0;

    // ------------------------------------------------------------------ touchpad

    private void padStart(float x, float y, long t) {
        // Resets the whole gesture and schedules holdTimer HOLD_MS ahead. Removing any earlier
        // post first keeps only one timer pending.
        padOn = true;
        padSlopLeft = false;
        padHeld = false;
        padX = padLastX = padStartX = x;
        padY = padLastY = padStartY = y;
        padLastT = t;
        padStartT = t;
        padSpeed = 0;
        removeCallbacks(holdTimer);
        postDelayed(holdTimer, HOLD_MS);
    }

    /**
     * A single instance, so removeCallbacks can cancel the pending hold from padMove, padEnd and
     * padRelease.
     */
    private final Runnable holdTimer = new Runnable() {
        @Override
        public void run() {
            padArm();
        }
    };

    private void padArm() {
        // Does nothing if the finger has lifted, a hold is already active, or the finger has left
        // the slop. A late timer therefore cannot arm a touch that has become a move.
        if (!padOn || padHeld || padSlopLeft) {
            return;
        }
        padHeld = true;
        tap(2);
        if (pad != null) {
            pad.move(0, 0, 1); // button DOWN: the drag carries
        }
        invalidate();
    }

    private void padMove(float x, float y, long t) {
        padX = x;
        padY = y;
        // Catches a hold when the timer has not run yet but the event time already shows HOLD_MS
        // passed with the finger inside the slop.
        if (!padHeld && !padSlopLeft && t - padStartT >= HOLD_MS
                && Math.hypot(x - padStartX, y - padStartY) < PAD_SLOP) {
            padArm();
        }
        // The first event past the slop only moves the reference point here. Deltas start from the
        // next event, so the 22 units of slop are never sent to the cursor as a jump.
        if (!padSlopLeft && Math.hypot(x - padStartX, y - padStartY) >= PAD_SLOP) {
            padSlopLeft = true;
            removeCallbacks(holdTimer);
            padLastX = x;
            padLastY = y;
            padLastT = t;
            return;
        }
        if (!padSlopLeft && !padHeld) {
            return; // still sitting on the slop: it may turn out to be a tap
        }
        float dx = x - padLastX;
        float dy = y - padLastY;
        // At least 1 ms, so two events with the same timestamp cannot divide by zero.
        long dt = Math.max(1, t - padLastT);
        padLastX = x;
        padLastY = y;
        padLastT = t;
        if (dx == 0 && dy == 0) {
            return;
        }

        // Pointer acceleration: the gain grows with the smoothed finger speed,
        // measured in artboard px/ms.
        float speed = (float) Math.hypot(dx, dy) / dt;
        // Exponential smoothing, keeping 60 percent of the old speed and taking 40 percent of the
        // new one, so one jittery event barely changes the gain.
        padSpeed = 0.6f * padSpeed + 0.4f * speed;
        // The gain runs from 0.45 when the finger is nearly still up to 2.25 once the smoothed
        // speed reaches 2 units per ms. Example: from a padSpeed of 0, moving 10 units in 16 ms
        // gives a speed of 0.625, a padSpeed of 0.25 and a gain of 0.675, so the cursor moves
        // 6.75.
        float g = Math.min(1.8f, padSpeed * 0.9f) + 0.45f;
        if (pad != null) {
            pad.move(dx * g, dy * g, -1);
        }
        invalidate();
    }

    private void padEnd(float x, float y, long t) {
        // The pending hold is cancelled first, so the timer cannot arm a button after the finger
        // has lifted.
        removeCallbacks(holdTimer);
        if (!padHeld && !padSlopLeft && t - padStartT >= HOLD_MS
                && Math.hypot(x - padStartX, y - padStartY) < PAD_SLOP) {
            padArm(); // held still the whole time: arms when the finger lifts
        }
        // A tap must lift within TAP_MS (320 ms) without leaving the slop. A still touch lifted
        // between 320 and 380 ms is neither a tap nor a hold and sends nothing. One lifted at 380
        // ms or later, before the timer has run, is armed above and released just below, giving
        // one press and release.
        boolean tap = !padHeld && !padSlopLeft && t - padStartT <= TAP_MS;
        padOn = false;
        if (padHeld) {
            padHeld = false;
            if (pad != null) {
                pad.move(0, 0, 0); // button UP: drop it where the cursor is
            }
        } else if (tap) {
            tap(1);
            if (pad != null) {
                // A quick tap is a click: button down now, up shortly after.
                pad.move(0, 0, 1);
            }
            // The release is posted CLICK_MS (70 ms) after the press, so the game sees a short
            // click. It is not cancelled by a later touch.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pad != null) {
                        pad.move(0, 0, 0);
                    }
                }
            }, CLICK_MS);
        }
    }

    /** Lets go of everything - called when the mode changes or the touch is
     *  cancelled, so a held button can never be left down. */
    private void padRelease(boolean cancelled) {
        // Sends a button-up only if a hold was actually reported down, then clears every pad flag.
        removeCallbacks(holdTimer);
        if (padHeld && pad != null) {
            pad.move(0, 0, 0);
        }
        padSlopLeft = false;
        padHeld = false;
        padOn = false;
    }

    /**
     * Durations in milliseconds, compared with MotionEvent event times. HOLD_MS is longer than
     * TAP_MS, which leaves a window where a still touch is neither a tap nor a hold.
     */
    private static final long TAP_MS = 320;
    private static final long HOLD_MS = 380;
    private static final long CLICK_MS = 70;

    /**
     * Any hit box, cards included; the first one found searching from the back is the one drawn on
     * top.
     */
    private Hit hitAt(float x, float y) {
        // Later hits are drawn on top, so search backwards.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (x >= h.box.left && x <= h.box.right && y >= h.box.top && y <= h.box.bottom) {
                return h;
            }
        }
        return null;
    }

    /** Each frame builds new hits, so the one under the finger is matched by its command. */
    private boolean pressed(Hit h) {
        // Returns false for a null hit, so a disabled porthole, which adds no hit, never looks
        // pressed. Boxes from different frames are matched by comparing command strings.
        return h != null && down != null && h.cmd.equals(down.cmd);
    }

    /**
     * Like hitAt, but it skips every box without an item, so only cards can be drop targets.
     */
    private Hit cardAt(float x, float y) {
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.item != null && x >= h.box.left && x <= h.box.right
                    && y >= h.box.top && y <= h.box.bottom) {
                return h;
            }
        }
        return null;
    }

    /** Screen position of the centre of the hit with this command or item, for
     *  tests. Returns null if it is not on screen now. */
    public float[] hitCenterForTest(String cmdOrItem) {
        // Searches front to back, unlike hitAt, so where matches overlap the one drawn first wins.
        // A "note:" prefix matches any map note that starts with it. The result uses the same
        // scale and offsets as onTouchEvent, in reverse.
        for (Hit h : hits) {
            boolean match = cmdOrItem.equals(h.cmd) || cmdOrItem.equals(h.item);
            if (!match && cmdOrItem.startsWith("note:") && h.cmd.startsWith(cmdOrItem)) {
                match = true;
            }
            if (match) {
                return new float[] {
                        offX + h.box.centerX() * scale,
                        offY + h.box.centerY() * scale
                };
            }
        }
        return null;
    }

    private void fire(String cmd) {
        // Commands with these four prefixes change only local view state. Anything else goes to
        // the sender, and is dropped when no sender is set.
        if (cmd.startsWith("tab:")) {
            setPage(Integer.parseInt(cmd.substring(4)));
            return;
        }
        if (cmd.startsWith("note:")) {
            // The text after the prefix is shown beside the map, and a redraw is requested right
            // away so the note appears without waiting for a snapshot.
            mapNote = cmd.substring(5);
            mapNoteUntil = SystemClock.uptimeMillis() + 3500;
            invalidate();
            return;
        }
        if (cmd.startsWith("mode:")) {
            // Comes from the header switch as "mode:0" or "mode:1". The listener hears about it
            // even when the mode did not change.
            mode = cmd.endsWith("1") ? MODE_PAD : MODE_PANEL;
            if (modeListener != null) {
                modeListener.modeChanged(mode);
            }
            invalidate();
            return;
        }
        if (cmd.startsWith("page:")) {
            // Only the lower bound is applied here. The next inventory draw clamps invPage to the
            // last page. Example: with 2 pages, two taps on "page:1" give 2, which the draw turns
            // back into 1.
            invPage = Math.max(0, invPage + Integer.parseInt(cmd.substring(5)));
            invalidate();
            return;
        }
        if (sender != null) {
            sender.send(cmd);
        }
    }

    // ------------------------------------------------------------------ drawing

    @Override
    protected void onDraw(Canvas c) {
        int vw = getWidth();
        int vh = getHeight();
        // Fit and centre. A 1080 by 1920 view gets scale 0.871, offX 0 and offY about 489.7,
        // leaving bands above and below the artboard.
        scale = Math.min(vw / W, vh / H);
        offX = (vw - W * scale) / 2f;
        offY = (vh - H * scale) / 2f;
        // Rebuilt below in draw order, so controls drawn later win in hitAt.
        hits.clear();
        long t = SystemClock.uptimeMillis();

        c.save();
        c.translate(offX, offY);
        c.scale(scale, scale);
        // The inner save only clips drawing to the artboard; both saves are undone at the end.
        c.save();
        c.clipRect(0, 0, W, H);

        drawSea(c, t);
        drawHeader(c, t);

        float y = 256f;
        padRect.set(0, 0, 0, 0); // valid only while the touchpad layout is drawn
        listRect.set(0, 0, 0, 0); // likewise, only while the Talk list is drawn

        // A pending choice always shows on the pocket page.
        int tab = dialogue && choiceMode ? PAGE_POCKET : page;
        if (haveGame) {
            drawTabs(c, tab);
        }

        if (!haveGame) {
            drawWaiting(c);
        } else if (tab == PAGE_MAP) {
            drawMap(c, y);
        } else if (tab == PAGE_TALK) {
            drawTalk(c, y);
        } else if (tab == PAGE_GOALS) {
            drawGoals(c, y);
        } else if (mode == MODE_PAD && !(dialogue && choiceMode)) {
            drawPadLayout(c, y, t);
        } else {
            // Pocket tab: the panel proper.
            if (hint.length() > 0) {
                y = drawHint(c, y) + 18;
            }
            if (dialogue) {
                y = drawDialogue(c, y) + 18;
            }
            // Inventory and map fill whatever is left of the panel.
            float reserve = 944f;
            drawInventory(c, y, reserve);
            drawTrail(c, reserve + 16);
        }

        // The combine answer shows on the pocket page.
        if (haveGame && tab == PAGE_POCKET) {
            drawCombineBanner(c, t);
        }
        // Drawn last, so the dragged card sits above every page and the banner.
        drawDragGhost(c);

        c.restore();
        c.restore();
    }

    private void drawSea(Canvas c, long t) {
        // Water. One gradient from the surface to the deep is most of it.
        p.setStyle(Paint.Style.FILL);
        // The shader is removed right after use, so the shared paint does not carry it into later
        // fills.
        p.setShader(new LinearGradient(0, 0, 0, H, SEA_TOP, SEA_BOT, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, p);
        p.setShader(null);

        // Light from the surface. Soft triangles, nothing that competes with it.
        p.setColor(0x10FFFFFF);
        for (int i = 0; i < 4; i++) {
            float x0 = 120 + i * 330;
            // The sway is applied with opposite signs at the top and the bottom, so each light
            // shaft swings about its middle by up to 30 units.
            float sway = (float) Math.sin(t / 2600.0 + i) * 30;
            path.reset();
            path.moveTo(x0 + sway, 0);
            path.lineTo(x0 + 90 + sway, 0);
            path.lineTo(x0 + 260 - sway, H);
            path.lineTo(x0 + 120 - sway, H);
            path.close();
            c.drawPath(path, p);
        }

        // Sand along the bottom.
        p.setColor(SAND);
        path.reset();
        path.moveTo(0, 1010);
        // Sand edge: a sine wave 8 units high around y 1010, sampled every 40 units.
        for (int x = 0; x <= (int) W; x += 40) {
            path.lineTo(x, 1010 + (float) Math.sin(x / 90.0) * 8);
        }
        path.lineTo(W, H);
        path.lineTo(0, H);
        path.close();
        c.drawPath(path, p);
        p.setColor(SAND_DK);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        for (int i = 0; i < 6; i++) {
            c.drawLine(60 + i * 210, 1050 + i % 2 * 10, 150 + i * 210, 1050 + i % 2 * 10, p);
        }
        p.setStyle(Paint.Style.FILL);

        drawKelp(c, 18, 1030, 300, t, 0);
        drawKelp(c, 62, 1030, 210, t, 1.7f);
        drawKelp(c, W - 44, 1030, 280, t, 2.4f);
        drawKelp(c, W - 80, 1030, 190, t, 0.8f);

        // Bubbles rising.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        for (int i = 0; i < 14; i++) {
            float seed = i * 97.3f;
            // prog climbs 1 unit every 60 to 116 ms, depending on i % 5, and wraps at 1100. Each
            // bubble therefore rises from y 1040 to -60 and starts again at the bottom. seed
            // spreads the start phases and the x positions between 40 and 1200.
            float prog = ((t / (60f + (i % 5) * 14f)) + seed * 7) % 1100f;
            float x = (seed * 53) % (W - 80) + 40 + (float) Math.sin(prog / 60.0 + i) * 12;
            float rad = 6 + i % 4 * 4;
            p.setColor(0x66FFFFFF);
            c.drawCircle(x, 1040 - prog, rad, p);
            p.setColor(0x88FFFFFF);
            c.drawCircle(x - rad * 0.35f, 1040 - prog - rad * 0.35f, rad * 0.2f, p);
        }
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Two strands, the dark one 12 units to the left of the light one, each outlined up one side
     * and back down the other. The half-width is 9 at the base and tapers to 1.8 at the tip. The
     * sway grows from 0 at the base to 22 at the tip.
     */
    private void drawKelp(Canvas c, float x, float base, float height, long t, float phase) {
        p.setStyle(Paint.Style.FILL);
        for (int s = 0; s < 2; s++) {
            p.setColor(s == 0 ? KELP_DK : KELP);
            float ox = s * 12f;
            path.reset();
            final int n = 12;
            for (int i = 0; i <= n; i++) {
                float f = i / (float) n;
                float lean = (float) Math.sin(t / 900.0 + phase + f * 3) * 22 * f;
                float px = x + ox + lean;
                if (i == 0) {
                    path.moveTo(px - 9, base - f * height);
                } else {
                    path.lineTo(px - 9 * (1 - f * 0.8f), base - f * height);
                }
            }
            for (int i = n; i >= 0; i--) {
                float f = i / (float) n;
                float lean = (float) Math.sin(t / 900.0 + phase + f * 3) * 22 * f;
                float px = x + ox + lean;
                path.lineTo(px + 9 * (1 - f * 0.8f), base - f * height);
            }
            path.close();
            c.drawPath(path, p);
        }
    }

    // ----- drawing primitives -----------------------------------------------

    private void plank(Canvas c, float l, float t, float rr, float b, boolean pressed) {
        // Shadow under the board.
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x44000000);
        r.set(l + 4, t + 8, rr + 4, b + 8);
        c.drawRoundRect(r, 22, 22, p);
        r.set(l, t, rr, b);
        p.setShader(new LinearGradient(0, t, 0, b,
                pressed ? WOOD_DK : WOOD_LT, pressed ? WOOD_EDGE : WOOD,
                Shader.TileMode.CLAMP));
        c.drawRoundRect(r, 22, 22, p);
        p.setShader(null);

        // Grain.
        c.save();
        // Grain is clipped 6 units inside the board, so lines never cross the rounded edge.
        c.clipRect(l + 6, t + 6, rr - 6, b - 6);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        p.setColor(0x33000000);
        for (float gy = t + 14; gy < b; gy += 17) {
            float wob = (float) Math.sin(gy * 0.37 + l) * 4;
            c.drawLine(l + 10, gy + wob, rr - 10, gy - wob, p);
        }
        c.restore();

        // Edge and nail heads.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5f);
        p.setColor(WOOD_EDGE);
        c.drawRoundRect(r, 22, 22, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF2B1A0B);
        c.drawCircle(l + 16, t + 16, 4.5f, p);
        c.drawCircle(rr - 16, t + 16, 4.5f, p);
        c.drawCircle(l + 16, b - 16, 4.5f, p);
        c.drawCircle(rr - 16, b - 16, 4.5f, p);
    }

    /**
     * Three strokes make the rope body, and short diagonal ticks every 14 units, starting 6 in,
     * suggest its twist.
     */
    private void rope(Canvas c, float x0, float y0, float x1, float y1) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(9f);
        p.setColor(ROPE_DK);
        c.drawLine(x0, y0, x1, y1, p);
        p.setStrokeWidth(5f);
        p.setColor(ROPE);
        c.drawLine(x0, y0, x1, y1, p);
        p.setStrokeWidth(2f);
        p.setColor(ROPE_DK);
        float len = (float) Math.hypot(x1 - x0, y1 - y0);
        for (float d = 6; d < len; d += 14) {
            float f = d / len;
            float cx = x0 + (x1 - x0) * f;
            float cy = y0 + (y1 - y0) * f;
            c.drawLine(cx - 3, cy - 4, cx + 3, cy + 4, p);
        }
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * The shadow is drawn only for text that is exactly white or GOLD. The alignment is put back
     * to LEFT afterwards, because other helpers measure and draw with the shared paint.
     */
    private void text(Canvas c, String s, float x, float y, float size, int color,
            boolean bold, Paint.Align align) {
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(bold ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) : Typeface.SANS_SERIF);
        p.setTextSize(size);
        p.setTextAlign(align);
        p.setColor(0x66000000);
        // A drop shadow under white and gold text.
        if (color == 0xFFFFFFFF || color == GOLD) {
            c.drawText(s, x + 2, y + 3, p);
        }
        p.setColor(color);
        c.drawText(s, x, y, p);
        p.setTextAlign(Paint.Align.LEFT);
    }

    /** Greedy word wrap to a pixel width. */
    private List<String> wrap(String s, float size, float maxW, int maxLines, boolean bold) {
        p.setTypeface(bold ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) : Typeface.SANS_SERIF);
        p.setTextSize(size);
        List<String> out = new ArrayList<>();
        String[] words = s.split("\\s+");
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            String next = cur.length() == 0 ? w : cur + " " + w;
            // A word is always placed on an empty line, even if it is wider than maxW. Very long
            // words overflow the width; they are never split.
            if (p.measureText(next) <= maxW || cur.length() == 0) {
                cur = new StringBuilder(next);
            } else {
                out.add(cur.toString());
                cur = new StringBuilder(w);
            }
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        // Example: with maxLines 2 and four wrapped lines, the result is the first line plus the
        // second, trimmed until it fits with "..." on the end. The trim stops at one character.
        if (out.size() > maxLines) {
            List<String> cut = new ArrayList<>(out.subList(0, maxLines - 1));
            String last = out.get(maxLines - 1);
            // Trim the last line until it fits together with its ellipsis.
            while (last.length() > 1 && p.measureText(last + "...") > maxW) {
                last = last.substring(0, last.length() - 1);
            }
            cut.add(last + "...");
            return cut;
        }
        return out;
    }

    // ----- header ------------------------------------------------------------

    private void drawHeader(Canvas c, long t) {
        // Ropes holding the sign from the surface.
        rope(c, 120, 0, 120, 30);
        rope(c, W - 120, 0, W - 120, 30);
        plank(c, 24, 24, W - 304, 172, false);

        // Before a game starts the header shows a fixed place name. During a game it shows the
        // chapter, or nothing when there is no chapter.
        String top = chapterTitle.length() > 0 ? chapterTitle
                : (haveGame ? "" : "BIKINI BOTTOM");
        text(c, top.toUpperCase(), 56, 74, 26, GOLD, true, Paint.Align.LEFT);
        // Up to two lines for the scene title.
        String title = haveGame
                ? (sceneTitle.length() > 0 ? sceneTitle : "...")
                : "Companion panel";
        // Width 824 keeps the title clear of the switch and the portholes. Two lines start at 116
        // and 162, and one line sits at 134.
        List<String> tl = wrap(title, 46, W - 416, 2, true);
        float ty = tl.size() > 1 ? 116 : 134;
        for (String ln : tl) {
            text(c, ln, 56, ty, 46, 0xFFFFFFFF, true, Paint.Align.LEFT);
            ty += 46;
        }

        // The panel / touchpad switch.
        modeSwitch(c);

        porthole(c, W - 274, 98, 62, "MENU", "menu", true, 0);
        // SKIP is live only during a cutscene or ordinary speech, never while a choice is waiting.
        boolean canSkip = haveGame && (cutscene || (dialogue && !choiceMode));
        porthole(c, W - 114, 98, 62, "SKIP", "skip", canSkip, 1);
    }

    private void porthole(Canvas c, float cx, float cy, float rad, String label,
            String cmd, boolean enabled, int glyph) {
        // A disabled porthole adds no hit, so tapping it does nothing and it cannot look pressed.
        Hit h = enabled ? new Hit(cx - rad, cy - rad, cx + rad, cy + rad, cmd) : null;
        if (h != null) {
            hits.add(h);
        }
        boolean pr = pressed(h);
        // A porthole: a ring around a round pane.
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x44000000);
        c.drawCircle(cx + 3, cy + 6, rad, p);
        p.setColor(enabled ? (pr ? GOLD_DK : 0xFFCFA25A) : 0xFF7A6A52);
        c.drawCircle(cx, cy, rad, p);
        p.setColor(enabled ? (pr ? 0xFF0A3A55 : TEAL) : 0xFF3C5560);
        c.drawCircle(cx, cy, rad - 12, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5f);
        p.setColor(WOOD_EDGE);
        c.drawCircle(cx, cy, rad, p);
        c.drawCircle(cx, cy, rad - 12, p);
        p.setStyle(Paint.Style.FILL);
        int ink = enabled ? 0xFFFFFFFF : 0x88FFFFFF;
        p.setColor(ink);
        // Glyph 0 draws three rounded bars; any other value draws two chevrons.
        if (glyph == 0) {
            for (int i = -1; i <= 1; i++) {
                r.set(cx - 22, cy - 6 + i * 14 - 3, cx + 22, cy - 6 + i * 14 + 3);
                c.drawRoundRect(r, 3, 3, p);
            }
        } else {
            // Skip: two chevrons.
            path.reset();
            path.moveTo(cx - 24, cy - 24);
            path.lineTo(cx - 2, cy - 6);
            path.lineTo(cx - 24, cy + 12);
            path.close();
            c.drawPath(path, p);
            path.reset();
            path.moveTo(cx + 2, cy - 24);
            path.lineTo(cx + 24, cy - 6);
            path.lineTo(cx + 2, cy + 12);
            path.close();
            c.drawPath(path, p);
        }
        text(c, label, cx, cy + 36, 20, ink, true, Paint.Align.CENTER);
    }

    // ----- header controls ----------------------------------------------------

    private void modeSwitch(Canvas c) {
        // Two segments side by side. The hit boxes extend 6 units below the drawn pill, and the
        // index i becomes the "mode:" suffix.
        float l = 548, t0 = 36, w = 170, h = 48, gap = 4;
        for (int i = 0; i < 2; i++) {
            float x = l + i * (w + gap);
            Hit hh = new Hit(x, t0, x + w, t0 + h + 6, "mode:" + i);
            hits.add(hh);
            boolean on = mode == i;
            boolean pr = pressed(hh);
            r.set(x, t0, x + w, t0 + h);
            p.setStyle(Paint.Style.FILL);
            p.setColor(on ? GOLD : (pr ? WOOD_DK : 0x66000000));
            c.drawRoundRect(r, 24, 24, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3f);
            p.setColor(WOOD_EDGE);
            c.drawRoundRect(r, 24, 24, p);
            text(c, i == MODE_PANEL ? "PANEL" : "TOUCHPAD", x + w / 2, t0 + 33, 22,
                    on ? INK : 0xFFF3E3C0, true, Paint.Align.CENTER);
        }
        p.setStyle(Paint.Style.FILL);
    }

    // ----- the touchpad ---------------------------------------------------------

    private void drawPadLayout(Canvas c, float y, long t) {
        // The dialogue line and its Next button sit above the pad.
        if (dialogue) {
            // In pad mode the speech is cut to two lines of 800 units to save height for the pad.
            List<String> lines = wrap(line, 28, 800, 2, false);
            plank(c, 40, y, W - 40, y + 140, false);
            text(c, speaker.length() > 0 ? speaker : "...", 68, y + 44, 26, GOLD, true, Paint.Align.LEFT);
            float ty = y + 82;
            for (String ln : lines) {
                text(c, ln, 68, ty, 28, 0xFFFFFFFF, false, Paint.Align.LEFT);
                ty += 34;
            }
            bigButton(c, W - 340, y + 24, W - 64, y + 116, "Next", "advance", GOLD, INK, 0);
            y += 154;
        }
        // The pad ends at 862; the one-row pocket fills from there to 14 units above the bottom of
        // the artboard.
        float bottom = 862;
        drawPad(c, 40, y, W - 40, bottom, t);
        drawPadInventory(c, bottom + 14, H - 14);
    }

    private void drawPad(Canvas c, float l, float t0, float rr, float b, long t) {
        // The only place padRect is set. onTouchEvent starts pad gestures only inside this
        // rectangle from the last frame.
        padRect.set(l, t0, rr, b);
        boolean live = padOn;
        // The pad: a lighter blue while the finger is down.
        r.set(l + 4, t0 + 8, rr + 4, b + 8);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x44000000);
        c.drawRoundRect(r, 34, 34, p);
        r.set(l, t0, rr, b);
        p.setShader(new LinearGradient(0, t0, 0, b,
                live ? 0xFF2FB3D6 : 0xFF1F8FB4, live ? 0xFF0F6C94 : 0xFF0B5273, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, 34, 34, p);
        p.setShader(null);

        // A dot grid that shifts with the finger, so touching it is visibly
        // touching something.
        c.save();
        c.clipRect(l + 8, t0 + 8, rr - 8, b - 8);
        // The grid shifts by a quarter of the finger's travel, wrapped to one 58-unit cell.
        float ox = live ? ((padX - padStartX) * 0.25f) % 58 : 0;
        float oy = live ? ((padY - padStartY) * 0.25f) % 58 : 0;
        p.setColor(live ? 0x55FFFFFF : 0x30FFFFFF);
        // Starting one cell early covers the edge when the Java remainder above is negative, so no
        // gap opens.
        for (float gy = t0 + 29 + oy - 58; gy < b; gy += 58) {
            for (float gx = l + 29 + ox - 58; gx < rr; gx += 58) {
                c.drawCircle(gx, gy, 3.2f, p);
            }
        }
        c.restore();

        // Rail.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(10f);
        p.setColor(live ? GOLD : WOOD);
        c.drawRoundRect(r, 34, 34, p);
        p.setStrokeWidth(3f);
        p.setColor(WOOD_EDGE);
        r.set(l - 5, t0 - 5, rr + 5, b + 5);
        c.drawRoundRect(r, 38, 38, p);
        p.setStyle(Paint.Style.FILL);

        float cx = (l + rr) / 2;
        float cy = (t0 + b) / 2;
        if (!live) {
            text(c, "TOUCHPAD", cx, cy - 18, 40, 0xCCFFFFFF, true, Paint.Align.CENTER);
            text(c, "drag = move the cursor    tap = click", cx, cy + 28, 26, 0xAAFFFFFF, false, Paint.Align.CENTER);
            text(c, "hold, then drag = carry", cx, cy + 62, 26, 0xAAFFFFFF, false, Paint.Align.CENTER);
        } else {
            // Ghost trail from where the touch began.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4f);
            p.setColor(0x66FFFFFF);
            c.drawLine(padStartX, padStartY, padX, padY, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(padHeld ? 0x88FFD43B : 0x44FFFFFF);
            c.drawCircle(padX, padY, padHeld ? 62 : 48, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(6f);
            p.setColor(padHeld ? GOLD : 0xFFFFFFFF);
            c.drawCircle(padX, padY, padHeld ? 62 : 48, p);
            p.setStyle(Paint.Style.FILL);
            if (padHeld) {
                text(c, "HOLDING", cx, b - 30, 28, GOLD, true, Paint.Align.CENTER);
            }
        }
    }

    /**
     * Always a single row of four cards. Extra items move to further pages, turned by arrow strips
     * at both ends.
     */
    private void drawPadInventory(Canvas c, float top, float bottom) {
        text(c, "POCKET", 52, top + 30, 26, GOLD, true, Paint.Align.LEFT);
        if (selected.length() > 0) {
            text(c, "In hand: " + itemName(items.indexOf(selected), selected), 200, top + 30,
                    24, 0xFFFFFFFF, true, Paint.Align.LEFT);
        }
        // A hint button and a put-away button, side by side.
        chip(c, W - 210, top + 2, W - 40, top + 44, "HINT", "hint", true);
        if (selected.length() > 0) {
            chip(c, 800, top + 2, W - 222, top + 44, "PUT AWAY", "noitem", true);
        }
        float y0 = top + 54;
        float ch = bottom - y0;
        int cols = 4;
        int perPage = cols;
        float gap = 14;
        float cw = (W - 80 - (cols - 1) * gap) / cols;
        // Ceiling division: 9 items at 4 per page make 3 pages, and an empty pocket still counts
        // as 1.
        int pages = Math.max(1, (items.size() + perPage - 1) / perPage);
        if (invPage >= pages) {
            invPage = pages - 1;
        }

        if (items.isEmpty()) {
            r.set(40, y0, W - 40, y0 + ch);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x33000000);
            c.drawRoundRect(r, 24, 24, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4f);
            p.setColor(0x66FFFFFF);
            c.drawRoundRect(r, 24, 24, p);
            p.setStyle(Paint.Style.FILL);
            text(c, "Nothing in your pockets yet", (40 + W - 40) / 2f, r.centerY() + 10,
                    30, 0xCCFFFFFF, false, Paint.Align.CENTER);
            return;
        }

        // Room for page arrows on both sides when the pocket has more than one page.
        boolean arrows = pages > 1;
        float aw = arrows ? 56 : 0;
        // With arrows, each card is 251.5 units wide instead of 279.5.
        cw = (W - 80 - aw * 2 - (cols - 1) * gap) / cols;
        for (int i = 0; i < perPage; i++) {
            int idx = invPage * perPage + i;
            if (idx >= items.size()) {
                break;
            }
            float x = 40 + aw + i * (cw + gap);
            itemCard(c, x, y0, x + cw, y0 + ch, items.get(idx), itemName(idx, items.get(idx)), true);
        }
        if (arrows) {
            // The arrow hits are added even on the first and last page. fire's lower bound and the
            // clamp above keep invPage in range.
            hits.add(new Hit(36, y0, 40 + aw, y0 + ch, "page:-1"));
            hits.add(new Hit(W - 40 - aw, y0, W - 36, y0 + ch, "page:1"));
            text(c, "<", 40 + aw / 2 - 4, y0 + ch / 2 + 16, 48,
                    invPage > 0 ? GOLD : 0x55FFFFFF, true, Paint.Align.CENTER);
            text(c, ">", W - 40 - aw / 2 + 4, y0 + ch / 2 + 16, 48,
                    invPage < pages - 1 ? GOLD : 0x55FFFFFF, true, Paint.Align.CENTER);
        }
    }

    private void chip(Canvas c, float l, float t0, float rr, float b, String label,
            String cmd, boolean enabled) {
        // The touch box is 6 units larger than the chip on every side, which makes small chips
        // easier to hit.
        Hit h = new Hit(l - 6, t0 - 6, rr + 6, b + 6, cmd);
        if (enabled) {
            hits.add(h);
        }
        boolean pr = pressed(h);
        r.set(l, t0, rr, b);
        p.setStyle(Paint.Style.FILL);
        p.setColor(pr ? GOLD_DK : (enabled ? PAPER : 0x55FFFFFF));
        c.drawRoundRect(r, 20, 20, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        p.setColor(WOOD_EDGE);
        c.drawRoundRect(r, 20, 20, p);
        text(c, label, (l + rr) / 2, b - 12, 22, INK, true, Paint.Align.CENTER);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * The board shown before the first valid game snapshot; it has no hits.
     */
    private void drawWaiting(Canvas c) {
        plank(c, 120, 300, W - 120, 620, false);
        text(c, "Waiting for the game", W / 2f, 420, 54, 0xFFFFFFFF, true, Paint.Align.CENTER);
        text(c, "The inventory, dialogue choices and hints", W / 2f, 490, 30, 0xFFF3E3C0,
                false, Paint.Align.CENTER);
        text(c, "show up here when you start playing.", W / 2f, 532, 30, 0xFFF3E3C0,
                false, Paint.Align.CENTER);
        // Three small bubbles.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4f);
        p.setColor(0xAAFFFFFF);
        c.drawCircle(580, 590, 14, p);
        c.drawCircle(620, 580, 20, p);
        c.drawCircle(666, 592, 11, p);
        p.setStyle(Paint.Style.FILL);
    }

    /** The hint as a paper ticket with a torn edge and a question mark. */
    private float drawHint(Canvas c, float y) {
        return drawTicket(c, y, "HINT", hint, 2);
    }

    /**
     * The height grows by 38 per line from 60, so a two-line hint is 136 tall. The method returns
     * the bottom plus 8 to clear the torn edge, which hangs 10 units below.
     */
    private float drawTicket(Canvas c, float y, String title, String body, int maxLines) {
        List<String> lines = wrap(body, 30, W - 200, maxLines, false);
        float h = 60 + lines.size() * 38;
        r.set(40, y, W - 40, y + h);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x33000000);
        c.drawRoundRect(new RectF(44, y + 6, W - 36, y + h + 6), 14, 14, p);
        p.setColor(PAPER);
        c.drawRoundRect(r, 14, 14, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        p.setColor(PAPER_EDGE);
        c.drawRoundRect(r, 14, 14, p);
        // Torn bottom edge.
        p.setStyle(Paint.Style.FILL);
        p.setColor(PAPER);
        path.reset();
        path.moveTo(60, y + h - 2);
        // A zigzag of 28-unit teeth that runs across the bottom edge of the paper.
        for (int x = 60; x <= W - 60; x += 28) {
            path.lineTo(x + 14, y + h + 10);
            path.lineTo(x + 28, y + h - 2);
        }
        path.close();
        c.drawPath(path, p);
        // Question mark badge.
        p.setColor(RED);
        c.drawCircle(78, y + 34, 15, p);
        text(c, "?", 78, y + 45, 28, 0xFFFFFFFF, true, Paint.Align.CENTER);
        text(c, title, 112, y + 40, 22, RED, true, Paint.Align.LEFT);
        float ty = y + 48 + 24;
        for (String ln : lines) {
            text(c, ln, 112, ty, 30, INK, false, Paint.Align.LEFT);
            ty += 38;
        }
        return y + h + 8;
    }

    // ----- dialogue ------------------------------------------------------------

    private float drawDialogue(Canvas c, float y) {
        // A choice with an empty list falls through to the speech board.
        if (choiceMode && !choices.isEmpty()) {
            text(c, "Say something", 52, y + 30, 28, 0xFFFFFFFF, true, Paint.Align.LEFT);
            float y2 = y + 46;
            int n = Math.min(choices.size(), 5);
            float avail = 940 - y2 - 190; // leave room for inventory and map strip
            // Buttons share the space down to 750 and stay between 96 and 150 tall. Example: with
            // no hint, y2 is 302, leaving 448, so three choices get (448 - 28) / 3 = 140 each, and
            // five get 96.
            float bh = Math.max(96, Math.min(150, (avail - (n - 1) * 14) / n));
            for (int i = 0; i < n; i++) {
                bigButton(c, 40, y2, W - 40, y2 + bh, choices.get(i),
                        "choice:" + i, WOOD_LT, 0xFFFFFFFF, i + 1);
                y2 += bh + 14;
            }
            // Returns the bottom of the last button, without the trailing gap.
            return y2 - 14;
        }

        // Speech.
        List<String> lines = wrap(line, 34, W - 160, 4, false);
        // At least 330 tall, so the Next button always sits in the same place. With the four-line
        // cap the formula gives at most 416.
        float h = Math.max(330, 130 + lines.size() * 44 + 110);
        h = Math.min(h, 560); // leave the rest of the screen to the bag
        plank(c, 40, y, W - 40, y + h, false);
        text(c, speaker.length() > 0 ? speaker : "...", 72, y + 56, 30, GOLD, true, Paint.Align.LEFT);
        float ty = y + 108;
        for (String ln : lines) {
            text(c, ln, 72, ty, 34, 0xFFFFFFFF, false, Paint.Align.LEFT);
            ty += 44;
        }
        // The button stays at the bottom of the board regardless of how much was said.
        float by = y + h - 96;
        bigButton(c, 72, by, W - 112, by + 76, "Next", "advance", GOLD, INK, 0);
        return y + h;
    }

    /**
     * Numbered buttons get a badge and left-aligned text; number 0 centres the label.
     */
    private void bigButton(Canvas c, float l, float t, float rr, float b, String label,
            String cmd, int fill, int ink, int number) {
        Hit h = new Hit(l, t, rr, b, cmd);
        hits.add(h);
        boolean pr = pressed(h);
        plank(c, l, t, rr, b, pr);
        float tx = l + 34;
        if (number > 0) {
            // Numbered badge.
            p.setStyle(Paint.Style.FILL);
            p.setColor(pr ? GOLD_DK : GOLD);
            float cy = (t + b) / 2;
            c.drawCircle(l + 56, cy, 30, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4f);
            p.setColor(WOOD_EDGE);
            c.drawCircle(l + 56, cy, 30, p);
            text(c, String.valueOf(number), l + 56, cy + 13, 36, INK, true, Paint.Align.CENTER);
            tx = l + 108;
        }
        float bh = b - t;
        float size = bh >= 120 ? 36 : 32;
        // The font is 36 on buttons at least 120 tall and 32 otherwise, and the line limit is what
        // fits at size + 10 per line. A 140-tall button fits two lines of 36, and the 76-tall Next
        // fits one line of 32.
        List<String> lines = wrap(label, size, rr - tx - 30, Math.max(1, (int) ((bh - 24) / (size + 10))), true);
        float total = lines.size() * (size + 10);
        // Centres the block of lines vertically; adding size moves from the top of the block down
        // to the first baseline.
        float ty = t + (bh - total) / 2 + size;
        for (String ln : lines) {
            if (number == 0) {
                text(c, ln, (l + rr) / 2, ty, size, ink, true, Paint.Align.CENTER);
            } else {
                text(c, ln, tx, ty, size, ink, true, Paint.Align.LEFT);
            }
            ty += size + 10;
        }
    }

    // ----- inventory ------------------------------------------------------------

    private void drawInventory(Canvas c, float top, float bottom) {
        // Smaller cards, four to a row, during choices or when space is short.
        boolean compact = (dialogue && choiceMode) || (bottom - (top + 44)) < 200;
        float headH = 44;
        text(c, "POCKET", 52, top + 32, 28, GOLD, true, Paint.Align.LEFT);
        if (selected.length() > 0) {
            text(c, "In hand: " + itemName(items.indexOf(selected), selected), W - 40, top + 32,
                    26, 0xFFFFFFFF, true, Paint.Align.RIGHT);
        } else if (items.size() > 1) {
            text(c, "Drag one card onto another to combine", W - 40, top + 32,
                    24, 0xFFF3E3C0, false, Paint.Align.RIGHT);
        }

        float y0 = top + headH;
        float avail = bottom - y0;
        int cols = compact ? 4 : 3;
        float gap = 18;
        float cw = (W - 80 - (cols - 1) * gap) / cols;
        float ch = compact ? 130 : 200;
        // Full rows that fit. Example with nothing above the pocket: top 256 gives avail 644, so
        // three rows of 200 fit and nine cards show.
        int rows = Math.max(1, (int) ((avail + gap) / (ch + gap)));
        // Anything that does not fit stays on later pages rather than squeezing
        // the bag until the icons are unreadable.
        if (items.size() > cols * rows) {
            // Card height is fixed; the page arrows keep the bottom 66 px clear of cards, so the
            // example above pages six at a time.
            rows = Math.max(1, (int) ((avail - 66 + gap) / (ch + gap)));
        }
        int perPage = cols * rows;
        // With 10 items, the 66-unit reserve cuts the example to two rows, so six cards show per
        // page and there are 2 pages.
        int pages = Math.max(1, (items.size() + perPage - 1) / perPage);
        if (invPage >= pages) {
            invPage = pages - 1;
        }

        if (items.isEmpty()) {
            // Empty is not an error.
            r.set(40, y0, W - 40, y0 + Math.min(avail, compact ? 100 : 170));
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x33000000);
            c.drawRoundRect(r, 24, 24, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4f);
            p.setColor(0x66FFFFFF);
            c.drawRoundRect(r, 24, 24, p);
            p.setStyle(Paint.Style.FILL);
            text(c, "Nothing in your pockets yet", (40 + W - 40) / 2f, r.centerY() + 10,
                    32, 0xCCFFFFFF, false, Paint.Align.CENTER);
            return;
        }
        for (int i = 0; i < perPage; i++) {
            int idx = invPage * perPage + i;
            if (idx >= items.size()) {
                break;
            }
            int cx = i % cols;
            int cy = i / cols;
            float x = 40 + cx * (cw + gap);
            float y = y0 + cy * (ch + gap);
            itemCard(c, x, y, x + cw, y + ch, items.get(idx), itemName(idx, items.get(idx)), compact);
        }
        if (pages > 1) {
            // Arrow hits are added only when that direction can move, and a faded arrow marks an
            // end.
            float py = bottom - 4;
            text(c, (invPage + 1) + " / " + pages, W - 140, py - 8, 24, 0xFFFFFFFF, true, Paint.Align.CENTER);
            if (invPage > 0) {
                hits.add(new Hit(W - 290, py - 56, W - 210, py + 10, "page:-1"));
            }
            if (invPage < pages - 1) {
                hits.add(new Hit(W - 150, py - 56, W - 70, py + 10, "page:1"));
            }
            text(c, "<", W - 250, py - 8, 44, invPage > 0 ? GOLD : 0x55FFFFFF, true, Paint.Align.CENTER);
            text(c, ">", W - 110, py - 8, 44, invPage < pages - 1 ? GOLD : 0x55FFFFFF, true, Paint.Align.CENTER);
        }
    }

    /**
     * The card in hand fires "noitem", which puts it away. Any other card fires "item:" plus its
     * id. Every card sets item so it can be dragged and dropped on.
     */
    private void itemCard(Canvas c, float l, float t, float rr, float b, String id,
            String name, boolean compact) {
        boolean sel = id.equalsIgnoreCase(selected);
        Hit h = new Hit(l, t, rr, b, sel ? "noitem" : "item:" + id);
        h.item = id;
        hits.add(h);
        boolean pr = pressed(h);
        plank(c, l, t, rr, b, pr);
        if (sel) {
            r.set(l - 6, t - 6, rr + 6, b + 6);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(8f);
            p.setColor(GOLD);
            c.drawRoundRect(r, 26, 26, p);
        }
        // Compact cards put the icon on the left and the name beside it. Full cards centre the
        // icon near the top with the name below.
        float cx = compact ? l + 62 : (l + rr) / 2;
        float cy = compact ? (t + b) / 2 : t + 78;
        float rad = compact ? 40 : 56;
        // The item's own icon when there is one, otherwise a coloured disc and initials.
        Bitmap pic = picture(id);
        if (pic != null) {
            // A coloured disc so transparent edges never show UI behind an icon.
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x55000000);
            c.drawCircle(cx + 3, cy + 5, rad, p);
            p.setColor(0xFF3B8FC4);
            c.drawCircle(cx, cy, rad, p);
            p.setColor(0x33FFFFFF);
            c.drawCircle(cx - rad * 0.3f, cy - rad * 0.35f, rad * 0.5f, p);
            float half = rad * 0.92f;
            r.set(cx - half, cy - half, cx + half, cy + half);
            c.drawBitmap(pic, null, r, picPaint);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(5f);
            p.setColor(WOOD_EDGE);
            c.drawCircle(cx, cy, rad, p);
        } else {
            int hue = hue(id);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x55000000);
            c.drawCircle(cx + 3, cy + 5, rad, p);
            p.setColor(hue);
            c.drawCircle(cx, cy, rad, p);
            p.setColor(0x33FFFFFF);   // glossy highlight
            c.drawCircle(cx - rad * 0.3f, cy - rad * 0.35f, rad * 0.5f, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(5f);
            p.setColor(WOOD_EDGE);
            c.drawCircle(cx, cy, rad, p);
            text(c, initials(id), cx, cy + rad * 0.3f, rad * 0.9f, 0xFFFFFFFF, true, Paint.Align.CENTER);
        }
        // The item's name: beside the icon on compact cards, below it otherwise.
        if (compact) {
            // The name gets the width left of the disc, up to three lines, centred on the card's
            // middle 30 units apart.
            List<String> ln = wrap(name, 26, rr - (cx + rad) - 24, 3, true);
            float y2 = (t + b) / 2 - (ln.size() - 1) * 15 + 9;
            for (String s : ln) {
                text(c, s, cx + rad + 14, y2, 26, 0xFFFFFFFF, true, Paint.Align.LEFT);
                y2 += 30;
            }
        } else {
            List<String> ln = wrap(name, 28, rr - l - 24, 2, true);
            float y2 = t + 158 - (ln.size() - 1) * 15 + 4;
            for (String s : ln) {
                text(c, s, (l + rr) / 2, y2, 28, 0xFFFFFFFF, true, Paint.Align.CENTER);
                y2 += 32;
            }
        }
        if (sel && !compact) {
            text(c, "IN HAND", rr - 14, t + 30, 20, GOLD, true, Paint.Align.RIGHT);
        }
        // Being dragged over this card, and it is not the card being dragged:
        // show the combination frame.
        if (dragging && dragCand != null && !id.equalsIgnoreCase(dragCand.item)
                && dragX >= l && dragX <= rr && dragY >= t && dragY <= b) {
            r.set(l - 6, t - 6, rr + 6, b + 6);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(8f);
            p.setColor(TEAL);
            c.drawRoundRect(r, 26, 26, p);
            p.setStyle(Paint.Style.FILL);
            text(c, "COMBINE", (l + rr) / 2, t + 26, 22, TEAL, true, Paint.Align.CENTER);
        } else if (dragging && dragCand != null && id.equalsIgnoreCase(dragCand.item)) {
            // The card the finger picked up, ghosted in place.
            r.set(l, t, rr, b);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x66000000);
            c.drawRoundRect(r, 22, 22, p);
        }
    }

    /** The card that follows the finger while something is being dragged. */
    private void drawDragGhost(Canvas c) {
        // Nothing is drawn until the finger has passed DRAG_SLOP; before that the card only looks
        // pressed.
        if (!dragging || dragCand == null) {
            return;
        }
        String id = dragCand.item;
        Bitmap pic = picture(id);
        float rad = 54;
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x66000000);
        c.drawCircle(dragX + 5, dragY + 9, rad, p);
        // A card with an icon gets the same blue backing as on the card; a card without one gets
        // its hue and initials, so the ghost matches the card.
        p.setColor(pic != null ? 0xFF3B8FC4 : hue(id));
        c.drawCircle(dragX, dragY, rad, p);
        if (pic != null) {
            r.set(dragX - rad * 0.92f, dragY - rad * 0.92f, dragX + rad * 0.92f, dragY + rad * 0.92f);
            c.drawBitmap(pic, null, r, picPaint);
        } else {
            text(c, initials(id), dragX, dragY + rad * 0.3f, rad * 0.9f, 0xFFFFFFFF, true, Paint.Align.CENTER);
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5f);
        p.setColor(GOLD);
        c.drawCircle(dragX, dragY, rad, p);
        p.setStyle(Paint.Style.FILL);
    }

    /** The answer to the last combine attempt, shown for six seconds. */
    private void drawCombineBanner(Canvas c, long t) {
        // The banner is shown for six seconds of uptime after the answer arrived. Being absent
        // from later snapshots does not hide it sooner.
        if (combineText.length() == 0 || t - combineAt > 6000) {
            return;
        }
        List<String> lines = wrap(combineText, 28, 900, 2, true);
        float h = 44 + lines.size() * 34;
        // Higher up in touchpad mode.
        float by = mode == MODE_PAD ? 770 : 868;
        r.set(120, by, W - 120, by + h);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x55000000);
        c.drawRoundRect(new RectF(124, by + 8, W - 116, by + h + 8), 20, 20, p);
        p.setColor(combineOk ? 0xFFDDF3D0 : 0xFFFFE0D8);
        c.drawRoundRect(r, 20, 20, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4f);
        p.setColor(combineOk ? KELP_DK : RED);
        c.drawRoundRect(r, 20, 20, p);
        p.setStyle(Paint.Style.FILL);
        float tyb = by + 16 + 24;
        text(c, combineOk ? "COMBINED" : "NO LUCK", 144, tyb - 2, 20,
                combineOk ? KELP_DK : RED, true, Paint.Align.LEFT);
        float ty = by + 24 + 16;
        for (String ln : lines) {
            text(c, ln, W - 140, ty + 4, 28, INK, true, Paint.Align.RIGHT);
            ty += 34;
        }
    }

    // ----- tabs -------------------------------------------------------------------

    private void drawTabs(Canvas c, int shown) {
        // Tabs 206 wide with 8-unit gaps start at 40, so the loop leaves x at 896 and the REVEAL
        // chip spans 902 to 1200.
        float x = 40, w = 206, gap = 8, y = 184, h = 56;
        for (int i = 0; i < 4; i++, x += w + gap) {
            Hit hh = new Hit(x, y, x + w, y + h + 6, "tab:" + i);
            hits.add(hh);
            boolean on = shown == i;
            boolean pr = pressed(hh);
            r.set(x, y, x + w, y + h);
            p.setStyle(Paint.Style.FILL);
            p.setColor(on ? GOLD : (pr ? WOOD_DK : WOOD));
            c.drawRoundRect(r, 24, 24, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4f);
            p.setColor(WOOD_EDGE);
            c.drawRoundRect(r, 24, 24, p);
            text(c, TABS[i], x + w / 2, y + 38, 26, on ? INK : 0xFFF3E3C0, true, Paint.Align.CENTER);
        }
        // The reveal button, off during dialogue and cutscenes.
        chip(c, x + 6, y, W - 40, y + h, "REVEAL", "reveal", !dialogue && !cutscene);
        p.setStyle(Paint.Style.FILL);
    }

    // ----- map ----------------------------------------------------------------------

    private void drawMap(Canvas c, float top) {
        // The chart plank fills the page down to 944.
        float l = 40, rr = W - 40, b = 944;
        plank(c, l, top, rr, b, false);
        // The place's plan, scaled by 1.28 onto the board, with each area as a
        // large disc. Tapping an open one sends a travel command.
        float sc = 1.28f, mw = 640 * sc, mh = 480 * sc;
        // A 640 by 480 plan at 1.28 is 819.2 by 614.4. With top 256 the plank is 688 tall, so the
        // chart starts 36.8 below it.
        float ox = l + 26, oy = top + ((b - top) - mh) / 2;
        r.set(ox, oy, ox + mw, oy + mh);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFF2E3B0);
        c.drawRoundRect(r, 26, 26, p);
        c.save();
        c.clipRect(r);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        p.setColor(0x2236A6C4);
        for (float wy = oy + 30; wy < oy + mh; wy += 46) {
            path.reset();
            path.moveTo(ox, wy);
            for (float wx = ox; wx < ox + mw; wx += 40) {
                path.lineTo(wx + 20, wy + ((int) ((wx - ox) / 40) % 2 == 0 ? -8 : 8));
            }
            c.drawPath(path, p);
        }
        c.restore();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5f);
        p.setColor(PAPER_EDGE);
        c.drawRoundRect(r, 26, 26, p);
        p.setStyle(Paint.Style.FILL);

        long now = SystemClock.uptimeMillis();
        if (areas.isEmpty()) {
            text(c, "No chart for this place", ox + mw / 2, oy + mh / 2, 34, INK, true, Paint.Align.CENTER);
        }
        int open = 0;
        int seenN = 0;
        for (Area a : areas) {
            float cx = ox + (a.x + a.w / 2f) * sc;
            float cy = oy + (a.y + a.h / 2f) * sc - 14;
            // The radius is 30 percent of the shorter scaled side, kept between 44 and 78. An
            // 80-unit-high area gives 30.7, raised to 44; a 250-unit square gives 96, cut to 78.
            float rad = Math.max(44, Math.min(78, Math.min(a.w, a.h) * sc * 0.30f));
            // An area can be travelled to only when it is open, no action is running, and the
            // player is not already in it.
            boolean go = a.ok && !mapBusy && !a.here;
            if (a.ok) {
                open++;
            }
            if (a.visited) {
                seenN++;
            }
            int fill = a.here ? RED : (!a.ok ? GREY : (a.visited ? TEAL : GOLD));
            // Places that cannot be travelled to still get a hit, with a "note:" command that
            // explains why when tapped.
            String cmd = go ? ("travel:" + a.cmd) : ("note:" + (a.here ? "You are here."
                    : (!a.ok ? "Not open yet - keep exploring."
                    : "Finish what you are doing first.")));
            // The box reaches 74 units below the disc, so tapping the name label works too.
            Hit h = new Hit(cx - rad - 12, cy - rad - 12, cx + rad + 12, cy + rad + 74, cmd);
            hits.add(h);
            boolean pr = pressed(h);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x55000000);
            c.drawCircle(cx + 4, cy + 7, rad, p);
            p.setColor(pr ? GOLD_DK : fill);
            c.drawCircle(cx, cy, rad, p);
            p.setColor(0x33FFFFFF);
            c.drawCircle(cx - rad * 0.3f, cy - rad * 0.35f, rad * 0.5f, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(6f);
            p.setColor(WOOD_EDGE);
            c.drawCircle(cx, cy, rad, p);
            // Pulse a ring around places you can travel to.
            if (go) {
                p.setStrokeWidth(5f);
                p.setColor(0xCCFFFFFF);
                c.drawCircle(cx, cy, rad + 8 + (float) Math.sin(now / 300.0) * 3, p);
            }
            p.setStyle(Paint.Style.FILL);
            String glyph = a.here ? "HERE" : (!a.ok ? "?" : (a.visited ? "GO" : "NEW"));
            text(c, glyph, cx, cy + (glyph.length() == 1 ? 18 : 10), glyph.length() == 1 ? 52 : 30,
                    0xFFFFFFFF, true, Paint.Align.CENTER);

            String label = a.name.length() > 0 ? a.name : "Not open yet";
            List<String> nm = wrap(label, 24, 230, 2, true);
            float pw = 0;
            for (String s : nm) {
                // The widths come from the bold 24 font that wrap has just set.
                pw = Math.max(pw, p.measureText(s));
            }
            pw = Math.min(250, pw + 28);
            float ph = nm.size() * 28 + 14;
            float py = cy + rad + 10;
            // The label is centred under the disc but held 8 units inside the chart's left and
            // right edges.
            float lx = Math.max(ox + 8, Math.min(ox + mw - pw - 8, cx - pw / 2));
            r.set(lx, py, lx + pw, py + ph);
            p.setStyle(Paint.Style.FILL);
            p.setColor(a.ok || a.visited ? PAPER : 0xCCE0E0E0);
            c.drawRoundRect(r, 16, 16, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3f);
            p.setColor(WOOD_EDGE);
            c.drawRoundRect(r, 16, 16, p);
            float ny = py + 28;
            for (String s : nm) {
                text(c, s, lx + pw / 2, ny, 24, a.ok || a.visited ? INK : 0xFF6A767A, true, Paint.Align.CENTER);
                ny += 28;
            }
        }

        // The legend column starts 26 units to the right of the chart, at about 911.
        float cx0 = ox + mw + 26, y = top + 56;
        text(c, "CHART", cx0, y, 30, GOLD, true, Paint.Align.LEFT);
        y += 22;
        String[] key = {"You are here", "New place", "Been there", "Not open yet"};
        int[] kc = {RED, GOLD, TEAL, GREY};
        for (int i = 0; i < 4; i++) {
            y += 42;
            p.setStyle(Paint.Style.FILL);
            p.setColor(kc[i]);
            c.drawCircle(cx0 + 16, y - 9, 15, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3f);
            p.setColor(WOOD_EDGE);
            c.drawCircle(cx0 + 16, y - 9, 15, p);
            text(c, key[i], cx0 + 44, y, 24, 0xFFFFFFFF, false, Paint.Align.LEFT);
        }
        y += 56;
        text(c, seenN + " of " + areas.size() + " places seen", cx0, y, 22, 0xFFF3E3C0, false, Paint.Align.LEFT);
        y += 40;
        for (String s : wrap("Tap a place that is open to go there, as with the map button in the game.",
                22, rr - cx0 - 24, 5, false)) {
            text(c, s, cx0, y, 22, 0xFFF3E3C0, false, Paint.Align.LEFT);
            y += 28;
        }
        // The busy message takes priority over a note, and an expired note shows nothing.
        String msg = mapBusy ? "Finish what you are doing first."
                : (now < mapNoteUntil ? mapNote : "");
        if (msg.length() > 0) {
            y += 14;
            List<String> ml = wrap(msg, 24, rr - 24 - cx0 - 28, 3, true);
            float mh2 = ml.size() * 30 + 22;
            r.set(cx0, y, rr - 20, y + mh2);
            p.setStyle(Paint.Style.FILL);
            p.setColor(PAPER);
            c.drawRoundRect(r, 16, 16, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3f);
            p.setColor(RED);
            c.drawRoundRect(r, 16, 16, p);
            float ty = y + 8 + 24;
            for (String s : ml) {
                text(c, s, cx0 + 14, ty, 24, INK, true, Paint.Align.LEFT);
                ty += 30;
            }
        }
        p.setStyle(Paint.Style.FILL);
    }

    // ----- talk -----------------------------------------------------------------------

    private void drawTalk(Canvas c, float top) {
        // The plank fills the page down to 944, and the list sits inside it below the heading.
        float l = 40, rr = W - 40, b = 944;
        plank(c, l, top, rr, b, false);
        text(c, "WHAT WAS SAID", 66, top + 46, 28, GOLD, true, Paint.Align.LEFT);
        text(c, talk.size() + (talk.size() == 1 ? " line" : " lines"), rr - 30, top + 46,
                24, 0xFFF3E3C0, false, Paint.Align.RIGHT);

        listRect.set(60, top + 64, rr - 20, b - 20);
        float vw = listRect.width();
        float vh = listRect.height();

        if (talk.isEmpty()) {
            text(c, "Nobody has said anything yet.", (l + rr) / 2, top + 300, 34, 0xFFFFFFFF, true, Paint.Align.CENTER);
            text(c, "The conversations you have in the game collect here.", (l + rr) / 2, top + 350, 26,
                    0xFFF3E3C0, false, Paint.Align.CENTER);
            return;
        }

        // Text width leaves 40 units of padding and 120 for the voice button.
        float textW = vw - 40 - 120;
        // Measure first so the scroll knows where the end is.
        int n = talk.size();
        float[] hgt = new float[n];
        List<List<String>> wrapped = new ArrayList<>();
        float total = 0;
        for (int i = 0; i < n; i++) {
            List<String> ls = wrap(talk.get(i).text, 28, textW, 6, false);
            wrapped.add(ls);
            // A card is 54 units plus 34 per line plus 14, and at least 96. One line gives 102,
            // and the six-line cap gives 272.
            hgt[i] = Math.max(96, 54 + ls.size() * 34 + 14);
            total += hgt[i] + 12;
        }
        // Example: ten one-line entries total 1140, or 1128 without the last gap. In a 604-tall
        // list that leaves 524 of scroll.
        float maxScroll = Math.max(0, total - 12 - vh);

        // A new line keeps the view at the bottom while it is "at the bottom".
        if (n != talkSeen) {
            if (talkStick) {
                talkScroll = maxScroll;
            }
            talkSeen = n;
        }
        if (talkStick) {
            talkScroll = maxScroll;
        }
        // The value is clamped after any finger scroll. Reaching within 2 units of the end pins
        // the view again, so new lines follow.
        talkScroll = Math.max(0, Math.min(maxScroll, talkScroll));
        if (talkScroll >= maxScroll - 2) {
            talkStick = true;
        }

        c.save();
        c.clipRect(listRect);
        // When everything fits, the list is pushed to the bottom. Two one-line entries take 216
        // units in a 604-tall list, so they start 388 down.
        float y = listRect.top - talkScroll + (total - 12 < vh ? vh - (total - 12) : 0);
        boolean canPlay = !dialogue; // voices stay silent mid-conversation
        for (int i = 0; i < n; i++) {
            float h = hgt[i];
            // Cards wholly outside the viewport are skipped but still advance y, so the positions
            // below them stay right.
            if (y + h < listRect.top || y > listRect.bottom) {
                y += h + 12;
                continue;
            }
            Line ln = talk.get(i);
            r.set(listRect.left, y, listRect.right - 14, y + h);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x44000000);
            c.drawRoundRect(r, 18, 18, p);
            text(c, ln.speaker.length() > 0 ? ln.speaker : "...", listRect.left + 20, y + 36,
                    26, GOLD, true, Paint.Align.LEFT);
            float ty = y + 36 + 34;
            for (String s : wrapped.get(i)) {
                text(c, s, listRect.left + 20, ty - 4, 28, 0xFFFFFFFF, false, Paint.Align.LEFT);
                ty += 34;
            }
            // The voice replay button; its hit area is clipped to the list.
            float bx = listRect.right - 14 - 62;
            float by = y + h / 2;
            boolean live = ln.voice && canPlay;
            if (live) {
                // The touch box is cut to the list, so a button half scrolled out cannot catch
                // touches outside it. When nothing of it remains, no hit is added.
                float tt = Math.max(by - 40, listRect.top);
                float bb = Math.min(by + 40, listRect.bottom);
                if (bb > tt) {
                    Hit hh = new Hit(bx - 46, tt, bx + 46, bb, "voice:" + ln.id);
                    hits.add(hh);
                }
            }
            // Compared directly, because a button clipped away has no hit to pass to pressed.
            boolean pr = live && down != null && down.cmd.equals("voice:" + ln.id);
            p.setStyle(Paint.Style.FILL);
            p.setColor(live ? (pr ? GOLD_DK : TEAL) : 0x55FFFFFF);
            c.drawCircle(bx, by, 34, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4f);
            p.setColor(live ? WOOD_EDGE : 0x55000000);
            c.drawCircle(bx, by, 34, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(live ? 0xFFFFFFFF : 0x88FFFFFF);
            path.reset();
            path.moveTo(bx - 16, by - 7);
            path.lineTo(bx - 7, by - 7);
            path.lineTo(bx + 3, by - 16);
            path.lineTo(bx + 3, by + 16);
            path.lineTo(bx - 7, by + 7);
            path.lineTo(bx - 16, by + 7);
            path.close();
            c.drawPath(path, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3f);
            c.drawLine(bx + 10, by - 6, bx + 14, by - 10, p);
            c.drawLine(bx + 12, by, bx + 18, by, p);
            c.drawLine(bx + 10, by + 6, bx + 14, by + 10, p);
            p.setStyle(Paint.Style.FILL);
            y += h + 12;
        }
        c.restore();

        // Scroll bar.
        if (maxScroll > 0) {
            // The thumb is sized by the visible fraction, with a minimum of 50: 604 visible out of
            // 1128 gives about 323.
            float th = Math.max(50, vh * vh / (total - 12));
            float ty = listRect.top + (vh - th) * (talkScroll / maxScroll);
            r.set(listRect.right - 8, ty, listRect.right - 2, ty + th);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x99FFFFFF);
            c.drawRoundRect(r, 3, 3, p);
        }
    }

    // ----- goals ------------------------------------------------------------------------

    private void drawGoals(Canvas c, float top) {
        // The hint leads the page.
        float y = drawTicket(c, top, "WHAT NEXT",
                hint.length() > 0 ? hint : "Nothing to suggest yet. Talk to everyone and look around.", 3) + 14;

        float l = 40, rr = W - 40, b = 944;
        plank(c, l, y, rr, b, false);
        text(c, chapterTitle.length() > 0 ? chapterTitle.toUpperCase() : "CHAPTER", 66, y + 48,
                28, GOLD, true, Paint.Align.LEFT);

        // Clamped to 1 so counts above the total still draw a full bar. A total of 0 shows an
        // empty bar.
        float frac = goalTotal > 0 ? Math.min(1, goalSeen / (float) goalTotal) : 0;
        text(c, goalSeen + " of " + goalTotal + " scenes seen", rr - 30, y + 48, 26,
                0xFFFFFFFF, true, Paint.Align.RIGHT);
        bar(c, 66, y + 66, rr - 30, y + 98, frac);

        text(c, "Story scripts seen: " + goalScripts, 66, y + 138, 24, 0xFFF3E3C0, false, Paint.Align.LEFT);

        // One bar per place that has anything to count.
        float ry = y + 168;
        int rows = placeNames.size();
        // Rows are 64 units tall at most and shrink to share the space. Example: from 544 to 920,
        // eight places get 47 each.
        float rh = Math.min(64, (b - 24 - ry) / Math.max(1, rows));
        for (int i = 0; i < rows; i++) {
            int[] v = placeCounts.get(i);
            text(c, placeNames.get(i), 66, ry + rh * 0.62f, 26, 0xFFFFFFFF, true, Paint.Align.LEFT);
            // The count turns gold only when it has a nonzero total and has reached it.
            float f = v[1] > 0 ? Math.min(1, v[0] / (float) v[1]) : 0;
            bar(c, 560, ry + rh * 0.22f, rr - 120, ry + rh * 0.22f + 26, f);
            text(c, v[0] + "/" + v[1], rr - 30, ry + rh * 0.62f, 24,
                    v[0] >= v[1] && v[1] > 0 ? GOLD : 0xFFF3E3C0, true, Paint.Align.RIGHT);
            ry += rh;
        }
        if (rows == 0) {
            text(c, "Nothing to count in this place yet.", 66, y + 230, 26, 0xFFF3E3C0, false, Paint.Align.LEFT);
        }
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * A rounded track with a fill that turns from kelp green to gold at a full ratio.
     */
    private void bar(Canvas c, float l, float t, float rr, float b, float frac) {
        r.set(l, t, rr, b);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x55000000);
        c.drawRoundRect(r, (b - t) / 2, (b - t) / 2, p);
        if (frac > 0) {
            // The fill is never narrower than the bar is tall, so its rounded end stays a full
            // half circle. At 1 percent of a 500-wide, 32-tall bar it is 32 wide.
            r.set(l, t, l + Math.max((b - t), (rr - l) * frac), b);
            p.setColor(frac >= 1 ? GOLD : KELP);
            c.drawRoundRect(r, (b - t) / 2, (b - t) / 2, p);
        }
        r.set(l, t, rr, b);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        p.setColor(WOOD_EDGE);
        c.drawRoundRect(r, (b - t) / 2, (b - t) / 2, p);
        p.setStyle(Paint.Style.FILL);
    }

    // ----- map trail ---------------------------------------------------------------------

    private void drawTrail(Canvas c, float y) {
        // Shown only under the pocket page, and only once the snapshot lists a place.
        if (visited.isEmpty()) {
            return;
        }
        rope(c, 40, y + 26, W - 40, y + 26);
        text(c, "MAP", 52, y + 14, 20, GOLD, true, Paint.Align.LEFT);
        int show = Math.min(visited.size(), 6);
        float cw = 178, gap = 12;
        // Right-aligned: six tags 178 wide with 12-unit gaps start at 72 and end at 1200.
        float x = W - 40 - show * (cw + gap) + gap;
        for (int i = visited.size() - show; i < visited.size(); i++, x += cw + gap) {
            boolean cur = (i == visited.size() - 1);
            r.set(x, y + 40, x + cw, y + 90);
            p.setStyle(Paint.Style.FILL);
            p.setColor(cur ? GOLD : PAPER);
            c.drawRoundRect(r, 16, 16, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3f);
            p.setColor(WOOD_EDGE);
            c.drawRoundRect(r, 16, 16, p);
            List<String> lines = wrap(visited.get(i), 20, cw - 16, 2, false);
            float ty = y + (lines.size() > 1 ? 60 : 72);
            for (String ln : lines) {
                text(c, ln, x + cw / 2, ty, 20, INK, false, Paint.Align.CENTER);
                ty += 22;
            }
        }
    }

    // ----- small helpers ------------------------------------------------------------------

    /** "capon" -> "Capon"; "mr-krabs" -> "Mr krabs". */
    static String prettyName(String id) {
        // Underscores and hyphens become spaces, the ends are trimmed, and only the first
        // character is upper-cased.
        if (id == null || id.length() == 0) {
            return "";
        }
        String s = id.replace('_', ' ').replace('-', ' ').trim();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Keeps letters, digits and separators. "mr-krabs" gives "MK", "capon" gives "CA", and an id
     * with none of those characters gives "?".
     */
    private static String initials(String id) {
        String s = id.replaceAll("[^A-Za-z0-9 _-]", "");
        if (s.length() == 0) {
            return "?";
        }
        String[] parts = s.split("[ _-]+");
        if (parts.length >= 2) {
            return ("" + parts[0].charAt(0) + parts[1].charAt(0)).toUpperCase();
        }
        return s.substring(0, Math.min(2, s.length())).toUpperCase();
    }

    /** A stable colour per item id, so an icon looks the same every frame. */
    private static int hue(String id) {
        // The same multiply-by-31 string hash that Java uses, so the same id always maps to the
        // same colour.
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            h = h * 31 + id.charAt(i);
        }
        int[] palette = {
                0xFFE0674A,
                0xFF3FA66B,
                0xFF4B8FD6,
                0xFFB566D8,
                0xFFE0A02E,
                0xFF2BA6A0,
                0xFFD6577F,
        };
        // Clearing the sign bit keeps the remainder between 0 and 6 even after the hash overflows.
        return palette[(h & 0x7fffffff) % palette.length];
    }
}
