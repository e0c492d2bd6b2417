/*
 * Builds the whole app shell in code: a login screen first, then a header, a five-tab body and a
 * bottom navigation bar whose pages are created on first use. onCreate loads the stored session
 * into the static Api fields and installs a relogin callback. Login, relogin and 401 handling all
 * write back to Session, Api.token and role so the three stay in step. Blocking work goes through
 * runIo on a small thread pool, and results come back to the main thread through post before any
 * view is touched. Pages call back into the helpers here for colors, the busy overlay, file
 * saving, host resolution and error handling.
 */
package com.alvolor.switchinspect.lite;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Bound to the main looper, so post() lets background tasks reach the views.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * At most four runIo tasks run at once; further calls wait in the pool's queue. onDestroy
     * shuts it down, and runIo drops work that comes after that.
     */
    final ExecutorService io = Executors.newFixedThreadPool(4);

    Session s;

    LinearLayout root, navBar;
    FrameLayout content;
    TextView titleView;
    /**
     * Indexed like TITLES and ICONS; a slot stays null until its tab is first shown, then the same
     * Page is reused on every later switch.
     */
    final Page[] pages = new Page[5];
    /**
     * Kept when showMain rebuilds the shell, so the title and highlight start on the last selected
     * tab.
     */
    int tab = 0;

    /**
     * Order must match ICONS and the cases in newPage.
     */
    static final String[] TITLES = {"设备", "定位", "ARP", "工具", "设置"};

    /**
     * Only the exact value "admin" makes isAdmin true; login and relogin set it on a pool thread.
     */
    String role = "";
    boolean busy = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        s = new Session(this);
        Api.base = s.base();
        Api.token = s.token();
        role = s.role();
        // Returns false without any request when either saved credential is empty. On success it
        // stores the new token and, if the reply has a user object, the name and role, defaulting
        // to the saved username and "user". Any exception yields false.
        Api.relogin = () -> {
            String u = s.savedUser(), p = s.savedPass();
            if (u.isEmpty() || p.isEmpty()) return false;
            try {
                JSONObject r = Api.login(u, p);
                Api.token = r.optString("token");
                s.setToken(Api.token);
                JSONObject user = r.optJSONObject("user");
                if (user != null) {
                    s.setUser(user.optString("name", u), user.optString("role", "user"));
                    role = user.optString("role", "user");
                }
                return true;
            } catch (Exception e) { return false; }
        };
        // An empty stored token opens the login screen with auto-login allowed; otherwise the
        // shell is built at once, and a stale token is handled when a call returns 401 and reaches
        // onError.
        if (s.token().isEmpty()) showLogin(true);
        else showMain();
    }

    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }

    // ---------------- 登录 ----------------

    void showLogin(boolean autoTry) {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(c(R.color.bg));
        // Lets the centered box fill the screen height when the form is shorter than the screen.
        scroll.setFillViewport(true);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        int px = Ui.dp(this, 22);
        box.setPadding(px, Ui.dp(this, 26), px, Ui.dp(this, 26));

        // 品牌行：图标 + 标题同一横排
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_logo_full);
        head.addView(logo, Ui.lp(this, 78, 78));
        LinearLayout brand = Ui.col(this);
        brand.setPadding(Ui.dp(this, 14), 0, 0, 0);
        brand.addView(Ui.text(this, "溯源", 27, c(R.color.ink), true));
        Ui.gap(this, brand, 2);
        brand.addView(Ui.hint(this, "Piste · 基站交换机巡检"));
        brand.addView(Ui.text(this, "万物循迹，溯本求源", 11.5f, c(R.color.ink3), false));
        head.addView(brand);
        box.addView(head);
        Ui.gap(this, box, 20);

        // 登录表单：用户名、密码、服务器三行
        LinearLayout[] pwField = new LinearLayout[1];
        // One-element array lets the toggle lambda reach pwRow, which does not exist yet when that
        // lambda is created; it is filled right after compactField returns.
        LinearLayout userRow = Ui.compactField(this, "用户名", s.savedUser(), "admin",
                false, null, null);
        LinearLayout pwRow = Ui.compactField(this, "密码", s.savedPass(), "", true, "显示", () -> {
            EditText e = Ui.fieldInput(pwField[0]);
            // The password variation bit counts as hidden, so the type switches to plain text;
            // otherwise it goes back to password text. setSelection puts the caret after the last
            // character again.
            boolean hidden = (e.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            e.setInputType(hidden ? InputType.TYPE_CLASS_TEXT
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            e.setSelection(e.getText().length());
        });
        // 供显隐切换使用
        pwField[0] = pwRow;

        LinearLayout serverRow = Ui.compactField(this, "服务器", s.base(),
                "https://inspect.example", false, null, null);

        // 错误提示
        TextView err = Ui.text(this, "", 12, c(R.color.danger), false);
        err.setVisibility(View.GONE);

        // 记住我
        boolean[] remCheck = new boolean[]{s.remember()};
        LinearLayout remRow = new LinearLayout(this);
        remRow.setOrientation(LinearLayout.HORIZONTAL);
        remRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView remBox = Ui.text(this, remCheck[0] ? "✓" : "", 12, Color.WHITE, true);
        remBox.setGravity(Gravity.CENTER);
        remBox.setBackground(rememberBox(remCheck[0]));
        remRow.addView(remBox, Ui.lp(this, 18, 18));
        LinearLayout remInfo = Ui.col(this);
        remInfo.setPadding(Ui.dp(this, 8), 0, 0, 0);
        remInfo.addView(Ui.text(this, "记住用户名和密码", 12.5f, c(R.color.ink), false));
        TextView remSub = Ui.text(this, remCheck[0]
                ? "下次打开自动登录，口令只加密存在本机" : "每次都需手动输入", 10.5f, c(R.color.ink3), false);
        remInfo.addView(remSub);
        remRow.addView(remInfo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The clear link appears only when a username is stored; it wipes the saved credentials
        // and login, empties both fields and hides itself, but leaves the remember flag unchanged.
        if (!s.savedUser().isEmpty()) {
            TextView clear = Ui.text(this, "清除", 11.5f, c(R.color.blue_ink), false);
            clear.setPadding(Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4));
            clear.setOnClickListener(v -> {
                s.clearCreds();
                s.clearLogin();
                Ui.fieldInput(userRow).setText("");
                Ui.fieldInput(pwRow).setText("");
                clear.setVisibility(View.GONE);
            });
            remRow.addView(clear);
        }
        // The flag is written to Session on every tap, before any login happens.
        remRow.setOnClickListener(v -> {
            remCheck[0] = !remCheck[0];
            remBox.setText(remCheck[0] ? "✓" : "");
            remBox.setBackground(rememberBox(remCheck[0]));
            remSub.setText(remCheck[0] ? "下次打开自动登录，口令只加密存在本机" : "每次都需手动输入");
            s.setRemember(remCheck[0]);
        });

        // 登录按钮 soft primary
        final TextView[] loginHolder = new TextView[1];
        TextView loginBtn = Ui.softButton(this, "登 录", Ui.Tone.Primary, 38, () -> {
            String base = Ui.fieldInput(serverRow).getText().toString().trim();
            if (!base.startsWith("http")) base = "https://" + base;
            String user = Ui.fieldInput(userRow).getText().toString().trim();
            String pass = Ui.fieldInput(pwRow).getText().toString();
            // Username is trimmed and password is not, so spaces inside or around a password are
            // sent unchanged.
            if (user.isEmpty() || pass.isEmpty()) {
                err.setText("请输入用户名和密码");
                err.setVisibility(View.VISIBLE);
                return;
            }
            String fBase = base; boolean rem = remCheck[0];
            // The button stays disabled while the request runs; only an Api.Err re-enables it,
            // since success replaces the whole screen.
            loginHolder[0].setText("登录中…"); loginHolder[0].setEnabled(false);
            err.setVisibility(View.GONE);
            runIo(() -> {
                try {
                    // The typed server and an empty token are set before the call so login goes to
                    // that server; they stay in Api even if login fails.
                    Api.base = fBase; Api.token = "";
                    JSONObject r = Api.login(user, pass);
                    String token = r.optString("token");
                    JSONObject u = r.optJSONObject("user");
                    String name = u != null ? u.optString("name", user) : user;
                    String rl = u != null ? u.optString("role", "user") : "user";
                    Api.token = token;
                    s.setBase(fBase); s.setToken(token); s.setUser(name, rl); s.setRemember(rem);
                    // Credentials are stored only when remember is on; turning it off does not
                    // erase ones already saved.
                    if (rem) s.saveCreds(user, pass);
                    // role is set on the pool thread, then showMain is posted to the main thread,
                    // where the header chip reads it.
                    role = rl; post(this::showMain);
                } catch (Api.Err e) {
                    // The server message goes to the red error line and the button is restored so
                    // the user can retry.
                    post(() -> {
                        err.setText(e.getMessage()); err.setVisibility(View.VISIBLE);
                        loginHolder[0].setText("登 录"); loginHolder[0].setEnabled(true);
                    });
                }
            });
        });
        loginHolder[0] = loginBtn;
        loginBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 38)));

        LinearLayout form = Ui.panel(this, null, userRow);
        Ui.gap(this, form, 8);
        form.addView(pwRow);
        Ui.gap(this, form, 8);
        form.addView(serverRow);
        Ui.gap(this, form, 8);
        form.addView(err);
        Ui.gap(this, form, 10);
        form.addView(remRow);
        Ui.gap(this, form, 12);
        form.addView(loginBtn);
        box.addView(form);
        Ui.gap(this, box, 14);

        // 网络诊断面板
        LinearLayout diag = Ui.panel(this, null);
        LinearLayout dHead = new LinearLayout(this);
        dHead.setOrientation(LinearLayout.HORIZONTAL);
        dHead.setGravity(Gravity.CENTER_VERTICAL);
        dHead.addView(Ui.label(this, "网络诊断"), new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // diagnose uses the current Api.base, which is the stored server or the one from the last
        // login attempt, not unsubmitted text in the field.
        dHead.addView(Ui.chipButton(this, "开始诊断", this::diagnose));
        diag.addView(dHead);
        Ui.gap(this, diag, 6);
        diag.addView(Ui.hint(this, "逐层测：DNS → TCP → TLS → HTTPS，断在哪层就是哪层的问题"));
        box.addView(diag);

        scroll.addView(box);
        setContentView(scroll);

        // 自动登录
        if (autoTry && s.remember()
                && !s.savedUser().isEmpty() && !s.savedPass().isEmpty()) {
            // performClick runs the same handler as a tap, using the prefilled fields;
            // showLogin(false) after a 401 skips this, so an expired session does not log in again
            // by itself.
            loginBtn.performClick();
        }
    }

    /**
     * Blue fill when checked, tint when not, with rounded corners.
     */
    GradientDrawable rememberBox(boolean on) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(c(on ? R.color.blue : R.color.bg_tint));
        d.setCornerRadius(Ui.dp(this, 5));
        return d;
    }

    /**
     * Times Api.version by wall clock: a start of 1000 and end of 1235 gives "235 ms", covering
     * network and parsing. Both results reach the user as a toast posted to the main thread.
     */
    void diagnose() {
        runIo(() -> {
            long t = System.currentTimeMillis();
            try {
                JSONObject v = Api.version();
                long ms = System.currentTimeMillis() - t;
                post(() -> toast("连接正常 · " + ms + " ms · 服务端 " + v.optString("serverVersion")));
            } catch (Api.Err e) {
                post(() -> toast("连接失败：" + e.getMessage()));
            }
        });
    }

    // ---------------- 主界面 ----------------

    void showMain() {
        // Pages belong to the shell being replaced (their views still sit in its content), so a new
        // shell, as after a login again, builds its own.
        java.util.Arrays.fill(pages, null);
        // Column layout: header, one-pixel line, weighted content, then the navigation block.
        root = Ui.col(this);
        root.setBackgroundColor(c(R.color.bg));

        // 紧凑顶栏（34dp）：左小 logo + 标题 + 右 role
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundResource(R.drawable.bg_header);
        header.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 12), 0);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_logo_tint);
        logo.setColorFilter(c(R.color.blue));
        header.addView(logo, Ui.lp(this, 18, 18));
        header.addView(new View(this), Ui.lp(this, 8, 1));
        titleView = Ui.text(this, TITLES[tab], 16, c(R.color.header_ink), true);
        titleView.setSingleLine(true);
        header.addView(titleView, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(new View(this), Ui.lp(this, 8, 1));
        // The chip reflects role at build time and only changes when showMain runs again.
        TextView roleTxt = Ui.text(this, isAdmin() ? "管理员" : "只读用户", 10,
                c(R.color.header_ink), true);
        GradientDrawable chipBg = new GradientDrawable();
        chipBg.setColor(c(R.color.bg_tint));
        chipBg.setCornerRadius(Ui.dp(this, 50));
        roleTxt.setBackground(chipBg);
        roleTxt.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
        header.addView(roleTxt);
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 34)));
        View hline = new View(this);
        hline.setBackgroundColor(c(R.color.line));
        root.addView(hline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        content = new FrameLayout(this);
        // Height 0 with weight 1 gives content all vertical space left after the header and
        // navigation.
        content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        root.addView(content);
        // Must follow the creation of content, because buildBusyOverlay adds the overlay into it.
        buildBusyOverlay();

        // 底部导航（56dp，图标 + 文字）
        navBar = new LinearLayout(this);
        navBar.setOrientation(LinearLayout.HORIZONTAL);
        navBar.setBackgroundColor(Color.WHITE);
        navBar.setPadding(Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4));

        // 顶部 1px 分隔线 + 导航本身
        View navDivider = new View(this);
        navDivider.setBackgroundColor(c(R.color.line));
        LinearLayout navWrap = Ui.col(this);
        navWrap.addView(navDivider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        navWrap.addView(navBar);

        // ICONS is read with the same index, so ICONS and TITLES must have equal length.
        for (int i = 0; i < TITLES.length; i++) {
            final int idx = i;
            LinearLayout item = Ui.col(this);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 6));
            ImageView iv = new ImageView(this);
            iv.setImageResource(ICONS[i]);
            item.addView(iv, Ui.lp(this, 19, 19));
            Ui.gap(this, item, 1);
            TextView lab = Ui.text(this, TITLES[i], 10, c(R.color.ink2), false);
            lab.setSingleLine(true);
            lab.setIncludeFontPadding(false);
            lab.setGravity(Gravity.CENTER);
            item.addView(lab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // The tag keeps icon and label together so switchTab can restyle them without
            // searching children.
            item.setTag(new View[]{iv, lab});
            item.setOnClickListener(v -> switchTab(idx));
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            itemLp.leftMargin = Ui.dp(this, 3); itemLp.rightMargin = Ui.dp(this, 3);
            navBar.addView(item, itemLp);
        }
        navBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 56)));
        root.addView(navWrap);

        setContentView(root);
        // switchTab needs navBar and content built, so it comes last.
        switchTab(tab);
    }

    static final int[] ICONS = {
            R.drawable.ic_tab_device, R.drawable.ic_tab_locate, R.drawable.ic_tab_arp,
            R.drawable.ic_tab_tools, R.drawable.ic_tab_settings
    };

    /**
     * Restyles every navigation item: the active one gets a blue tint, bold label and a soft
     * rounded fill inset by 3 and 4 dp, the others a transparent fill. Then it swaps the page and
     * calls onShow on every switch, even when the same tab is chosen again.
     */
    void switchTab(int idx) {
        tab = idx;
        if (titleView != null) titleView.setText(TITLES[idx]);
        for (int i = 0; i < navBar.getChildCount(); i++) {
            View it = navBar.getChildAt(i);
            View[] pair = (View[]) it.getTag();
            boolean active = (i == idx);
            ImageView iv = (ImageView) pair[0];
            TextView lab = (TextView) pair[1];
            iv.setColorFilter(c(active ? R.color.blue_ink : R.color.ink3));
            lab.setTextColor(c(active ? R.color.blue_ink : R.color.ink2));
            lab.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(active ? c(R.color.blue_soft) : 0);
            gd.setCornerRadius(Ui.dp(this, 12));
            it.setBackground(new android.graphics.drawable.InsetDrawable(gd,
                    Ui.dp(this, 3), Ui.dp(this, 4), Ui.dp(this, 3), Ui.dp(this, 4)));
        }
        content.removeAllViews();
        // Pages are created lazily, so a tab's constructor runs only on first visit.
        if (pages[idx] == null) pages[idx] = newPage(idx);
        content.addView(pages[idx].v);
        // Added last so the overlay draws above the page and, being clickable, takes the touches
        // meant for it.
        if (busyOverlay != null) content.addView(busyOverlay);
        pages[idx].onShow();
    }

    Page newPage(int idx) {
        switch (idx) {
            // Index 4 and any other value not listed fall through to SettingsPage.
            case 0: return new DevicePage(this);
            case 1: return new LocatePage(this);
            case 2: return new ArpPage(this);
            case 3: return new ToolsPage(this);
            default: return new SettingsPage(this);
        }
    }

    // ---------------- 全局等待遮罩 ----------------

    FrameLayout busyOverlay;
    TextView busyText;

    /**
     * Half-transparent dark layer; clickable with an empty listener so taps never reach the page
     * beneath. It starts hidden.
     */
    void buildBusyOverlay() {
        busyOverlay = new FrameLayout(this);
        busyOverlay.setBackgroundColor(0x55000000);
        busyOverlay.setClickable(true);
        busyOverlay.setOnClickListener(v -> {});

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_dialog);
        int p = Ui.dp(this, 16);
        card.setPadding(p, Ui.dp(this, 12), p, Ui.dp(this, 12));

        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminate(true);
        // Tints the spinner drawable so it matches the active tab color.
        pb.getIndeterminateDrawable().setTint(c(R.color.blue_ink));
        card.addView(pb, Ui.lp(this, 22, 22));

        busyText = Ui.text(this, "正在查询…", 13, c(R.color.ink), false);
        LinearLayout.LayoutParams tlp = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.leftMargin = Ui.dp(this, 10);
        card.addView(busyText, tlp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        busyOverlay.addView(card, lp);
        busyOverlay.setVisibility(View.GONE);
        content.addView(busyOverlay);
    }

    /**
     * Does nothing before showMain builds the overlay, such as on the login screen. Calls are not
     * counted, so one endBusy hides it even after several beginBusy calls. Both touch views and
     * belong on the main thread.
     */
    void beginBusy(String text) {
        if (busyOverlay == null) return;
        busyText.setText(text);
        busyOverlay.setVisibility(View.VISIBLE);
    }

    void endBusy() {
        if (busyOverlay == null) return;
        busyOverlay.setVisibility(View.GONE);
    }

    // ---------------- 工具（供页面调用） ----------------

    int c(int res) { return getColor(res); }

    /**
     * Returns an empty string if the package lookup fails for any reason.
     */
    String appVersion() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /**
     * Compares against the field, so it reflects the last login or relogin.
     */
    boolean isAdmin() { return "admin".equals(role); }

    void runIo(Runnable r) { if (!io.isShutdown()) io.execute(r); }
    void post(Runnable r) { ui.post(r); }
    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    String resolveHost(String input) {
        String v = input == null ? "" : input.trim();
        if (v.matches("\\d+")) return s.prefix() + v;
        return v;
    }

    /**
     * From API 29 the file goes through MediaStore into the 溯源 subfolder of public downloads and a
     * content Uri is returned. Below 29 it is written to the downloads folder itself, scanned so
     * it shows up, and a file Uri is returned. Errors propagate to the caller.
     */
    Uri saveFile(String name, String mime, byte[] data) throws Exception {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
            cv.put(MediaStore.Downloads.MIME_TYPE, mime);
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/溯源");
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(data); }
            return uri;
        } else {
            java.io.File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            java.io.File f = new java.io.File(dir, name);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) { fos.write(data); }
            android.media.MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, new String[]{mime}, null);
            return Uri.fromFile(f);
        }
    }

    /**
     * Same split as saveFile, but into the 溯源 subfolder of pictures, always labeled image/jpeg
     * whatever the bytes are.
     */
    Uri saveImage(String name, byte[] data) throws Exception {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/溯源");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(data); }
            return uri;
        } else {
            java.io.File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            java.io.File f = new java.io.File(dir, name);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) { fos.write(data); }
            android.media.MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
            return Uri.fromFile(f);
        }
    }

    /**
     * Switching first makes sure the ARP page exists before the MAC is handed over; the instanceof
     * check guards the cast.
     */
    void openArpByMac(String mac) {
        switchTab(2);
        if (pages[2] instanceof ArpPage) ((ArpPage) pages[2]).setMacAndSearch(mac);
    }

    void onError(Api.Err e) {
        // A 401 clears the stored login and token and posts the login screen without auto-login.
        // Any other status only shows its message, and the toast is shown directly rather than
        // through post.
        if (e.status == 401) {
            s.clearLogin(); Api.token = "";
            post(() -> showLogin(false));
            toast("登录已过期，请重新登录");
        } else {
            toast(e.getMessage());
        }
    }
}
