/*
 * Builds a scrollable tools screen with two panels: server-side network checks (a repeated ping
 * and a TCP port probe against one host field) and a camera snapshot panel with a stream selector
 * and a saved-password list. Each action reads its inputs on the UI thread, runs the Api call
 * through a.runIo, and posts the result back with a.post. The result goes into that tool's own
 * slot (pingSlot, tcpSlot or camSlot), so it replaces only that tool's earlier output. The field
 * channel is shared between the stream chips and shoot, and lastShot is shared between shoot and
 * saveShot.
 */
package com.alvolor.switchinspect.lite;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 工具：Ping / 端口探测 / 摄像头快照。 */
class ToolsPage extends Page {
    /**
     * These views are assigned only inside build(), so every action method relies on build()
     * having run first.
     */
    EditText host, port, camHost, camPass;
    LinearLayout results;          // 整个结果区
    LinearLayout pingSlot, tcpSlot, camSlot; // 三行结果独立就地显示
    /**
     * shoot maps any value other than "102" to 101; the initial "101" matches the 主码流 chip, which
     * is created already selected.
     */
    String channel = "101";        // 101 主码流 / 102 子码流
    /**
     * This holds the raw bytes of the most recent successful snapshot and is written only on the
     * UI thread; saveShot refuses to run while it is null.
     */
    byte[] lastShot;
    /**
     * This holds the currently open password-list dialog, so that 使用 can close it and 删除 and
     * addCredDialog can close it and reopen a fresh list.
     */
    Dialog credDlg;
    TextView credBtn;

    ToolsPage(MainActivity a) { super(a); }

