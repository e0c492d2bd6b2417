/*
 * The 设备 tab: a host field (a bare number is completed with the prefix by a.resolveHost), open,
 * refresh and export. Opening probes the switch and lists its ports; tapping a port opens a dialog
 * with the MACs seen on it (each can go to the ARP tab) and, for admins, the VLAN and enable
 * controls. Changes send the values shown in the table as expect*, so the server can refuse with
 * 409 when the port changed meanwhile; after a change the table is read again. Requests run
 * through a.runIo and their results come back through a.post, as on the other pages.
 */
package com.alvolor.switchinspect.lite;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 设备：打开交换机、端口表、端口 MAC、改 VLAN / 启停端口、导出。 */
class DevicePage extends Page {
    EditText host;
    LinearLayout info, table;
    /** The host whose ports are shown; empty until one was opened. */
    String cur = "";
    Dialog portDlg;

    DevicePage(MainActivity a) { super(a); }

    @Override View build() {
        ScrollView sv = new ScrollView(c); sv.setBackgroundColor(a.c(R.color.bg));
        LinearLayout root = Ui.col(c); root.setPadding(Ui.dp(c, 12), Ui.dp(c, 6), Ui.dp(c, 12), Ui.dp(c, 6));
        LinearLayout hf = Ui.compactField(c, "设备", a.s.lastHost(), "2 或 " + a.s.prefix() + "2", false, null, null);
        host = Ui.fieldInput(hf);
        LinearLayout r1 = new LinearLayout(c); r1.setOrientation(LinearLayout.HORIZONTAL); r1.setGravity(Gravity.CENTER_VERTICAL);
        r1.addView(hf, new LinearLayout.LayoutParams(0, Ui.dp(c, 38), 1));
        LinearLayout.LayoutParams oLp = new LinearLayout.LayoutParams(Ui.dp(c, 64), Ui.dp(c, 38)); oLp.leftMargin = Ui.dp(c, 8);
        r1.addView(Ui.softButton(c, "打开", Ui.Tone.Primary, 38, this::open), oLp);
        LinearLayout r2 = new LinearLayout(c); r2.setOrientation(LinearLayout.HORIZONTAL);
        r2.addView(Ui.chipButton(c, "刷新", this::refresh));
        LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); eLp.leftMargin = Ui.dp(c, 8);
        r2.addView(Ui.chipButton(c, "导出", this::export), eLp);
        LinearLayout p = Ui.panel(c, null, r1); Ui.gap(c, p, 8); p.addView(r2);
        root.addView(p);
        info = Ui.col(c); table = Ui.col(c);
        root.addView(info); root.addView(table);
        sv.addView(root);
        return sv;
    }

    /** 他处跳转过来：填地址直接打开。 */
    void openHost(String ip) { host.setText(ip); open(); }

    void open() {
        String h = a.resolveHost(host.getText().toString());
        if (h.isEmpty()) { a.toast("先填设备地址"); return; }
        host.setText(h); a.s.setLastHost(h);
        a.beginBusy("正在连接设备…");
        a.runIo(() -> {
            try {
                JSONObject d = Api.probe(h);
                JSONObject r = Api.ports(h, false);
                a.post(() -> { a.endBusy(); cur = h; showInfo(d); showPorts(r); });
            } catch (Api.Err e) { a.post(() -> { a.endBusy(); a.onError(e); }); }
        });
    }

    void refresh() { if (cur.isEmpty()) { a.toast("先打开设备"); return; } loadPorts(true); }

    void loadPorts(boolean refresh) {
        String h = cur;
        a.beginBusy("正在读取端口…");
        a.runIo(() -> {
            try {
                JSONObject r = Api.ports(h, refresh);
                a.post(() -> { a.endBusy(); showPorts(r); });
            } catch (Api.Err e) { a.post(() -> { a.endBusy(); a.onError(e); }); }
        });
    }

    void showInfo(JSONObject d) {
        info.removeAllViews();
        info.addView(Ui.panel(c, d.optString("name", cur),
                Ui.text(c, d.optString("host", cur) + " · " + d.optString("model") + " · " + d.optString("location"), 11.5f, a.c(R.color.ink2), false)));
    }

    void showPorts(JSONObject r) {
        table.removeAllViews();
        LinearLayout p = Ui.panel(c, "端口");
        JSONArray items = r.optJSONArray("items");
        if (items == null || items.length() == 0) p.addView(Ui.hint(c, "没有端口"));
        else for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i); if (it == null) continue;
            boolean up = "up".equals(it.optString("link")), en = it.optBoolean("enabled");
            LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(c, 6), 0, Ui.dp(c, 6));
            row.addView(Ui.text(c, it.optString("name"), 12.5f, a.c(R.color.ink), true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(Ui.text(c, up ? "在线" : "断开", 11, a.c(up ? R.color.ok : R.color.ink3), true), new LinearLayout.LayoutParams(Ui.dp(c, 40), ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(Ui.text(c, en ? "启用" : "禁用", 11, a.c(en ? R.color.ink2 : R.color.danger), false), new LinearLayout.LayoutParams(Ui.dp(c, 40), ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(Ui.text(c, "VLAN " + it.optInt("pvid") + " · " + it.optString("mode"), 11, a.c(R.color.ink2), false));
            row.setOnClickListener(v -> portDialog(it));
            p.addView(row);
        }
        table.addView(p);
    }

    /** MACs of the port, then (admins only) VLAN and enable controls against the values shown. */
    void portDialog(JSONObject port) {
        String name = port.optString("name"), h = cur;
        int pvid = port.optInt("pvid"); String mode = port.optString("mode"); boolean en = port.optBoolean("enabled");
        LinearLayout box = Ui.col(c);
        LinearLayout macs = Ui.col(c); macs.addView(Ui.hint(c, "正在读取 MAC…"));
        box.addView(macs);
        if (a.isAdmin()) {
            Ui.gap(c, box, 12);
            LinearLayout pf = Ui.compactField(c, "PVID", String.valueOf(pvid), "1-4094", false, null, null);
            EditText pv = Ui.fieldInput(pf);
            String[] newMode = {mode};
            TextView[] md = new TextView[1];
            md[0] = Ui.chipButton(c, mode, () -> { newMode[0] = "access".equals(newMode[0]) ? "trunk" : "access"; md[0].setText(newMode[0]); });
            LinearLayout mr = new LinearLayout(c); mr.setOrientation(LinearLayout.HORIZONTAL); mr.setGravity(Gravity.CENTER_VERTICAL);
            mr.addView(pf, new LinearLayout.LayoutParams(0, Ui.dp(c, 38), 1));
            LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); mLp.leftMargin = Ui.dp(c, 8);
            mr.addView(md[0], mLp);
            box.addView(mr); Ui.gap(c, box, 8);
            box.addView(Ui.softButton(c, "改 VLAN", Ui.Tone.Primary, 38, () -> {
                int np;
                try { np = Integer.parseInt(pv.getText().toString().trim()); } catch (Exception e) { a.toast("PVID 要是数字"); return; }
                change("正在改 VLAN…", () -> Api.setVlan(h, name, np, newMode[0], pvid, mode));
            }));
            Ui.gap(c, box, 8);
            box.addView(Ui.softButton(c, en ? "禁用端口" : "启用端口", Ui.Tone.Ghost, 38,
                    () -> change(en ? "正在禁用端口…" : "正在启用端口…", () -> Api.setPortAdmin(h, name, !en, en))));
        }
        portDlg = Ui.dialog(c, "端口 " + name, "VLAN " + pvid + " · " + mode + " · " + (en ? "启用" : "禁用"), box, null);
        a.runIo(() -> {
            try {
                JSONObject r = Api.macs(h, name);
                a.post(() -> showMacs(macs, r.optJSONArray("items")));
            } catch (Api.Err e) { a.post(() -> { macs.removeAllViews(); a.onError(e); }); }
        });
    }

    void showMacs(LinearLayout macs, JSONArray items) {
        macs.removeAllViews();
        if (items == null || items.length() == 0) { macs.addView(Ui.hint(c, "这个端口没有 MAC")); return; }
        for (int i = 0; i < items.length(); i++) {
            JSONObject m = items.optJSONObject(i); if (m == null) continue;
            String mac = m.optString("mac");
            LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(c, 4), 0, Ui.dp(c, 4));
            row.addView(Ui.text(c, mac + "  VLAN " + m.optString("vlan"), 12, a.c(R.color.ink), false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(Ui.miniButton(c, "查 IP", () -> { portDlg.dismiss(); a.openArpByMac(mac); }));
            macs.addView(row);
        }
    }

    interface Change { void run() throws Api.Err; }

    /** Runs one port change; on success the dialog closes and the table is read again. */
    void change(String busy, Change call) {
        a.beginBusy(busy);
        a.runIo(() -> {
            try {
                call.run();
                a.post(() -> { a.endBusy(); portDlg.dismiss(); a.toast("已修改"); loadPorts(false); });
            } catch (Api.Err e) { a.post(() -> { a.endBusy(); a.onError(e); }); }
        });
    }

    void export() {
        if (cur.isEmpty()) { a.toast("先打开设备"); return; }
        String h = cur;
        a.beginBusy("正在导出…");
        a.runIo(() -> {
            try {
                byte[] csv = Api.exportPorts(h);
                String name = "端口表-" + h + "-" + System.currentTimeMillis() + ".csv";
                a.saveFile(name, "text/csv", csv);
                a.post(() -> { a.endBusy(); a.toast("已导出到 下载/溯源/" + name); });
            } catch (Api.Err e) { a.post(() -> { a.endBusy(); a.onError(e); });
            } catch (Exception e) { a.post(() -> { a.endBusy(); a.toast("导出失败：" + e.getMessage()); }); }
        });
    }
}
