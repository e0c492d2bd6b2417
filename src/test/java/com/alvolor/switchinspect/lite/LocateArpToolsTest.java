/*
 * Robolectric tests for the 定位, ARP and 工具 tabs. They fill fields with type(), press buttons with
 * click(), and check what shows, toasts, the clipboard, MediaStore inserts and session state.
 * Several flows cross tabs: a locate hit opens the device page, an ARP hit starts a locate, and
 * 赫斯曼核心 jumps to settings. The camera tests also read ToolsPage fields directly (camSlot,
 * lastShot) to compare snapshot sizes.
 */
package com.alvolor.switchinspect.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.Test;

/** Jobs 11-17 and 23: the 定位, ARP and 工具 tabs. */
public class LocateArpToolsTest extends AppTest {
    /**
     * Reads the first item of the primary clip. If nothing has been copied, getPrimaryClip()
     * returns null and this throws.
     */
    String clip() {
        return ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The range 192.168.16.[2-9] expands to 8 addresses (2 to 9), so progress ends at "8 / 8". The
     * hit, the one trunk-only switch and the one miss need not add up to 8. Concurrency 1 keeps
     * the job running long enough for 扫描中 to be seen before 完成.
     */
    @Test public void locatesMacThenOpensDevice() {
        login("admin", "admin123");
        tab(1);
        click("开始定位");
        waitToast("先填 MAC");
        type("MAC", "5C:E8:83:40:12:9A"); type("网段", "192.168.16.[2-9]"); type("并发", "1");
        click("开始定位");
        waitFor(() -> shows("扫描中"));
        waitFor(() -> shows("完成"));
        assertTrue(shows("8 / 8") && shows("192.168.16.3   GE0/0/1") && shows("VLAN 20 · access"));
        // The session must keep the last range typed, which is checked after the scan.
        assertTrue(shows("仅在汇聚口出现（已忽略 1 台）") && shows("未命中 1 台"));
        assertEquals("192.168.16.[2-9]", session().range());
        click("复制 IP");
        assertEquals("192.168.16.3", clip());
        click("打开设备");
        waitFor(() -> shows("SW-A2"));
        assertEquals("设备", act.titleView.getText().toString());
    }

    /**
     * Concurrency 1 over the default range keeps the job running when 停止 is pressed. A second 停止
     * must find no job and show a different toast.
     */
    @Test public void stopCancelsRunningJob() {
        login("admin", "admin123");
        tab(1);
        type("MAC", "94:AE:E3:11:D1:00"); type("并发", "1");
        click("开始定位");
        waitFor(() -> shows("扫描中"));
        click("停止");
        waitToast("已停止");
        assertTrue(shows("已取消"));
        click("停止");
        waitToast("当前没有正在进行的定位");
    }

    @Test public void arpIpToMacCopiesAndLocates() throws Exception {
        login("viewer", "view123");
        tab(2);
        type("IP", "10.1.1.1");
        click("查询");
        waitToast("ARP 表里没有 10.1.1.1");
        type("IP", "10.138.190.23");
        click("查询");
        waitFor(() -> shows("接口 Vlan10 · dynamic · Age 120"));
        click("复制 MAC");
        assertEquals("94:AE:E3:11:D1:00", clip());
        click("定位此 MAC");
        assertEquals("94:AE:E3:11:D1:00", field("MAC").getText().toString());
        waitFor(() -> shows("192.168.16.2   GE0/0/1"));
        JSONArray table = Api.arpTable("10.138.190.1").getJSONArray("items");
        assertEquals(4, table.length());
        assertEquals("10.138.190.50", table.getJSONObject(3).getString("ip"));
    }

    /**
     * "94:AE:E3" has only 6 hex digits and is refused in the app with the input echoed back. The
     * lowercase dashed form is accepted and matches both IPs of that MAC. A MAC with no entries
     * gives 没有记录, and 赫斯曼核心 switches to the settings tab.
     */
    @Test public void arpMacToIps() {
        login("viewer", "view123");
        tab(2);
        type("MAC", "94:AE:E3");
        click("反查");
        waitToast("MAC 格式不对：94:AE:E3");
        type("MAC", "94-ae-e3-11-d1-00");
        click("反查");
        waitFor(() -> shows("10.138.190.23") && shows("10.138.190.88"));
        type("MAC", "00:00:00:00:00:01");
        click("反查");
        waitFor(() -> shows("没有记录"));
        click("赫斯曼核心");
        assertEquals("设置", act.titleView.getText().toString());
    }

    /**
     * Each reply time is 1.80, so the average, minimum and maximum all print 1.80. An unknown host
     * gets 5 sent, 0 received and 100% loss.
     */
    @Test public void pingsKnownAndUnknownHost() {
        login("viewer", "view123");
        tab(3);
        click("Ping");
        waitToast("先填目标");
        type("目标", "10.138.190.23");
        click("Ping");
        waitFor(() -> shows("5 包 · 收 5 · 丢 0% · 平均 1.80 ms（1.80~1.80）"));
        assertTrue(shows("通") && shows("#1 1.80  #2 1.80  #3 1.80  #4 1.80  #5 1.80"));
        type("目标", "10.9.9.9");
        click("Ping");
        waitFor(() -> shows("5 包 · 收 0 · 丢 100%"));
        assertTrue(shows("不通"));
    }

    /**
     * The first probe has no port typed and reports port 554. Port 81 is refused, "abc" is
     * rejected before any call, and an unknown host with an empty port field is unreachable.
     */
    @Test public void probesTcpPorts() {
        login("viewer", "view123");
        tab(3);
        type("目标", "10.138.190.23");
        click("探测");
        waitFor(() -> shows("端口 554") && shows("可连"));
        type("端口", "81");
        click("探测");
        waitFor(() -> shows("拒绝") && shows("连接被拒绝"));
        type("端口", "abc");
        click("探测");
        waitToast("端口要是数字");
        type("目标", "10.9.9.9"); type("端口", "");
        click("探测");
        waitFor(() -> shows("不可达"));
    }

    /**
     * A camera refusing the password must not cost the app session. The nav bar stays and
     * Api.token keeps its value.
     */
    @Test public void cameraSnapshotShowsAndSaves() {
        login("viewer", "view123");
        tab(3);
        ToolsPage p = (ToolsPage) act.pages[3];
        click("下载");
        waitToast("先看一次画面");
        type("地址", "10.138.190.50"); type("密码", "bad");
        click("画面");
        waitToast("摄像头拒绝：用户名或密码错误");
        assertTrue(act.navBar.isShown() && !Api.token.isEmpty());
        type("密码", "cam12345");
        click("画面");
        waitFor(() -> p.camSlot.getChildCount() == 1);
        int mainBytes = p.lastShot.length;
        // Switching to 子码流 must give a different and smaller JPEG than the main stream. The wait
        // compares against the main stream's byte count recorded just before.
        click("子码流");
        click("画面");
        waitFor(() -> p.lastShot.length != mainBytes);
        assertTrue(p.lastShot.length < mainBytes);
        View iv = ((android.view.ViewGroup) p.camSlot.getChildAt(0)).getChildAt(0);
        assertTrue(iv instanceof ImageView && ((ImageView) iv).getDrawable() != null);
        click("下载");
        waitToast("已保存到相册/溯源");
        assertEquals("Pictures/溯源", shadowOf(act.getContentResolver()).getInsertStatements().get(0).getContentValues().get(MediaStore.Images.Media.RELATIVE_PATH));
    }

    /**
     * Saving without a name is refused. Three records are then added, and none of the stored text
     * may contain the password in plain form.
     */
    @Test public void cameraPasswordRecords() throws Exception {
        login("viewer", "view123");
        tab(3);
        click("档案");
        click("新增档案");
        click("保存");
        waitToast("填个名称");
        type("名称", "3号楼"); type("密码", "cam12345");
        click("保存");
        click("新增档案");
        type("名称", "4号楼"); type("密码", "p2");
        click("保存");
        click("新增档案");
        type("名称", "5号楼"); type("密码", "p3");
        click("保存");
        assertTrue(shows("3号楼") && shows("4号楼"));
        assertFalse(session().camCreds().contains("cam12345"));
        // Each 删除 and 使用 is looked up inside the row of its record name, because every row has the
        // same buttons.
        find((View) find("4号楼").getParent(), "删除").performClick();
        waitToast("已删除 4号楼");
        assertFalse(shows("4号楼"));
        find((View) find("5号楼").getParent(), "删除").performClick();
        waitToast("已删除 5号楼");
        find((View) find("3号楼").getParent(), "使用").performClick();
        idle();
        assertEquals("cam12345", field("密码").getText().toString());
        // Two of the three records were deleted, so exactly one remains in the stored JSON array.
        assertEquals(1, new JSONArray(session().camCreds()).length());
    }
}
