/*
 * Drives a vertical strip of menu tabs whose touches open, switch or close one of five panel
 * layouts, keeping at most one panel visible. onCreate loads a strip image for each state and
 * finds each panel view; it has to run before any other call, since it sets viewMenuTab. onTouch
 * turns the touch height into a tab and calls showPanel or hidePanel. Those two methods swap the
 * strip image, record currentTabStat and notify every registered listener.
 */
package jp.velretra.sd_navi;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class MenuTab implements View.OnTouchListener
{
    /**
     * Called on every hidePanel and showPanel, even when nothing visible changed.
     */
    public ArrayList<MenuTab.OnPanelVisibilityChanged> visibilityListenerList = new ArrayList<MenuTab.OnPanelVisibilityChanged>();
    private final String TAG = "@" + this.getClass().getSimpleName();
    private final int nNumPanel;
    private View viewPanel[];
    private Bitmap bmTab[];
    private TabStat currentTabStat;
    private ImageView viewMenuTab;

    public MenuTab()
    {
        // Both arrays are indexed by ordinal, with one slot per state. nNumPanel excludes
        // PANEL_NON, so six states give five touchable bands.
        int nNumStat = TabStat.values().length;
        bmTab = new Bitmap[nNumStat];
        viewPanel = new View[nNumStat];
        nNumPanel = nNumStat - 1;
    }

    private void notifyChange()
    {
        for (MenuTab.OnPanelVisibilityChanged listener: visibilityListenerList) {
            listener.onPanelVisibilityChanged();
        }
    }

    public void addVisibilityListener(MenuTab.OnPanelVisibilityChanged listener)
    {
        visibilityListenerList.add(listener);
    }

    /**
     * Notifies listeners even when everything is already hidden.
     */
    public void hidePanel()
    {
        // パネルをすべて非表示にして
        for (View Panel : viewPanel)
            if (Panel != null)
                Panel.setVisibility(View.INVISIBLE);
        // メニュータブのアイコンも初期化する
        viewMenuTab.setImageBitmap(bmTab[TabStat.PANEL_NON.ordinal()]);
        currentTabStat = TabStat.PANEL_NON;
        notifyChange();
    }

    public void hidePanel(TabStat _stat)
    {
        // 指定されたパネルが表示中の場合のみ非表示にする
        if (_stat == currentTabStat)
            hidePanel();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState)
    {
        viewMenuTab = G.Act.findViewById(R.id.image_Menu); // MenuTab画像
        for (TabStat stat: TabStat.values()) {
            int n = stat.ordinal();
            bmTab[n] = BitmapFactory.decodeResource(G.Res, stat.nBmId); // MenuTab画像
            if (stat.nViewId < 0)
                viewPanel[n] = null;
            else
                viewPanel[n] = G.Act.findViewById(stat.nViewId); // ActionPanel
        }
        // Starts closed, so the strip image and currentTabStat match the views.
        hidePanel();
        viewMenuTab.setOnTouchListener(this);
    }

    public void onDestroy()
    {
        // Runs before the arrays are nulled, because hidePanel reads them.
        hidePanel();
        bmTab = null;
        viewPanel = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN以外は無視
        if((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN){
            return true;// OnClickとかは生じさせない
        }
        // タッチしたy座標からタブの番号を求める
        int iTabIndex = ((int)event.getY()) * nNumPanel / viewMenuTab.getHeight();
        MyLog.d(TAG, "onTouch() TabIndex=" + iTabIndex);
        TabStat stat = TabStat.PANEL_NON;
        for (TabStat statx: TabStat.values())
            if(statx.nTabIndex == iTabIndex)
                stat = statx;
        // Touching the open tab closes it. With nothing open and no matching tab, hidePanel simply
        // runs again.
        if(currentTabStat == stat){
            hidePanel(stat); //同じを押した場合は消したり出したりできるようにする
        } else {
            showPanel(stat); //あとはパネルを出す
        }
        G.ClickSound();
        return true;
    }

    public void showPanel(TabStat _stat)
    {
        // NOP : すでに表示中のパネルを再度出そうとした場合
        if (_stat == currentTabStat)
            return;
        // パネルをすべて非表示にしてから
        hidePanel();
        // 選択されたパネルを表示
        View Panel = viewPanel[_stat.ordinal()];
        if (Panel != null)
            Panel.setVisibility(View.VISIBLE);
        // メニュータブのアイコンも表示状態にする
        viewMenuTab.setImageBitmap(bmTab[_stat.ordinal()]);
        currentTabStat = _stat;
        notifyChange();
    }

    /**
     * nTabIndex is the band counted from the top in onTouch, nBmId is the strip image and nViewId
     * is the panel layout. PANEL_NON uses -1 for both nTabIndex and nViewId, so it has no band and
     * no panel.
     */
    public enum TabStat
    {
        PANEL_NON     (-1, R.drawable.menu_tab, -1),
        PANEL_SENSOR  ( 0, R.drawable.menu_tab1, R.id.layout_Sensors),
        PANEL_PARAMETER( 1, R.drawable.menu_tab2, R.id.layout_Parameters),
        PANEL_MOUNTAIN( 2, R.drawable.menu_tab3, R.id.layout_Mountains),
        PANEL_HELP    ( 3, R.drawable.menu_tab4, R.id.layout_Help),
        PANEL_OTHER   ( 4, R.drawable.menu_tab5, R.id.layout_Other);

        public int nTabIndex;
        public int nBmId;
        public int nViewId;

        TabStat(int index, int bmId, int Id) {nTabIndex = index; nBmId = bmId; nViewId = Id;}
    }

    public interface OnPanelVisibilityChanged
    {
        void onPanelVisibilityChanged();
    }
}
