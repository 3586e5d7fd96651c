package com.galnelix.marcomovie;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galnelix.catpaw.CatPawHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

public final class GlobalSearchScreen implements AutoCloseable {
    final MainActivity activity;
    final String initial;
    final TvSearchPageSlot pageRequests = new TvSearchPageSlot();
    String pageFailureSource = "";
    String pageFailureReason = "";
    final List<Cms.Site> searchSites = new ArrayList<>();
    final Map<String, Integer> sourceScroll = new HashMap<>();
    final Map<String, Integer> sourceLimits = new HashMap<>();
    final Map<String, String> sourceFocus = new HashMap<>();
    List<String> searchVariants = Collections.emptyList();
    TvSearchContext pageContext;
    boolean contextDiscarded;
    private static Snapshot cache;
    PinyinKeyboardModel keyboard;
    EditText input;
    TextView composition;
    LinearLayout candidates;
    LinearLayout keys;
    LinearLayout sourceFilters;
    LinearLayout resultBody;
    ScrollView resultScroll;
    LinearLayout titleSuggestions;
    HorizontalScrollView suggestionScroll;
    LinearLayout resultGrid;
    LinearLayout lastRow;
    TextView status;
    TextView emptyResult;
    Button moreResults;
    Button retrySource;
    TextView resultHint;
    int candidatePage;
    int columns = 4;
    String activeFilter = "";
    String submitted = "";
    Cms.Config resultConfig;
    boolean resultPrivateMode;
    long resultTime;
    String edited = "";
    int pageTicket;
    int searchSerial;
    boolean closed;
    int savedResultScroll;
    int matched;
    int timedOut;
    int failed;
    int busy;
    boolean imeActive;
    boolean syncingInput;
    int imeConnectionDepth;
    TvSearchImeState imeDraft = new TvSearchImeState();
    int finished;
    Runnable pendingSearch;
    Future<?> expansion;
    SearchCoordinator coordinator;
    SearchCoordinator retryCoordinator;
    Runnable pendingRender;
    boolean focusNewResults;
    boolean restoringResults;
    int suggestionSerial;
    int renderPasses;
    String suggestedQuery;
    Future<?> suggestionWork;
    final Map<String, Button> filterButtons = new LinkedHashMap<>();
    final Map<String, String> filterNames = new HashMap<>();
    final Set<String> displayed = new LinkedHashSet<>();
    int shownLimit = 24;
    final LinkedHashMap<String, SourceResult> results = new LinkedHashMap<>();
    final Map<String, LinearLayout> posterCards = new HashMap<>();
    final Map<PinyinKeyboardModel.Mode, Button> modeButtons = new LinkedHashMap<>();
    int sourceCount;
    AppDialog qrDialog;
    SearchInputServer qrServer;
    String qrAddress = "";
    int qrGeneration;
    Runnable pendingInputClick;
    long lastInputClickMs;

    public GlobalSearchScreen(MainActivity activity, String keyword) {
        this.activity = activity;
        initial = keyword == null ? "" : keyword;
    }

