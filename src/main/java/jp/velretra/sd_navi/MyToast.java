/*
 * Shows a toast-like message by adding an inflated layout over an Activity's root view and
 * removing it after a delay. Only one message is visible at a time: makeText removes the previous
 * layout and cancels its pending removal before adding the new one. The shared runnable removes
 * whatever lastLayout and rootView hold when it fires.
 */
package jp.velretra.sd_navi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

// Toastの代わりにルートViewへレイアウトを追加し、指定時間後に除去するクラス
public class MyToast {
    public Handler handler;
    public Runnable runnable;
    public LinearLayout lastLayout;    // 表示中のレイアウト
    public View rootView;              // 追加先のルートView

    public  MyToast(){
        // The no-argument Handler binds to the constructing thread's looper, which is where the
        // removal later runs.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                ((ViewGroup)rootView).removeView(lastLayout);
            }
        };
        lastLayout = null;
    }

    // ActivityのルートViewにメッセージを表示し、durationMs後に消す
    public void makeText(Context context, String message, int durationMs) {
        // The context must be an Activity; anything else fails this cast.
        Activity activity = (Activity)context;

        // ContextからViewGroupのRootを取り出す
        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();

        // すでに出ているToastを消す処理
        if (lastLayout != null) {
            ((ViewGroup) this.rootView).removeView(lastLayout);
            // Without this cancel, the old timer would fire later and remove the new layout early,
            // since the runnable reads lastLayout when it runs.
            handler.removeCallbacks(runnable);
        }
        // Replaced only after the old layout has been removed from the previous root view.
        this.rootView = rootView;

        LayoutInflater layoutInflater = activity.getLayoutInflater();

        LinearLayout toastMessageLayout = (LinearLayout) layoutInflater.inflate(R.layout.my_toast_view, null);

        TextView toastMessageTextView = toastMessageLayout.findViewById(R.id.textMessage);
        toastMessageTextView.setText(message);

        // Makes the message layout fill the root view in both directions.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        rootView.addView(toastMessageLayout, params);

        lastLayout = toastMessageLayout;
        // After durationMs milliseconds the runnable removes this layout from rootView.
        handler.postDelayed(runnable, durationMs);
    }

}
