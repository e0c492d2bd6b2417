/*
 * Robolectric tests for the 设置 tab: core and prefix settings as the ARP and 设备 tabs use them,
 * changing one's own password, admin account actions, the audit log and the version line. Account
 * rows repeat the same buttons, so clickIn() looks up a button within one row's parent.
 */
package com.alvolor.switchinspect.lite;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** Jobs 18-22: the 设置 tab. */
public class SettingsTest extends AppTest {
    /** Clicks `button` in the row that shows `rowText`. */
    void clickIn(String rowText, String button) {
        // idle() lets the click's work run before the caller checks anything.
        find((View) find(rowText).getParent(), button).performClick(); idle();
    }

    @Test public void coreAndPrefixAreUsedByArpAndDevice() {
        login("admin", "admin123");
        tab(4);
        type("赫斯曼核心", "");
        click("保存");
        waitToast("核心和前缀都要填");
        type("赫斯曼核心", "192.168.16.2"); type("地址前缀", "10.138.190.");
        click("保存");
        tab(2);
        type("IP", "10.138.190.23");
        click("查询");
        waitToast("192.168.16.2 不是核心交换机");
        tab(0);
        type("设备", "1");
        click("打开");
        waitFor(() -> shows("HSM-CORE"));
    }

    @Test public void changesOwnPasswordAndLogsOut() throws Exception {
        login("viewer", "view123");
        tab(4);
        waitFor(() -> shows("viewer · 只读用户"));
        assertFalse(shows("账号管理"));
        // The viewer is blocked on the server as well as in the UI: Api.adminUsers() must fail
        // with 403.
        try { Api.adminUsers(); fail(); } catch (Api.Err e) { assertEquals(403, e.status); }
        click("改密码");
        waitToast("填原密码和新密码");
        type("原密码", "nope"); type("新密码", "new456");
        click("改密码");
        waitToast("原密码不对");
        type("原密码", "view123");
        click("改密码");
        waitToast("密码已修改");
        // Logging out must clear the token both in Api and in the session. The login screen then
        // holds the new password, so the remembered password was updated too.
        click("退出登录");
        waitFor(() -> shows("登 录"));
        assertEquals("", Api.token);
        assertEquals("", session().token());
        idle();
        assertTrue(shows("登 录"));
        assertEquals("new456", field("密码").getText().toString());
        click("登 录");
        waitFor(() -> act.navBar.isShown());
    }

    /**
     * Each action is found through the row text it should produce, which checks the label after
     * every step. The final login with the reset password shows that the role change stuck.
     */
    @Test public void adminManagesAccounts() throws Exception {
        login("admin", "admin123");
        tab(4);
        waitFor(() -> shows("viewer · 只读"));
        clickIn("viewer · 只读", "设为管理员");
        waitFor(() -> shows("viewer · 管理员"));
        clickIn("viewer · 管理员", "停用");
        waitFor(() -> shows("viewer · 管理员 · 已停用"));
        clickIn("viewer · 管理员 · 已停用", "启用");
        waitFor(() -> shows("viewer · 管理员"));
        clickIn("viewer · 管理员", "重置密码");
        type("新密码", "reset789");
        click("确定");
        waitToast("已完成");
        assertEquals("admin", Api.login("viewer", "reset789").getJSONObject("user").getString("role"));
    }

    /**
     * The audit list is newest first: the role change is above the login it followed. With limit 1
     * the server returns a single entry.
     */
    @Test public void adminSeesAuditLog() throws Exception {
        login("admin", "admin123");
        Api.adminSetRole("viewer", "admin");
        tab(4);
        android.widget.LinearLayout audit = ((SettingsPage) act.pages[4]).audit;
        waitFor(() -> audit.getChildCount() >= 2);
        assertTrue(((TextView) audit.getChildAt(0)).getText().toString().endsWith("admin  改角色 · viewer → admin"));
        assertTrue(((TextView) audit.getChildAt(1)).getText().toString().endsWith("admin  登录"));
        assertEquals(1, Api.audit(1).getJSONArray("items").length());
    }

    @Test public void aboutShowsAppVersion() {
        login("viewer", "view123");
        tab(4);
        assertTrue(shows("溯源 · Piste  版本 2.9.9"));
    }
}