    public void show() {
        if (pageContext != null && !contextMatches()) {
            // Drop state that belongs to a different config or privacy context.
            discardContext();
        }
        PinyinKeyboardModel.Snapshot keyboardState = keyboard == null ? null : keyboard.snapshot();
        int preservedCandidatePage = candidatePage;
        String keyword = keyboard == null ? (contextDiscarded ? "" : initial) : keyboard.query();
        Snapshot cached = cache;
        if (results.isEmpty() && cached != null && !activity.privateMode
                && cached.context.matches(activity.config, activity.privateMode, activity.engineEpoch)
                && System.currentTimeMillis() - cached.time >= 0
                && System.currentTimeMillis() - cached.time < 120 * 60000L
                && (keyword.trim().isEmpty() || keyword.trim().equals(cached.query))) {
            keyword = cached.query; submitted = cached.query;
            keyboardState = cached.keyboard;
            imeDraft = cached.ime.copy();
            preservedCandidatePage = cached.candidatePage;
            resultConfig = activity.config; resultPrivateMode = activity.privateMode;
            resultTime = cached.time; searchVariants = cached.variants;
            results.putAll(cached.results); searchSites.addAll(cached.sites);
            sourceCount = searchSites.size(); activeFilter = cached.filter;
            sourceScroll.putAll(cached.scroll); sourceLimits.putAll(cached.limits);
            sourceFocus.putAll(cached.focus);
            shownLimit = sourceLimits.containsKey(activeFilter)
                    ? sourceLimits.get(activeFilter) : 24;
            savedResultScroll = sourceScroll.containsKey(activeFilter)
                    ? sourceScroll.get(activeFilter) : 0;
            recount();
        }
        boolean restoreSubmitted = !submitted.isEmpty() || !contextDiscarded && !initial.trim().isEmpty();
        boolean restoreResults = !results.isEmpty() && submitted.equals(keyword.trim())
                && resultConfig == activity.config && resultPrivateMode == activity.privateMode
                && System.currentTimeMillis() - resultTime >= 0
                && System.currentTimeMillis() - resultTime < 120 * 60000L;
        activity.renderPage("", "");
        closed = false; edited = ""; syncingInput = false; imeActive = false; lastInputClickMs = 0;
        if (pendingInputClick != null) { activity.ui.removeCallbacks(pendingInputClick); pendingInputClick = null; }
        filterButtons.clear(); displayed.clear(); posterCards.clear(); modeButtons.clear();
        resultGrid = null; lastRow = null; emptyResult = null; moreResults = null;
        pageTicket = activity.generation; pageContext = new TvSearchContext(
                activity.config, activity.privateMode, activity.engineEpoch);
        if (!activity.isTvDevice()) {
            activity.root.setBackgroundColor(0xFF101013);
            if (activity.root.getChildAt(0) instanceof ImageLoader.Atmosphere) {
                activity.root.removeViewAt(0);
            }
        }
        activity.body.setPadding(activity.dp(32), activity.dp(14), activity.dp(32), activity.dp(16));
        try { keyboard = new PinyinKeyboardModel(activity.getAssets().open("search/pinyin-characters.tsv")); }
        catch (Exception e) { activity.paragraph("内置拼音字库无法读取，请重新安装完整版本。"); return; }
        if (keyboardState != null) keyboard.restore(keyboardState); else keyboard.set(keyword);

        LinearLayout main = activity.row(); main.setGravity(Gravity.TOP);
        int keyboardHeight = Math.max(260, Math.round(activity.windowHeight()
                / activity.getResources().getDisplayMetrics().density) - 30);
        activity.body.addView(main, new LinearLayout.LayoutParams(-1, activity.dp(keyboardHeight)));
        // Left panel: title, input field, candidates and the on-screen keyboard.
        LinearLayout left = activity.vertical(); left.setPadding(activity.dp(4), activity.dp(4), activity.dp(24), activity.dp(8));
        ScrollView keyboardScroll = new TvScrollView(activity);
        keyboardScroll.setTag("search-keyboard-scroll");
        keyboardScroll.setVerticalScrollBarEnabled(false);
        keyboardScroll.setClipChildren(false); keyboardScroll.setClipToPadding(false);
        keyboardScroll.addView(left, new FrameLayout.LayoutParams(-1, -2));
        main.addView(keyboardScroll, new LinearLayout.LayoutParams(activity.dp(282), -1));
        float width = activity.windowWidth() / activity.getResources().getDisplayMetrics().density;
        float resultWidth = width - 346;
        columns = activity.isTvDevice() ? Math.max(2, Math.min(6, (int) (resultWidth / 95))) : TvLayoutPolicy.searchColumns(resultWidth);

        LinearLayout titleLine = activity.row(); titleLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = activity.text("搜索所有片源", 22, 0xFFF5F5F7); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(true);
        titleLine.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        Button qrInput = activity.navButton("扫码输入", "search-qr-button", () -> showQrDialog(false));
        qrInput.setTextSize(12); qrInput.setMinHeight(activity.dp(30)); qrInput.setMinimumHeight(activity.dp(30));
        qrInput.setPadding(activity.dp(10), activity.dp(3), activity.dp(10), activity.dp(3));
        if (!activity.isTvDevice()) {
            titleLine.addView(qrInput, new LinearLayout.LayoutParams(-2, activity.dp(30)));
        }
        left.addView(titleLine, new LinearLayout.LayoutParams(-1, -2));
        activity.gap(left, 12);
        input = new EditText(activity) {
            @Override public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
                InputConnection base = super.onCreateInputConnection(editorInfo);
                if (base == null) return null;
                EditText owner = this;
                return new InputConnectionWrapper(base, false) {
                    private boolean edit(ImeEdit operation) {
                        if (!current() || !imeActive || input != owner) return false;
                        imeConnectionDepth++;
                        try { return operation.run(); }
                        finally { imeConnectionDepth--; captureImeUpdate(); }
                    }
                    @Override public boolean setComposingText(CharSequence text, int newCursorPosition) {
                        return edit(() -> super.setComposingText(text, newCursorPosition));
                    }
                    @Override public boolean setComposingRegion(int start, int end) {
                        return edit(() -> super.setComposingRegion(start, end));
                    }
                    @Override public boolean commitText(CharSequence text, int newCursorPosition) {
                        return edit(() -> super.commitText(text, newCursorPosition));
                    }
                    @Override public boolean finishComposingText() {
                        return edit(super::finishComposingText);
                    }
                    @Override public boolean setSelection(int start, int end) {
                        return edit(() -> super.setSelection(start, end));
                    }
                    @Override public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                        return edit(() -> super.deleteSurroundingText(beforeLength, afterLength));
                    }
                };
            }
            @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && imeActive) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        finishSystemIme(false); hideSystemIme();
                        setCursorVisible(false); setShowSoftInputOnFocus(false);
                    }
                    return true;
                }
                return super.onKeyPreIme(keyCode, event);
            }
            @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    if (event.getRepeatCount() == 0) { FocusMotion.key(activity, this, keyCode, event); performClick(); }
                    return true;
                }
                // Up/Down always move focus; Left/Right move focus unless the
                // system IME is editing the field.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || (!imeActive && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))) {
                    return false;
                }
                return super.onKeyDown(keyCode, event);
            }
            @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    FocusMotion.key(activity, this, keyCode, event); return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || (!imeActive && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))) {
                    return false;
                }
                return super.onKeyUp(keyCode, event);
            }
        };
        input.setTextSize(18); input.setTextColor(0xFFF5F5F7); input.setHintTextColor(0xFFA1A1AA);
        input.setHint("输入片名…（双击调出输入法）");
        input.setGravity(Gravity.CENTER_VERTICAL); input.setIncludeFontPadding(false);
        input.setTag("primary"); input.setContentDescription("搜索内容");
        input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setShowSoftInputOnFocus(false); input.setCursorVisible(false);
        input.setEllipsize(TextUtils.TruncateAt.START);
        input.setPadding(activity.dp(14), activity.dp(10), activity.dp(12), activity.dp(10));
        input.setBackground(activity.bg(0xFF29292E, 10)); input.setFocusable(true); input.setFocusableInTouchMode(true);
        input.setClickable(true);
        input.setOnFocusChangeListener((v, focused) -> {
            if (!focused && imeActive) {
                finishSystemIme(false);
                input.setCursorVisible(false);
                input.setShowSoftInputOnFocus(false);
                hideSystemIme();
            }
            FocusMotion.style(activity, input, focused, 0xFF29292E, 0xFF35353E,
                    10, 0xFFF5F5F7, 0xFFF5F5F7, true, 1.01f);
        });
        input.setOnClickListener(v -> handleInputClick());
        input.setOnEditorActionListener((v, actionId, event) -> {
            finishSystemIme(true); hideSystemIme(); submit(); return true;
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                if (!current() || syncingInput || keyboard == null) return;
                if (imeActive) {
                    if (imeConnectionDepth != 0) return;
                    if (pendingImeRead != null) activity.ui.removeCallbacks(pendingImeRead);
                    pendingImeRead = () -> { pendingImeRead = null; captureImeUpdate(); };
                    activity.ui.post(pendingImeRead);
                    return;
                }
                imeDraft.clear();
                keyboard.set(s == null ? "" : s.toString());
                updateAfterImeInput();
            }
        });
        // Hardware keys typed into the field are routed to the on-screen keyboard model.
        input.setOnKeyListener((v, keyCode, event) -> physicalKey(keyCode, event));
        if (activity.isTvDevice()) {
            LinearLayout inputLine = activity.row(); inputLine.setGravity(Gravity.CENTER_VERTICAL);
            inputLine.setBackground(activity.bg(0xFF29292E, 10));
            inputLine.addView(input, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
            qrInput.setText("扫码");
            qrInput.setContentDescription("手机扫码输入");
            qrInput.setMinWidth(activity.dp(64)); qrInput.setMinimumWidth(activity.dp(64));
            qrInput.setEllipsize(null);
            inputLine.addView(qrInput, new LinearLayout.LayoutParams(-2, activity.dp(40)));
            left.addView(inputLine, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        } else left.addView(input, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        composition = activity.text("", 12, 0xFFA1A1AA); composition.setSingleLine(true);
        composition.setPadding(activity.dp(2), activity.dp(5), 0, 0);
        left.addView(composition, new LinearLayout.LayoutParams(-1, activity.dp(25)));
        candidates = activity.row(); left.addView(candidates, new LinearLayout.LayoutParams(-1, activity.dp(34)));
        LinearLayout modes = activity.row(); left.addView(modes, new LinearLayout.LayoutParams(-1, activity.dp(38)));
        modeButton(modes, "拼音", PinyinKeyboardModel.Mode.PINYIN);
        modeButton(modes, "字母", PinyinKeyboardModel.Mode.LETTERS);
        modeButton(modes, "数字", PinyinKeyboardModel.Mode.NUMBERS);
        keys = activity.vertical(); left.addView(keys); activity.gap(left, 5);
        LinearLayout actions = activity.row(); left.addView(actions);
        keyButton(actions, "空格", "search-space", () -> { keyboard.space(); changed(); }, 1);
        keyButton(actions, "删除", "search-delete", () -> { keyboard.backspace(); changed(); }, 1);
        keyButton(actions, "清空", "search-clear", () -> { keyboard.clear(); changed(); }, 1);
        Button runSearch = activity.button("立即搜索", "search-submit", this::submit);
        runSearch.setTextSize(15); runSearch.setMinHeight(activity.dp(40)); runSearch.setMinimumHeight(activity.dp(40));
        runSearch.setPadding(activity.dp(8), activity.dp(5), activity.dp(8), activity.dp(5));
        LinearLayout.LayoutParams runParams = new LinearLayout.LayoutParams(-1, activity.dp(42));
        runParams.topMargin = activity.dp(8); left.addView(runSearch, runParams);

        LinearLayout right = activity.vertical(); main.addView(right, new LinearLayout.LayoutParams(0, -1, 1));
        status = activity.text("输入即搜索 · 停顿片刻自动更新结果。", 14, 0xFFA1A1AA);
        status.setMinHeight(activity.dp(30));
        LinearLayout statusLine = activity.row();
        statusLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView resultTitle = activity.text("搜索结果", 19, 0xFFF5F5F7); resultTitle.setTypeface(null, Typeface.BOLD);
        if (activity.isTvDevice()) statusLine.addView(resultTitle);
        else right.addView(status);
        HorizontalScrollView sourceScroller = new HorizontalScrollView(activity);
        sourceScroller.setTag("search-source-scroll");
        sourceScroller.setHorizontalScrollBarEnabled(false);
        sourceScroller.setClipChildren(false); sourceScroller.setClipToPadding(false);
        sourceFilters = activity.row();
        sourceFilters.setClipChildren(false); sourceFilters.setClipToPadding(false);
        sourceFilters.setPadding(activity.dp(4), activity.dp(5), activity.dp(4), activity.dp(5));
        sourceScroller.addView(sourceFilters);
        if (activity.isTvDevice()) {
            statusLine.addView(sourceScroller, new LinearLayout.LayoutParams(
                    0, activity.dp(46), 1));
            right.addView(statusLine);
            right.addView(status);
        } else right.addView(sourceScroller, new LinearLayout.LayoutParams(-1, activity.dp(46)));

        if (activity.isTvDevice()) {
            suggestionScroll = new HorizontalScrollView(activity);
            suggestionScroll.setTag("search-title-suggestions");
            suggestionScroll.setHorizontalScrollBarEnabled(false);
            titleSuggestions = activity.row();
            titleSuggestions.setGravity(Gravity.CENTER_VERTICAL);
            titleSuggestions.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
            suggestionScroll.addView(titleSuggestions);
            suggestionScroll.setVisibility(View.GONE);
            right.addView(suggestionScroll,
                    new LinearLayout.LayoutParams(-1, activity.dp(44)));
        }
        resultScroll = new TvScrollView(activity); resultScroll.setTag("global-search-results");
        resultScroll.setClipToPadding(false);
        resultBody = activity.vertical(); resultBody.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(20));
        resultScroll.addView(resultBody); right.addView(resultScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        rebuildKeys();
        if (restoreResults) {
            edited = keyword.trim();
            changed();
            resetGrid(); restoringResults = true;
            renderFilters(); renderResults();
            status.setText("已恢复上次结果 · " + matched + " 个来源有结果，可点立即搜索刷新");
        } else {
            changed(); showHistory();
            if (restoreSubmitted && !keyword.trim().isEmpty()) submit();
        }
        candidatePage = preservedCandidatePage; renderCandidates();
    }

    boolean contextMatches() {
        return pageContext != null && pageContext.matches(
                activity.config, activity.privateMode, activity.engineEpoch);
    }

    boolean current() {
        return !closed && !activity.isFinishing() && !activity.switchingPrivacy
                && pageTicket == activity.generation && contextMatches();
    }

    static void invalidateContext(MainActivity activity) {
        // Revoke every live search context and drop the cached results.
        TvSearchContext.revokeAll();
        cache = null;
        activity.ui.removeCallbacks(activity.learnPendingTitles);
        activity.pendingTitles.clear();
        if (activity.searchScreen != null) activity.searchScreen.discardContext();
    }

    private void discardContext() {
        close();
        contextDiscarded = true;
        activeFilter = ""; edited = ""; submitted = "";
        keyboard = null; imeDraft.clear();
        if (input != null) input.setText("");
        if (composition != null) composition.setText("");
        if (resultBody != null) resultBody.removeAllViews();
        if (sourceFilters != null) sourceFilters.removeAllViews();
        results.clear(); searchSites.clear(); searchVariants = Collections.emptyList();
        sourceScroll.clear(); sourceLimits.clear(); sourceFocus.clear();
        shownLimit = 24; savedResultScroll = 0;
    }

    private void cacheResults() {
        if (!contextMatches() || activity.privateMode
                || submitted.isEmpty() || results.isEmpty()) return;
        cache = new Snapshot(this);
    }

    private void recount() {
        finished = results.size(); matched = 0; busy = 0; timedOut = 0; failed = 0;
        for (SourceResult result : results.values()) {
            if (result.outcome == SearchCoordinator.Outcome.RESULT) matched++;
            if (result.outcome == SearchCoordinator.Outcome.FAILED) failed++;
            if (result.outcome == SearchCoordinator.Outcome.TIMEOUT) timedOut++;
            if (result.outcome == SearchCoordinator.Outcome.BUSY) busy++;
        }
    }

    void modeButton(LinearLayout row, String title, PinyinKeyboardModel.Mode mode) {
        Button button = keyButton(row, title, "search-mode:"
                + mode.name(), () -> {
                    keyboard.mode(mode);
                    candidatePage = 0;
                    rebuildKeys();
                    changed();
                }, 1);
        modeButtons.put(mode, button);
    }

    Button keyButton(LinearLayout row, String title, String tag, Runnable action, float weight) {
        Button button = activity.button(title, tag, () -> {
            if (!current()) return;
            // A local CLEAR also wipes any unconfirmed IME draft.
            if ("search-clear".equals(tag)) imeDraft.clear();
            if (imeDraft.composing()) {
                activity.toast("输入法文字尚未确认，请双击输入框继续或取消");
                return;
            }
            action.run();
        });
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
        button.setTextSize(14); button.setPadding(activity.dp(2), 0, activity.dp(2), 0);
        button.setBackground(activity.bg(0xFF29292E, 7));
        button.setOnFocusChangeListener((v, focused) -> FocusMotion.style(activity, button,
                focused, 0xFF29292E, 0xFFF5F5F7, 7, 0xFFF5F5F7, 0xFF101013,
                false, 1.02f));
        button.setOnKeyListener((v, code, event) -> physicalKey(code, event));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(28), weight);
        params.setMargins(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2));
        row.addView(button, params); return button;
    }

    void rebuildKeys() {
        keys.removeAllViews();
        String letters = keyboard.mode() == PinyinKeyboardModel.Mode.NUMBERS
                ? "1234567890-_:.,!?@#&/"
                : keyboard.mode() == PinyinKeyboardModel.Mode.LETTERS
                ? "abcdefghijklmnopqrstuvwxyz" : "abcdefghijklmnopqrstuvwxyz'";
        for (int row = 0; row < letters.length(); row += 6) {
            LinearLayout line = activity.row(); keys.addView(line);
            for (int i = 0; i < 6; i++) {
                int index = row + i;
                // Incomplete final rows are padded with weighted empty views.
                if (index >= letters.length()) {
                    line.addView(new View(activity), new LinearLayout.LayoutParams(0, activity.dp(32), 1));
                    continue;
                }
                String ch = letters.substring(index, index + 1);
                keyButton(line, ch.toUpperCase(Locale.ROOT), "search-key:" + ch, () -> {
                    keyboard.input(ch); changed();
                }, 1);
            }
        }
        for (Map.Entry<PinyinKeyboardModel.Mode, Button> entry : modeButtons.entrySet())
            entry.getValue().setText((entry.getKey() == keyboard.mode() ? "● " : "")
                    + modeLabel(entry.getKey()));
    }

    String modeLabel(PinyinKeyboardModel.Mode mode) {
        return mode == PinyinKeyboardModel.Mode.PINYIN ? "拼音"
                : mode == PinyinKeyboardModel.Mode.LETTERS ? "字母" : "数字";
    }

    void handleInputClick() {
        if (!current()) return;
        long now = SystemClock.uptimeMillis();
        if (TvSearchInput.isDoubleClick(lastInputClickMs, now)) {
            lastInputClickMs = 0;
            if (pendingInputClick != null) { activity.ui.removeCallbacks(pendingInputClick); pendingInputClick = null; }
            openSystemIme();
            return;
        }
        lastInputClickMs = now;
        if (pendingInputClick != null) activity.ui.removeCallbacks(pendingInputClick);
        pendingInputClick = () -> {
            pendingInputClick = null;
            // The runnable may fire after the page was invalidated by
            // navigation; it must never move focus in an orphaned panel.
            if (!current()) return;
            if (!imeActive && input.hasFocus()) {
                View letterA = activity.root.findViewWithTag("search-key:a");
                if (letterA != null) letterA.requestFocus();
            }
        };
        // A single click moves focus to the keyboard once the double-click window
        // has passed; a double-click cancels this runnable above.
        activity.ui.postDelayed(pendingInputClick, 501L);
    }

    void openSystemIme() {
        if (!current() || input == null || keyboard == null) return;
        imeActive = true;
        imeDraft.open(keyboard);
        syncingInput = true;
        String text = imeDraft.text;
        if (!text.equals(input.getText().toString())) input.setText(text);
        input.setSelection(Math.min(text.length(), imeDraft.selection));
        if (imeDraft.composing()) {
            InputConnection connection = input.onCreateInputConnection(new EditorInfo());
            if (connection != null) connection.setComposingRegion(
                    imeDraft.start, imeDraft.end);
        }
        syncingInput = false;
        // Let the field show the soft keyboard and cursor while the system IME is active.
        input.setShowSoftInputOnFocus(true);
        input.setCursorVisible(true);
        input.requestFocus();
        try {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (Exception ignored) { }
        android.view.inputmethod.InputMethodManager inputMethod =
                (android.view.inputmethod.InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethod != null && !inputMethod.showSoftInput(input,
                android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)) {
            inputMethod.showSoftInput(input, android.view.inputmethod.InputMethodManager.SHOW_FORCED);
        }
        if (composition != null) composition.setText("已调出电视输入法 · 可直接输入中文或拼音");
    }

    void suspendForIme() {
        cancelSuggestions();
        if (pendingSearch != null) { activity.ui.removeCallbacks(pendingSearch); pendingSearch = null; }
        searchSerial++; cancelWork();
        edited = ""; status.setText("输入法正在组词，确认后搜索");
        resultBody.setVisibility(View.INVISIBLE);
    }

    void readImeDraft() {
        if (!imeActive || keyboard == null || input == null || !contextMatches()) return;
        Editable text = input.getText();
        imeDraft.update(text.toString(), BaseInputConnection.getComposingSpanStart(text),
                BaseInputConnection.getComposingSpanEnd(text), input.getSelectionEnd(), keyboard);
    }

    void captureImeUpdate() {
        if (!current() || !imeActive || syncingInput || imeConnectionDepth != 0) return;
        if (pendingImeRead != null) { activity.ui.removeCallbacks(pendingImeRead); pendingImeRead = null; }
        PinyinKeyboardModel.Snapshot before = keyboard.snapshot();
        readImeDraft();
        if (imeDraft.composing()) suspendForIme();
        else updateAfterImeInput(!TvSearchImeState.sameKeyboard(
                before, keyboard.snapshot()));
    }

    void finishSystemIme(boolean keepText) {
        if (!imeActive || keyboard == null) return;
        readImeDraft();
        imeActive = false;
        boolean keyboardChanged = keepText || imeDraft.keyboardChanged(keyboard);
        if (keepText) imeDraft.commit(keyboard); else imeDraft.close(keyboard);
        if (imeDraft.composing()) { suspendForIme(); return; }
        changed(keyboardChanged);
    }

    void hideSystemIme() {
        if (input == null) return;
        try {
            android.view.inputmethod.InputMethodManager inputManager =
                    (android.view.inputmethod.InputMethodManager) activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) inputManager.hideSoftInputFromWindow(
                    input.getWindowToken(), 0);
        } catch (Exception ignored) { }
    }

    Runnable pendingImeRead;

    boolean physicalKey(int keyCode, KeyEvent event) {
        if (!current()) return false;
        // While an unconfirmed IME draft is pending, hardware keys do not edit the keyboard model.
        if (!imeActive && imeDraft.composing()) return false;
        if (imeActive && activity.getCurrentFocus() == input) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
                finishSystemIme(true); hideSystemIme(); submit(); return true;
            }
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            View focused = activity.getCurrentFocus();
            if (focused != null) FocusMotion.key(activity, focused, keyCode, event);
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DEL) { keyboard.backspace(); changed(); return true; }
        if (keyCode == KeyEvent.KEYCODE_SPACE) { keyboard.space(); changed(); return true; }
        if (keyCode == KeyEvent.KEYCODE_SEARCH) { submit(); return true; }
        int character = event.getUnicodeChar();
        if (character >= 32 && character < 127
                && keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            keyboard.input(String.valueOf((char) character).toLowerCase(Locale.ROOT));
            changed();
            return true;
        }
        return false;
    }

    void changed() { changed(true); }

    void changed(boolean resetVoice) {
        if (!current() || input == null || keyboard == null) return;
        String value = imeDraft.composing() ? imeDraft.text : keyboard.query().isEmpty()
                ? "" : keyboard.committed() + (keyboard.composition().isEmpty()
                ? "" : "  " + keyboard.composition());
        syncingInput = true;
        if (!value.equals(input.getText().toString())) {
            input.setText(value); input.setSelection(value.length());
        }
        syncingInput = false;
        updateAfterImeInput(resetVoice);
    }

    void updateAfterImeInput() { updateAfterImeInput(true); }

    void updateAfterImeInput(boolean resetVoice) {
        if (!current() || keyboard == null || composition == null) return;
        if (imeDraft.composing()) {
            composition.setText("输入法文字未确认，双击继续输入");
            suspendForIme(); return;
        }
        resultBody.setVisibility(View.VISIBLE);
        composition.setText(keyboard.composition().isEmpty() ? (keyboard.mode()
                == PinyinKeyboardModel.Mode.PINYIN ? "默认识别首拼 / 全拼 · 双击输入框调出电视输入法"
                : "直接输入字母、首字母或数字 · 双击输入框调出输入法")
                : "拼音  " + keyboard.composition());
        // Keep the current candidate page unless the keyboard text changed.
        if (resetVoice) candidatePage = 0; renderCandidates();
        updateTitleSuggestions();
        scheduleSearch();
    }

    void cancelSuggestions() {
        suggestionSerial++;
        suggestedQuery = null;
        if (suggestionWork != null) { suggestionWork.cancel(true); suggestionWork = null; }
        if (titleSuggestions != null) titleSuggestions.removeAllViews();
        if (suggestionScroll != null) suggestionScroll.setVisibility(View.GONE);
    }

    void updateTitleSuggestions() {
        if (suggestionScroll == null || !current() || keyboard == null) return;
        if (activity.privateMode || imeDraft.composing()) { cancelSuggestions(); return; }
        String query = keyboard.query().trim();
        if (query.equals(suggestedQuery)) return;
        cancelSuggestions(); suggestedQuery = query; if (query.isEmpty()) return;
        int serial = suggestionSerial;
        suggestionWork = activity.phoneticWork.submit(() -> {
            // Wait up to 8 seconds for the shared phonetic index to load.
            if (activity.phonetic == null) {
                try { activity.phoneticReady.await(8, TimeUnit.SECONDS); }
                catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return; }
            }
            if (Thread.currentThread().isInterrupted()) return;
            PhoneticSearchIndex index = activity.phonetic;
            List<String> matches = index == null
                    ? Collections.emptyList() : index.suggestTitles(query, 6);
            activity.ui.post(() -> {
                if (!acceptsTitleSuggestions(serial, query)) return;
                titleSuggestions.removeAllViews();
                if (matches.isEmpty()) return;
                TextView label = activity.text("片名联想", 12, 0xFFA1A1AA);
                label.setPadding(0, 0, activity.dp(8), 0); titleSuggestions.addView(label);
                for (String match : matches) {
                    Button button = activity.button(match, "search-title:" + match, () -> {
                        // Re-check that this suggestion still belongs to the
                        // current input before replacing the draft or submitting.
                        if (!current() || serial != suggestionSerial
                                || activity.privateMode || imeDraft.composing()) return;
                        input.requestFocus(); imeDraft.clear();
                        keyboard.set(match); changed(); submit(true);
                    });
                    button.setTag("search-title:" + match); button.setTextSize(13); button.setSingleLine(true);
                    button.setMaxWidth(activity.dp(200)); button.setEllipsize(TextUtils.TruncateAt.END);
                    button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
                    button.setPadding(activity.dp(10), 0, activity.dp(10), 0);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, activity.dp(34));
                    params.rightMargin = activity.dp(6); titleSuggestions.addView(button, params);
                }
                suggestionScroll.scrollTo(0, 0);
                suggestionScroll.setVisibility(View.VISIBLE);
            });
        });
    }

    // Suggestions arrive asynchronously; accept them only for the current
    // page, suggestion serial and query.
    boolean acceptsTitleSuggestions(int serial, String query) {
        return current() && serial == suggestionSerial
                && !activity.privateMode && !imeDraft.composing() && keyboard != null
                && query.equals(keyboard.query().trim());
    }

    void renderCandidates() {
        candidates.removeAllViews(); List<PinyinKeyboardModel.Candidate> options = keyboard.candidates();
        if (options.isEmpty()) {
            TextView hint = activity.text(keyboard.composition().isEmpty() ? ""
                    : "继续输入拼音，或切到字母搜索", 12, 0xFFA1A1AA); candidates.addView(hint); return;
        }
        int pageSize = 6, pages = (options.size() + pageSize - 1) / pageSize;
        candidatePage = Math.min(candidatePage, pages - 1); candidatePage = Math.max(0, candidatePage);
        boolean first = candidatePage == 0, last = candidatePage >= pages - 1;
        keyButton(candidates, "‹", "candidate-previous", () -> {
            candidatePage = Math.max(0, candidatePage - 1); renderCandidates();
        }, 1).setEnabled(!first);
        int start = candidatePage * pageSize;
        for (int i = start; i < Math.min(options.size(), start + pageSize); i++) {
            PinyinKeyboardModel.Candidate option = options.get(i);
            keyButton(candidates, option.text, "candidate:" + option.text, () -> {
                keyboard.select(option); changed();
                View firstLetter = activity.root.findViewWithTag("search-key:a");
                if (firstLetter != null) firstLetter.requestFocus();
            }, 1);
        }
        keyButton(candidates, "›", "candidate-next", () -> {
            candidatePage = Math.min(pages - 1, candidatePage + 1); renderCandidates();
        }, 1).setEnabled(!last);
    }

    void scheduleSearch() {
        if (!current() || keyboard == null || imeDraft.composing()) return;
        String query = keyboard.query().trim();
        if (query.equals(edited)) return; edited = query;
        if (pendingSearch != null) activity.ui.removeCallbacks(pendingSearch);
        pendingSearch = null; searchSerial++; restoringResults = false; cancelWork();
        // A different query invalidates the current and cached results.
        if (!query.equals(submitted)) {
            cache = null; results.clear(); searchSites.clear();
            sourceScroll.clear(); sourceFocus.clear(); sourceLimits.clear();
            clearCards(); filterButtons.clear(); sourceFilters.removeAllViews();
            resultBody.removeAllViews();
            // Force the next render to build a new grid.
            resultGrid = null;
        }
        if (query.isEmpty()) {
            submitted = "";
            results.clear(); clearCards(); filterButtons.clear();
            sourceFilters.removeAllViews(); resultBody.removeAllViews();
            resultGrid = null;
        }
        if (query.isEmpty()) {
            status.setText("输入即搜索 · 支持中文、首拼和全拼"); showHistory(); return;
        }
        status.setText("正在输入… 停顿后自动搜索");
        pendingSearch = () -> {
            pendingSearch = null;
            if (!current()) return;
            if (query.equals(keyboard.query().trim())) submit(false);
        };
        activity.ui.postDelayed(pendingSearch, 650);
    }

    void submit() { submit(true); }

    void submit(boolean saveHistory) {
        if (!current()) return;
        if (imeDraft.composing()) {
            activity.toast("请先在输入法确认组词");
            return;
        }
        if (pendingSearch != null) { activity.ui.removeCallbacks(pendingSearch); pendingSearch = null; }
        String query = keyboard.query().trim();
        if (query.isEmpty()) { status.setText("先输入一个片名。也可以搜索英文、首字母或数字。"); return; }
        cancelWork(); restoringResults = false; submitted = query; resultConfig = activity.config;
        resultPrivateMode = activity.privateMode; resultTime = System.currentTimeMillis(); if (saveHistory) saveHistory(query);
        if (coordinator != null) coordinator.close();
        results.clear(); clearCards(); matched = 0; busy = 0; timedOut = 0; failed = 0; finished = 0;
        activeFilter = ""; filterButtons.clear(); sourceFilters.removeAllViews();
        shownLimit = 24; searchSites.clear(); sourceScroll.clear(); sourceFocus.clear();
        sourceLimits.clear();
        resetGrid();
        int serial = ++searchSerial; List<Cms.Site> sites = new ArrayList<>();
        if (activity.config != null) for (Cms.Site site : SourcePreferences.prioritized(activity, activity.config.sites))
            if (site.searchable && activity.available(site)) sites.add(site);
        String preferredKey = activity.prefs.getString("selected_site", "");
        Collections.sort(sites, (a, b) -> Boolean.compare(!a.key.equals(preferredKey), !b.key.equals(preferredKey)));
        int total = sites.size(); sourceCount = total; searchSites.addAll(sites);
        renderFilters(); status.setText(total == 0 ? "没有可搜索来源，请先导入配置并启用来源扩展。"
                : "正在搜索全部 " + total + " 个来源…");
        if (total == 0) return;
        expansion = activity.phoneticWork.submit(() -> {
            // Wait up to 8 seconds for the shared phonetic index to load.
            if (activity.phonetic == null) {
                try { activity.phoneticReady.await(8, TimeUnit.SECONDS); }
                catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return; }
            }
            if (Thread.currentThread().isInterrupted()) return;
            PhoneticSearchIndex index = activity.phonetic;
            List<String> terms = index == null ? Collections.singletonList(query) : index.searchTerms(query);
            List<String> variants = SearchVariants.mergeTerms(query, terms);
            activity.ui.post(() -> {
                if (!current() || serial != searchSerial) return;
                // Only non-Latin queries are recorded as preferred terms.
                if (index != null && !resultPrivateMode
                        && !query.matches("[A-Za-z0-9' -]+")) index.prefer(query);
                startSources(sites, query, variants, serial);
            });
        });
    }

    void startSources(List<Cms.Site> sites, String rawQuery,
                      List<String> variants, int serial) {
        if (!current() || serial != searchSerial) return;
        TvSearchContext context = pageContext;
        Map<String, TvSearchPages> pageRequests = new ConcurrentHashMap<>();
        int total = sites.size(); searchVariants = variants;
        if (variants.size() > 1) status.setText("搜索全部 " + total + " 个来源 · 自动匹配 "
                + (variants.size() >= 2 ? variants.get(0) + " / " + variants.get(1) : variants.get(0)));
        SearchCoordinator.configureThreads(
                activity.prefs.getInt("search_threads", 6));
        coordinator = new SearchCoordinator((site, query) ->
                firstPage(context, site, rawQuery, variants, pageRequests),
                (site, videos, outcome) -> activity.ui.post(() -> {
                    if (!current() || serial != searchSerial
                            || resultConfig != activity.config
                            || resultPrivateMode != activity.privateMode) return;
                    activity.learnTitles(videos);
                    SourceResult clean = new SourceResult(site, videos, outcome, outcome
                            == SearchCoordinator.Outcome.RESULT || outcome
                            == SearchCoordinator.Outcome.EMPTY ? pageRequests.get(site.key) : null);
                    results.put(site.key, clean); finished++;
                    if (outcome == SearchCoordinator.Outcome.RESULT) matched++;
                    if (outcome == SearchCoordinator.Outcome.FAILED) failed++;
                    if (outcome == SearchCoordinator.Outcome.TIMEOUT) timedOut++;
                    if (outcome == SearchCoordinator.Outcome.BUSY) busy++;
                    cacheResults();
                    updateStatus(total); scheduleRender();
                }), Prefs.clampSearchTimeoutSeconds(activity.prefs.getInt("search_timeout", 20)) * 1000L, 90000L,
                activity.isTvDevice() ? 5000 : 24);
        coordinator.start(sites, rawQuery);
    }

    List<Cms.Video> searchSource(Cms.Site site, String rawQuery,
                                 List<String> variants) throws Exception {
        return SearchVariants.run(rawQuery, variants, term ->
                // Latin queries must also match the title phonetically.
                !rawQuery.matches("[A-Za-z0-9' -]+")
                        || activity.phonetic == null
                        || activity.phonetic.matches(term, rawQuery),
                term -> {
            try { return Cms.listing(activity.engine(site).search(term, 1)).videos; }
            catch (CatPawHost.DrpySourceException exception) {
                // Report a required site verification as its own outcome.
                if ("drpy_verification_required".equals(exception.code))
                    throw new SearchCoordinator.VerificationRequiredException();
                throw exception;
            }
        });
    }

    List<Cms.Video> firstPage(TvSearchContext context, Cms.Site site,
                              String rawQuery, List<String> variants,
                              Map<String, TvSearchPages> pageRequests) throws Exception {
        if (!activity.isTvDevice()) return searchSource(site, rawQuery, variants);
        TvSearchPages pages = TvSearchPages.first(rawQuery, variants, title ->
                matchesTitle(title, rawQuery), (query, page) ->
                fetchSearchPage(context, site, query, page));
        pageRequests.put(site.key, pages); return pages.videos;
    }

    boolean matchesTitle(String title, String rawQuery) {
        return !rawQuery.matches("[A-Za-z0-9' -]+")
                || activity.phonetic == null || activity.phonetic.matches(title, rawQuery);
    }

    Cms.Listing fetchSearchPage(TvSearchContext context, Cms.Site site,
                                String query, int page) throws Exception {
        if (!context.matches(activity.config, activity.privateMode, activity.engineEpoch)
                || Thread.currentThread().isInterrupted()) throw new InterruptedException();
        // Resolve the engine for the context captured when the search started.
        SourceEngine engine = SourceController.engine(activity, site, context);
        if (!context.matches(activity.config, activity.privateMode, activity.engineEpoch)
                || Thread.currentThread().isInterrupted()) throw new InterruptedException();
        try { return Cms.listing(engine.search(query, page)); }
        catch (CatPawHost.DrpySourceException exception) {
            if ("drpy_verification_required".equals(exception.code))
                throw new SearchCoordinator.VerificationRequiredException();
            throw exception;
        }
    }

    SourceResult nextPageSource() {
        for (SourceResult result : results.values()) {
            if (!activeFilter.isEmpty() && !activeFilter.equals(result.site.key)) continue;
            if (result.pages != null && result.pages.hasMore()) return result;
        }
        return null;
    }

    void loadNextPage() {
        if (!current() || pageRequests.get() != null) return; SourceResult result = nextPageSource();
        if (result == null) return; int serial = searchSerial; TvSearchContext context = pageContext;
        AtomicReference<TvSearchPages> next = new AtomicReference<>(); pageFailureReason = "";
        pageFailureSource = ""; SearchCoordinator[] work = new SearchCoordinator[1];
        work[0] = new SearchCoordinator((site, unused) -> {
            TvSearchPages pages = result.pages.next(title -> matchesTitle(title, result.pages.query),
                    (query, page) -> fetchSearchPage(context, site, query, page));
            next.set(pages); return pages.videos;
        }, (site, videos, outcome) -> activity.ui.post(() -> {
            if (!pageRequests.finish(work[0])) return;
            if (!current() || serial != searchSerial) return;
            if (results.get(site.key) != result) { renderResults(); return; }
            if (next.get() != null && (outcome == SearchCoordinator.Outcome.RESULT
                    || outcome == SearchCoordinator.Outcome.EMPTY)) {
                TvSearchPages pages = next.get();
                results.put(site.key, new SourceResult(site, pages.videos, outcome, pages));
                if (activeFilter.isEmpty() || activeFilter.equals(site.key)) {
                    shownLimit = Math.min(Integer.MAX_VALUE - 24, shownLimit) + 24;
                    focusNewResults = true;
                }
                recount(); cacheResults();
            } else { pageFailureSource = site.key; pageFailureReason = outcome
                    == SearchCoordinator.Outcome.TIMEOUT ? "下一页超时" : outcome
                    == SearchCoordinator.Outcome.VERIFICATION_REQUIRED ? "下一页需网站验证码"
                    : outcome == SearchCoordinator.Outcome.BUSY ? "下一页未完成" : "下一页请求失败"; }
            updateStatus(sourceCount); scheduleRender();
        }), Prefs.clampSearchTimeoutSeconds(activity.prefs.getInt("search_timeout", 20)) * 1000L, 40000L, 5000);
        pageRequests.bind(work[0]);
        work[0].start(Collections.singletonList(result.site), submitted);
        renderResults();
    }

    void retrySelected() {
        SourceResult selected = results.get(activeFilter);
        if (!current() || selected == null || retryCoordinator != null) return;
        pageRequests.cancel(); pageFailureReason = ""; pageFailureSource = "";
        TvSearchContext context = pageContext; Map<String, TvSearchPages> pageRequests = new ConcurrentHashMap<>();
        String rawQuery = submitted; List<String> variants = new ArrayList<>(searchVariants);
        int serial = searchSerial; retrySource.setEnabled(false); emptyResult.setText("正在重新搜索此源…");
        retryCoordinator = new SearchCoordinator((site, unused) ->
                firstPage(context, site, rawQuery, variants, pageRequests),
                (site, videos, outcome) -> activity.ui.post(() -> {
            if (!current() || serial != searchSerial || resultConfig != activity.config
                    || resultPrivateMode != activity.privateMode) return;
            if (retryCoordinator != null) { retryCoordinator.close(); retryCoordinator = null; }
            SourceResult old = results.get(site.key); if (old != null) {
                if (old.outcome == SearchCoordinator.Outcome.RESULT) matched--;
                if (old.outcome == SearchCoordinator.Outcome.FAILED) failed--;
                if (old.outcome == SearchCoordinator.Outcome.TIMEOUT) timedOut--;
                if (old.outcome == SearchCoordinator.Outcome.BUSY) busy--;
            }
            results.put(site.key, new SourceResult(site, videos, outcome, (outcome
                        == SearchCoordinator.Outcome.RESULT || outcome == SearchCoordinator.Outcome.EMPTY)
                        ? pageRequests.get(site.key) : null));
            if (outcome == SearchCoordinator.Outcome.RESULT) matched++;
            if (outcome == SearchCoordinator.Outcome.FAILED) failed++;
            if (outcome == SearchCoordinator.Outcome.TIMEOUT) timedOut++;
            if (outcome == SearchCoordinator.Outcome.BUSY) busy++;
            cacheResults(); updateStatus(sourceCount); scheduleRender();
        }), Prefs.clampSearchTimeoutSeconds(activity.prefs.getInt("search_timeout", 20)) * 1000L, 40000L,
                activity.isTvDevice() ? 5000 : 24);
        retryCoordinator.start(Collections.singletonList(selected.site), submitted);
    }

    void updateStatus(int total) {
        String text = (finished == total ? "搜索结束" : "搜索中") + " · " + finished + " / " + total
                + " 个来源已处理 · " + matched + " 个有结果";
        if (timedOut > 0) text += " · " + timedOut + " 个超时";
        if (failed > 0) text += " · " + failed + " 个暂不可用";
        if (busy > 0) text += " · " + busy + " 个未完成";
        int verification = 0;
        for (SourceResult result : results.values())
            if (result.outcome == SearchCoordinator.Outcome.VERIFICATION_REQUIRED)
                verification++;
        if (verification > 0) text += " · " + verification + " 个需网站验证码";
        status.setText(text);
    }

    void cancelWork() {
        pageRequests.cancel(); pageFailureReason = ""; pageFailureSource = "";
        if (retryCoordinator != null) { retryCoordinator.close(); retryCoordinator = null; }
        if (expansion != null) { expansion.cancel(true); expansion = null; }
        if (coordinator != null) { coordinator.close(); coordinator = null; }
        if (pendingRender != null) { activity.ui.removeCallbacks(pendingRender); pendingRender = null; }
    }

    void clearCards() {
        // Clear the poster image tags before dropping the cards.
        for (LinearLayout card : posterCards.values())
            if (card.getChildCount() > 0) card.getChildAt(0).setTag(null);
        posterCards.clear();
    }

    void scheduleRender() {
        if (pendingRender != null) return; int serial = searchSerial;
        // Batch result updates into at most one render every 100 ms.
        pendingRender = () -> { pendingRender = null; if (current() && serial == searchSerial) {
            renderFilters(); renderResults(); } };
        activity.ui.postDelayed(pendingRender, 100);
    }

    void renderFilters() {
        if (!filterButtons.containsKey("")) addFilter("全部", "");
        if (!searchSites.isEmpty()) {
            for (Cms.Site site : searchSites)
                if (!filterButtons.containsKey(site.key)) addFilter(clean(site.name), site.key);
        } else for (SourceResult result : results.values())
                if (!filterButtons.containsKey(result.site.key)) addFilter(clean(result.site.name), result.site.key);
        updateFilterLabels();
    }

    void addFilter(String label, String key) {
        Button button = activity.button(label, "search-filter:" + key, () -> {
            if (activity.isTvDevice()) focusSelectedResults(); else selectFilter(key);
        });
        button.setTextSize(12); button.setMinWidth(activity.dp(64)); button.setMinimumWidth(activity.dp(64));
        button.setMinHeight(0); button.setMinimumHeight(0);
        button.setPadding(activity.dp(15), 0, activity.dp(15), 0); button.setSingleLine(true);
        button.setGravity(Gravity.CENTER); button.setContentDescription(label);
        button.setOnFocusChangeListener((v, focused) -> {
            if (focused && activity.isTvDevice()) selectFilter(key);
            styleFilter(button, key, focused);
        });
        if (activity.isTvDevice()) button.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                focusSelectedResults(); return true;
            }
            return false;
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, activity.dp(34));
        params.setMargins(activity.dp(2), 0, activity.dp(8), 0); sourceFilters.addView(button, params);
        filterButtons.put(key, button); filterNames.put(key, label); styleFilter(button, key, false);
    }

    void rememberSourcePosition() {
        if (resultScroll == null) return;
        sourceScroll.put(activeFilter, resultScroll.getScrollY());
        sourceLimits.put(activeFilter, shownLimit);
        String focusedTag = focusedTag(resultGrid);
        if (focusedTag != null) sourceFocus.put(activeFilter, focusedTag);
    }

    void selectFilter(String key) {
        if (!current() || key.equals(activeFilter)) return;
        rememberSourcePosition(); focusNewResults = false; activeFilter = key;
        shownLimit = sourceLimits.containsKey(key) ? sourceLimits.get(key) : 24;
        updateFilterLabels(); resetGrid(); renderResults();
        int restored = sourceScroll.containsKey(key) ? sourceScroll.get(key) : 0;
        int serial = searchSerial;
        resultScroll.post(() -> { if (current() && serial == searchSerial && key.equals(activeFilter)) resultScroll.scrollTo(0, restored); });
    }

    void focusSelectedResults() {
        if (!current()) return;
        String tag = sourceFocus.get(activeFilter);
        View target = tag == null ? null : activity.root.findViewWithTag(tag);
        if (target == null && !displayed.isEmpty())
            target = posterCards.get(displayed.iterator().next());
        if (target != null) target.requestFocus();
        else if (retrySource != null && retrySource.getVisibility() == View.VISIBLE) retrySource.requestFocus();
    }

    void styleFilter(Button button, String key, boolean focused) {
        boolean selected = key.equals(activeFilter);
        button.setSelected(selected); button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        FocusMotion.style(activity, button, focused, selected ? 0xFF465C76 : 0xFF272F3A,
                0xFFF5F5F7, 17, selected ? 0xFFF5F5F7 : 0xFFC2CBD7, 0xFF101013,
                true, 1.035f);
    }

    boolean hasVerification() {
        for (SourceResult result : results.values()) {
            if (result.outcome == SearchCoordinator.Outcome.VERIFICATION_REQUIRED) return true;
        }
        return false;
    }

    void updateFilterLabels() {
        for (Map.Entry<String, Button> entry : filterButtons.entrySet()) {
            Button button = entry.getValue(); String key = entry.getKey();
            if (activity.isTvDevice()) {
                String suffix;
                if (key.isEmpty()) {
                    // The "all" filter shows the total count, or its overall state.
                    int count = 0;
                    for (SourceResult result : results.values()) count += result.videos.size();
                    if (finished < sourceCount) suffix = " · 搜索中";
                    else if (count == 0 && (failed > 0 || timedOut > 0 || busy > 0
                            || hasVerification())) suffix = " · 未完成";
                    else suffix = " " + count;
                } else {
                    // A source filter shows its own count or outcome.
                    SourceResult result = results.get(key);
                    if (result == null) suffix = " · 搜索中";
                    else if (result.outcome == SearchCoordinator.Outcome.RESULT
                            || result.outcome == SearchCoordinator.Outcome.EMPTY)
                        suffix = " " + result.videos.size();
                    else if (result.outcome == SearchCoordinator.Outcome.TIMEOUT) suffix = " · 超时";
                    else if (result.outcome == SearchCoordinator.Outcome.VERIFICATION_REQUIRED)
                        suffix = " · 验证";
                    else if (result.outcome == SearchCoordinator.Outcome.BUSY) suffix = " · 未完成";
                    else suffix = " · 失败";
                }
                button.setText(filterNames.get(key) + suffix);
            }
            styleFilter(button, key, button.hasFocus());
        }
    }

    void resetGrid() {
        resultBody.removeAllViews(); displayed.clear(); lastRow = null;
        resultGrid = activity.vertical(); resultGrid.setClipChildren(false);
        resultBody.addView(resultGrid);
        emptyResult = activity.text("等待匹配结果…", 15, 0xFFA1A1AA);
        emptyResult.setPadding(activity.dp(8), activity.dp(24), 0, 0); resultBody.addView(emptyResult);
        retrySource = activity.navButton("重新搜索此源", "search-retry-source", this::retrySelected);
        retrySource.setVisibility(View.GONE); activity.addButton(resultBody, retrySource);
        moreResults = activity.navButton("显示更多结果", "search-more-results", () -> {
            if (!current()) return;
            int available = 0;
            for (SourceResult result : results.values()) {
                if (!activeFilter.isEmpty() && !activeFilter.equals(result.site.key)) continue;
                available += result.videos.size();
            }
            if (available > shownLimit) {
                shownLimit = shownLimit > Integer.MAX_VALUE - 24
                        ? Integer.MAX_VALUE : shownLimit + 24;
                focusNewResults = true; renderResults();
            } else loadNextPage();
        });
        moreResults.setVisibility(View.GONE);
        activity.addButton(resultBody, moreResults);
        resultHint = activity.text("已显示当前取得的结果。", 12, 0xFFA1A1AA);
        resultHint.setVisibility(View.GONE); resultBody.addView(resultHint);
    }

    void renderResults() {
        if (resultGrid == null) return; renderFilters();
        renderPasses++;
        // Append at most BATCH new cards per pass; already shown cards keep their
        // slots. Remaining cards are added by a follow-up pass.
        final int BATCH = 4; int visibleTotal = 0; int inserted = 0; boolean pending = false;
        for (SourceResult result : results.values()) {
            if (!activeFilter.isEmpty() && !result.site.key.equals(activeFilter)) continue;
            for (int i = 0; i < result.videos.size(); i++) {
                visibleTotal++;
                if (visibleTotal > shownLimit) continue;
                Cms.Video video = result.videos.get(i); String key = result.site.key + ":" + video.id;
                if (displayed.contains(key)) continue;
                if (inserted >= BATCH) { pending = true; continue; }
                if (displayed.size() % columns == 0) {
                    lastRow = activity.row(); lastRow.setGravity(Gravity.TOP);
                    lastRow.setClipChildren(false); resultGrid.addView(lastRow);
                    // Fill the new row with spacer slots so a partial row keeps
                    // the same column widths.
                    for (int slot = 0; slot < columns; slot++) {
                        LinearLayout.LayoutParams blank = new LinearLayout.LayoutParams(0, 1, 1);
                        blank.setMargins(activity.dp(3), activity.dp(3), activity.dp(8), activity.dp(13));
                        lastRow.addView(new View(activity), blank);
                    }
                }
                LinearLayout card = posterCards.get(key);
                if (card == null) {
                    card = makeCard(result, video);
                    posterCards.put(key, card);
                }
                if (card.getParent() instanceof ViewGroup)
                    ((ViewGroup) card.getParent()).removeView(card);
                // Put the card into its slot in place of the spacer.
                int slot = displayed.size() % columns;
                lastRow.removeViewAt(slot);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                params.setMargins(activity.dp(3), activity.dp(3), activity.dp(8), activity.dp(13));
                lastRow.addView(card, slot, params);
                displayed.add(key);
                inserted++;
                // Only a pagination action moves focus to the first new card.
                if (focusNewResults) { card.requestFocus(); focusNewResults = false; }
            }
        }
        emptyResult.setVisibility(displayed.isEmpty() ? View.VISIBLE : View.GONE);
        if (displayed.isEmpty()) {
            SourceResult selected = results.get(activeFilter); emptyResult.setText(selected == null
                    ? (activeFilter.isEmpty() && finished >= sourceCount ? "本次未获得可显示的结果。可选择上方来源查看具体状态。"
                    : "正在等待此来源的搜索结果…")
                    : selected.outcome == SearchCoordinator.Outcome.VERIFICATION_REQUIRED
                    ? "此片源搜索需要完成网站验证码，暂时无法返回结果。可先选择其他片源。"
                    : selected.outcome == SearchCoordinator.Outcome.FAILED ? "此源请求失败或返回无效响应，并非确认没有内容。可重试或检查配置。"
                    : selected.outcome == SearchCoordinator.Outcome.TIMEOUT ? "此源搜索超时，可单独重试。"
                    : selected.outcome == SearchCoordinator.Outcome.BUSY ? "此源尚未完成，可单独重试。"
                    : "此源已响应，但没有匹配结果。可更换关键词再试。");
        }
        retrySource.setVisibility(!activeFilter.isEmpty() && results.containsKey(activeFilter)
                && displayed.isEmpty() ? View.VISIBLE : View.GONE);
        retrySource.setEnabled(retryCoordinator == null);
        boolean expandable = visibleTotal > shownLimit;
        SourceResult nextSource = nextPageSource();
        moreResults.setVisibility(expandable || nextSource != null
                || pageRequests.get() != null ? View.VISIBLE : View.GONE);
        moreResults.setEnabled(pageRequests.get() == null || expandable);
        moreResults.setText(expandable ? "显示更多已取得结果"
                : pageRequests.get() != null ? "正在读取下一页…"
                : nextSource != null && nextSource.site.key.equals(pageFailureSource)
                ? pageFailureReason + " · 重试" : "读取来源下一页");
        boolean limited = false; for (SourceResult result : results.values()) {
            if ((activeFilter.isEmpty() || activeFilter.equals(result.site.key))
                    && result.pages != null && result.pages.limited) limited = true;
        }
        resultHint.setText(limited ? "部分来源已达5000条保留上限，请缩小关键词继续查找。"
                : "已显示当前取得的结果；没有更多已确认的来源分页。");
        resultHint.setVisibility(!pending && !expandable && nextSource == null
                && finished >= sourceCount ? View.VISIBLE : View.GONE);
        if (!pending && restoringResults) {
            restoringResults = false; View restored = activity.current != null && activity.current.focus != null
                    ? activity.root.findViewWithTag(activity.current.focus) : null;
            if (restored != null) restored.requestFocus();
            int scroll = savedResultScroll; int serial = searchSerial;
            resultScroll.post(() -> { if (current() && serial == searchSerial)
                resultScroll.scrollTo(0, scroll); });
        }
        // Cards left over by the batch limit are added in a follow-up pass.
        if (pending && pendingRender == null) {
            int serial = searchSerial; pendingRender = () -> { pendingRender = null;
                if (current() && serial == searchSerial) renderResults(); };
            activity.ui.postDelayed(pendingRender, 16);
        }
    }

    LinearLayout makeCard(SourceResult result, Cms.Video video) {
        LinearLayout card = activity.vertical(); card.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(8));
        ImageView poster = new ImageView(activity);
        if (activity.isTvDevice()) TvPosterCard.artwork(activity, poster);
        else {
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setBackground(activity.bg(0xFF25252A, 9));
            poster.setClipToOutline(true);
        }
        int width = activity.isTvDevice()
                ? Math.max(70, Math.min(110, (int) ((activity.windowWidth()
                / activity.getResources().getDisplayMetrics().density - 360) / columns) - 15)) : 110;
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(activity.dp(width), activity.dp(width * 3 / 2));
        posterParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(poster, posterParams); activity.poster(video.poster, poster);
        TextView name = activity.text(video.title, 14, 0xFFF5F5F7); name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(activity.dp(2), activity.dp(6), 0, 0);
        card.addView(name);
        TextView site = activity.text(clean(result.site.name), 11, 0xFFA1A1AA); site.setSingleLine(true);
        site.setEllipsize(TextUtils.TruncateAt.END); card.addView(site);
        card.setTag("global-result:" + result.site.key + ":" + video.id);
        card.setFocusable(activity.isTvDevice()); card.setFocusableInTouchMode(activity.isTvDevice());
        card.setClickable(true); activity.pressFeedback(card); String query = submitted;
        card.setOnClickListener(v -> {
            if (!current()) return;
            saveHistory(query); activity.openListing(result.site, video);
        });
        card.setOnFocusChangeListener((v, focused) -> {
            if (focused) sourceFocus.put(activeFilter, String.valueOf(card.getTag()));
            if (activity.isTvDevice()) TvPosterCard.focus(activity, card, name, focused);
            else FocusMotion.style(activity, card, focused, 0x00000000, 0xFF393940,
                    11, 0xFFF5F5F7, 0xFFF5F5F7, true, 1.035f);
        });
        if (activity.isTvDevice()) card.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                int index = new ArrayList<>(displayed).indexOf(result.site.key + ":" + video.id);
                if (index >= 0 && index < columns) {
                    Button current = filterButtons.get(activeFilter); if (current != null)
                        { current.requestFocus(); return true; }
                }
            }
            return false;
        });
        return card;
    }

    String focusedTag(ViewGroup grid) {
        // Tag of the focused view, if that view lies inside the given group.
        View focused = activity.getCurrentFocus();
        if (focused == null || focused.getTag() == null) return null;
        for (View view = focused; view != null; view = view.getParent() instanceof View
                ? (View) view.getParent() : null)
            if (view == grid) return String.valueOf(focused.getTag());
        return null;
    }

    String clean(String value) { return value == null ? "来源" : value.replaceAll("[\\p{So}\\p{Cs}]", "").replace('┃', ' ').trim(); }

    String ensureQrServer(boolean rotate) throws Exception {
        if (!rotate && qrServer != null && !qrServer.expired() && qrAddress != null && !qrAddress.isEmpty()) return qrAddress;
        closeQrServer(); String host = PhoneConfigDialog.lanAddress(); int generation = qrGeneration;
        qrServer = new SearchInputServer(new SearchInputServer.Listener() {
            @Override public void onKeyword(String keyword, boolean submitNow) {
                activity.ui.post(() -> {
                    if (!current() || keyboard == null || generation != qrGeneration
                            || qrServer == null || qrServer.expired()) return;
                    if (submitNow && qrDialog != null && qrDialog.isShowing()) qrDialog.dismiss();
                    imeDraft.clear();
                    keyboard.set(keyword == null ? "" : keyword); changed();
                    if (submitNow && keyword != null && !keyword.isEmpty()) {
                        submit(true); activity.toast("已接收手机输入：" + keyword);
                    } else if (keyword != null && !keyword.isEmpty()) {
                        activity.toast("已同步文字：" + keyword);
                    } else activity.toast("已清空电视搜索框");
                });
            }
            @Override public List<String> recentKeywords() {
                return current() && generation == qrGeneration && !activity.privateMode
                        ? history() : Collections.emptyList();
            }
            @Override public String currentKeyword() {
                return current() && generation == qrGeneration && keyboard != null
                        ? keyboard.query().trim() : "";
            }
        });
        qrAddress = qrServer.address(host); return qrAddress;
    }

    Bitmap createQrBitmap(String url, int size) throws Exception {
        int dimension = Math.max(96, size);
        BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, dimension, dimension);
        int[] pixels = new int[dimension * dimension];
        for (int y = 0; y < dimension; y++) for (int x = 0; x < dimension; x++)
            pixels[y * dimension + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(pixels, dimension, dimension, Bitmap.Config.ARGB_8888);
    }

    void showQrDialog(boolean rotate) {
        if (!current()) return;
        if (qrDialog != null && qrDialog.isShowing()) { qrDialog.dismiss(); qrDialog = null; }
        try {
            String url = ensureQrServer(rotate); LinearLayout panel = activity.vertical();
            panel.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView hint = activity.text("手机与电视连接同一局域网，用手机相机或浏览器扫码即可直接输入中文、英文或拼音并推送到电视全站搜索。", 14, 0xFFA1A1AA);
            hint.setLineSpacing(activity.dp(4), 1); panel.addView(hint); activity.gap(panel, 12);
            int qrSize = activity.dp(186); ImageView qrImage = new ImageView(activity); qrImage.setTag("search-qr-dialog-image");
            qrImage.setContentDescription("手机扫码输入搜索词二维码");
            qrImage.setImageBitmap(createQrBitmap(url, qrSize)); qrImage.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
            qrImage.setBackground(activity.bg(0xFFFFFFFF, 12));
            panel.addView(qrImage, new LinearLayout.LayoutParams(qrSize + activity.dp(16), qrSize + activity.dp(16)));
            TextView address = activity.text(url, 12, 0xFF7CB8FF); address.setTag("search-qr-dialog-address");
            address.setGravity(Gravity.CENTER); address.setPadding(0, activity.dp(10), 0, activity.dp(4)); panel.addView(address);
            panel.addView(activity.text("二维码 10 分钟内有效 · 退出搜索页后自动停止监听", 12, 0xFFA1A1AA));
            qrDialog = new AppDialog.Builder(activity).setTitle("手机扫码输入搜索词").setView(panel)
                    .setPositiveButton("刷新二维码", (dialog, which) -> showQrDialog(true))
                    .setNegativeButton("关闭", null).create(); qrDialog.show();
            if (qrDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) qrDialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
        } catch (Exception exception) {
            activity.toast("未检测到局域网连接，请确认电视已连接 Wi-Fi 或有线网络");
        }
    }

    void closeQrServer() { qrGeneration++; if (qrServer != null) { qrServer.close(); qrServer = null; } qrAddress = ""; }

    void showHistory() {
        if (!current()) return; resultBody.removeAllViews();
        try {
            String url = ensureQrServer(false); LinearLayout qrCard = activity.row();
            qrCard.setTag("search-inline-qr-card"); qrCard.setGravity(Gravity.CENTER_VERTICAL);
            qrCard.setPadding(activity.dp(14), activity.dp(12), activity.dp(16), activity.dp(12));
            GradientDrawable cardBackground = activity.bg(0xFF1B1D25, 14);
            cardBackground.setStroke(Math.max(1, activity.dp(1)), 0x22FFFFFF); qrCard.setBackground(cardBackground);
            int qrSize = activity.dp(104); ImageView inlineQr = new ImageView(activity); inlineQr.setTag("search-inline-qr");
            inlineQr.setContentDescription("手机扫码输入二维码");
            inlineQr.setImageBitmap(createQrBitmap(url, qrSize)); inlineQr.setPadding(activity.dp(5), activity.dp(5), activity.dp(5), activity.dp(5));
            inlineQr.setBackground(activity.bg(0xFFFFFFFF, 9));
            qrCard.addView(inlineQr, new LinearLayout.LayoutParams(qrSize + activity.dp(10), qrSize + activity.dp(10)));
            LinearLayout copy = activity.vertical(); copy.setPadding(activity.dp(16), 0, 0, 0);
            TextView title = activity.text("手机扫码打字输入", 16, 0xFFF5F5F7); title.setTypeface(null, Typeface.BOLD);
            copy.addView(title);
            TextView detail = activity.text("手机与电视连接同一 Wi-Fi / 局域网，扫码即可在手机上输入片名并直接在电视搜索。", 13, 0xFFA1A1AA);
            detail.setLineSpacing(activity.dp(3), 1); detail.setPadding(0, activity.dp(4), 0, activity.dp(6));
            copy.addView(detail);
            TextView link = activity.text(url, 11.5f, 0xFF7CB8FF); link.setSingleLine(true);
            link.setEllipsize(TextUtils.TruncateAt.MIDDLE); copy.addView(link);
            qrCard.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(-1, -2);
            qrParams.bottomMargin = activity.dp(16); resultBody.addView(qrCard, qrParams);
        } catch (Exception ignored) { }
        resultBody.addView(activity.text("最近搜索", 17, 0xFFF5F5F7)); List<String> history = history();
        if (history.isEmpty()) {
            TextView hint = activity.text("支持中文、首拼和全拼，例如 st / santi。\n也可以输入字母、数字、选择拼音候选字，或使用手机扫码直接打字。", 15, 0xFFA1A1AA);
            hint.setLineSpacing(activity.dp(6), 1); hint.setPadding(0, activity.dp(18), 0, 0); resultBody.addView(hint); return;
        }
        for (String item : history) {
            Button button = activity.navButton(item, "search-history:" + item, () -> {
                if (!current()) return;
                imeDraft.clear(); keyboard.set(item); changed(); submit();
            });
            activity.addButton(resultBody, button);
        }
        Button clear = activity.navButton("清除搜索记录", "search-clear-history", () -> {
            if (!current()) return; activity.prefs.edit().remove("global_search_history").apply(); showHistory();
        });
        activity.addButton(resultBody, clear);
    }

    List<String> history() {
        List<String> result = new ArrayList<>(); if (!current() || activity.privateMode) return result;
        try {
            JSONArray array = new JSONArray(activity.prefs.getString("global_search_history", "[]"));
            for (int i = 0; i < Math.min(8, array.length()); i++) {
                String value = array.optString(i); if (!value.isEmpty()) result.add(value);
            }
        } catch (Exception ignored) { }
        return result;
    }

    void saveHistory(String keyword) {
        if (!current() || activity.privateMode) return; List<String> values = history(); values.remove(keyword);
        values.add(0, keyword); JSONArray array = new JSONArray();
        for (int i = 0; i < Math.min(8, values.size()); i++) array.put(values.get(i));
        activity.prefs.edit().putString("global_search_history", array.toString()).apply();
    }

    @Override public void close() {
        cancelSuggestions();
        // Keep an unfinished IME draft so the next show() can restore it.
        if (imeActive && keyboard != null && contextMatches()) {
            readImeDraft();
            imeDraft.close(keyboard);
        }
        imeActive = false;
        if (pendingImeRead != null) { activity.ui.removeCallbacks(pendingImeRead); pendingImeRead = null; }
        closed = true; if (qrDialog != null && qrDialog.isShowing()) qrDialog.dismiss();
        qrDialog = null; closeQrServer(); rememberSourcePosition();
        if (resultScroll != null) savedResultScroll = resultScroll.getScrollY();
        if (pendingInputClick != null) { activity.ui.removeCallbacks(pendingInputClick); pendingInputClick = null; }
        hideSystemIme();
        if (pendingSearch != null) { activity.ui.removeCallbacks(pendingSearch); pendingSearch = null; }
        clearCards();
        // Sources that have not answered yet are recorded as unfinished.
        searchSerial++; cancelWork(); if (contextMatches() && !submitted.isEmpty() && resultConfig == activity.config
                && resultPrivateMode == activity.privateMode) {
            for (Cms.Site site : searchSites) if (!results.containsKey(site.key)) {
                results.put(site.key, new SourceResult(site, Collections.emptyList(), SearchCoordinator.Outcome.BUSY));
                finished++; busy++;
            }
        }
        cacheResults();
    }

    private interface ImeEdit { boolean run(); }

    static final class SourceResult {
        final Cms.Site site; final List<Cms.Video> videos; final SearchCoordinator.Outcome outcome;
        final TvSearchPages pages;
        SourceResult(Cms.Site site, List<Cms.Video> videos, SearchCoordinator.Outcome outcome) { this(site, videos, outcome, null); }
        SourceResult(Cms.Site site, List<Cms.Video> videos, SearchCoordinator.Outcome outcome, TvSearchPages pages) {
            this.site = site; this.videos = videos; this.outcome = outcome; this.pages = pages;
        }
    }

    private static final class Snapshot {
        final TvSearchContext context; final String query, filter; final long time;
        final List<String> variants; final List<Cms.Site> sites;
        final Map<String, SourceResult> results; final Map<String, Integer> scroll, limits;
        final Map<String, String> focus; final PinyinKeyboardModel.Snapshot keyboard;
        final TvSearchImeState ime; final int candidatePage;
        Snapshot(GlobalSearchScreen screen) {
            context = screen.pageContext; query = screen.submitted; filter = screen.activeFilter;
            time = screen.resultTime;
            variants = new ArrayList<>(screen.searchVariants); sites = new ArrayList<>(screen.searchSites);
            results = new LinkedHashMap<>(screen.results); scroll = new HashMap<>(screen.sourceScroll);
            limits = new HashMap<>(screen.sourceLimits); focus = new HashMap<>(screen.sourceFocus);
            keyboard = screen.keyboard == null ? null : screen.keyboard.snapshot();
            ime = screen.imeDraft.copy(); candidatePage = screen.candidatePage;
        }
    }
}
