/*
 * Builds a scrolling page with a tappable row showing a.s.hsm() that calls a.switchTab(4), an IP
 * input with a query button, and a MAC input with a reverse-lookup button. Each query validates
 * its input, calls a.beginBusy, runs the Api request inside a.runIo, and hands the outcome to
 * a.post, where a.endBusy is always called before either showing results or calling a.onError.
 * showCard renders one ARP entry into the shared results container, with copy buttons and a
 * hand-off of the MAC to LocatePage on tab 1. build must run first, because every other method
 * uses the fields it assigns.
 */
package com.alvolor.switchinspect.lite;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** ARP：IP→MAC（可直接定位该 MAC）+ MAC 反查。 */
class ArpPage extends Page {
    /**
     * Assigned only in build; calling lookup, byMac or setMacAndSearch before build dereferences
     * null.
     */
    EditText ip, macInput;
    /**
     * byMac clears it before adding cards; lookup adds its card after whatever is already there.
     */
    LinearLayout results;

    ArpPage(MainActivity a) { super(a); }

    @Override View build() {
        ScrollView sv = new ScrollView(c);
        sv.setBackgroundColor(a.c(R.color.bg));
        LinearLayout root = Ui.col(c);
        root.setPadding(Ui.dp(c, 12), Ui.dp(c, 6), Ui.dp(c, 12), Ui.dp(c, 6));

        // 工作核心（点击去修改）
        LinearLayout core = new LinearLayout(c);
        core.setOrientation(LinearLayout.HORIZONTAL);
        core.setGravity(Gravity.CENTER_VERTICAL);
        core.setPadding(Ui.dp(c, 4), Ui.dp(c, 7), Ui.dp(c, 4), Ui.dp(c, 7));
        core.addView(Ui.text(c, "赫斯曼核心", 10.5f, a.c(R.color.ink2), false));
        core.addView(new View(c), Ui.lp(c, 8, 1));
        // The text is set only here, so the shown value is the one read when build ran.
        TextView coreValue = Ui.text(c, a.s.hsm(), 12.5f, a.c(R.color.ink), false);
        coreValue.setSingleLine(true);
        core.addView(coreValue, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        core.addView(Ui.text(c, "修改", 10.5f, a.c(R.color.sky_ink), true));
        core.setOnClickListener(v -> a.switchTab(4));
        root.addView(core);

        // 卡1：IP→MAC
        LinearLayout ipBox = Ui.compactField(c, "IP", "", "10.138.190.2", false, null, null);
        ip = Ui.fieldInput(ipBox);
        LinearLayout step1 = new LinearLayout(c);
        step1.setOrientation(LinearLayout.HORIZONTAL);
        step1.setGravity(Gravity.CENTER_VERTICAL);
        step1.addView(ipBox, new LinearLayout.LayoutParams(0, Ui.dp(c, 38), 1));
        TextView go = Ui.softButton(c, "查询", Ui.Tone.Primary, 38, this::lookup);
        LinearLayout.LayoutParams goLp = new LinearLayout.LayoutParams(Ui.dp(c, 64), Ui.dp(c, 38));
        goLp.leftMargin = Ui.dp(c, 8);
        step1.addView(go, goLp);
        // 卡2：MAC 反查
        LinearLayout macBox = Ui.compactField(c, "MAC", "", "94:AE:E3:11:D1:00", false, null, null);
        macInput = Ui.fieldInput(macBox);
        LinearLayout step2 = new LinearLayout(c);
        step2.setOrientation(LinearLayout.HORIZONTAL);
        step2.setGravity(Gravity.CENTER_VERTICAL);
        step2.addView(macBox, new LinearLayout.LayoutParams(0, Ui.dp(c, 38), 1));
        TextView by = Ui.softButton(c, "反查", Ui.Tone.Sky, 38, this::byMac);
        LinearLayout.LayoutParams byLp = new LinearLayout.LayoutParams(Ui.dp(c, 64), Ui.dp(c, 38));
        byLp.leftMargin = Ui.dp(c, 8);
        step2.addView(by, byLp);
        LinearLayout lookupPanel = Ui.panel(c, null, step1);
        Ui.gap(c, lookupPanel, 8);
        lookupPanel.addView(step2);
        root.addView(lookupPanel);

        results = Ui.col(c);
        root.addView(results);

        sv.addView(root);
        return sv;
    }

    /** 他处跳转过来：填 MAC 直接反查。 */
    void setMacAndSearch(String mac) { macInput.setText(mac); byMac(); }

    void lookup() {
        // Only emptiness is checked here; unlike byMac, the IP format is not validated before the
        // request.
        String ipv = ip.getText().toString().trim();
        if (ipv.isEmpty()) { a.toast("填 IP"); return; }
        a.beginBusy("正在查询 ARP…");
        a.runIo(() -> {
            try {
                JSONObject r = Api.arpLookup(a.s.hsm(), ipv);
                // The whole reply object is passed to showCard, which reads ip, mac, iface, type
                // and age from its top level.
                a.post(() -> { a.endBusy(); showCard(r); });
            } catch (Api.Err e) { a.post(() -> { a.endBusy(); a.onError(e); }); }
        });
    }

    void byMac() {
        // Strips spaces and uppercases, e.g. " aa-bb-cc-dd-ee-ff " becomes "AA-BB-CC-DD-EE-FF".
        String mv = macInput.getText().toString().trim().replace(" ", "").toUpperCase();
        if (mv.isEmpty()) { a.toast("填 MAC"); return; }
        // Requires six hex pairs with ":" or "-" between them, and mixed separators also pass;
        // dotted forms like "aabb.ccdd.eeff" are rejected.
        if (!mv.matches("([0-9A-F]{2}[:-]){5}[0-9A-F]{2}")) {
            a.toast("MAC 格式不对：" + mv); return;
        }
        a.beginBusy("正在反查 MAC…");
        a.runIo(() -> {
            try {
                JSONObject r = Api.arpByMac(a.s.hsm(), mv);
                // Read on the same thread as the request; null when the reply has no items array.
                JSONArray items = r.optJSONArray("items");
                a.post(() -> {
                    a.endBusy();
                    results.removeAllViews();
                    if (items == null || items.length() == 0) { results.addView(Ui.hint(c, "没有记录")); return; }
                    // At most 100 cards are shown; entries that are not objects are skipped.
                    for (int i = 0; i < Math.min(items.length(), 100); i++) {
                        JSONObject it = items.optJSONObject(i);
                        if (it != null) showCard(it);
                    }
                });
            } catch (Api.Err e) { a.post(() -> { a.endBusy(); a.onError(e); }); }
        });
    }

    /** 一条 ARP 结果（ip/mac/iface/type/age），带操作。 */
    void showCard(JSONObject it) {
        LinearLayout card = Ui.col(c);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(a.c(R.color.bg_soft));
        bg.setCornerRadius(Ui.dp(c, 12));
        bg.setStroke(Ui.dp(c, 1), a.c(R.color.line));
        card.setBackground(bg);
        card.setPadding(Ui.dp(c, 10), Ui.dp(c, 8), Ui.dp(c, 10), Ui.dp(c, 8));

        LinearLayout head = new LinearLayout(c);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(c, it.optString("ip"), 13, a.c(R.color.ink), true));
        head.addView(new View(c), Ui.lp(c, 8, 1));
        head.addView(Ui.text(c, it.optString("mac"), 12, a.c(R.color.ink2), false));
        card.addView(head);
        card.addView(Ui.text(c, "接口 " + it.optString("iface") + " · " + it.optString("type")
                + " · Age " + it.optString("age"), 10.5f, a.c(R.color.ink2), false));
        Ui.gap(c, card, 6);

        LinearLayout acts = new LinearLayout(c);
        acts.setOrientation(LinearLayout.HORIZONTAL);
        // Captured once so the buttons act on the values as displayed on the card.
        String ipv = it.optString("ip"), mac = it.optString("mac");
        acts.addView(Ui.miniButton(c, "复制 IP", () -> copy(ipv)));
        LinearLayout.LayoutParams macLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(c, 26));
        macLp.leftMargin = Ui.dp(c, 6);
        acts.addView(Ui.miniButton(c, "复制 MAC", () -> copy(mac)), macLp);
        LinearLayout.LayoutParams locateLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(c, 26));
        locateLp.leftMargin = Ui.dp(c, 6);
        acts.addView(Ui.miniButton(c, "定位此 MAC", () -> {
            // Switches tab first, and passes the MAC only if pages[1] is a LocatePage; otherwise
            // the tab changes and nothing starts.
            a.switchTab(1);
            if (a.pages[1] instanceof LocatePage) ((LocatePage) a.pages[1]).setMacAndStart(mac);
        }), locateLp);
        card.addView(acts);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, 8);
        results.addView(card, lp);
    }

    void copy(String s) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the clipboard contents with a plain-text clip labelled "v".
        cm.setPrimaryClip(ClipData.newPlainText("v", s));
        a.toast("已复制：" + s);
    }
}
