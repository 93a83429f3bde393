/*
 * Draws an animated underwater launcher on one custom View, scaled to fit a fixed virtual stage
 * (1920 or 1240 wide by 1080 tall), and turns D-pad, stick, key and touch input into row or dial
 * choices reported through Actions. Callers push content with page(), setCard(), setArt(),
 * setDials() and status(), which fit and wrap text once so that drawing only reads cached sizes
 * and lines. Each frame, onDraw first advances shared animation state in step(): dive progress,
 * focus easing, sign swing, dial needles, jellyfish pushes and the bubble pool. It then paints
 * layers from back to front, each shifted by camDepth at its own parallax rate. A new title or
 * depth swaps the two Page objects, so the outgoing page slides off while the new one slides in.
 * Sounds are optional, and every call to them is guarded by a null check.
 */
package com.fensaza.spongebob;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Underwater launcher scene. The top screen hangs the page's rows as signs on
 * ropes below a dock plaque, with the page text on a parchment in a bottle;
 * changing depth dives the camera. The bottom screen shows the last save, a
 * chapter gauge and four settings dials.
 */
public final class LauncherView extends View {

    /**
     * Receives the user's decisions. On the top screen select gets a row index, from a key press
     * or a touch lifted on the same sign. On the bottom screen it gets a dial index. back comes
     * from the B and Back keys, only while the view is not busy.
     */
    public interface Actions {
        void select(int row);
        void back();
    }

    /** Optional UI sounds. */
    public interface Sounds {
        void move();
        void select();
        void tap();
    }

    /**
     * Stage dimensions in virtual pixels. All drawing and hit testing uses these units, and onDraw
     * scales them uniformly to the real view size.
     */
    static final float H = 1080f;
    static final float TOP_W = 1920f;
    static final float BOTTOM_W = 1240f;
    private static final String BOTTOM_TITLE = "Harbour office";
    /**
     * Plaque centre and vertical extent on the top screen. The first sign's ropes are tied at
     * PLAQUE_CX plus or minus 252 and PLAQUE_B minus 8.
     */
    static final float PLAQUE_CX = 512f;
    static final float PLAQUE_T = 66f;
    static final float PLAQUE_B = 206f;
    static final float SIGN_X = 132f;
    static final float SIGN_W = 760f;
    /**
     * Top edge of the first sign. Later rows are placed below it at intervals given by rowStep.
     */
    static final float SIGN_TOP = 246f;
    static final float SIGN_H = 84f;
    /**
     * Width that the title, detail lines and status lines are fitted or wrapped to inside the
     * parchment.
     */
    static final float TEXT_W = 456f;
    /**
     * Bottle centre x, top y, half-width and bottom y. BOTTLE_B minus BOTTLE_T gives the bottle
     * height used when deciding whether the anchor rope reaches the floor.
     */
    static final float BOTTLE_CX = 1462f;
    static final float BOTTLE_T = 214f;
    static final float BOTTLE_HW = 300f;
    static final float BOTTLE_B = 918f;
    /**
     * Rectangle inside the tilted frame where the page art is centre-cropped.
     */
    static final float ART_L = 190f, ART_R = 830f, ART_T = 540f, ART_B = 900f;
    static final float COLUMN_PX = 300f;
    /**
     * Vertical band of the dock beam. The deck fills the area above BEAM_T, light shafts start at
     * BEAM_T and the weed fringe hangs below BEAM_B.
     */
    static final float BEAM_T = 54f, BEAM_B = 122f;

    static final float STREAM_PX = 280f;
    static final float ROPE_IN = 128f;
    /**
     * Radius of the dial face. The brass rim is drawn at DIAL_R + 8, and the label pill spans
     * DIAL_R + 18 to DIAL_R + 62 below the centre, the same band hitDial tests.
     */
    static final float DIAL_R = 112f;

    /**
     * Per-row horizontal offset and width change that make the signs look hand-hung. Both are
     * indexed modulo 12, so any row index is valid; for example, row 1 starts at 132 + 26 = 158
     * and is 760 - 40 = 720 wide.
     */
    private static final float JIT_X[] = {0, 26, -6, 18, -12, 22, 6, -4, 14, -10, 18, 0};
    private static final float JIT_W[] = {0, -40, 12, -22, 20, -10, -28, 14, -12, 6, -20, 0};

    /** Pre-built number labels for the depth gauge and chapter gauge. */
    private static final String GAUGE[] = new String[61];
    static {
        // Labels 0 to 60 are built once so that per-frame gauge drawing allocates no strings. The
        // depth gauge stops at tick 60 because of this length, and the chapter gauge uses entries
        // 1 to 4.
        for (int i = 0; i < GAUGE.length; i++) GAUGE[i] = Integer.toString(i);
    }

    private static final String PLAQUE_1 = "Employee of the Month";
    private static final String PLAQUE_2 = "THE  PORT  LAUNCHER";

    static final String[] CURSORS = {"Spatula", "Net", "Bubble", "Classic"};

    /**
     * MAX_ROWS sizes every per-row animation array. Rows past it are not laid out or drawn and get
     * no swing.
     */
    static final long DIVE_MS = 860;
    static final int MAX_ROWS = 12;

    /**
     * Counts of scene elements. The KELP stalks are split by buildScene into 7 back, 9 middle and
     * 5 front. AMBIENT bubbles loop forever, while the POOL slots hold short-lived burst bubbles.
     */
    private static final int KELP = 21, AMBIENT = 34, POOL = 48, SNOW = 44, JELLY = 3, RAYS = 7;
    /**
     * Coral colours indexed by each segment's colour field. Base colours 0 to 2 are used for
     * behind-floor coral, and front-layer coral adds 3 to reach entries 3 to 5.
     */
    private static final int CORAL_COL[] = {0xFF9B4F63, 0xFFB8703F, 0xFF7C5A9A,
            0xFFD3735E, 0xFFE39A5A, 0xFFA86AC0};

    /** Two of these exist: the current page and the one being dived away from. */
    private static final class Page {
        String title = "", detail = "";
        String[] rows = new String[0], status = new String[0];
        /**
         * Sizes chosen by fit() when the page is set, so drawing never measures text.
         */
        float titleSize = 52, detailSize = 34, rowSize[] = new float[0];
        String[] detailLines = new String[0];
        /**
         * A value of -1 means no progress bar. Otherwise it holds the percentage parsed from a
         * trailing status line.
         */
        int progress = -1;
        String progressText = "";
        /**
         * Set by withCard() and cleared by every page() call. When set, the art frame and the save
         * card are shown and the depth readout is hidden.
         */
        boolean card;
        int depth;        // depth step of the page, 6 m per step in the readout
        String depthText = "";   // cached "~ N m below..." readout

    }

    /**
     * Row spacing shrinks as the count grows: 106 for up to 6 rows, 98 for 7, and 92 for 8 or
     * more. With 8 rows the last top is 246 + 7 * 92 = 890.
     */
    static float rowStep(int n) { return n > 7 ? 92 : n > 6 ? 98 : 106; }
    static float rowTop(int n, int i) { return SIGN_TOP + i * rowStep(n); }
    static float rowLeft(int i) { return SIGN_X + JIT_X[i % JIT_X.length]; }
    static float rowWidth(int i) { return SIGN_W + JIT_W[i % JIT_W.length]; }
    /**
     * Dials form a 2 by 2 grid: dial 0 at (730, 400), dial 1 at (1030, 400), dial 2 at (730, 730)
     * and dial 3 at (1030, 730).
     */
    static float dialX(int i) { return 730 + (i % 2) * 300; }
    static float dialY(int i) { return 400 + (i / 2) * 330; }

    /**
     * Every drawing helper reconfigures the single shared Paint p, and fit() and wrap() measure
     * with it too. A caller must therefore set the typeface before measuring, and must not expect
     * style, size or shader to survive a helper call. bmp filters scaled bitmaps.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch objects reused within a frame. Their contents are overwritten by the next helper
     * that uses them, such as kelp, rope or jelly for pth.
     */
    private final RectF r = new RectF();
    private final Rect src = new Rect();
    private final Path pth = new Path();
    private final Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
    private final Typeface heavy = Typeface.create("sans-serif-black", Typeface.NORMAL);
    private final Typeface med = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /**
     * Built once in buildScene. Several are defined in local coordinates, so the canvas is
     * translated before use; for example, parchShader spans y -260 to 300 around a centred origin.
     */
    private Shader bgShader, rayShader, plankShader, pilingShader;
    private Shader brassShader, parchShader, glassShader;
    private Shader deckShader, beamShader, sandBackShader, sandFrontShader;
    private Shader plaqueShader, plaqueText, haloShader;
    /**
     * Plaque half-width: 300 on the bottom screen. Otherwise it is the larger of 400 and half the
     * heading's width at 56 px plus 64.
     */
    private float plaqueHW;
    private final Shader jellyHalo[] = new Shader[JELLY];
    private final Shader jellyBell[] = new Shader[JELLY];
    /**
     * Per-shaft base x, phase for brightness and drift, and trapezoid shape in shaft-local
     * coordinates.
     */
    private final float rayX[] = new float[RAYS], rayPh[] = new float[RAYS];
    private final Path rayPath[] = new Path[RAYS];
    private final Path ridge = new Path();
    private final Path sandBack = new Path(), sandFront = new Path(), ripples = new Path();
    private final Path beamGrain = new Path(), fringe = new Path(), bell = new Path();
    private final Path bottle = new Path(), bottleHi = new Path();
    private final Path plaqueGrain = new Path();

    /**
     * Per-stalk base x, height, width, sway phase and layer: 0 is drawn behind the ridge, 1 on the
     * back sand and 2 in front.
     */
    private final float kx[] = new float[KELP], kh[] = new float[KELP], kw[] = new float[KELP], kph[] = new float[KELP];
    private final int klayer[] = new int[KELP];
    /**
     * Flat coral segment store, 7 floats per segment: x0, y0, x1, y1, width, layer and colour
     * index. coralN is the segment count.
     */
    private float coral[] = new float[0];
    private int coralN;
    /**
     * Jellyfish base positions, drift speeds, radii and phases. buildScene overwrites jx0, jy0 and
     * jr[2] on the bottom screen, so these are per-instance arrays.
     */
    private final float jx0[] = {300, 1150, 1700}, jy0[] = {520, 330, 700};
    private final float jv[] = {16, -11, 9}, jr[] = {62, 46, 74}, jph[] = {.3f, 2.1f, 4f};
    /**
     * Tap response state. jox and joy accumulate the displacement from pushes, jvx and jvy hold
     * the push velocity, and jdim dims a touched jellyfish and decays back.
     */
    private final float jox[] = new float[JELLY], joy[] = new float[JELLY];
    private final float jvx[] = new float[JELLY], jvy[] = new float[JELLY], jdim[] = new float[JELLY];
    /**
     * Burst bubble pool of position, rise speed, radius and remaining life in seconds. A slot is
     * free whenever its life is at or below 0.
     */
    private final float bx[] = new float[POOL], by[] = new float[POOL], bvy[] = new float[POOL], brad[] = new float[POOL], blife[] = new float[POOL];

    /**
     * Scene clock in seconds that drives every sine-based motion.
     */
    private float t;
    /**
     * camDepth is the camera depth in page-depth steps. diveFrom and diveTo are the endpoints of
     * the current dive. diveE is eased progress from 0 to 1, and is 1 when no dive is running.
     */
    private float camDepth, diveFrom, diveTo, diveE = 1f;
    private long diveStart;
    /**
     * busy is set through status(..., true). It blocks key and stick navigation, selection, back
     * and top-screen touches, and it replaces the key hints with an install message.
     */
    private boolean diving, busy;
    /**
     * cur is the page being shown. old holds the page being dived away from, and is drawn only
     * while diving.
     */
    private Page cur = new Page(), old = new Page();

