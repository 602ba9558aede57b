/*
 * Builds a TabBar with three TabItems: a local-file icon with a label, a remote icon with no
 * label, and an HTML label with no icon. It then checks the layout for each case, the remote icon
 * loading in the background, and the switch of layout when an icon is added later. It also checks
 * selection state, the bar-wide colour, size and margin setters, badges driven by bindTab,
 * out-of-range indices being ignored, and IconTextView used on its own.
 */
package com.uzmap.pkg.uzcore.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.uzmap.pkg.LocalHttp;
import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.uzmodule.JsonParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** TabBar, TabItem and IconTextView. */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

    /**
     * Icon loading goes through RuntimeContext, which the test points at this application first.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private TabBar bar;

    private static TabInfo info(String title, String iconUrl) {
        TabInfo info = new TabInfo();
        info.title = title;
        info.iconUrl = info.selectedIconUrl = iconUrl;
        return info;
    }

    /**
     * In each TabItem, child 0 is the icon, 1 the label and 2 the badge; the cast is unchecked and
     * trusts the caller's type.
     */
    private <T extends View> T child(int tab, int index) {
        return (T) ((TabItem) bar.getChildAt(tab)).getChildAt(index);
    }

    private static LayoutParams lp(View view) {
        return (LayoutParams) view.getLayoutParams();
    }

    @Test
    public void tabsLayoutSelectStyleAndBadge() throws Exception {
        RuntimeContext.getInstance().setContext(app);
        // The local icon is a 160×160 PNG in the files directory; the remote one is a 20×20 PNG
        // from the local server.
        String file = Files.write(new File(app.getFilesDir(), "i.png").toPath(), LocalHttp.png(160, 160)).toString();
        LocalHttp http = new LocalHttp();
        http.serve("/i.png", 200, "image/png", LocalHttp.png(20, 20));
        bar = new TabBar(app);
        TabInfo html = info("x", null);
        html.html = "<b>首页</b>";
        for (TabInfo info : new TabInfo[] {info("我", file), info(null, http.url("/i.png")), html}) {
            bar.addView(TabItem.create(app, info));
        }
        // icon and label; icon only; label only
        assertEquals(40 + " " + 5 + " " + (Gravity.BOTTOM | Gravity.CENTER) + " " + View.GONE + " " + Gravity.CENTER,
                lp(child(0, 0)).height + " " + lp(child(0, 0)).topMargin + " " + lp(child(0, 1)).gravity + " "
                + child(1, 1).getVisibility() + " " + lp(child(1, 0)).gravity);
        // The remote icon arrives later, so the test waits until the ImageView holds a bitmap.
        LocalHttp.until(() -> ((ImageView) child(1, 0)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE + " " + Gravity.CENTER, child(2, 0).getVisibility() + " " + lp(child(2, 1)).gravity);
        assertEquals("首页", ((TextView) child(2, 1)).getText().toString());
        assertEquals(27, bar.maxBadgeHeight());
        // Giving the HTML tab an icon makes the icon visible and moves the label to bottom-centre,
        // like tab 0.
        bar.setTabItem(2, file, file);
        assertEquals(View.VISIBLE + " " + (Gravity.BOTTOM | Gravity.CENTER), child(2, 0).getVisibility() + " " + lp(child(2, 1)).gravity);

        bar.selectTab(1);
        // The selected tab enables its children; an unselected tab's children are disabled.
        assertTrue(bar.getChildAt(1).isSelected() && child(1, 0).isEnabled());
        assertFalse(bar.getChildAt(0).isSelected() || child(0, 1).isEnabled());
        // Tab 0 is unselected and gets BLACK, while the selected tab 1 gets BLUE, so the first
        // colour is for unselected tabs and the second for selected.
        bar.setAllColors(Color.BLACK, Color.BLUE);
        bar.setAllLabelSize(20);
        bar.setAllBottomMargins(6);
        bar.setTabLabel(0, "新");
        TextView label = child(0, 1);
        assertEquals(Color.BLACK + " " + Color.BLUE + " 20.0 6 新", label.getCurrentTextColor() + " "
                + ((TextView) child(1, 1)).getCurrentTextColor() + " " + label.getTextSize() + " " + lp(label).bottomMargin
                + " " + label.getText());

        TabData data = new TabData();
        // Text "0" hides the badge; "5" with radius 10 shows it with height 20, twice the radius;
        // "0" hides it again.
        bar.bindTab(0, new JsonParams("{\"text\":\"0\"}"), data);
        TextView badge = child(0, 2);
        assertEquals(View.GONE, badge.getVisibility());
        bar.bindTab(0, new JsonParams("{\"text\":\"5\",\"radius\":10}"), data);
        assertEquals(View.VISIBLE + "5" + 20, badge.getVisibility() + badge.getText().toString() + lp(badge).height);
        bar.bindTab(0, new JsonParams("{\"text\":\"0\"}"), data);
        assertEquals(View.GONE, badge.getVisibility());
        // Index 3 and index -1 are both outside the three tabs, and both calls must return without
        // throwing.
        bar.bindTab(3, new JsonParams("{}"), data);
        bar.setTabLabel(-1, "no");
        http.server.stop(0);

        IconTextView itv = new IconTextView(app);
        itv.setIcon(file);
        itv.setLabelText("t");
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size reads back as 14.0 px.
        itv.setLabelSize(0, 14);
        itv.setLabelStyle(Typeface.BOLD);
        label = (TextView) itv.getChildAt(1);
        // The icon is 40 wide, matching the 40 height of a tab icon, and the label shows once text
        // is set.
        assertEquals("40 " + View.VISIBLE + " 14.0", itv.getChildAt(0).getLayoutParams().width + " "
                + label.getVisibility() + " " + label.getTextSize());
        assertEquals(Typeface.defaultFromStyle(Typeface.BOLD), label.getTypeface());
        itv.setLabelHtml("<i>斜</i>");
        assertEquals("斜", label.getText().toString());
    }
}
