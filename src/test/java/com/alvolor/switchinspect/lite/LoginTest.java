/*
 * Robolectric tests for the login screen and session handling. They cover field checks, role
 * labels, the saved and encrypted password with automatic login, the server diagnosis, tab
 * switching, and what happens when the server forgets the token. Api's static base and token are
 * read or changed directly to set up each case.
 */
package com.alvolor.switchinspect.lite;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;

/** Jobs 1-5: login, remember me, diagnosis, tabs, session renewal. */
public class LoginTest extends AppTest {
    @Test public void loginChecksFieldsAndShowsRole() {
        start();
        click("登 录");
        assertTrue(shows("请输入用户名和密码"));
        type("用户名", "admin"); type("密码", "wrong");
        TextView btn = find("登 录");
        click("登 录");
        waitFor(() -> shows("用户名或密码错误") && btn.isEnabled());
        type("服务器", "127.0.0.1:1");
        type("密码", "admin123");
        click("登 录");
        waitFor(() -> btn.isEnabled());
        assertEquals("https://127.0.0.1:1", Api.base);
        login("viewer", "view123");
        assertTrue(shows("只读用户"));
        assertFalse(session().token().isEmpty());
        assertEquals("user", session().role());
        session().clearLogin(); session().clearCreds();
        login("admin", "admin123");
        assertTrue(shows("管理员"));
    }

    /**
     * The stored password differs from the typed one but decrypts back to it. After clearLogin()
     * alone, the kept credentials let start() log in by itself.
     */
    @Test public void rememberedLoginRunsByItselfAndCanBeCleared() throws Exception {
        login("admin", "admin123");
        String saved = prefs().getString("savedPass", "");
        assertNotEquals("admin123", saved);
        assertEquals("admin123", Crypto.decrypt(saved));
        session().clearLogin();
        start();
        waitFor(() -> act.navBar != null && act.navBar.isShown());
        assertFalse(session().token().isEmpty());
        act.showLogin(false);
        assertEquals("admin", field("用户名").getText().toString());
        click("清除");
        assertEquals("", field("密码").getText().toString());
        assertEquals("", session().savedUser());
        // Clicking the remember option, then logging in, must leave neither the user name nor the
        // password stored.
        click("记住用户名和密码");
        login("admin", "admin123");
        assertEquals("", session().savedUser());
        assertEquals("", prefs().getString("savedPass", ""));
    }

    @Test public void diagnosisToastsServerVersionOrFailure() {
        start();
        click("开始诊断");
        waitToast("连接正常");
        assertTrue(toast().endsWith("服务端 stub-1.0"));
        // Port 1 on the loopback address is expected to refuse, so the diagnosis toasts a failure.
        Api.base = "http://127.0.0.1:1";
        click("开始诊断");
        waitToast("连接失败：");
    }

    @Test public void eachTabOpensItsPage() {
        login("admin", "admin123");
        Class<?>[] pages = {DevicePage.class, LocatePage.class, ArpPage.class, ToolsPage.class, SettingsPage.class};
        // Walking from tab 4 down to 0 means every tab is entered from another tab, not only from
        // the default one.
        for (int i = 4; i >= 0; i--) {
            tab(i);
            assertEquals(MainActivity.TITLES[i], act.titleView.getText().toString());
            assertTrue(pages[i].isInstance(act.pages[i]) && act.pages[i].v.isShown());
        }
    }

    @Test public void expiredTokenIsRenewedOrSendsBackToLogin() throws Exception {
        login("admin", "admin123");
        String old = Api.token;
        // The token is dropped on the server only, so the next query gets 401. The app must log in
        // again with the saved credentials and finish the query with a new token.
        Api.logout();                       // the server forgets the token
        tab(2);
        type("IP", "10.138.190.23");
        click("查询");
        waitFor(() -> shows("94:AE:E3:11:D1:00"));
        assertNotEquals(old, Api.token);
        // With no saved credentials the token cannot be renewed, so the app must toast and go back
        // to the login screen.
        session().clearCreds();
        Api.logout();
        click("查询");
        waitToast("登录已过期");
        waitFor(() -> shows("登 录"));
        type("用户名", "admin"); type("密码", "admin123");
        click("登 录");
        waitFor(() -> act.navBar.isShown());
        tab(2);
        assertTrue(shows("查询"));
    }
}