    /**
     * pressed is the row or dial under a finger between down and up, or -1 for none. oldSelected
     * keeps the outgoing page's highlighted sign drawn on top during a dive.
     */
    private int selected, oldSelected, pressed = -1;
    /**
     * Per-row highlight amount from 0 to 1, eased by step() toward 1 for the selected row.
     * oldFocus freezes the outgoing page's highlights.
     */
    private final float focus[] = new float[MAX_ROWS], oldFocus[] = new float[MAX_ROWS];
    /**
     * Per-row swing angle in degrees and its velocity, driven by a damped spring in step().
     */
    private final float swing[] = new float[MAX_ROWS], swingV[] = new float[MAX_ROWS];
    /**
     * Per-frame sign transforms, with index 0 for the current page and 1 for the outgoing one.
     * layoutSigns writes them; tx, ty and sign() read them, and choose() reads slot 0 to place its
     * bubble burst.
     */
    private final float sx[][] = new float[2][MAX_ROWS], sy[][] = new float[2][MAX_ROWS];
    private final float sa[][] = new float[2][MAX_ROWS], ss[][] = new float[2][MAX_ROWS];

    private Bitmap thumb, art;
    private String cardHead = "", cardDate = "";
    private String[] cardLines = new String[0];
    private int cardChapter;
    /**
     * Parallel arrays passed in by setDials. Each is indexed up to the first four labels, so all
     * four must be at least that long.
     */
    private String[] dialLabel = new String[0], dialValue = new String[0];
    private int[] dialIndex = new int[0], dialCount = new int[0];
    /**
     * Needle angle in degrees from vertical. dialPress is set to 1 on touch and decays to give a
     * short scale pulse.
     */
    private final float dialAngle[] = new float[4], dialPress[] = new float[4];
    private final float dialValueSize[] = new float[4], dialLabelW[] = new float[4];

    /** True for the 1240-wide bottom screen: last save and dials, no signs. */
    private final boolean bottom;
    private final float W;

    /**
     * Latch for the analog stick, so that one push moves one row.
     */
    private boolean stickHeld;
    private final Actions actions;
    private Sounds sounds;

    /** Freezes the scene clock, skips dives and bubble bursts, and stops the
     *  per-frame redraw. */
    private boolean reducedMotion;
    /**
     * The view is invalidated once here because, with reduced motion on, onDraw stops scheduling
     * its own next frame.
     */
    public void setReducedMotion(boolean on) { reducedMotion = on; invalidate(); }

    public LauncherView(Context c, Actions a) { this(c, a, false); }

    /**
     * The bottom screen is not focusable, so key events go elsewhere. It also starts at camDepth
     * 1.4, which shifts its water, floor and gauge to a deeper look.
     */
    public LauncherView(Context c, Actions a, boolean bottom) {
        super(c);
        actions = a;
        this.bottom = bottom;
        W = bottom ? BOTTOM_W : TOP_W;
        setFocusable(!bottom);
        setFocusableInTouchMode(!bottom);
        setContentDescription(bottom
                ? "Bottom screen: last save and settings dials."
                : "Underwater launcher. D-pad to navigate, A to select, B to return.");

        // Must run after bottom and W are set, because ray spacing, jellyfish, kelp and coral
        // placement all read them.
        buildScene();
        if (bottom) camDepth = 1.4f;
    }

    public void setSounds(Sounds s) { sounds = s; }

    /**
     * Keeps the current depth, so only a change of title starts a dive.
     */
    public void page(String title, String detail, String status, String... rows) {
        page(cur.depth, title, detail, status, rows);
    }

    /** Shows a page; a new title or depth dives the camera to the new depth. */
    public void page(int depth, String title, String detail, String status, String... rows) {
        // The same title at the same depth only refreshes text and rows, with no dive and no reset
        // of focus or swing.
        boolean same = title.equals(cur.title) && depth == cur.depth;
        if (!same) {
            // The first page ever shown (empty title) and any page under reduced motion jump
            // straight to the new depth.
            if (cur.title.length() > 0 && !reducedMotion) {
                // Swap rather than copy: old keeps the outgoing page and the new
                // page is written into the other object.
                Page tmp = old; old = cur; cur = tmp;
                // The outgoing signs keep their highlight while sliding away.
                System.arraycopy(focus, 0, oldFocus, 0, MAX_ROWS);
                oldSelected = selected;
                // The dive starts from the live camDepth rather than the old page's depth, so a
                // page change in mid-dive continues smoothly from where the camera is.
                diveFrom = camDepth; diveTo = depth;
                diveStart = SystemClock.uptimeMillis();
                diving = true; diveE = 0f;
                // A burst of 14 bubbles near the bottle's base marks the dive.
                burst(1162, 980, 14, 1.6f);
            } else {
                camDepth = depth; diving = false; diveE = 1f;
            }
            // The new page starts with no highlight or swing. step() then eases the selected row's
            // focus up from 0.
            for (int i = 0; i < MAX_ROWS; i++) focus[i] = swing[i] = swingV[i] = 0f;
        }

        Page pg = cur;
        // card is cleared, so withCard() must be called after page() to show the save card.
        pg.title = title; pg.detail = detail; pg.rows = rows; pg.depth = depth; pg.card = false;
        // The readout uses the same formula as the depth gauge; for example, depth 3 gives "~  20
        // m below the dock  ~".
        pg.depthText = "~  " + (depth * 6 + 2) + " m below the dock  ~";
        pg.rowSize = new float[rows.length];
        // fit() measures with the shared paint, so the drawing typeface is set first. Each row's
        // text starts at 38 px and shrinks to no less than 24 px to fit its sign width minus 150
        // px for the lantern and margins.
        p.setTypeface(bold);
        for (int i = 0; i < rows.length; i++)
            pg.rowSize[i] = fit(rows[i], 38, 24, rowWidth(i) - 150f);
        p.setTypeface(heavy);

        // The title shrinks from 54 down to 34 px to fit the parchment text width.
        pg.titleSize = fit(title, 54, 34, TEXT_W);
        p.setTypeface(med);
        // Multi-line details keep the largest size; only single lines are fitted.
        String head = detail.indexOf('\n') < 0 ? detail : "";
        // When the detail has line breaks, head is empty and measures 0, so fit() returns 34 at
        // once.
        pg.detailSize = fit(head, 34, 29, TEXT_W);
        // The detail is wrapped at the chosen size. Its explicit line breaks become separate
        // lines, and a blank line is kept as an empty string.
        pg.detailLines = wrap(detail, pg.detailSize, TEXT_W);
        setStatusLines(pg, status);

        // Every page() call resets the selection to row 0 and drops any press, even when only the
        // text changes.
        selected = 0; pressed = -1;
        if (reducedMotion) focus[0] = 1f;
        // The accessibility description is rebuilt from the title, detail and every row.
        StringBuilder cd = new StringBuilder(title).append(". ").append(detail).append(". ");
        for (String row : rows) cd.append(row).append(", ");
        setContentDescription(cd.toString());
        invalidate();
    }

    /**
     * Only affects the current page, and the next page() call clears it.
     */
    public void withCard() { cur.card = true; invalidate(); }

    /**
     * Clamps the index to the rows. With no rows, min(row, -1) gives -1 and max then gives 0.
     */
    public void focusRow(int row) {
        selected = Math.max(0, Math.min(row, cur.rows.length - 1));
        if (reducedMotion) {
            for (int i = 0; i < MAX_ROWS; i++) focus[i] = i == selected ? 1f : 0f;
        }
        invalidate();
    }

    /**
     * live sets busy, which blocks input and shows the install hint until status is called again
     * with live false.
     */
    public void status(String s, boolean live) { busy = live; setStatusLines(cur, s); invalidate(); }

    public void setCard(Bitmap b, String head, String place, String date, int chapter) {
        // A null head or date becomes empty. An empty head hides the save card on the top screen
        // and makes the bottom screen show "No saves yet".
        thumb = b; cardHead = head == null ? "" : head; cardDate = date != null ? date : ""; cardChapter = chapter;
        p.setTypeface(med);
        // On the top screen " - " separators become line breaks, and the text is wrapped at 25 px
        // to 238 px, with up to 4 lines shown. The bottom screen wraps the whole place at 30 px to
        // 400 px and shows up to 2 lines.
        cardLines = place == null ? new String[0]
                : wrap(bottom ? place : place.replace(" - ", "\n"), bottom ? 30 : 25, bottom ? 400f : 238f);
        invalidate();
    }

    public void setArt(Bitmap b) { art = b; invalidate(); }

    /**
     * The arrays are kept by reference, and only the first four entries are used. Values are
     * fitted from 28 down to 18 px in 164 px. Each label pill's half-width is half the label's
     * width at 30 px plus 22, and hitDial reads the same figure.
     */
    public void setDials(String[] labels, String[] values, int[] idx, int[] count) {
        dialLabel = labels; dialValue = values; dialIndex = idx; dialCount = count;
        p.setTypeface(bold);
        for (int i = 0; i < 4 && i < labels.length; i++) {
            dialValueSize[i] = fit(values[i], 28, 18, 164f);
            p.setTextSize(30);
            dialLabelW[i] = p.measureText(labels[i]) / 2f + 22;
        }
        invalidate();
    }

    /**
     * Lowers the size 1 px at a time until the text fits or the floor size is reached, and returns
     * that size, leaving p set to it. Text still too wide at the floor is returned at the floor
     * size anyway.
     */
    private float fit(String s, float from, float to, float width) {
        p.setTextSize(from);
        while (from > to && p.measureText(s) > width) p.setTextSize(--from);
        return from;
    }

    /**
     * Greedy word wrap per paragraph. A word wider than the width is still placed alone on its own
     * line without being broken. Blank lines inside the text are kept, but trailing blank lines
     * are removed, so an empty string returns an empty array.
     */
    private String[] wrap(String s, float size, float width) {
        p.setTextSize(size);
        ArrayList<String> out = new ArrayList<>();
        for (String para : s.split("\n")) {
            String line = "";
            for (String word : para.split(" ")) {
                String next = line.length() == 0 ? word : line + " " + word;
                // The check on line length makes sure the first word of a line is always placed,
                // even when it alone is too wide.
                if (line.length() > 0 && p.measureText(next) > width) { out.add(line); line = word; }
                else line = next;
            }
            // An empty paragraph adds an empty line, so a blank line in the text keeps its
            // vertical gap.
            if (line.length() > 0 || para.length() == 0) out.add(line);
        }
        while (!out.isEmpty() && out.get(out.size() - 1).length() == 0) out.remove(out.size() - 1);
        return out.toArray(new String[0]);
    }

    /** A trailing "NN%" line becomes the progress bar instead of text. */
    private void setStatusLines(Page pg, String status) {
        pg.progress = -1;
        String s = status == null ? "" : status;
        int tail = s.lastIndexOf('\n');
        String last = s.substring(tail + 1).trim();
        // A length of at most 4 allows up to three characters before the percent sign, which is
        // enough for "100%".
        if (last.endsWith("%") && last.length() <= 4) {
            try { pg.progress = Integer.parseInt(last.substring(0, last.length() - 1));
                  pg.progressText = last;
                  // With no line break, tail is -1, so the whole status was the percentage and no
                  // text lines remain.
                  s = tail >= 0 ? s.substring(0, tail) : ""; } catch (NumberFormatException ignored) {}
        }
        p.setTypeface(med);
        pg.status = wrap(s, 28, TEXT_W);
    }

    /**
     * Deterministic value in [0, 1) from an integer: the fractional part of a large scaled sine.
     * The same index gives the same value every frame, so scene placement stays stable without
     * storing random numbers. floor keeps the result non-negative when the sine is negative.
     */
    private static float rnd(int i) {
        double x = Math.sin(i * 12.9898 + 78.233) * 43758.5453;
        return (float) (x - Math.floor(x));
    }

