/*
 * Robolectric tests that drive the 设备 tab through the AppTest helpers against the stub server's
 * data: a test logs in, picks tab 0, types an address or a short number into 设备, presses 打开, and
 * reads the port table through row(). Some steps call Api directly between clicks to change a port
 * behind the page's back. The page must then either show the change after 刷新 or refuse a VLAN edit
 * whose expected values have gone stale.
 */
package com.alvolor.switchinspect.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** Jobs 6-10: the 设备 tab. */
public class DeviceTest extends AppTest {
    /**
     * Waits for GE0/0/24 to show, which these tests treat as the sign that the port table has
     * loaded. `host` may be a bare number: the tests pass "2" and get 192.168.16.2.
     */
    void open(String user, String pass, String host) {
        login(user, pass);
        tab(0);
        type("设备", host);
        click("打开");
        waitFor(() -> shows("GE0/0/24"));
    }

    /** The texts of the port table row named `port`. */
    String row(String port) {
        // The row is taken to be the parent of the view that shows the port name. Every child must
        // be a TextView, or the cast fails.
        ViewGroup r = (ViewGroup) find(act.getWindow().getDecorView(), port).getParent();
        StringBuilder sb = new StringBuilder();
        // Each cell text is followed by '|'. A four-cell row reads "GE0/0/4|断开|禁用|VLAN 20 ·
        // access|", trailing bar included.
        for (int i = 0; i < r.getChildCount(); i++) sb.append(((TextView) r.getChildAt(i)).getText()).append('|');
        return sb.toString();
    }

    @Test public void opensSwitchByNumberAndRefreshes() throws Exception {
        login("admin", "admin123");
        click("打开");
        waitToast("先填设备地址");
        type("设备", "10.0.0.9");
        click("打开");
        waitToast("没有这台设备");
        type("设备", "2");
        click("打开");
        waitFor(() -> shows("SW-A1") && shows("GE0/0/24"));
        assertEquals("192.168.16.2", session().lastHost());
        assertEquals("GE0/0/4|断开|禁用|VLAN 20 · access|", row("GE0/0/4"));
        // The port is enabled on the server without touching the page, so 启用 can only appear once
        // 刷新 reloads the table.
        Api.setPortAdmin("192.168.16.2", "GE0/0/4", true, false);    // changed by someone else
        click("刷新");
        waitFor(() -> row("GE0/0/4").contains("启用"));
    }

    /**
     * A viewer sees a port's MACs but neither admin button. 查 IP then hands over to the ARP tab
     * and shows the IP.
     */
    @Test public void portMacsHandOverToArp() {
        open("viewer", "view123", "192.168.16.2");
        click("GE0/0/2");
        waitFor(() -> shows("3C:52:82:0A:77:10  VLAN 10"));
        assertFalse(shows("改 VLAN"));
        assertFalse(shows("禁用端口"));
        click("查 IP");
        waitFor(() -> shows("10.138.190.24"));
        assertEquals("ARP", act.titleView.getText().toString());
    }

    /**
     * The first edit goes through. For the second, Api moves GE0/0/2 from 10/access to 40/access
     * first, so the page's expected values are stale. The change must be refused and PVID 40 must
     * stay.
     */
    @Test public void adminChangesVlanUnlessChangedMeanwhile() throws Exception {
        open("admin", "admin123", "2");
        click("GE0/0/1");
        type("PVID", "30");
        click("access");
        click("改 VLAN");
        waitFor(() -> row("GE0/0/1").contains("VLAN 30 · trunk"));
        click("GE0/0/2");
        Api.setVlan("192.168.16.2", "GE0/0/2", 40, "access", 10, "access");
        type("PVID", "50");
        click("改 VLAN");
        waitToast("端口已被改动");
        assertTrue(Api.ports("192.168.16.2", false).toString().contains("\"pvid\":40"));
    }

    /**
     * The port is clicked again before each action, and the row is matched on the enabled cell
     * with bars on both sides.
     */
    @Test public void adminDisablesAndEnablesPort() {
        open("admin", "admin123", "2");
        click("GE0/0/1");
        click("禁用端口");
        waitFor(() -> row("GE0/0/1").contains("|禁用|"));
        click("GE0/0/1");
        click("启用端口");
        waitFor(() -> row("GE0/0/1").contains("|启用|"));
    }

    @Test public void exportsPortTable() {
        open("viewer", "view123", "2");
        click("导出");
        waitToast("已导出到 下载/溯源/端口表-192.168.16.2-");
        // Reads the first MediaStore insert Robolectric recorded. The toast must end with that
        // file's display name, so the message names the actual file.
        ContentValues saved = shadowOf(act.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download/溯源", saved.get(MediaStore.Downloads.RELATIVE_PATH));
        assertTrue(toast().endsWith((String) saved.get(MediaStore.Downloads.DISPLAY_NAME)));
    }
}