    /**
     * Lays out the network panel, the camera panel (two rows), and then the three result slots in
     * that order, and returns the ScrollView as the page root.
     */
    @Override View build() {
        ScrollView sc = new ScrollView(c); sc.setBackgroundColor(a.c(R.color.bg));
        LinearLayout box = Ui.col(c); box.setPadding(Ui.dp(c, 12), Ui.dp(c, 6), Ui.dp(c, 12), Ui.dp(c, 6));

        // 网络工具：目标 + Ping + 端口 + 探测 同一排
        LinearLayout eHost = Ui.compactField(c, "目标", "", "11.94", false, null, null);
        // Host and port fields get fixed dp sizes so the row of 46 dp buttons lines up with them
        // at a height of 38 dp.
        eHost.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, 150), Ui.dp(c, 38)));
        host = Ui.fieldInput(eHost);
        LinearLayout ePort = Ui.compactField(c, "", "", "端口", false,
                null, null);
        ePort.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, 46), Ui.dp(c, 38)));
        port = Ui.fieldInput(ePort);
        LinearLayout rAll = new LinearLayout(c); rAll.setOrientation(LinearLayout.HORIZONTAL); rAll.setGravity(Gravity.CENTER_VERTICAL);
        rAll.addView(eHost);
        // A zero-width spacer with weight 1 takes up the free space, which pushes Ping, the port
        // field and 探测 to the right edge.
        rAll.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1f));
        TextView bPing = Ui.softButton(c, "Ping", Ui.Tone.Sky, 38, this::ping);
        LinearLayout.LayoutParams pingLp = new LinearLayout.LayoutParams(Ui.dp(c, 46), Ui.dp(c, 38));
        pingLp.leftMargin = Ui.dp(c, 6); rAll.addView(bPing, pingLp);
        // 端口放在 Ping 右边（同一排）
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(Ui.dp(c, 46), Ui.dp(c, 38));
        pLp.leftMargin = Ui.dp(c, 6); rAll.addView(ePort, pLp);
        TextView bTcp = Ui.softButton(c, "探测", Ui.Tone.Sky, 38, this::tcp);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(Ui.dp(c, 46), Ui.dp(c, 38));
        tLp.leftMargin = Ui.dp(c, 6); rAll.addView(bTcp, tLp);
        LinearLayout netPanel = Ui.panel(c, "网络工具 · 从服务器发起", rAll);
        box.addView(netPanel);

        // 摄像头快照：地址/密码 + 子码流/主码流 + 操作(画面/下载/档案)
        LinearLayout eCH = Ui.compactField(c, "地址", "", "11.94", false, null, null);
        eCH.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, 150), Ui.dp(c, 38)));
        camHost = Ui.fieldInput(eCH);
        LinearLayout ePass = Ui.compactField(c, "密码", "", "手输", true, null, null);
        ePass.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, 150), Ui.dp(c, 38)));
        camPass = Ui.fieldInput(ePass);
        // 第1排：地址 + 画面/下载/档案
        LinearLayout camRow1 = new LinearLayout(c); camRow1.setOrientation(LinearLayout.HORIZONTAL); camRow1.setGravity(Gravity.CENTER_VERTICAL);
        camRow1.addView(eCH);
        camRow1.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1f));
        TextView bCam = Ui.softButton(c, "画面", Ui.Tone.Sky, 38, this::shoot);
        LinearLayout.LayoutParams camLp = new LinearLayout.LayoutParams(Ui.dp(c, 46), Ui.dp(c, 38));
        camLp.leftMargin = Ui.dp(c, 6); camRow1.addView(bCam, camLp);
        TextView bDl = Ui.softButton(c, "下载", Ui.Tone.Sky, 38, this::saveShot);
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(Ui.dp(c, 46), Ui.dp(c, 38));
        dLp.leftMargin = Ui.dp(c, 6); camRow1.addView(bDl, dLp);
        credBtn = Ui.softButton(c, "档案", Ui.Tone.Sky, 38, this::credsDialog);
        LinearLayout.LayoutParams credLp = new LinearLayout.LayoutParams(Ui.dp(c, 46), Ui.dp(c, 38));
        credLp.leftMargin = Ui.dp(c, 6); camRow1.addView(credBtn, credLp);
        // 第2排：密码（靠左） + 子码流/主码流
        LinearLayout camRow2 = new LinearLayout(c); camRow2.setOrientation(LinearLayout.HORIZONTAL); camRow2.setGravity(Gravity.CENTER_VERTICAL);
        // Both chips are created with no-op callbacks; the real listeners are attached further
        // down, once both views exist, because each handler restyles both chips.
        final TextView sub = Ui.segChip(c, "子码流", false, () -> {});
        final TextView main = Ui.segChip(c, "主码流", true, () -> {});
        LinearLayout.LayoutParams pwLp = new LinearLayout.LayoutParams(Ui.dp(c, 150), Ui.dp(c, 38));
        camRow2.addView(ePass, pwLp);
        camRow2.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1f)); // 子码流/主码流靠右
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(c, 38));
        subLp.leftMargin = Ui.dp(c, 6); camRow2.addView(sub, subLp);
        LinearLayout.LayoutParams mainLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(c, 38));
        mainLp.leftMargin = Ui.dp(c, 6); camRow2.addView(main, mainLp);
        // Tapping a chip sets channel and repaints the pair, so exactly one chip looks selected.
        sub.setOnClickListener(v -> { channel = "102"; styleSeg(sub, true); styleSeg(main, false); });
        main.setOnClickListener(v -> { channel = "101"; styleSeg(sub, false); styleSeg(main, true); });
        LinearLayout camPanel = Ui.panel(c, "摄像头 · 快照", camRow1);
        Ui.gap(c, camPanel, 6);
        camPanel.addView(camRow2);
        box.addView(camPanel);

        // 三行独立 slot：每个工具的结果直接显示在各自那行下方（Ping/探测/画面 就地出）
        results = Ui.col(c);
        // The slot order fixes the on-screen order of results: ping, then port probe, then
        // snapshot.
        pingSlot = Ui.col(c); tcpSlot = Ui.col(c); camSlot = Ui.col(c);
        results.addView(pingSlot); results.addView(tcpSlot); results.addView(camSlot);
        box.addView(results);
        // This runs after credBtn has been assigned, so its null guard passes.
        updateCredBtn();

        sc.addView(box);
        return sc;
    }

    /** Repaints a segment chip as selected or not, with the same look Ui.segChip gives it. */
    void styleSeg(TextView b, boolean on) { Ui.styleSeg(c, b, on); }

    /**
     * Runs five separate single-packet Api.ping calls on the IO thread, 500 ms apart, updating a
     * progress line after each one, and then hands the totals to renderPing.
     */
    void ping() {
        String h = host.getText().toString().trim();
        if (h.isEmpty()) { a.toast("先填目标"); return; }
        // 就地 5 次 ping，每次显示进度
        pingSlot.removeAllViews();
        final TextView pgRun = Ui.hint(c, "Ping 中… 0/5");
        pgRun.setPadding(0, Ui.dp(c, 10), 0, 0);
        pingSlot.addView(pgRun);
        a.runIo(() -> {
            int recv = 0; List<Double> rtts = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                try {
                    JSONObject r = Api.ping(h, 1);
                    // A call that throws Api.Err counts as a lost packet; round-trip times are
                    // collected only from replies that report received > 0.
                    if (r.optInt("received") > 0) { recv++; JSONArray rr = r.optJSONArray("rtts"); if (rr != null) for (int k=0;k<rr.length();k++) rtts.add(rr.optDouble(k)); }
                } catch (Api.Err ignored) {}
                // done is copied into a final local because the posted lambda runs later, after i
                // has already changed.
                final int done = i+1; a.post(() -> pgRun.setText("Ping 中… " + done + "/5"));
                // There is no pause after the fifth attempt, so the pauses add only 4 × 500 = 2 s
                // to the time the calls take; an interrupt cuts that pause short.
                if (i < 4) try { Thread.sleep(500); } catch (InterruptedException ignored) {}
            }
            // recv changes in the loop, so the posted lambda captures an effectively final copy.
            int frecv = recv;
            a.post(() -> renderPing(h, frecv, rtts));
        });
    }

    /**
     * Replaces the progress hint with a panel showing reachability, packet loss, average/min/max
     * latency, and one entry per collected round-trip time.
     */
    void renderPing(String h, int recv, List<Double> rtts) {
        pingSlot.removeAllViews();
        LinearLayout panel = Ui.panel(c, "Ping " + h);
        boolean ok = recv > 0;
        LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView dot = Ui.text(c, ok ? "通" : "不通", 13, a.c(ok ? R.color.ok : R.color.danger), true);
        row.addView(dot);
        row.addView(new View(c), Ui.lp(c, 8, 1));
        StringBuilder sb = new StringBuilder();
        // Loss is measured against a fixed 5 attempts: for example, recv = 3 gives (5 − 3) × 100 /
        // 5 = 40%, and the integer division is exact because 5 divides every multiple of 100.
        sb.append("5 包 · 收 ").append(recv).append(" · 丢 ").append((5 - recv) * 100 / 5).append("%");
        if (ok && !rtts.isEmpty()) {
            // mn starts at Double.MAX_VALUE so the first sample replaces it; with samples 10.0 and
            // 12.5, the line reads "平均 11.25 ms（10.00~12.50）".
            double sum = 0, mn = Double.MAX_VALUE, mx = 0;
            for (double v : rtts) { sum += v; mn = Math.min(mn, v); mx = Math.max(mx, v); }
            sb.append(" · 平均 ").append(fmt(sum / rtts.size())).append(" ms（").append(fmt(mn)).append("~").append(fmt(mx)).append("）");
        }
        row.addView(Ui.text(c, sb.toString(), 12, a.c(R.color.ink), false));
        panel.addView(row);
        // 每次延迟列成一行
        if (!rtts.isEmpty()) {
            StringBuilder seq = new StringBuilder();
            // The #n labels count collected replies, not attempts, so when attempt 2 is lost, #2
            // shows the third attempt's time.
            for (int i = 0; i < rtts.size(); i++) { if (i>0) seq.append("  "); seq.append("#").append(i+1).append(" ").append(fmt(rtts.get(i))); }
            TextView tseq = Ui.text(c, seq.toString(), 10.5f, a.c(R.color.ink2), false);
            tseq.setPadding(0, Ui.dp(c, 4), 0, 0);
            panel.addView(tseq);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, 10);
        pingSlot.addView(panel, lp);
    }

    void showPing(JSONObject r) {
        LinearLayout panel = Ui.panel(c, "Ping " + r.optString("ip", r.optString("host")));
        boolean ok = r.optInt("received") > 0;
        LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.text(c, ok ? "通" : "不通", 13, a.c(ok ? R.color.ok : R.color.danger), true));
        row.addView(new View(c), Ui.lp(c, 8, 1));
        String txt = r.optInt("received") + "/" + r.optInt("sent") + " 包 · 丢包 " + (int) r.optDouble("lossPct") + "%"
                + (ok ? " · 平均 " + fmt(r.optDouble("avgMs")) + " ms" : "");
        row.addView(Ui.text(c, txt, 12, a.c(R.color.ink), false));
        panel.addView(row);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, 10);
        pingSlot.removeAllViews(); pingSlot.addView(panel, lp);
    }

    /**
     * Locale.US forces a dot as the decimal separator whatever the device locale is; for example,
     * 3.14159 becomes "3.14".
     */
    String fmt(double v) { return String.format(Locale.US, "%.2f", v); }

    /**
     * Probes one TCP port on the host field through Api.tcp and shows the reported state, the time
     * taken and any error text in tcpSlot.
     */
    void tcp() {
        String h = host.getText().toString().trim();
        if (h.isEmpty()) { a.toast("先填目标"); return; }
        // An empty port field falls back to 554.
        int portNo = 554; String pText = port.getText().toString().trim();
        // Text that is not an integer stops the probe with a toast before any busy state starts.
        if (!pText.isEmpty()) { try { portNo = Integer.parseInt(pText); } catch (Exception e) { a.toast("端口要是数字"); return; } }
        final int p = portNo;
        // beginBusy is matched by endBusy on both the success path and the Api.Err path.
        a.beginBusy("正在探测端口…");
        a.runIo(() -> {
            try {
                JSONObject r = Api.tcp(h, p);
                a.post(() -> {
                    a.endBusy();
                    String st = r.optString("state");
                    // Known states map to labels; any other or missing state shows as 错误.
                    String conn = "open".equals(st) ? "可连" : "refused".equals(st) ? "拒绝" : "timeout".equals(st) ? "超时"
                            : "unreachable".equals(st) ? "不可达" : "错误";
                    // open is green, timeout and unreachable are warning-coloured, and everything
                    // else, refused included, is danger-coloured.
                    int col = "open".equals(st) ? a.c(R.color.ok) : ("timeout".equals(st) || "unreachable".equals(st)) ? a.c(R.color.warn) : a.c(R.color.danger);
                    // The title uses the port echoed back in the response rather than the local p.
                    LinearLayout panel = Ui.panel(c, "端口 " + r.optInt("port"));
                    LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
                    row.addView(Ui.text(c, conn, 13, col, true));
                    row.addView(new View(c), Ui.lp(c, 8, 1));
                    row.addView(Ui.text(c, fmt(r.optDouble("ms")) + " ms", 12, a.c(R.color.ink), false));
                    panel.addView(row);
                    // The error hint is added only when the response carries non-empty error text.
                    if (!r.optString("error").isEmpty()) panel.addView(Ui.hint(c, r.optString("error")));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = Ui.dp(c, 10);
                    tcpSlot.removeAllViews(); tcpSlot.addView(panel, lp);
                });
            } catch (Api.Err e) { a.post(() -> { a.endBusy(); a.onError(e); }); }
        });
    }

    // 摄像头密码档案：密码加密后存本地。
    JSONArray creds() { try { return new JSONArray(a.s.camCreds()); } catch (Exception e) { return new JSONArray(); } }
    /**
     * Stores the whole array as one string through a.s; creds() falls back to an empty array when
     * the stored text does not parse.
     */
    void saveCreds(JSONArray arr) { a.s.setCamCreds(arr.toString()); updateCredBtn(); }
    /**
     * The guard covers calls made before build() has created the button.
     */
    void updateCredBtn() { if (credBtn == null) return; credBtn.setText("档案"); }

    /**
     * Shows every saved entry with 使用 and 删除 buttons, followed by a 新增档案 button, inside a
     * scrollable dialog kept in credDlg.
     */
    void credsDialog() {
        JSONArray arr = creds();
        LinearLayout box = Ui.col(c);
        if (arr.length() == 0) {
            box.addView(Ui.hint(c, "还没有档案；点「新增」存一个密码，选中后自动填到密码框"));
        } else {
            for (int i = 0; i < arr.length(); i++) {
                // Entries that are not objects are skipped, but idx keeps the array position, so
                // deleting still removes the correct element.
                final JSONObject o = arr.optJSONObject(i); if (o == null) continue;
                final int idx = i;
                final String name = o.optString("name", "档案");
                LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, Ui.dp(c, 7), 0, Ui.dp(c, 7));
                TextView nm = Ui.text(c, name, 13, a.c(R.color.ink), true);
                row.addView(nm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                TextView use = Ui.miniButton(c, "使用", () -> {
                    // If decryption throws, the password field is cleared instead of keeping
                    // whatever was typed before.
                    try { camPass.setText(Crypto.decrypt(o.optString("pass", ""))); } catch (Exception e) { camPass.setText(""); }
                    if (credDlg != null) credDlg.dismiss();
                });
                row.addView(use);
                TextView del = Ui.miniButton(c, "删除", () -> {
                    JSONArray n = new JSONArray();
                    // Deletion rebuilds the array from the snapshot read when this dialog opened,
                    // leaving out position idx, saves the result and reopens the list from storage,
                    // so the next deletion starts from what is saved now.
                    for (int k = 0; k < arr.length(); k++) if (k != idx) n.put(arr.opt(k));
                    saveCreds(n);
                    if (credDlg != null) credDlg.dismiss();
                    credsDialog();
                    a.toast("已删除 " + name);
                });
                LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(c, 26));
                dLp.leftMargin = Ui.dp(c, 6); row.addView(del, dLp);
                box.addView(row);
                // Dividers go only between rows, never after the last one.
                if (i < arr.length() - 1) { View ln = new View(c); ln.setBackgroundColor(a.c(R.color.line)); box.addView(ln, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)); }
            }
        }
        Ui.gap(c, box, 10);
        box.addView(Ui.chipButton(c, "新增档案", this::addCredDialog));
        ScrollView sv = new ScrollView(c); sv.addView(box);
        // The dialog is kept so the row buttons and addCredDialog can dismiss it.
        credDlg = Ui.dialog(c, "密码档案", null, sv, null);
    }

    /**
     * Collects a name and a password, appends an encrypted entry to the stored list, then closes
     * both dialogs and reopens the list so the new entry appears in it.
     */
    void addCredDialog() {
        LinearLayout box = Ui.col(c);
        LinearLayout eName = Ui.compactField(c, "名称", "", "如 3 号楼", false, null, null);
        LinearLayout ePw = Ui.compactField(c, "密码", "", "密码", true, null, null);
        box.addView(eName); Ui.gap(c, box, 6); box.addView(ePw);
        final EditText name = Ui.fieldInput(eName), p = Ui.fieldInput(ePw);
        // The one-element holder lets the cancel lambda refer to the dialog, which is created only
        // after the buttons.
        final Dialog[] holder = new Dialog[1];
        LinearLayout btns = new LinearLayout(c); btns.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = Ui.softButton(c, "取消", Ui.Tone.Ghost, 38, () -> holder[0].dismiss());
        btns.addView(cancel, new LinearLayout.LayoutParams(0, Ui.dp(c, 38), 1f));
        // Save starts with a no-op callback; its real listener is set after dlg exists so that the
        // handler can dismiss it.
        TextView ok = Ui.softButton(c, "保存", Ui.Tone.Primary, 38, () -> {});
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, Ui.dp(c, 38), 1f);
        okLp.leftMargin = Ui.dp(c, 8); btns.addView(ok, okLp);
        Ui.gap(c, box, 12); box.addView(btns);
        final Dialog dlg = Ui.dialog(c, "新增档案", null, box, null); holder[0] = dlg;
        ok.setOnClickListener(v -> {
            String nm = name.getText().toString().trim();
            // Only the name is required; an empty password is still encrypted and stored.
            if (nm.isEmpty()) { a.toast("填个名称"); return; }
            try {
                // The list is re-read from storage here so the new entry is appended to what is
                // currently saved.
                JSONArray arr = creds();
                JSONObject o = new JSONObject();
                o.put("name", nm);
                o.put("pass", Crypto.encrypt(p.getText().toString()));   // 本地加密存
                arr.put(o);
                saveCreds(arr);
                dlg.dismiss();
                // The old list dialog is closed and credsDialog rebuilds it from storage, which
                // keeps credDlg pointing at the dialog that is visible.
                if (credDlg != null) { credDlg.dismiss(); credDlg = null; }
                credsDialog();   // 还是档案界面，列表里就有刚存的档案
                a.toast("已保存档案 " + nm);
            } catch (Exception e) { a.toast("保存失败：" + e.getMessage()); }
        });
    }

    /**
     * Requests a JPEG snapshot from the camera address on the chosen stream, decodes it off the UI
     * thread and shows it in camSlot.
     */
    void shoot() {
        String h = camHost.getText().toString().trim();
        String pw = camPass.getText().toString();   // 手输
        if (h.isEmpty()) { a.toast("先填摄像头地址"); return; }
        // Only "102" selects the sub stream; every other value uses 101.
        final int channelNo = "102".equals(channel) ? 102 : 101;
        a.beginBusy("正在向摄像头取图…");
        a.runIo(() -> {
            try {
                // Port 80 and the user name "admin" are fixed; the password is sent as typed,
                // without trimming.
                byte[] jpeg = Api.camSnapshot(h, 80, "admin", pw, channelNo);
                // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable
                // image; then nothing is shown or kept.
                Bitmap bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                // lastShot is assigned on the UI thread together with the display, so 下载 always
                // saves the image being shown.
                a.post(() -> { a.endBusy(); if (bm == null) { a.toast("画面无法解码"); return; } lastShot = jpeg; showShot(bm); });
            } catch (Api.Err e) { a.post(() -> { a.endBusy(); a.onError(e); }); }
        });
    }

    /**
     * Replaces any earlier snapshot with a full-width image panel.
     */
    void showShot(Bitmap bm) {
        LinearLayout panel = Ui.panel(c, null);
        ImageView iv = new ImageView(c);
        // adjustViewBounds with FIT_CENTER lets the view's height follow the image's aspect ratio
        // at full width.
        iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(bm);
        panel.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, 10);
        camSlot.removeAllViews(); camSlot.addView(panel, lp);
    }

    /**
     * Writes the last snapshot bytes through a.saveImage on the IO thread and reports success or
     * the exception message with a toast.
     */
    void saveShot() {
        if (lastShot == null) { a.toast("先看一次画面"); return; }
        a.runIo(() -> {
            try {
                // The millisecond timestamp in the name keeps repeated saves from reusing the same
                // file name.
                String name = "快照-" + System.currentTimeMillis() + ".jpg";
                a.saveImage(name, lastShot);
                a.post(() -> a.toast("已保存到相册/溯源"));
            } catch (Exception e) { a.post(() -> a.toast("保存失败：" + e.getMessage())); }
        });
    }
}