    private void buildScene() {
        // Every gradient and static path is built once here.
        bgShader = new LinearGradient(0, 0, 0, 1980, new int[]{0xFF5CC9D4, 0xFF1F95AD, 0xFF0E6687, 0xFF0A4768, 0xFF073152, 0xFF05223F},
                new float[]{0, .14f, .36f, .58f, .8f, 1f}, Shader.TileMode.CLAMP);

        // The shaft gradient fades from translucent white at the beam down to transparent near the
        // floor.
        rayShader = new LinearGradient(0, BEAM_B, 0, H - 80, 0x70F2FDFF, 0x00F2FDFF, Shader.TileMode.CLAMP);
        for (int i = 0; i < RAYS; i++) {
            // Shafts are spaced 175 px apart on the bottom screen and 268 px apart on the top,
            // each with up to 80 px of jitter and a phase from 0 to 2π.
            rayX[i] = (bottom ? 80 + i * 175 : 150 + i * 268) + rnd(i) * 80; rayPh[i] = rnd(i + 40) * 6.28f;
            float top = 10 + rnd(i + 3) * 10, bot = 150 + rnd(i + 7) * 140, lean = 120 + rnd(i + 9) * 70;
            // Each shaft is a trapezoid: a narrow top centred on x 0 at the beam, widening to a
            // base that leans right by lean at H - 80. It is drawn translated to its rayX.
            Path g = new Path(); g.moveTo(-top, BEAM_T); g.lineTo(top, BEAM_T);
            g.lineTo(lean + bot / 2, H - 80); g.lineTo(lean - bot / 2, H - 80);
            g.close(); rayPath[i] = g;
        }

        deckShader = new LinearGradient(0, 0, 0, BEAM_T, 0xFF22170F, 0xFF3A2818, Shader.TileMode.CLAMP);
        beamShader = new LinearGradient(0, BEAM_T, 0, BEAM_B, new int[]{0xFF7D5634, 0xFF5C3D24, 0xFF36231A},
                new float[]{0, .55f, 1}, Shader.TileMode.CLAMP);
        for (int f = 0; f < 4; f++) {
            float base = BEAM_T + 14 + f * 14;
            beamGrain.moveTo(0, base);
            for (int x = 0; x <= 1920; x += 160)
                beamGrain.quadTo(x + 80, base + (rnd(f * 31 + x) - .5f) * 9, x + 160, base + (rnd(f * 17 + x) - .5f) * 5);
        }
        // Weed strands every 13 px hang below the beam. Their lengths run from 8 to 34 px, scaled
        // by a slow sine so the fringe has thicker and thinner stretches.
        for (int x = 8; x < 1920; x += 13) {
            float h = 8 + rnd(x) * 26 * (.4f + .6f * (float) Math.abs(Math.sin(x * .004)));
            fringe.moveTo(x, BEAM_B - 2); fringe.quadTo(x + 4, BEAM_B + h * .6f, x + 1, BEAM_B + h);
        }
        plankShader = new LinearGradient(0, 0, 0, SIGN_H, new int[]{0xFF7A5235, 0xFF5E3E27, 0xFF47301F}, new float[]{0, .45f, 1}, Shader.TileMode.CLAMP);
        pilingShader = new LinearGradient(0, 0, 0, H, 0xFF3A2A1D, 0x5A23303A, Shader.TileMode.CLAMP);

        // Brass highlight offset up and to the left of the dial centre. It is used with the canvas
        // already translated to a dial.
        brassShader = new RadialGradient(-30, -40, 140 * 1.28f, new int[]{0xFFF6DC98, 0xFFC6964A, 0xFF7A5426},
                new float[]{0, .55f, 1}, Shader.TileMode.CLAMP);
        // Measured with the same face and size that carve() uses for the heading, so the plaque
        // fits the drawn text.
        p.setTypeface(heavy); p.setTextSize(56);
        plaqueHW = bottom ? 300 : Math.max(400, p.measureText(PLAQUE_1) / 2 + 64);
        float pcx = bottom ? W / 2 : PLAQUE_CX;
        plaqueShader = new LinearGradient(0, PLAQUE_T, 0, PLAQUE_B, new int[]{0xFF8A5F3B, 0xFF6D4A2E, 0xFF4F3420},
                new float[]{0, .5f, 1}, Shader.TileMode.CLAMP);
        // The gradient covers y 106 to 166, the band where the carved heading is drawn.
        plaqueText = new LinearGradient(0, 106, 0, 166, 0xFFFDE3AD, 0xFFD59E5C, Shader.TileMode.CLAMP);

        for (int f = 0; f < 5; f++) {
            float y = 88 + f * 26, x0 = pcx - plaqueHW + 18, x1 = pcx + plaqueHW - 18;
            plaqueGrain.moveTo(x0, y);
            for (float x = x0; x < x1; x += 120)
                plaqueGrain.quadTo(x + 60, y + (rnd(f * 13 + (int) x) - .5f) * 10, Math.min(x1, x + 120), y + (rnd(f * 7 + (int) x) - .5f) * 6);
        }
        // Defined around a local origin, so bottleCard and drawBottom translate to the parchment's
        // centre before drawing it.
        parchShader = new LinearGradient(0, -260, 0, 300, 0xFFF8ECD0, 0xFFE6CFA0, Shader.TileMode.CLAMP);
        glassShader = new LinearGradient(-300, 0, 300, 0, new int[]{0x5A9FF7E6, 0x2A4FD6C4, 0x183AAA9A, 0x4A7FE6D6},
                new float[]{0, .3f, .75f, 1}, Shader.TileMode.CLAMP);

        // Radius-100 glow. Each focused sign scales it into a wide ellipse.
        haloShader = new RadialGradient(0, 0, 100, new int[]{0xE0FFA8EA, 0x90C09CFF, 0x3870E8FF, 0x0070E8FF},
                new float[]{0, .45f, .75f, 1f}, Shader.TileMode.CLAMP);
        int[][] jc = {{0xFFFFA6E2, 0xFFC77DFF}, {0xFF8FF4FF, 0xFF5FA8FF}, {0xFFD8B0FF, 0xFFFF8FC8}};
        for (int k = 0; k < JELLY; k++) {
            // Both gradients keep each jellyfish's RGB and replace the alpha. The halo fades from
            // 0x58 to fully transparent, and the bell from 0xE0 at its centre to 0x50 at its rim.
            jellyHalo[k] = new RadialGradient(0, -30, 100, new int[]{(jc[k][0] & 0x00FFFFFF) | 0x58000000, (jc[k][1] & 0x00FFFFFF) | 0x1A000000, (jc[k][1] & 0x00FFFFFF)},
                    new float[]{0, .55f, 1}, Shader.TileMode.CLAMP);
            jellyBell[k] = new RadialGradient(0, -40, 110, new int[]{(jc[k][0] & 0x00FFFFFF) | 0xE0000000, (jc[k][1] & 0x00FFFFFF) | 0x90000000, (jc[k][1] & 0x00FFFFFF) | 0x50000000},
                    new float[]{0, .6f, 1}, Shader.TileMode.CLAMP);
        }
        if (bottom) {
            // Jellyfish sit low on the narrower bottom screen.
            jx0[0] = 140; jx0[1] = 560; jx0[2] = 1000;
            jy0[0] = 860; jy0[1] = 760; jy0[2] = 880;
            jr[2] = 54;
        }

        // Bell outline in radius-100 units: a dome from x -100 to 100 rising to y -112, then eight
        // 25 px scallops back along the base.
        bell.moveTo(-100, 0); bell.cubicTo(-104, -70, -58, -112, 0, -112);
        bell.cubicTo(58, -112, 104, -70, 100, 0);
        for (int t = 0; t < 8; t++) {
            float x = 100 - t * 25;
            bell.quadTo(x - 12.5f, 16, x - 25, 0);
        }
        bell.close();

        // Far seabed silhouette, roughly y 858 give or take about 48 px, closed down to the stage
        // bottom.
        ridge.moveTo(-40, H);
        for (int x = -40; x <= 1960; x += 80)
            ridge.lineTo(x, 858 + (float) Math.sin(x * .006) * 34 + (float) Math.sin(x * .017 + 1) * 14 + rnd(x) * 10);
        ridge.lineTo(1960, H); ridge.close();

        // Extends to y 1320, 240 px below the stage, so the upward parallax shift in drawFloor (22
        // px per depth step) does not reveal its lower edge until that shift exceeds 240.
        sandBack.moveTo(-40, 1320);
        for (int x = -40; x <= 1960; x += 60)
            sandBack.lineTo(x, 948 + (float) Math.sin(x * .004 + 2) * 18 + (float) Math.sin(x * .013) * 6);
        sandBack.lineTo(1960, 1320); sandBack.close();
        sandBackShader = new LinearGradient(0, 930, 0, H, 0xFF8D8A72, 0xFF6F6C58, Shader.TileMode.CLAMP);

        // Also closed at 1320. Its 30 px-per-step shift in drawFront uses up that 240 px margin at
        // a little past depth 8.
        sandFront.moveTo(-40, 1320); sandFront.lineTo(-40, 1012);
        for (int x = 0; x <= 1960; x += 120)
            sandFront.quadTo(x - 60, 1000 + (float) Math.sin(x * .01) * 10, x, 1008 + (float) Math.sin(x * .005 + 1) * 8);
        sandFront.lineTo(1960, 1320); sandFront.close();
        sandFrontShader = new LinearGradient(0, 995, 0, H, 0xFFC8B88E, 0xFFA8956C, Shader.TileMode.CLAMP);
        // Six rows of sand ripples 11 px apart from y 1020. The gaps along each row are 150 to 210
        // px, and each ripple is 60 to 130 px wide.
        for (int f = 0; f < 6; f++) {
            float baseY = 1020 + f * 11 + rnd(f) * 4;
            for (int x = f * 37 % 90 - 20; x < 1940; x += (int) (rnd(f * 9 + x) * 60) + 150) {
                float w = 60 + rnd(x + f) * 70; ripples.moveTo(x, baseY); ripples.quadTo(x + w / 2, baseY - 6, x + w, baseY);
            }
        }

        // Back stalks are 270 px apart and 260 to 450 px tall. Middle stalks are 225 px apart and
        // 380 to 640 px tall. Front stalks take fixed x positions from lx.
        for (int i = 0; i < KELP; i++) {
            int layer = i < 7 ? 0 : i < 16 ? 1 : 2;
            klayer[i] = layer;
            if (layer == 0) { kx[i] = 120 + i * 270 + rnd(i) * 120; kh[i] = 260 + rnd(i + 5) * 190; kw[i] = 20 + rnd(i + 8) * 10; }
            else if (layer == 1) { kx[i] = 60 + (i - 7) * 225 + rnd(i) * 90; kh[i] = 380 + rnd(i + 5) * 260; kw[i] = 30 + rnd(i + 8) * 14; }
            else {
                // The front positions are given directly for each screen width. This is why the
                // next loop rescales only layers 0 and 1 on the bottom screen.
                float[] lx = bottom ? new float[]{22, 74, 1192, 1140, 1240} : new float[]{22, 74, 1872, 1820, 1022};
                kx[i] = lx[i - 16]; kh[i] = 300 + rnd(i + 5) * 200; kw[i] = 40 + rnd(i + 8) * 14;
            }
            kph[i] = rnd(i + 21) * 6.28f;
        }
        if (bottom) for (int i = 0; i < KELP; i++) if (klayer[i] < 2) kx[i] *= BOTTOM_W / TOP_W;

        // Coral bases as {x, y, colour, layer}. Layer 1 is drawn behind the floor rocks in
        // drawFloor, and layer 2 in front in drawFront.
        float[][] bl = {{560, 940, 0, 1}, {1060, 950, 1, 1}, {1790, 930, 0, 1}, {300, 952, 2, 1},
                        {1240, 940, 1, 1}, {1000, 1030, 0, 2}, {1890, 1040, 2, 2}, {90, 1046, 1, 2}};
        ArrayList<float[]> segs = new ArrayList<>();
        for (int c = 0; c < bl.length; c++) {
            float x = bottom ? bl[c][0] * BOTTOM_W / TOP_W : bl[c][0];
            // Each coral grows upward (-90° plus or minus 8°) from a trunk 70 to 100 px long and
            // 16 px wide, or 20 px for the front layer. Recursion depth is 4, and the seed c * 7
            // keeps each coral's shape distinct.
            branch(segs, x, bl[c][1], -90 + (rnd(c) - .5f) * 16, 70 + rnd(c + 2) * 30,
                    (bl[c][3] == 2) ? 20 : 16, 4, (int) bl[c][3], (int) bl[c][2], c * 7);
        }
        // The segments are flattened into one float array so that drawCoral reads them without
        // per-segment objects.
        coral = new float[segs.size() * 7]; coralN = segs.size();
        for (int i = 0; i < coralN; i++) System.arraycopy(segs.get(i), 0, coral, i * 7, 7);

        // Bottle outline in local coordinates centred on x 0, from the neck at y 34 to the base at
        // 704. bottleCard translates it to BOTTLE_CX and the bobbing top.
        float hw = BOTTLE_HW, top = 128, bot = 704, neck = 70;
        bottle.moveTo(-neck, 34); bottle.lineTo(-neck, 80);
        bottle.cubicTo(-neck, top - 10, -hw, top - 20, -hw, top + 70);
        bottle.lineTo(-hw, bot - 70);
        bottle.cubicTo(-hw, bot - 10, -hw + 40, bot, -hw + 90, bot);
        bottle.lineTo(hw - 90, bot);
        bottle.cubicTo(hw - 40, bot, hw, bot - 10, hw, bot - 70);
        bottle.lineTo(hw, top + 70);
        bottle.cubicTo(hw, top - 20, neck, top - 10, neck, 80);
        bottle.lineTo(neck, 34); bottle.close();
        // Two highlight streaks, one down the left wall and one on the neck. They are stroked wide
        // over the glass.
        bottleHi.moveTo(-hw + 30, top + 90); bottleHi.lineTo(-hw + 30, bot - 110);
        bottleHi.moveTo(-neck + 16, 52); bottleHi.lineTo(-neck + 16, 92);

    }

