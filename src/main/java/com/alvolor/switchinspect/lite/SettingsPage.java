/*
 * The 设置 tab: the core switch (a.s.hsm, used by the ARP tab) and the address prefix (a.s.prefix,
 * used when a bare number is typed on the 设备 tab); the account, refreshed through Api.me on each
 * show, with password change and logout; for admins the account list with enable, role and
 * password reset, and the audit log; last the app version. Requests run through a.runIo and their
 * results come back through a.post, as on the other pages.
 */
package com.alvolor.switchinspect.lite;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 设置：核心/前缀、账号、账号管理、审计、关于。 */
class SettingsPage extends Page {
    EditText hsm, prefix, oldPw, newPw;
    TextView who;
    LinearLayout users, audit;

    SettingsPage(MainActivity a) { super(a); }

    @Override View build() {
        ScrollView sv = new ScrollView(c); sv.setBackgroundColor(a.c(R.color.bg));
        LinearLayout root = Ui.col(c); root.setPadding(Ui.dp(c, 12), Ui.dp(c, 6), Ui.dp(c, 12), Ui.dp(c, 12));

        LinearLayout hf = Ui.compactField(c, "赫斯曼核心", a.s.hsm(), "10.138.190.1", false, null, null);
        LinearLayout pf = Ui.compactField(c, "地址前缀", a.s.prefix(), "192.168.16.", false, null, null);
        hsm = Ui.fieldInput(hf); prefix = Ui.fieldInput(pf);
        LinearLayout net = Ui.panel(c, "网络", hf); Ui.gap(c, net, 8); net.addView(pf); Ui.gap(c, net, 8);
        net.addView(Ui.softButton(c, "保存", Ui.Tone.Primary, 38, this::saveNet));
        root.addView(net);

        who = Ui.text(c, "", 12.5f, a.c(R.color.ink), false);
        LinearLayout of = Ui.compactField(c, "原密码", "", "", true, null, null);
        LinearLayout nf = Ui.compactField(c, "新密码", "", "", true, null, null);
        oldPw = Ui.fieldInput(of); newPw = Ui.fieldInput(nf);
        LinearLayout acct = Ui.panel(c, "账号", who); Ui.gap(c, acct, 8);
        acct.addView(of); Ui.gap(c, acct, 8); acct.addView(nf); Ui.gap(c, acct, 8);
        acct.addView(Ui.softButton(c, "改密码", Ui.Tone.Sky, 38, this::changePassword));
        Ui.gap(c, acct, 8);
        acct.addView(Ui.softButton(c, "退出登录", Ui.Tone.Ghost, 38, this::logout));
        root.addView(acct);

        if (a.isAdmin()) {
            users = Ui.col(c); audit = Ui.col(c);
            LinearLayout up = Ui.panel(c, "账号管理", users);
            root.addView(up);
            LinearLayout ap = Ui.panel(c, "审计日志", Ui.chipButton(c, "刷新", this::loadAudit), audit);
            root.addView(ap);
        }

        root.addView(Ui.panel(c, "关于", Ui.text(c, "溯源 · Piste  版本 " + a.appVersion(), 12, a.c(R.color.ink2), false)));
        sv.addView(root);
        return sv;
    }

    @Override void onShow() {
        showWho(a.s.user(), a.s.role());
        a.runIo(() -> {
            try {
                JSONObject r = Api.me();
                a.post(() -> showWho(r.optString("name", a.s.user()), r.optString("role", a.s.role())));
            } catch (Api.Err e) { a.post(() -> a.onError(e)); }
        });
        if (users != null) { loadUsers(); loadAudit(); }
    }

    void showWho(String name, String role) { who.setText(name + " · " + ("admin".equals(role) ? "管理员" : "只读用户")); }

    void saveNet() {
        String h = hsm.getText().toString().trim(), p = prefix.getText().toString().trim();
        if (h.isEmpty() || p.isEmpty()) { a.toast("核心和前缀都要填"); return; }
        a.s.setHsm(h); a.s.setPrefix(p);
        a.toast("已保存");
    }

