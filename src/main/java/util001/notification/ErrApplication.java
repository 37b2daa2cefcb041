/*
 * Starts error reporting when the application's base context is attached, before onCreate runs.
 */
package util001.notification;

import android.content.Context;

import jp.co.misarel.toto.EntryApplication;

/**
 * アプリケーションクラス
 *
 *
 */
public class ErrApplication extends EntryApplication {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Runs after super so the base context is already set.
        ErrReport.start(this);
    }

    @Override
    public void xinitx0_0_00() {

    }
}