    /** Recursive coral branch; each segment is {x0, y0, x1, y1, width, layer, colour}. */
    private void branch(ArrayList<float[]> out, float x, float y, float ang, float len, float w, int depth, int layer, int col, int seed) {
        // Adds one segment from (x, y) at angle ang and length len, then recurses with depth - 1.
        // Depths 4 and 3 always split in two, while depths 2 and 1 split into one or two by
        // rnd(seed), so one coral has 15 to 31 segments. Children are 0.68 to 0.86 as long and
        // 0.72 as wide.
        double rad = Math.toRadians(ang);
        float nx = x + (float) Math.cos(rad) * len, ny = y + (float) Math.sin(rad) * len;
        out.add(new float[]{x, y, nx, ny, w, layer, col + (layer == 2 ? 3 : 0)});
        if (depth == 0) return;
        int n = depth <= 2 ? 1 + (rnd(seed) > .5f ? 1 : 0) : 2;
        for (int k = 0; k < n; k++) {
            // A single child bends by up to 15° either way. A pair splits left and right by 18 to
            // 38°.
            float side = n == 1 ? (rnd(seed + k) - .5f) * 30 : (k == 0 ? -1 : 1) * (18 + rnd(seed + k * 3) * 20);
            // seed * 3 + k + 1 gives each subtree its own sequence of rnd values, so sibling
            // branches differ.
            branch(out, nx, ny, ang + side, len * (.68f + rnd(seed + k + 9) * .18f), w * .72f, depth - 1, layer, col, seed * 3 + k + 1);
        }
    }