    void changePassword() {
        String o = oldPw.getText().toString(), n = newPw.getText().toString();
        if (o.isEmpty() || n.isEmpty()) { a.toast("填原密码和新密码"); return; }
        a.beginBusy("正在改密码…");
        a.runIo(() -> {
            try {
                Api.changePassword(o, n);
                // Remembered credentials of this user follow, so a later renewal still logs in.
                if (a.s.savedUser().equals(a.s.user())) a.s.saveCreds(a.s.user(), n);
                a.post(() -> { a.endBusy(); oldPw.setText(""); newPw.setText(""); a.toast("密码已修改"); });
            } catch (Api.Err e) { a.post(() -> { a.endBusy(); a.onError(e); }); }
        });
    }

    void logout() {
        a.beginBusy("正在退出…");
        a.runIo(() -> {
            try { Api.logout(); } catch (Api.Err ignore) {}
            a.post(() -> { a.endBusy(); a.s.clearLogin(); Api.token = ""; a.showLogin(false); });
        });
    }

    void loadUsers() {
        a.runIo(() -> {
            try {
                JSONObject r = Api.adminUsers();
                a.post(() -> showUsers(r.optJSONArray("items")));
            } catch (Api.Err e) { a.post(() -> a.onError(e)); }
        });
    }

    void showUsers(JSONArray items) {
        users.removeAllViews();
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject u = items.optJSONObject(i); if (u == null) continue;
            String name = u.optString("name"); boolean admin = "admin".equals(u.optString("role")), en = u.optBoolean("enabled");
            LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(c, 5), 0, Ui.dp(c, 5));
            row.addView(Ui.text(c, name + " · " + (admin ? "管理员" : "只读") + (en ? "" : " · 已停用"), 12, a.c(en ? R.color.ink : R.color.ink3), true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(Ui.miniButton(c, en ? "停用" : "启用", () -> adminChange(() -> Api.adminSetEnabled(name, !en))));
            row.addView(Ui.miniButton(c, admin ? "设为只读" : "设为管理员", () -> adminChange(() -> Api.adminSetRole(name, admin ? "user" : "admin"))), gapLp());
            row.addView(Ui.miniButton(c, "重置密码", () -> resetDialog(name)), gapLp());
            users.addView(row);
        }
    }

    LinearLayout.LayoutParams gapLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dp(c, 6);
        return lp;
    }

    void resetDialog(String name) {
        LinearLayout f = Ui.compactField(c, "新密码", "", "", true, null, null);
        EditText pw = Ui.fieldInput(f);
        Ui.dialog(c, "重置密码", "给 " + name + " 设一个新密码", f, () -> {
            String p = pw.getText().toString();
            if (p.isEmpty()) { a.toast("新密码不能为空"); return; }
            adminChange(() -> Api.adminResetPassword(name, p));
        });
    }

    /** Runs one admin change, then reads the account list and the audit log again. */
    void adminChange(DevicePage.Change call) {
        a.beginBusy("正在提交…");
        a.runIo(() -> {
            try {
                call.run();
                a.post(() -> { a.endBusy(); a.toast("已完成"); loadUsers(); loadAudit(); });
            } catch (Api.Err e) { a.post(() -> { a.endBusy(); a.onError(e); }); }
        });
    }

    void loadAudit() {
        a.runIo(() -> {
            try {
                JSONArray items = Api.audit(50).optJSONArray("items");
                a.post(() -> {
                    audit.removeAllViews();
                    if (items == null || items.length() == 0) { audit.addView(Ui.hint(c, "没有记录")); return; }
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i); if (it == null) continue;
                        TextView t = Ui.text(c, it.optString("time") + "  " + it.optString("user") + "  " + it.optString("action")
                                + ("".equals(it.optString("detail")) ? "" : " · " + it.optString("detail")), 11, a.c(R.color.ink2), false);
                        t.setPadding(0, Ui.dp(c, 6), 0, 0);
                        audit.addView(t);
                    }
                });
            } catch (Api.Err e) { a.post(() -> a.onError(e)); }
        });
    }
}
