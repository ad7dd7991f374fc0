package jp.velretra.sd_navi;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//---------------------------------------------------------------------------------
//  WebView によるヘルプの表示系
//---------------------------------------------------------------------------------
public class HelpView implements MenuTab.OnPanelVisibilityChanged,
        View.OnClickListener {
    private final String TAG = "@" + getClass().getSimpleName();

    //------------------------------------------------------------------------
    //  Help Items
    //------------------------------------------------------------------------
    public static class HelpItem {
        public int nBtnId;
        public int nHtmId;
        public String strName;

        public HelpItem(int Btn, int Htm, String Name) {
            nBtnId = Btn;
            nHtmId = Htm;
            strName = Name;
        }
    }

    // URL中のファイル名とボタン名を決定
    private final HelpItem[] tblHelp = {
            new HelpItem(R.id.button_Help1, R.raw.help1, "help1"),
            new HelpItem(R.id.button_Help2, R.raw.help2, "help2"),
            new HelpItem(R.id.button_Help3, R.raw.help3, "help3"),
            new HelpItem(R.id.button_Help4, R.raw.help4, "help4"),
            new HelpItem(R.id.button_Help5, R.raw.help5, "help5"),
            new HelpItem(R.id.button_Help6, R.raw.help6, "help6"),
    };

    /**
     * Both views are set only in onCreate, so onClick, showHelp and onPanelVisibilityChanged
     * depend on it having run.
     */
    private WebView viewHelp;               //ヘルプ表示ウィンドウを表すオブジェクト
    private View viewParent;                //その親ビュー（というより layout）

    //-----------------------------------------------------------------------------
    // ヘルプボタンがクリックされたときの処理 ＆ ヘルプの表示
    //-----------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        // Entries are matched by the clicked view's id, and the first match wins.
        for (HelpItem p : tblHelp) {
            if (view.getId() == p.nBtnId) {
                MyLog.d(TAG, "Show " + p.strName);
                viewHelp.loadUrl("file:///android_res/raw/" + p.strName + ".html");
                viewHelp.setVisibility(View.VISIBLE);
                return;
            }
        }
        MyLog.w(TAG, "WARNING : onClick() view not found in list");
    }

    //-----------------------------------------------------------------------------
    // WebView (説明書ビューア)のタイトルを各 HTML ファイルから取り出してボタンに設定
    //-----------------------------------------------------------------------------
    public void onCreate(Bundle savedInstanceState) {
        viewHelp = G.Act.findViewById(R.id.webView_Help);
        viewParent = G.Act.findViewById(R.id.layout_Parameters);
        // The reluctant group stops at the first closing tag; without DOTALL a title split across
        // lines does not match and the button gets the placeholder text.
        Pattern pattern = Pattern.compile("<title>(.*?)</title>");   //正規表現

        for (HelpItem item : tblHelp) {
            Button btn = G.Act.findViewById(item.nBtnId);
            btn.setOnClickListener(this);
            // G.resSjisText supplies the page's raw resource as text, and the title is searched
            // for in that text.
            String shift_jis = G.resSjisText(item.nHtmId);
            Matcher m = pattern.matcher(shift_jis);
            btn.setText(m.find() ? m.group(1) : "？？？？");
        }
        G.gMenuTab.addVisibilityListener(this);
    }

    //---------------------------------------------------------------------------------
    // MenuTab のパネルの表示状態が変わった時の通知
    // 親ビューが非表示なら WebView も非表示にする。
    //---------------------------------------------------------------------------------
    @Override
    public void onPanelVisibilityChanged() {
        // This only hides the WebView; it becomes visible again only through onClick or showHelp.
        if (viewParent.getVisibility() != View.VISIBLE) {
            viewHelp.setVisibility(View.INVISIBLE);  //非表示
        }
    }

    //---------------------------------------------------------------------------------
    // 指定した文字列と一致する Help ファイルを表示する
    //---------------------------------------------------------------------------------
    public void showHelp(String strName) {
        for (HelpItem item : tblHelp) {
            // The match is exact and case-sensitive: "help3" selects the third page, while "Help3"
            // only logs the warning below.
            if (strName.compareTo(item.strName) == 0) {
                G.gMenuTab.showPanel(MenuTab.TabStat.PANEL_HELP);           //ヘルプパネルに切り替え
                MyLog.d(TAG, "Show " + item.strName);
                viewHelp.loadUrl("file:///android_res/raw/" + item.strName + ".html");
                viewHelp.setVisibility(View.VISIBLE);
                return;
            }
        }
        MyLog.w(TAG, "WARNING : showHelp() %s not found in list", strName);
    }
}