    /**
     * fill and stroke clear any shader so a plain colour is drawn.
     */
    private void fill(int c) { p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(c); }
    private void stroke(int c, float s) { p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setColor(c); p.setStrokeWidth(s); p.setStrokeCap(Paint.Cap.ROUND); }
    /**
     * A white colour with the given alpha lets the shader's own colours through at that opacity.
     * setAlpha must follow setColor, because setColor replaces the alpha.
     */
    private void shade(Shader s, int a) { p.setShader(s); p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF); p.setAlpha(a); }

    /**
     * Leaves p in fill style with this typeface, size and alignment. carve() relies on that for
     * its final gradient pass.
     */
    private void text(Canvas c, String s, float x, float y, float size, int color, Typeface tf, Paint.Align a) {
        fill(color);
        p.setTypeface(tf);
        p.setTextSize(size);
        p.setTextAlign(a);
        c.drawText(s, x, y, p);
    }

    private static float clamp(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /**
     * Cubic ease-in-out over a clamped input. For example, 0.25 gives 0.0625, 0.5 gives 0.5, and
     * 0.75 gives 1 - 0.5³ / 2 = 0.9375.
     */
    private static float ease(float x) {
        x = clamp(x);
        return x < .5f ? 4 * x * x * x : 1 - (float) Math.pow(-2 * x + 2, 3) / 2f;
    }

    /**
     * Wraps v into [lo, hi). For example, wrapf(-30, -10, 1090): -20 % 1100 is -20, which becomes
     * 1080 after adding 1100, and 1070 after adding lo back.
     */
    private static float wrapf(float v, float lo, float hi) {
        float s = hi - lo; v = (v - lo) % s; if (v < 0) v += s; return v + lo;
    }

    private static float sin(float v) { return (float) Math.sin(v); }

    /**
     * Uniform fit scale for the whole stage. It is 0 before layout, a case that the callers check
     * for.
     */
    private float scale() { return Math.min(getWidth() / W, getHeight() / H); }

    /** Opaque linear mix of two colours' RGB channels. */
    private static int blend(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000 | ((int) (ar + (br - ar) * t) << 16)
                | ((int) (ag + (bg - ag) * t) << 8) | (int) (ab + (bb - ab) * t);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        long now = SystemClock.uptimeMillis();
        // dt is capped at 50 ms so that a stalled frame cannot throw the springs or bubbles far.
        // The first frame uses 0.
        float dt = lastFrame < 0 ? 0 : Math.min(.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // Modulo the clock so the float scene time stays precise.
        t = reducedMotion ? 24 : (now % 3600000L) / 1000f;

        // Animation state advances before drawing, so every layer in this frame reads the same
        // values.
        step(now, dt);

        c.drawColor(0xFF021A2C);
        // A zero-sized view draws only the backdrop and returns before scheduling another frame,
        // so nothing animates until the view is invalidated again.
        float s = scale(); if (s <= 0) return;
        c.save();
        // Centres the scaled stage. Any letterbox margin keeps the drawColor backdrop.
        c.translate((getWidth() - W * s) / 2, (getHeight() - H * s) / 2);
        c.scale(s, s);
        c.clipRect(0, 0, W, H);

        // Layers are drawn back to front. The top screen draws the pages after the front sand so
        // the signs and bottle sit over the seabed, and the dock last so the plaque covers the
        // rope ends.
        drawWater(c);
        drawFloor(c);
        if (bottom) {
            drawFront(c);
            drawDock(c);
            drawBottom(c);
        } else {
            drawFront(c);
            // Going deeper slides the old page up by up to 1160 px while the new one rises from
            // 1160 px below; going shallower reverses both. At diveE 0.5 going deeper, the old
            // page is at -580 and the new one at +580.
            float dir = diveTo >= diveFrom ? 1 : -1;
            if (diving) drawContent(c, old, 1, -dir * diveE * 1160, oldFocus, oldSelected);
            drawContent(c, cur, 0, diving ? (1 - diveE) * dir * 1160 : 0, focus, selected);
            drawDock(c);
            drawHints(c);
        }
        c.restore();

        // Keeps a per-frame redraw loop running while motion is allowed.
        if (!reducedMotion) postInvalidateOnAnimation();

    }

    /**
     * Order matters: camDepth is updated here before any layer reads it for parallax.
     */
    private void step(long now, float dt) {
        if (diving) {
            float x = (now - diveStart) / (float) DIVE_MS;
            diveE = ease(x);
            camDepth = diveFrom + (diveTo - diveFrom) * diveE;
            // Snaps to the exact end depth and ends the dive once the full DIVE_MS has passed.
            if (x >= 1) { diving = false; diveE = 1; camDepth = diveTo; }
        }

        // Frame-rate independent smoothing. At 60 fps, dt is about 0.0167, so k is about 0.17,
        // closing 17% of the gap per frame. Reduced motion uses 1 and snaps.
        float k = reducedMotion ? 1 : 1f - (float) Math.exp(-dt * 11f);
        for (int i = 0; i < MAX_ROWS; i++) {
            focus[i] += ((i == selected ? 1 : 0) - focus[i]) * k;
            // A pressed sign shows at least 0.6 focus even before it becomes the selected row.
            if (i == pressed) focus[i] = Math.max(focus[i], .6f);
            // Damped spring for the sign swing.
            swingV[i] += (-34f * swing[i] - 5f * swingV[i]) * dt;
            swing[i] += swingV[i] * dt;
        }

        for (int g = 0; g < 4 && g < dialIndex.length; g++) {
            // Ease the needle toward the selected stop.
            float to = dialCount[g] > 1 ? -75f + 150f * dialIndex[g] / (dialCount[g] - 1) : 0;
            dialAngle[g] += (to - dialAngle[g]) * (reducedMotion ? 1 : 1f - (float) Math.exp(-dt * 7f));
            // The press pulse decays to about 37% in 0.2 s.
            dialPress[g] *= (float) Math.exp(-dt * 5f);
        }

        for (int i = 0; i < JELLY; i++) {
            // Pushes move the offsets and then decay at 2.4 per second. jox is not pulled back, so
            // a sideways push permanently shifts that jellyfish along its wrapped path.
            jox[i] += jvx[i] * dt; joy[i] += jvy[i] * dt;
            float damp = (float) Math.exp(-dt * 2.4f);
            jvx[i] *= damp; jvy[i] *= damp;
            // The vertical push relaxes back to the resting height.
            joy[i] *= (float) Math.exp(-dt * .25f);
            jdim[i] *= (float) Math.exp(-dt * 1.1f);
        }

        // A live bubble rises by bvy, which grows by 60 px/s each second so it speeds up, and it
        // wobbles sideways. Dead slots are skipped.
        for (int i = 0; i < POOL; i++) {
            if (blife[i] > 0) {
                blife[i] -= dt;
                by[i] -= bvy[i] * dt; bvy[i] += 60 * dt;
                bx[i] += sin(t * 5 + i) * 18 * dt;
            }
        }
    }

    /**
     * Slow two-sine sway, roughly in -1 to 1. It is shared by kelp, rays, snow, bubbles,
     * jellyfish, signs and the anchor rope so that they drift together.
     */
    private float current() { return sin(t * .11f) * .6f + sin(t * .043f + 1) * .4f; }

    private void drawWater(Canvas c) {
        // The gradient is 1980 px tall. Translating it up by 300 px per depth step shows deeper
        // colours, while the rect drawn at bgY keeps covering the stage. From depth 3 onward (bgY
        // 900) the view reaches the end of the gradient, and CLAMP holds the darkest colour.
        float bgY = camDepth * 300;
        c.save(); c.translate(0, -bgY);
        shade(bgShader, 0xFF); c.drawRect(0, bgY, W, bgY + H, p);
        c.restore();
        // Light shafts fade with depth.
        float light = clamp(1f - camDepth * .27f);
        // The far layer moves only 14 px per depth step, giving the smallest parallax.
        c.save(); c.translate(0, -camDepth * 14);
        for (int i = 0; i < KELP; i++) if (klayer[i] == 0) kelp(c, i, 880, 0xFF0F5A72);
        fill(0xFF0C4D66);
        c.drawPath(ridge, p);
        drawCoral(c, 0);
        c.restore();

        p.setShader(rayShader); p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
        for (int i = 0; i < RAYS; i++) {
            // Each shaft breathes between 35% and 100% of the depth light and is skipped when
            // almost invisible.
            float a = (.35f + .65f * (.5f + .5f * sin(t * .37f + rayPh[i]))) * light;
            if (a < .02f) continue;
            p.setAlpha((int) (255 * a));
            c.save(); c.translate(rayX[i] + sin(t * .05f + rayPh[i]) * 40 + current() * 20, 0);
            c.drawPath(rayPath[i], p); c.restore();
        }

        fill(0x55D8F0F0);
        for (int i = 0; i < SNOW; i++) {
            // Particles fall at 6 to 16 px/s and shift up 168 px per depth step. wrapf recycles
            // them across a band 10 px beyond each stage edge.
            float v = rnd(i + 300) * H + t * (6 + rnd(i) * 10) - camDepth * 280 * .6f;
            float y = wrapf(v, -10, H + 10);
            float x = wrapf(rnd(i + 200) * W + t * 9 * current() + sin(t * .3f + i) * 14, -10, W + 10);
            c.drawCircle(x, y, 1.2f + rnd(i + 99) * 1.8f, p);
        }

        // Both pilings stay fixed while diving. The right one carries the depth gauge.
        float rp = W - 84;
        shade(pilingShader, 0xFF);
        c.drawRect(34, 0, 94, H, p);
        c.drawRect(rp, 0, rp + 62, H, p);
        stroke(0x30000000, 3); c.drawLine(52, 0, 52, H, p); c.drawLine(rp + 20, 0, rp + 20, H, p);

        // Depth gauge on the right piling, in metres.
        float meters = camDepth * 6 + 2;
        // Ticks cover from 9 m above to 10 m below the current reading, limited to 0 to 60. The
        // reading sits at y 560 with 64 px per metre. At 20 m, ticks 11 to 30 are drawn, tick 20
        // is at y 560, and every fifth tick is longer and labelled.
        for (int tick = Math.max(0, (int) meters - 9); tick <= meters + 10 && tick < GAUGE.length; tick++) {
            float ry = 560 + (tick - meters) * 64, w = tick % 5 == 0 ? 40 : 26;
            stroke(0xD0F2E6C8, tick % 5 == 0 ? 5 : 3);
            c.drawLine(rp + 4, ry, rp + w, ry, p);
            if (tick % 5 == 0) text(c, GAUGE[tick], rp + 31, ry - 10, 26, 0xE0F2E6C8, bold, Paint.Align.CENTER);
        }
        fill(0xFF8F8B7E);
        // Nine pebbles near the foot of each piling, at fixed rnd-based spots.
        for (int i = 0; i < 9; i++) {
            c.drawCircle(38 + rnd(i) * 50, 860 + rnd(i + 5) * 160, 4 + rnd(i + 2) * 5, p);
            c.drawCircle(rp + 6 + rnd(i + 30) * 50, 820 + rnd(i + 35) * 200, 4 + rnd(i + 32) * 5, p);
        }
    }

    /**
     * Builds a closed polygon up the left edge and back down the right, 12 points each. Sway grows
     * toward the tip with frac^1.4, the current bends the tip with frac², and the half-width
     * tapers to 45% at the top. The local cur is a float offset that hides the Page field of the
     * same name.
     */
    private void kelp(Canvas c, int i, float base, int color) {
        final int N = 11;
        float h = kh[i], width = kw[i], u = current(), cur = u * (klayer[i] + 1) * 18;
        float amp = 22 + klayer[i] * 10, spd = .55f + rnd(i + 50) * .3f;
        pth.reset();
        for (int side = 0; side < 2; side++) {
            for (int j = 0; j <= N; j++) {
                int jj = side == 0 ? j : N - j;
                float frac = jj / (float) N;
                float x = kx[i] + (float) Math.pow(frac, 1.4) * amp * sin(t * spd + kph[i] - jj * .38f) + cur * frac * frac;
                // base + 30 puts the stalk's foot under the sand line it grows from.
                float y = base + 30 - h * frac;
                float half = width * (1 - frac * .55f) * (.75f + .35f * sin(jj * 1.7f + kph[i])) / 2;
                float xx = side == 0 ? x - half : x + half;
                if (j == 0 && side == 0) pth.moveTo(xx, y); else pth.lineTo(xx, y);
            }
        }
        pth.close();
        fill(color); c.drawPath(pth, p);
    }

    /**
     * Draws only segments of the requested layer, using one stroke per segment. Only the end point
     * sways, more for segments ending higher: a tip at y 700 moves by up to 3 px, and one at y 900
     * by 1.5 px.
     */
    private void drawCoral(Canvas c, int layer) {
        p.setStyle(Paint.Style.STROKE); p.setShader(null); p.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < coralN; i++) {
            int o = i * 7;
            if ((int) coral[o + 5] != layer) continue;
            int col = CORAL_COL[(int) coral[o + 6]];
            // Farther layers fade toward the water colour.
            if (layer == 0) col = blend(col, 0xFF0C4D66, .55f);
            else if (layer == 1) col = blend(col, 0xFF0E5A70, .3f);
            p.setColor(col); p.setStrokeWidth(coral[o + 4]);
            float sway = sin(t * .7f + coral[o] * .01f) * (1 - (coral[o + 3] - 700) / 400) * 3;
            c.drawLine(coral[o], coral[o + 1], coral[o + 2] + sway, coral[o + 3], p);
        }
    }

    /**
     * The middle layer moves 22 px per depth step, between the far ridge at 14 and the front sand
     * at 30.
     */
    private void drawFloor(Canvas c) {
        c.save(); c.translate(0, -camDepth * 22);
        shade(sandBackShader, 0xFF); c.drawPath(sandBack, p);
        for (int i = 0; i < KELP; i++) if (klayer[i] == 1) kelp(c, i, 950, i % 2 == 0 ? 0xFF136A55 : 0xFF1A7660);
        drawCoral(c, 1);

        // Rock x positions are scaled to the narrower bottom screen, while their sizes stay the
        // same.
        float k = bottom ? BOTTOM_W / TOP_W : 1f;
        fill(0xFF4D5A5C);
        r.set(640 * k, 920, 640 * k + 150, 975); c.drawOval(r, p);
        r.set(1530 * k, 930, 1530 * k + 120, 978); c.drawOval(r, p);
        fill(0xFF5F6C6B);
        r.set(660 * k, 924, 660 * k + 100, 950); c.drawOval(r, p);
        c.restore();

        // Jellyfish are drawn outside the floor translation. jellyY applies their own 110
        // px-per-step depth shift.
        for (int i = 0; i < JELLY; i++) jelly(c, i);

        // Ambient bubbles: the first nine rise from a vent, the rest anywhere.
        for (int i = 0; i < AMBIENT; i++) {
            boolean vent = i < 9;
            float speed = vent ? 120 + rnd(i) * 40 : 45 + rnd(i) * 60;
            // Each bubble loops over 1300 px, from y 1120 up to -180. The depth term offsets the
            // loop phase so the bubbles slip past while diving.
            float loop = 1300, y = 1120 - wrapf(t * speed + rnd(i + 70) * loop
                    + camDepth * 280, 0, loop);
            // Vent bubbles rise from near x 1030 on the top screen and x 610 on the bottom. The
            // drift from the current grows with height.
            float x = (vent ? (bottom ? 610 : 1030) + rnd(i + 3) * 30 : rnd(i + 11) * W)
                    + sin(t * 1.4f + i) * (vent ? 6 : 12) + current() * (H - y) * .04f;
            float rr = vent ? 3 + rnd(i + 5) * 5 : 4 + rnd(i + 5) * 10;
            bubble(c, x, y, rr);
        }
        for (int i = 0; i < POOL; i++) if (blife[i] > 0) bubble(c, bx[i], by[i], brad[i]);
    }

    /**
     * A faint filled body, then a rim (thicker above 7 px radius), then a highlight dot of at
     * least 1.2 px.
     */
    private void bubble(Canvas c, float x, float y, float rr) {
        fill(0x1AD8F6FF); c.drawCircle(x, y, rr, p);
        stroke(0x99D8F6FF, rr > 7 ? 2.4f : 1.8f); c.drawCircle(x, y, rr, p);
        fill(0xC0FFFFFF); c.drawCircle(x - rr * .35f, y - rr * .38f, Math.max(1.2f, rr * .24f), p);
    }

    /**
     * Wraps across 220 px beyond each edge, so a jellyfish leaving one side re-enters on the
     * other. The tap offset jox is included.
     */
    private float jellyX(int j) { return wrapf(jx0[j] + t * jv[j] + jox[j] + current() * 30, -220, W + 220); }
    /**
     * Bobs 80 px either way and rises by 110 px per depth step.
     */
    private float jellyY(int j) { return jy0[j] + sin(t * .19f + jph[j]) * 80 + joy[j] - camDepth * 110; }

    private void jelly(Canvas c, int i) {
        float x = jellyX(i), y = jellyY(i), pulse = sin(t * (2.1f + i * .2f) + jph[i] + jdim[i] * 6);
        // A fresh touch (jdim 1) drops brightness to 0.32, which recovers as step() decays jdim.
        float bright = 1 - .68f * clamp(jdim[i]), rad = jr[i];   // touched = dimmer
        c.save(); c.translate(x, y);
        // Tilts with a slow wobble and leans with sideways push velocity.
        c.rotate(sin(t * .4f + jph[i]) * 6 + jvx[i] * .02f);

        p.setShader(jellyHalo[i]); p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
        p.setAlpha((int) (255 * bright * (.75f + .25f * pulse)));
        // The halo gradient is radius 100, scaled by rad / 60 so that larger jellyfish glow wider.
        c.save(); c.scale(rad / 60f, rad / 60f); c.drawCircle(0, -30, 100, p); c.restore();

        pth.reset();
        // Six thin tentacles across -0.75 to 0.75 times the radius, about 1.9 times the radius
        // long. They trail opposite to the push velocity and wave along their length.
        for (int t2 = 0; t2 < 6; t2++) {
            float x0 = (t2 * .3f * rad) - .75f * rad, lean = -jvx[i] * .4f;
            pth.moveTo(x0, 0);
            for (int s = 1; s <= 8; s++) {
                float f = s / 8f;
                pth.lineTo(x0 + lean * f + sin(t * 2.4f + t2 + s * .7f + jph[i]) * 9 * f,
                        f * rad * (1.9f - .15f * pulse));
            }
        }
        stroke(i == 1 ? 0xFF9FF2FF : 0xFFFFC4EE, 2.6f); p.setAlpha((int) (150 * bright)); c.drawPath(pth, p);
        pth.reset();
        // Two thicker arms hang near the centre, 1.15 times the radius long.
        for (int t2 = 0; t2 < 2; t2++) {
            float x0 = (t2 == 0 ? -.18f : .18f) * rad;
            pth.moveTo(x0, 0);
            for (int s = 1; s <= 6; s++) {
                float f = s / 6f;
                pth.lineTo(x0 + sin(t * 1.6f + t2 * 2 + s) * 12 * f, f * rad * 1.15f);
            }
        }
        p.setStrokeWidth(7); p.setAlpha((int) (120 * bright)); c.drawPath(pth, p);

        // The radius-100 bell path is scaled to rad and squashed and stretched by pulse. The scale
        // is undone by the restore below.
        c.scale(rad / 100f * (1 + .07f * pulse), rad / 100f * (1 - .09f * pulse));
        p.setShader(jellyBell[i]); p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
        p.setAlpha((int) (255 * bright));
        c.drawPath(bell, p);
        stroke(0xFFFFFFFF, 4); p.setAlpha((int) (110 * bright));
        r.set(-62, -84, 62, 30); c.drawArc(r, 200, 140, false, p);
        c.restore();
    }

    /**
     * The nearest layer moves 30 px per depth step, the most parallax.
     */
    private void drawFront(Canvas c) {
        c.save(); c.translate(0, -camDepth * 30);
        shade(sandFrontShader, 0xFF); c.drawPath(sandFront, p);
        stroke(0x40755F3C, 3); c.drawPath(ripples, p);
        // Same depth light as the shafts in drawWater, so the sand patches fade at the same depth.
        float light = clamp(1f - camDepth * .27f);
        // Soft light patches drifting over the sand, only near the surface.
        if (light > .05f) {
            fill(0xFFFFFFFF);
            for (int i = 0; i < 9; i++) {
                float x = wrapf(rnd(i + 500) * W + t * 14 + sin(t * .6f + i) * 30, -80, W + 80);
                float y = 1030 + rnd(i + 510) * 40;
                p.setAlpha((int) (28 * light * (.5f + .5f * sin(t * 1.3f + i * 2))));
                r.set(x - 46 - rnd(i) * 30, y - 7, x + 46 + rnd(i) * 30, y + 7); c.drawOval(r, p);
            }
        }
        drawCoral(c, 2);
        for (int i = 0; i < KELP; i++) if (klayer[i] == 2) kelp(c, i, 1050, i % 2 == 0 ? 0xFF1D7A4A : 0xFF268A54);
        c.restore();
    }

    /**
     * Not translated by camDepth, so the dock and plaque stay pinned to the top during dives.
     */
    private void drawDock(Canvas c) {
        shade(deckShader, 0xFF); c.drawRect(0, 0, W, BEAM_T, p);
        // Planks every 128 px, with a light seam that shimmers along the deck.
        for (int x = 0; x < W; x += 128) {
            float g = .55f + .45f * sin(t * .9f + x * .013f);
            fill(0xFFD8FBFF); p.setAlpha((int) (200 * g)); c.drawRect(x + 121, 0, x + 127, BEAM_T, p);
            fill(0x18FFFFFF); c.drawRect(x + 6, 0, x + 12, BEAM_T, p);
        }
        c.save(); c.translate(current() * 3, 0); stroke(0xFF2F5A3A, 3); c.drawPath(fringe, p); c.restore();
        shade(beamShader, 0xFF); c.drawRect(0, BEAM_T, W, BEAM_B, p);
        stroke(0x30000000, 2); c.drawPath(beamGrain, p);
        stroke(0x40FFE2B8, 2); c.drawLine(0, BEAM_T + 2, W, BEAM_T + 2, p);

        fill(0xFF2A1A10); c.drawRect(0, BEAM_B - 4, W, BEAM_B, p);
        // Bolt heads every 320 px along the beam.
        for (int x = 160; x < W; x += 320) {
            fill(0xFF3B3A38); c.drawCircle(x, 88, 9, p);
            fill(0xFF7C7A72); c.drawCircle(x - 2, 86, 4, p);
        }

        float pcx = bottom ? W / 2 : PLAQUE_CX;
        // The bottom plaque is shorter (to y 176) and centred on the screen; the top one is
        // centred at PLAQUE_CX.
        float pt = PLAQUE_T, pb = bottom ? 176 : PLAQUE_B;
        float phw = plaqueHW;

        float l = pcx - phw, r0 = pcx + phw;
        fill(0x55000000); r.set(l + 8, pt + 12, r0 + 8, pb + 14); c.drawRoundRect(r, 30, 30, p);
        shade(plaqueShader, 0xFF); r.set(l, pt, r0, pb); c.drawRoundRect(r, 30, 30, p);
        stroke(0x38000000, 2.5f); c.drawPath(plaqueGrain, p);
        stroke(0xFF2C1B10, 4); c.drawRoundRect(r, 30, 30, p);
        stroke(0x50FFD9A8, 2); r.set(l + 10, pt + 9, r0 - 10, pb - 9); c.drawRoundRect(r, 22, 22, p);
        // One bolt inset 28 px from each of the four corners.
        for (int i = 0; i < 4; i++) {
            float bx = i % 2 == 0 ? l + 28 : r0 - 28, by = i < 2 ? pt + 28 : pb - 28;
            fill(0xFF2B2A28); c.drawCircle(bx, by, 9, p);
            fill(0xFFB2A27F); c.drawCircle(bx - 2, by - 2, 4.5f, p);
        }

        if (bottom) carve(c, BOTTOM_TITLE, pcx, PLAQUE_T + 76, 50);
        else {
            carve(c, PLAQUE_1, pcx, PLAQUE_T + 92, 56);
            text(c, PLAQUE_2, pcx, PLAQUE_T + 128, 22, 0xFFE7C590, bold, Paint.Align.CENTER);
        }
    }

    /** Engraved text: a soft shadow, a dark and a light offset, then the gradient face. */
    private void carve(Canvas c, String s, float x, float y, float size) {
        text(c, s, x + 3, y + 5, size, 0x90170C05, heavy, Paint.Align.CENTER);
        text(c, s, x + 1.5f, y + 2, size, 0xFF3A2414, heavy, Paint.Align.CENTER);
        text(c, s, x - 1.2f, y - 1.5f, size, 0xA0FFECCC, heavy, Paint.Align.CENTER);
        // Uses the typeface, size and alignment left on p by the preceding text() call.
        p.setShader(plaqueText); p.setColor(0xFFFFFFFF);
        c.drawText(s, x, y, p); p.setShader(null);
    }

    /**
     * Maps a point in a sign's local frame (origin at the top centre) to the stage. It applies the
     * same rotation and scale as sign(), so ropes meet the drawn eyelets; at 0° and scale 1 it
     * reduces to sx + lx.
     */
    private float tx(int slot, int i, float lx, float ly) {
        double a = Math.toRadians(sa[slot][i]); float s = ss[slot][i];
        return sx[slot][i] + (float) (lx * Math.cos(a) - ly * Math.sin(a)) * s;
    }

    private float ty(int slot, int i, float lx, float ly) {
        double a = Math.toRadians(sa[slot][i]); float s = ss[slot][i];
        return sy[slot][i] + (float) (lx * Math.sin(a) + ly * Math.cos(a)) * s;
    }

    /** Computes each sign's centre, angle and scale for this frame. */
    private void layoutSigns(Page pg, int slot, float offY, float[] fo) {
        int n = Math.min(pg.rows.length, MAX_ROWS);
        for (int i = 0; i < n; i++) {
            float lag = i * .55f, w = rowWidth(i), x = rowLeft(i);
            sx[slot][i] = x + w / 2 + sin(t * .8f + lag) * 5 + current() * 6 + fo[i] * 34;
            // rowTop is given the full row count, so spacing follows the page even when rows past
            // MAX_ROWS are not drawn.
            sy[slot][i] = rowTop(pg.rows.length, i) + offY + sin(t * 1.1f + i) * 2.5f;
            sa[slot][i] = sin(t * .8f + lag + .6f)*.9f + (slot == 0 ? swing[i] : 0);
            ss[slot][i] = 1 + fo[i] * .055f;
        }
    }

    /**
     * Draw order is art, glows, ropes, signs, then the bottle. The sign at show is drawn last, so
     * the highlighted sign overlaps its neighbours.
     */
    private void drawContent(Canvas c, Page pg, int slot, float offY, float[] fo, int show) {
        int n = Math.min(pg.rows.length, MAX_ROWS);
        layoutSigns(pg, slot, offY, fo);

        if (pg.card && art != null) artFrame(c, offY);

        // Glow behind focused signs.
        for (int i = 0; i < n; i++) if (fo[i] > .02f) {
            float pulse = .8f + .2f * sin(t * 2.6f);
            p.setShader(haloShader); p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
            p.setAlpha((int) (255 * fo[i] * pulse));
            c.save(); c.translate(sx[slot][i], sy[slot][i] + SIGN_H / 2);
            c.scale(rowWidth(i) / 200f * 1.45f, 2.184f);
            c.drawCircle(0, 0, 100, p); c.restore();
        }

        // Ropes: the first sign hangs from the plaque, the others from the sign above.
        for (int i = 0; i < n; i++) {
            // Rope ends meet the eyelets 128 px in from each sign end, the same inset sign() uses
            // when drawing them.
            float hw = rowWidth(i) / 2 - 128, by = 12;
            for (int side = -1; side <= 1; side += 2) {
                float x1 = tx(slot, i, side * hw, by), y1 = ty(slot, i, side * hw, by);
                float x0, y0;
                // The first sign hangs from two points 252 px either side of the plaque centre,
                // just above the plaque's bottom edge.
                if (i == 0) { x0 = PLAQUE_CX + side * 252; y0 = PLAQUE_B - 8; }
                else {
                    float hw2 = rowWidth(i - 1) / 2 - 128;
                    x0 = tx(slot, i - 1, side * hw2, SIGN_H - 12); y0 = ty(slot, i - 1, side * hw2, SIGN_H - 12);
                }
                // A rope is skipped when its lower end is not at least 4 px below its upper end.
                if (y1 < y0 + 4) continue;
                // Slack bows outward on each side, grows with rope length up to 40 px, and
                // disappears on a fully focused sign, which looks pulled taut.
                float sag = (1 - fo[i]) * (6 + Math.min(40, (y1 - y0) * .05f)) * side;
                rope(c, x0, y0, x1, y1, sag, fo[i]);
            }
        }
        // Non-selected signs are drawn first.
        for (int i = 0; i < n; i++) if (i != show) sign(c, pg, slot, i, fo[i]);
        if (show < n) sign(c, pg, slot, show, fo[show]);

        bottleCard(c, pg, offY);
    }

    /**
     * A dark wide stroke under a lighter core reads as twisted rope. The core brightens once focus
     * passes 0.5.
     */
    private void rope(Canvas c, float x0, float y0, float x1, float y1, float sag, float f) {
        pth.reset(); pth.moveTo(x0, y0); pth.quadTo((x0 + x1) / 2 + sag, (y0 + y1) / 2, x1, y1);
        stroke(0xFF4A3520, 7); c.drawPath(pth, p);
        stroke(f > .5f ? 0xFFE8C993 : 0xFFC6A473, 3); c.drawPath(pth, p);
    }

    /**
     * Local origin at the sign's top centre, matching tx and ty. The inner translate by -hw lets
     * the plank and its details use 0 to w.
     */
    private void sign(Canvas c, Page pg, int slot, int i, float f) {
        float h = SIGN_H, w = rowWidth(i), hw = w / 2;
        c.save();
        c.translate(sx[slot][i], sy[slot][i]); c.rotate(sa[slot][i]); c.scale(ss[slot][i], ss[slot][i]);

        // The shadow drifts farther from the sign as focus lifts it.
        fill(0x50000000); r.set(-hw + 8 + f*6, 10 + f*8, hw + 8 + f*6, h + 10 + f*8);
        c.drawRoundRect(r, 24, 24, p);

        c.save(); c.translate(-hw, 0);
        shade(plankShader, 0xFF); r.set(0, 0, w, h); c.drawRoundRect(r, 24, 24, p);
        // Wood grain lines, jittered per sign.
        stroke(0x36000000, 2);
        for (int k = 0; k < 3; k++) {
            float y = 20 + k * 20 + rnd(i*5+k) * 6;
            c.drawLine(24 + rnd(i+k) * 40, y, w - 30 - rnd(i*3+k) * 60, y + (rnd(i*7+k) - .5f) * 6, p);
        }
        stroke(0x40FFDFB0, 2); c.drawLine(22, 4, w - 22, 4, p);
        fill(0xFF8C877A);
        // Barnacles on the left of most signs, on the right of every third.
        if (i % 3 != 1) { c.drawCircle(30, 14 + h - 28, 6, p); c.drawCircle(44, 19 + h - 28, 4, p); c.drawCircle(21, 4 + h - 28, 3.5f, p); }
        else { c.drawCircle(w - 28, 16 + h - 28, 5, p); c.drawCircle(w - 40, 20 + h - 28, 3.5f, p); }
        c.restore();

        stroke(0xFF2A190E, 3.5f); r.set(-hw, 0, hw, h); c.drawRoundRect(r, 24, 24, p);
        if (f > .02f) {
            float pulse = .75f + .25f * sin(t * 2.6f);
            stroke(0xFFFFB2EC, 5); p.setAlpha((int) (230 * f * pulse));
            r.set(-hw - 4, -4, hw + 4, h + 4); c.drawRoundRect(r, 28, 28, p);
            stroke(0xFFA8F6FF, 2); p.setAlpha((int) (200 * f));
            r.set(-hw + 3, 3, hw - 3, h - 3); c.drawRoundRect(r, 21, 21, p);
        }

        // Rope eyelets, top and bottom.
        float e = hw - 128;
        stroke(0xFFB9AB86, 3);
        for (int side = -1; side <= 1; side += 2) {
            c.drawCircle(side * e, 12, 6, p);
            c.drawCircle(side * e, SIGN_H - 12, 6, p);
        }

        // Lantern 54 px in from the left end. Its glass shifts from teal to pink as focus rises,
        // and choose() bursts bubbles from here.
        float lk = -hw + 54, ly = SIGN_H / 2;
        fill(f > .02f ? blend(0xFF2F6F74, 0xFFFFC6F0, f) : 0xFF2F6F74);
        r.set(lk - 15, ly - 10, lk + 15, ly + 24); c.drawRoundRect(r, 10, 10, p);
        r.set(lk - 6, ly - 22, lk + 6, ly - 6); c.drawRoundRect(r, 3, 3, p);
        fill(0xFFC79A5C); r.set(lk - 5, ly - 28, lk + 5, ly - 19); c.drawRoundRect(r, 2, 2, p);
        fill(0x90FFFFFF); r.set(lk - 10, ly - 4, lk - 5, ly + 16); c.drawRoundRect(r, 2, 2, p);

        // Falls back to 34 px if rowSize has no entry for this row.
        float fs = i < pg.rowSize.length ? pg.rowSize[i] : 34;
        // A shadow 2 px right and down under the lighter text face.
        text(c, pg.rows[i], -hw + 99, SIGN_H / 2 + fs * .36f + 2, fs, 0xA0140A04, bold, Paint.Align.LEFT);
        text(c, pg.rows[i], -hw + 97, SIGN_H / 2 + fs * .36f, fs, f > .5f ? 0xFFFFF3D6 : 0xFFF0DCB8, bold, Paint.Align.LEFT);
        c.restore();
    }

    /** Draws b centre-cropped to the target rectangle's aspect ratio. */
    private void picture(Canvas c, Bitmap b, float l, float top, float rr, float bt) {
        float pw = b.getWidth(), ph = b.getHeight(), pr = (rr - l) / (bt - top);
        if (pw / ph > pr) { int cw = (int)(ph * pr); src.set((int)(pw - cw) / 2, 0, (int)(cw + pw) / 2, (int)ph); }
        else { int ch = (int)(pw / pr); src.set(0, (int)(ph - ch) / 2, (int)pw, (int)(ch + ph) / 2); }
        r.set(l, top, rr, bt); c.drawBitmap(b, src, r, bmp);
    }

    /** The page's picture in a slightly swaying, tilted wooden frame. */
    private void artFrame(Canvas c, float offY) {
        float tilt = -1.6f + sin(t * .5f) * .3f;

        c.save(); c.translate(0, offY); c.rotate(tilt, 510, 900);

        fill(0x55000000); r.set(180, 544, 852, 922); c.drawRoundRect(r, 18, 18, p);
        fill(0xFF6A4A30); r.set(168, 518, 852, 922); c.drawRoundRect(r, 18, 18, p);
        stroke(0xFF2C1B10, 4); c.drawRoundRect(r, 18, 18, p);
        stroke(0x50FFD9A8, 2); r.set(176, 526, 844, 914); c.drawRoundRect(r, 12, 12, p);

        picture(c, art, ART_L, ART_T, ART_R, ART_B);
        stroke(0xFF2C1B10, 3); r.set(ART_L, ART_T, ART_R, ART_B); c.drawRect(r, p);
        // Glare across the top-left corner.
        fill(0x30FFFFFF);
        pth.reset(); pth.moveTo(ART_L, ART_T); pth.lineTo(ART_L + 180, ART_T); pth.lineTo(ART_L, ART_T + 140); pth.close();
        c.drawPath(pth, p);
        fill(0xFF8C877A); c.drawCircle(836, 904, 8, p); c.drawCircle(818, 912, 5, p);
        c.restore();
    }

    /** The page text on a parchment inside a bottle anchored to the sea floor. */
    private void bottleCard(Canvas c, Page pg, float offY) {
        float bob = sin(t * .9f) * 8, tilt = sin(t * .6f + 1) * .7f;
        float top = offY + BOTTLE_T + bob;

        // Anchor rope down to the floor, when the floor is below the bottle.
        float anchorY = 1004 - camDepth * 30;
        // Both ends come from the same 704 px bottle height. The floor point is the front sand
        // line at 1004, raised 30 px per depth step. At depth 0 the bottle bottom is near 918, so
        // the rope is drawn.
        if (anchorY > top + BOTTLE_B - BOTTLE_T) {
            pth.reset(); pth.moveTo(BOTTLE_CX + 120, top + BOTTLE_B - BOTTLE_T - 4);
            pth.quadTo(BOTTLE_CX + 170 + current() * 20, (top + BOTTLE_B - BOTTLE_T + anchorY) / 2,
                    BOTTLE_CX + 150, anchorY);
            stroke(0xFF4A3520, 6); c.drawPath(pth, p);
            stroke(0xFFC6A473, 2.5f); c.drawPath(pth, p);
            fill(0xFF59615F); r.set(BOTTLE_CX + 112, anchorY - 16, BOTTLE_CX + 196, anchorY + 18);
            c.drawOval(r, p);
        }

        // Everything from here is in bottle-local coordinates: origin on the neck axis at the
        // bobbing top, tilted by up to 0.7°.
        c.save(); c.translate(BOTTLE_CX, top); c.rotate(tilt);

        float hw = BOTTLE_HW, bot = 704;
        // Shadow offset 10 px right and 14 px down, drawn before the parchment and glass.
        fill(0x40000000); c.save(); c.translate(10, 14); c.drawPath(bottle, p); c.restore();

        // Parchment box from x -262 to 262 and y 160 to 658. The translate by half of pt + pb
        // (409) lines parchShader's -260 to 300 range up inside the sheet.
        float pl = -hw + 38, pr = hw - 38, pt = 160, pb = bot - 46;
        float pwid = pr - pl, phei = pt + pb;
        c.save(); c.translate(0, phei / 2);
        shade(parchShader, 0xFF);
        r.set(pl, pt - phei / 2, pr, pb - phei / 2); c.drawRoundRect(r, 12, 12, p);
        c.restore();
        fill(0xFFCDB07A); r.set(pl - 10, pt - 14, pr + 10, pt + 14); c.drawRoundRect(r, 14, 14, p);
        r.set(pl - 10, pb - 14, pr + 10, pb + 14); c.drawRoundRect(r, 14, 14, p);
        fill(0xFFE9D4A4); r.set(pl - 4, pt - 9, pr + 4, pt + 3); c.drawRoundRect(r, 8, 8, p);
        r.set(pl - 4, pb - 9, pr + 4, pb + 3); c.drawRoundRect(r, 8, 8, p);

        // Text flows down one running y: the title baseline, a flourish, detail lines, an optional
        // save card, status lines, then the progress bar. Long detail therefore pushes everything
        // below it down.
        float x = pl + 34, y = pt + 34 + pg.titleSize;
        text(c, pg.title, x, y, pg.titleSize, 0xFF4B2A12, heavy, Paint.Align.LEFT);
        y += 22; stroke(0x705A3A1C, 3);
        pth.reset(); pth.moveTo(x, y); pth.quadTo(x + 160, y - 6, x + 360, y + 2); c.drawPath(pth, p);
        fill(0xFF7A4F22); c.drawCircle(x + 378, y + 2, 5, p);
        y += 18;
        for (int k = 0; k < pg.detailLines.length; k++) {
            // Detail lines sit one font size plus 8 px apart.
            y += pg.detailSize + 8;
            text(c, pg.detailLines[k], x, y, pg.detailSize, 0xFF6B3D18, med, Paint.Align.LEFT);
        }

        // The save card appears only on a card page with a non-empty head: a 200 by 150 thumbnail
        // (or a placeholder), the head, up to four place lines and the date underneath.
        if (pg.card && cardHead.length() > 0) {
            y += 26; float tw = 200, th = 150;
            fill(0xFF3A2414); r.set(x - 5, y - 5, x + tw + 5, y + th + 5); c.drawRoundRect(r, 6, 6, p);
            if (thumb != null) picture(c, thumb, x, y, x + tw, y + th);
            else { fill(0xFF6A8F90); r.set(x, y, x + tw, y + th); c.drawRect(r, p);
                   text(c, "no picture", x + tw / 2, y + th / 2 + 8, 22, 0xFFE8F4F0, med, Paint.Align.CENTER); }
            float cx = x + tw + 18, cy = y + 26; int shown = 0;
            text(c, cardHead, cx, cy, 28, 0xFF4B2A12, heavy, Paint.Align.LEFT);
            for (; shown < cardLines.length && shown < 4; shown++) {
                cy += 32; text(c, cardLines[shown], cx, cy, 25, 0xFF5A3A1E, med, Paint.Align.LEFT);
            }
            y += th + 36;
            text(c, cardDate, x, y, 23, 0xFF7A5A3A, med, Paint.Align.LEFT);
        }

        y += 18;
        for (int k = 0; k < pg.status.length; k++) {
            y += 38; text(c, pg.status[k], x, y, 28, 0xFF4F3D2C, med, Paint.Align.LEFT);
        }
        if (pg.progress >= 0) {
            y += 34; float bwd = pwid - 68;
            fill(0xFFCDB48A); r.set(x, y, x + bwd, y + 30); c.drawRoundRect(r, 15, 15, p);
            // Fill width is (bwd - 8) times the clamped fraction. With pwid 524 and bwd 456, 45%
            // gives 448 × 0.45 = 201.6 px.
            fill(0xFF2F8F8C); r.set(x + 4, y + 4, x + 4 + (bwd - 8) * clamp(pg.progress / 100f), y + 26); c.drawRoundRect(r, 11, 11, p);
            text(c, pg.progressText, x + bwd / 2, y + 23, 22, 0xFF2B1C10, bold, Paint.Align.CENTER);
        }
        // Centred on the bottle axis near the parchment's bottom, and only on pages without the
        // save card.
        if (!pg.card) text(c, pg.depthText, 0, pb - 30, 24, 0xFF9A7A52, med, Paint.Align.CENTER);

        // Glass is drawn over the parchment, so its tint and highlights lie on top of the text.
        shade(glassShader, 0xFF); c.drawPath(bottle, p);
        stroke(0x90C8FFF6, 3.5f); c.drawPath(bottle, p);
        stroke(0x70FFFFFF, 9); c.drawPath(bottleHi, p);

        // Cork.
        fill(0xFF2B6F68); r.set(-74, 30, 74, 46); c.drawRoundRect(r, 8, 8, p);
        fill(0xFFB7834D); r.set(-56, -4, 56, 40); c.drawRoundRect(r, 10, 10, p);
        fill(0xFFD8A669); r.set(-56, -4, 56, 10); c.drawRoundRect(r, 8, 8, p);
        fill(0x50000000);
        for (int f = 0; f < 5; f++) c.drawCircle(-36 + f * 18, 22 + (f % 2) * 6, 3, p);
        c.restore();
    }

    /**
     * While busy, the key hints give way to a single install message.
     */
    private void drawHints(Canvas c) {
        float y = H - 34, cx = 560;
        fill(0xB8062533);
        r.set(cx - 420, y - 28, cx + 420, y + 24); c.drawRoundRect(r, 26, 26, p);
        stroke(0x5099E6EA, 2); c.drawRoundRect(r, 26, 26, p);
        if (busy) { text(c, "Installing - please keep this screen open", cx, y + 9, 26, 0xFFF3E6C8, bold, Paint.Align.CENTER); return; }
        key(c, cx - 380, y, "+"); text(c, "Move", cx - 348, y + 9, 26, 0xFFF3E6C8, bold, Paint.Align.LEFT);
        key(c, cx - 200, y, "A"); text(c, "Select", cx - 168, y + 9, 26, 0xFFF3E6C8, bold, Paint.Align.LEFT);
        key(c, cx - 10, y, "B"); text(c, "Back", cx + 22, y + 9, 26, 0xFFF3E6C8, bold, Paint.Align.LEFT);
        text(c, "Tap the water", cx + 400, y + 9, 22, 0xB0BFE9EA, med, Paint.Align.RIGHT);
    }

    private void key(Canvas c, float x, float y, String s) {
        fill(0xFFF0DCB8); c.drawCircle(x, y, 18, p);
        text(c, s, x, y + 8, 22, 0xFF3A2414, bold, Paint.Align.CENTER);
    }

    /** Bottom screen: the last save, a chapter gauge and the settings dials. */
    private void drawBottom(Canvas c) {
        float l = 110, top = BEAM_T + 176, rr = 560;

        fill(0x55000000);
        r.set(l - 10, top + 6, rr + 26, H - 120); c.drawRoundRect(r, 26, 26, p);
        fill(0xFF6A4A30);
        r.set(l - 18, top - 18, rr + 18, H - 130); c.drawRoundRect(r, 26, 26, p);
        stroke(0xFF2C1B10, 4); c.drawRoundRect(r, 26, 26, p);
        c.save(); c.translate(0, (top + H - 150) / 2);
        shade(parchShader, 0xFF);
        r.set(l, top - (top + H - 150) / 2, rr, H - 150 - (top + H - 150) / 2); c.drawRoundRect(r, 14, 14, p);
        c.restore();

        float x = l + 24, y = top + 56;
        text(c, cardHead.length() > 0 ? "Last voyage" : "No saves yet", x, y, 40, 0xFF4B2A12, heavy, Paint.Align.LEFT);
        // Picture box is 4:3. The width is 560 - 110 - 48 = 402 px, so the height is 301.5 px.
        y += 24; float pw = rr - l - 48, ph = pw * 3 / 4;
        // Falls back to the page art when there is no save thumbnail, and to a placeholder when
        // neither exists.
        Bitmap pic = thumb != null ? thumb : art;
        fill(0xFF3A2414); r.set(x - 5, y - 5, x + pw + 5, y + ph + 5); c.drawRoundRect(r, 8, 8, p);
        if (pic != null) picture(c, pic, x, y, x + pw, y + ph);
        else { fill(0xFF5F8A8C); r.set(x, y, x + pw, y + ph); c.drawRect(r, p);
               text(c, "Play a while, then save", x + pw / 2, y + ph / 2 + 10, 26, 0xFFE8F4F0, med, Paint.Align.CENTER); }
        y += ph + 50;

        if (cardHead.length() > 0) {
            text(c, cardHead, x, y, 32, 0xFF4B2A12, heavy, Paint.Align.LEFT);
            for (int k = 0; k < cardLines.length && k < 2; k++) {
                y += 36; text(c, cardLines[k], x, y, 30, 0xFF5A3A1E, med, Paint.Align.LEFT);
            }
            text(c, cardDate, x, y + 34, 24, 0xFF7A5A3A, med, Paint.Align.LEFT);
        }

        // Four plates labelled 1 to 4. The first cardChapter plates show a filled, highlighted
        // dish; for example, chapter 2 fills plates 1 and 2.
        for (int k = 0; k < 4; k++) {
            float px = x + 30 + k * 104, py = 852;
            fill(0xFFB98A6A); r.set(px - 36, py - 22, px + 36, py + 26); c.drawArc(r, 0, 180, true, p);
            boolean eaten = k < cardChapter;
            fill(eaten ? 0xFFF6EEF8 : 0xFF8F7C6C); c.drawCircle(px, py, 17, p);
            if (eaten) { fill(0xC0FFFFFF); c.drawCircle(px - 6, py - 6, 5, p); }
            text(c, GAUGE[k + 1], px, py + 52, 22, 0xFF5A3A1E, bold, Paint.Align.CENTER);
        }
        text(c, "Chapters", x + 186, 806, 24, 0xFF7A5A3A, bold, Paint.Align.CENTER);

        // Draws up to four dials, limited by the number of labels.
        for (int i = 0; i < 4 && i < dialLabel.length; i++) dial(c, i);

        fill(0xB8062533);
        r.set(620, H - 60, 1180, H - 14); c.drawRoundRect(r, 23, 23, p);
        text(c, "Tap a dial - applies on next launch", 900, H - 29, 24, 0xFFF3E6C8, med, Paint.Align.CENTER);
    }

    /**
     * The whole dial is scaled up by up to 6% while its press pulse decays.
     */
    private void dial(Canvas c, int i) {
        float x = dialX(i), y = dialY(i), dr = DIAL_R, press = 1 + dialPress[i] * .06f;
        c.save(); c.translate(x, y); c.scale(press, press);

        fill(0x50000000); c.drawCircle(8, 12, dr + 8, p);
        p.setShader(brassShader); p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
        c.drawCircle(0, 0, dr + 8, p);
        fill(0xFFF3EAD2); c.drawCircle(0, 0, dr - 10, p);
        stroke(0xFF7A5426, 3); c.drawCircle(0, 0, dr - 10, p);

        // At least two ticks, spread from -165° to -15° in canvas angles, where -90° is straight
        // up. These match the needle's -75° to +75° from vertical, and the tick at dialIndex is
        // drawn thicker and coloured.
        int ticks = Math.max(2, dialCount[i]);
        for (int j = 0; j < ticks; j++) {
            double a = Math.toRadians(-165 + 150.0 * j / (ticks - 1));
            float ax = (float) Math.cos(a), ay = (float) Math.sin(a);
            stroke(j == dialIndex[i] ? 0xFFC0396B : 0xFF5A3A1E, j == dialIndex[i] ? 7 : 4);
            c.drawLine(ax * (dr - 34), ay * (dr - 34), ax * (dr - 18), ay * (dr - 18), p);
        }

        c.save(); c.rotate(dialAngle[i]);
        // The needle is drawn pointing up and then rotated by dialAngle, which step() eases toward
        // the selected stop.
        stroke(0xFF2B1C10, 8); c.drawLine(0, 8, 0, -dr + 40, p);
        fill(0xFFC0396B); pth.reset();
        pth.moveTo(-9, -dr + 52); pth.lineTo(9, -dr + 52); pth.lineTo(0, -dr + 30); pth.close();
        c.drawPath(pth, p);
        c.restore();

        fill(0xFF2B1C10); c.drawCircle(0, 0, 14, p);
        fill(0xFFD8B070); c.drawCircle(-3, -3, 5, p);

        // The current value sits below the hub, in the size fitted by setDials.
        text(c, dialValue[i], 0, dr / 2 + 2, dialValueSize[i], 0xFF2B1C10, bold, Paint.Align.CENTER);
        c.restore();

        // Label pill under the dial. hitDial counts this same rectangle as part of the dial.
        float lw = dialLabelW[i];
        fill(0xB8062533); r.set(x - lw, y + dr + 18, x + lw, y + dr + 62); c.drawRoundRect(r, 22, 22, p);
        text(c, dialLabel[i], x, y + dr + 51, 30, 0xFFF3E6C8, bold, Paint.Align.CENTER);
    }

    /**
     * -1 marks that no frame has been drawn yet, so the first dt is 0.
     */
    private long lastFrame = -1;

    /** Spawns up to count bubbles from the free slots of the pool. */
    private void burst(float x, float y, int count, float speed) {
        // Fills free slots from index 0 upward. If the pool has fewer free slots than count, fewer
        // bubbles appear. Seeds mix in t, so successive bursts differ. The bubbles start within 30
        // px sideways and 15 px vertically of the point.
        if (reducedMotion) return;
        for (int made = 0, n = 0; n < POOL && made < count; n++) {
            if (blife[n] > 0) continue;
            float a = rnd((int) (t * 1000) + n * 7);
            bx[n] = x + (a - .5f) * 60; by[n] = y + (rnd((int) (t * 333) + n) - .5f) * 30;
            bvy[n] = (80 + 140 * a) * speed; brad[n] = 4 + rnd(n * 3 + (int) (t * 77)) * 11;
            blife[n] = 2.2f + 1.6f * a; made++;
        }
    }

    /** Water poke: a burst, and nearby jellyfish drift away from the tap. */
    private void tapWater(float x, float y) {
        // Jellyfish within 520 px are pushed directly away from the tap, with strength from 640 at
        // the tap point down to 120 at the edge; d = 260 gives 120 + 0.5 × 520 = 380. Math.max(1,
        // d) avoids dividing by zero for a tap right on the centre.
        burst(x, y, 10, 1);
        for (int i = 0; i < JELLY; i++) {
            float dx = jellyX(i) - x, dy = jellyY(i) - y, d = (float) Math.sqrt(dx * dx + dy * dy);
            if (d < 520) {
                float push = 120 + (1 - d / 520) * 520;
                jvx[i] += dx / Math.max(1, d) * push; jvy[i] += dy / Math.max(1, d) * push;
                jdim[i] = 1;
            }
        }
        if (sounds != null) sounds.tap();
    }

    private void move(int dir) {
        // Ignored when there are no rows or while busy. The index wraps; with 5 rows, moving up
        // from 0 gives (0 - 1 + 5) % 5 = 4.
        int n = cur.rows.length; if (n <= 0 || busy) return;
        selected = (selected + dir + n) % n;
        // The kick goes to the newly selected sign, in the direction pressed. Rows past MAX_ROWS
        // have no swing slot.
        if (selected < MAX_ROWS) swingV[selected] += dir > 0 ? 70 : -70;   // swing in the direction pressed
        if (sounds != null) sounds.move();
        invalidate();
    }

    /**
     * Plays the select sound, bursts bubbles from the lantern using slot 0 positions from the last
     * frame, then reports the row.
     */
    private void choose(int row) {
        if (sounds != null) sounds.select();
        if (row < MAX_ROWS) {
            // Bubbles from the chosen sign's lantern.
            burst(sx[0][row] - rowWidth(row) / 2 + 54, sy[0][row] + 10, 6, .8f);
        }
        actions.select(row);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // The bottom screen hands keys to the default handling.
        if (bottom) { return super.onKeyDown(keyCode, e); }   // dials are touch
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_LEFT: move(-1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_DPAD_RIGHT: move(1); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_ENTER:
                // A repeat count of 0 means holding the button chooses once, not repeatedly.
                if (e.getRepeatCount() == 0 && !busy && cur.rows.length > 0) choose(selected);
                return true;
            case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_BACK:
                if (!busy) actions.back();
                return true;
            default: return super.onKeyDown(keyCode, e);
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent e) {
        // On the top screen, every generic motion event is consumed.
        if (bottom) { return false; }
        // One step per stick push: re-arms once the stick returns near centre.
        float y = e.getAxisValue(MotionEvent.AXIS_Y);
        // Hysteresis: a move fires past 0.6, and the latch releases only below 0.3, so a stick
        // resting between the two does not repeat.
        if (Math.abs(y) < .3f) { stickHeld = false; }
        else if (Math.abs(y) > .6f && !stickHeld) { move(y > 0 ? 1 : -1); stickHeld = true; }
        return true;
    }

    /**
     * Inverse of the onDraw transform, turning view pixels into stage coordinates.
     */
    private float stageX(MotionEvent e) { float s = scale(); return (e.getX() - (getWidth() - W * s) / 2) / s; }
    private float stageY(MotionEvent e) { float s = scale(); return (e.getY() - (getHeight() - H * s) / 2) / s; }

    /**
     * Tests against the resting layout from rowTop and rowLeft rather than the animated positions,
     * with 26 px of extra reach on the right. Returns -1 for a miss, and always -1 during a dive.
     */
    int hit(float x, float y) {
        if (diving) return -1;
        int n = cur.rows.length;
        for (int i = 0; i < n; i++) {
            float top = rowTop(n, i);
            if (x >= rowLeft(i) && x <= rowLeft(i) + rowWidth(i) + 26 && y >= top && y <= top + SIGN_H) return i;
        }
        return -1;
    }

    int hitDial(float x, float y) {
        for (int i = 0; i < 4 && i < dialLabel.length; i++) {
            float px = x - dialX(i), py = y - dialY(i);
            // A 152 px radius covers the 120 px brass rim; the label pill below it counts by its rectangle.
            if (px * px + py * py <= 152 * 152
                    || Math.abs(px) <= dialLabelW[i] && py >= DIAL_R + 18 && py <= DIAL_R + 62) return i;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // stageX and stageY divide by the scale, so a zero-sized view returns before using them.
        if (scale() <= 0) return true;
        float x = stageX(e), y = stageY(e);

        if (bottom) {
            // A press on a dial marks it and starts its pulse. A press anywhere else pokes the
            // water.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pressed = hitDial(x, y);
                if (pressed >= 0) dialPress[pressed] = 1;
                else tapWater(x, y);
            }
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                int d = hitDial(x, y);
                // A dial is reported only when the finger lifts on the same dial it pressed.
                if (d >= 0 && d == pressed) {
                    if (sounds != null) sounds.select();
                    actions.select(d);
                }
                pressed = -1;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) pressed = -1;
            invalidate();
            return true;
        }

        // While busy, the top screen swallows touches without reacting.
        if (busy) return true;

        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int row = hit(x, y);
            pressed = row;
            if (row >= 0) {
                // Touching a sign selects it; lifting on the same sign chooses it.
                if (row != selected) swingV[row] += 60;
                selected = row;
            } else tapWater(x, y);
            invalidate(); return true;
        }

        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            int row = hit(x, y);
            // performClick first, for accessibility, then the row is chosen.
            if (row >= 0 && row == pressed) { performClick(); choose(row); }
            pressed = -1; return true;
        }

        if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) pressed = -1;
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

}
