/*
 * Lets the user locate a MAC address across a network range by starting a server-side job and
 * following its progress. start() reads the inputs and sends the request on the IO thread. It then
 * stores jobId on the UI thread and begins poll(), which fetches the job every 800 ms while its
 * state is "running" and redraws jobPanel through render(). stop() clears polling first, cancels
 * the job, and then waits briefly for a final snapshot. Network calls run through a.runIo and all
 * view changes go back through a.post, so jobId and polling are only changed on the UI thread.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class LocatePage extends Page {
    /**
     * The inputs are assigned in build(), which the Page constructor runs. For that reason these
     * fields carry no initializers that would overwrite them afterwards.
     */
    EditText mac, range, conc; LinearLayout results, jobPanel;
    /**
     * An empty jobId means no job has been started. polling stays true only while the poll chain
     * should keep rescheduling; stop(), a non-running state or a failed request clears it.
     */
    String jobId = ""; boolean polling = false;

    LocatePage(MainActivity a) { super(a); }

    @Override View build() {
        ScrollView sc = new ScrollView(c); sc.setBackgroundColor(a.c(R.color.bg));
        LinearLayout v = Ui.col(c); v.setPadding(Ui.dp(c,12),Ui.dp(c,6),Ui.dp(c,12),Ui.dp(c,6));
        LinearLayout mf = Ui.compactField(c,"MAC","","94:AE:E3:11:D1:00",false,null,null); mac = Ui.fieldInput(mf);
        // The range field is prefilled from a.s.range(). start() writes the value back through
        // a.s.setRange, so the last range used reappears next time.
        LinearLayout rf = Ui.compactField(c,"网段",a.s.range(),"192.168.16.0/24",false,null,null); range = Ui.fieldInput(rf);
        LinearLayout cf = Ui.compactField(c,"并发","12","12",false,null,null); conc = Ui.fieldInput(cf);
        cf.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c,90),Ui.dp(c,38)));
        LinearLayout r1 = new LinearLayout(c); r1.setOrientation(LinearLayout.HORIZONTAL); r1.setGravity(Gravity.CENTER_VERTICAL);
        // A width of 0 with weight 1 gives the range field all the width left beside the fixed 90
        // dp concurrency box.
        r1.addView(rf,new LinearLayout.LayoutParams(0,Ui.dp(c,38),1f));
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(Ui.dp(c,90),Ui.dp(c,38)); cp.leftMargin=Ui.dp(c,8); r1.addView(cf,cp);
        LinearLayout r2 = new LinearLayout(c); r2.setOrientation(LinearLayout.HORIZONTAL);
        TextView go = Ui.softButton(c,"开始定位",Ui.Tone.Primary,38,this::start);
        r2.addView(go,new LinearLayout.LayoutParams(0,Ui.dp(c,38),1f));
        TextView stop = Ui.softButton(c,"停止",Ui.Tone.Ghost,38,this::stop);
        LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(Ui.dp(c,76),Ui.dp(c,38)); sp.leftMargin=Ui.dp(c,8); r2.addView(stop,sp);
        LinearLayout p1 = Ui.panel(c,"查询目标",mf); Ui.gap(c,p1,8); p1.addView(r1); Ui.gap(c,p1,8); p1.addView(r2);
        v.addView(p1);
        // The panel stays hidden until the first render() call fills it.
        jobPanel = Ui.col(c); jobPanel.setVisibility(View.GONE); v.addView(jobPanel);
        sc.addView(v); return sc;
    }

    /**
     * This works from outside the page because the Page constructor has already built the inputs
     * before any caller can reach this method.
     */
    void setMacAndStart(String m) { mac.setText(m); start(); }

    void start() {
        String m = mac.getText().toString().trim(); if(m.isEmpty()){ a.toast("先填 MAC"); return; }
        // Empty or non-numeric input keeps the default: "" or "abc" gives 12, while "20" gives 20.
        int concurrency=12; try{concurrency=Integer.parseInt(conc.getText().toString().trim());}catch(Exception ignore){}
        // The range is saved before the request, so it persists even if starting the job fails.
        String rg = range.getText().toString().trim(); a.s.setRange(rg);
        // concurrency is reassigned inside the try block, so it is copied to an effectively final
        // local that the lambda can capture.
        int fc = concurrency;
        a.beginBusy("正在启动定位…");
        a.runIo(() -> {
            try {
                JSONObject r = Api.locateStart(m, rg, fc);
                String id = r.optString("jobId");
                // If the reply has no jobId, optString yields "", and poll() then returns at once
                // without requesting anything.
                a.post(() -> { a.endBusy(); jobId = id; polling = true; poll(); });
            } catch (Api.Err e) { a.post(() -> { a.endBusy(); a.onError(e); }); }
        });
    }

    void stop() {
        // Stopping needs both a known job and an active poll chain; after the job finishes,
        // polling is false, so this only shows a toast.
        if(jobId.isEmpty()||!polling){ a.toast("当前没有正在进行的定位"); return; }
        // polling is cleared before cancelling, so a poll reply still in flight renders once but
        // does not reschedule. The id is captured so the loop is not affected if jobId changes.
        polling = false; String id = jobId;
        a.beginBusy("正在停止定位…");
        a.runIo(() -> {
            // A failed cancel is ignored; the loop below still reports whatever state the server
            // holds.
            try { Api.cancelJob(id); } catch (Api.Err ignore) {}
            JSONObject last=null;
            // The job is checked up to 10 times, 500 ms apart (about 5 s at most), until its state
            // leaves "running". A failed fetch ends the wait but keeps the last snapshot that was
            // fetched.
            for(int i=0;i<10;i++){ try{ last = Api.job(id); if(!"running".equals(last.optString("state"))) break; }catch(Api.Err e){break;} try{Thread.sleep(500);}catch(InterruptedException ig){} }
            JSONObject fin = last;
            // The panel is redrawn only if at least one snapshot was fetched; the toast is shown
            // either way.
            a.post(() -> { a.endBusy(); if(fin!=null) render(fin); a.toast("已停止"); });
        });
    }

    void poll() {
        if (!polling || jobId.isEmpty()) return;
        a.runIo(() -> {
            try {
                JSONObject j = Api.job(jobId);
                a.post(() -> {
                    render(j);
                    // Both checks are needed: stop() may clear polling while a request is out, and
                    // the server decides when the state stops being "running".
                    if (polling && "running".equals(j.optString("state"))) a.ui.postDelayed(LocatePage.this::poll, 800);
                    else polling = false;
                });
            } catch (Api.Err e) { a.post(() -> { polling = false; a.onError(e); }); }
        });
    }

    /**
     * Each call rebuilds the whole panel from the snapshot rather than updating views in place.
     */
    void render(JSONObject j) {
        jobPanel.setVisibility(View.VISIBLE); jobPanel.removeAllViews();
        LinearLayout p = Ui.panel(c,null);
        LinearLayout head = new LinearLayout(c); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        // Known states map to fixed labels, and any other state string is shown as received.
        String state = j.optString("state"); String stLabel = "running".equals(state)?"扫描中":"done".equals(state)?"完成":"failed".equals(state)?"失败":"cancelled".equals(state)?"已取消":state;
        TextView st = Ui.text(c, stLabel, 12, "running".equals(state)?a.c(R.color.sky_ink):"done".equals(state)?a.c(R.color.ok):a.c(R.color.ink2),true); head.addView(st);
        head.addView(new View(c),new LinearLayout.LayoutParams(0,1,1f));
        head.addView(Ui.text(c, j.optInt("done")+" / "+j.optInt("total"),11.5f,a.c(R.color.ink2),false));
        p.addView(head); Ui.gap(c,p,8);
        // progress bar
        int total=j.optInt("total"), done=j.optInt("done");
        FrameLayout bar = new FrameLayout(c);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(a.c(R.color.blue_soft)); bg.setCornerRadius(Ui.dp(c,3)); bar.setBackground(bg);
        View fill = new View(c); GradientDrawable fg = new GradientDrawable(); fg.setColor(a.c(R.color.blue)); fg.setCornerRadius(Ui.dp(c,3)); fill.setBackground(fg);
        // The fill starts at zero width because the bar has no measured width yet at this point.
        bar.addView(fill, new FrameLayout.LayoutParams(0,FrameLayout.LayoutParams.MATCH_PARENT));
        p.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(c,6)));
        // Deferred so the bar can be measured first. For example, w=300, done=45 and total=90 give
        // a 150 px fill; min() caps the fill at full width when done exceeds total, and total=0
        // leaves it empty.
        a.ui.post(() -> { int w=bar.getWidth(); if(w>0&&total>0){ fill.setLayoutParams(new FrameLayout.LayoutParams((int)(w*Math.min(1f,(float)done/total)),FrameLayout.LayoutParams.MATCH_PARENT)); } });
        JSONObject res = j.optJSONObject("result");
        if (res != null) { Ui.gap(c,p,10); renderResult(p,res); }
        jobPanel.addView(p);
    }

    /**
     * Adds a header with the duration, one card per hit with copy and open actions, and count
     * hints for ignored and unmatched entries.
     */
    void renderResult(LinearLayout p, JSONObject r) {
        p.addView(Ui.text(c,"结果 · 用时 "+r.optLong("durationMs")+" ms",12,a.c(R.color.ink),true));
        JSONArray hits = r.optJSONArray("hits");
        if (hits != null) for (int i=0;i<hits.length();i++) {
            // Non-object entries in hits are skipped without drawing a card.
            JSONObject h = hits.optJSONObject(i); if(h==null) continue;
            Ui.gap(c,p,8);
            LinearLayout card = Ui.col(c);
            GradientDrawable bg = new GradientDrawable(); bg.setColor(a.c(R.color.ok_soft)); bg.setCornerRadius(Ui.dp(c,12)); card.setBackground(bg);
            card.setPadding(Ui.dp(c,10),Ui.dp(c,10),Ui.dp(c,10),Ui.dp(c,10));
            card.addView(Ui.text(c, h.optString("host")+"   "+h.optString("port"),12.5f,a.c(R.color.ok),true));
            card.addView(Ui.text(c,"VLAN "+h.optString("vlan")+" · "+h.optString("mode"),10.5f,a.c(R.color.ok),false));
            Ui.gap(c,card,6);
            LinearLayout btns = new LinearLayout(c); btns.setOrientation(LinearLayout.HORIZONTAL);
            // The host is captured per card, so each button acts on its own hit.
            String ip = h.optString("host");
            TextView copy = Ui.miniButton(c,"复制 IP",()->{ ClipboardManager cm=(ClipboardManager)c.getSystemService(Context.CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("ip",ip)); a.toast("已复制："+ip); });
            btns.addView(copy);
            // Switches to tab 0 first, and only hands over the host when that page is a
            // DevicePage.
            TextView open = Ui.miniButton(c,"打开设备",()->{ a.switchTab(0); if(a.pages[0] instanceof DevicePage){ ((DevicePage)a.pages[0]).openHost(ip); } });
            LinearLayout.LayoutParams op=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,Ui.dp(c,26)); op.leftMargin=Ui.dp(c,6); btns.addView(open,op);
            card.addView(btns); p.addView(card);
        }
        JSONArray to = r.optJSONArray("trunkOnly");
        // The hints show only counts; the entries of trunkOnly and notFound are not listed.
        if (to != null && to.length()>0) { Ui.gap(c,p,4); p.addView(Ui.hint(c,"仅在汇聚口出现（已忽略 "+to.length()+" 台）")); }
        JSONArray nf = r.optJSONArray("notFound");
        if (nf != null && nf.length()>0) { p.addView(Ui.hint(c,"未命中 "+nf.length()+" 台")); }
    }
}
