/*
 * Wraps each subclass's content in a vertical layout with an inbox button above it, and keeps that
 * button in step with AccountNotifications while the activity is resumed. Tapping the button opens
 * the messages section of WorkspaceActivity, and a long press opens the push settings.
 */
package com.syverio.live;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

/** Puts the account inbox button above the screen's content. */
public abstract class NotificationActivity extends ComponentActivity implements AccountNotifications.Listener {
    private LinearLayout host;
    private Button inbox;

    /**
     * Puts the caller's view inside host below the inbox button; host is what the activity
     * actually shows.
     */
    @Override public void setContentView(View content) {
        host = new LinearLayout(this);
        host.setOrientation(LinearLayout.VERTICAL);
        host.setBackgroundColor(0xff0e1a13);
        inbox = SideoutUi.button(this, AccountNotifications.label(), false, () -> {
            // Does nothing when this is already a WorkspaceActivity showing the messages section.
            if (!(this instanceof WorkspaceActivity)
                    || !"messages".equals(getIntent().getStringExtra("section"))) {
                WorkspaceActivity.open(this, "messages", AccountNotifications.team());
            }
        });
        inbox.setTextSize(14);
        inbox.setMinHeight(SideoutUi.dp(this, 44));
        inbox.setContentDescription(AccountNotifications.label()
                + ". Open notifications from all your teams");
        inbox.setOnLongClickListener(v -> {
            AccountPush.settings(this);
            return true;
        });
        host.addView(inbox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the content all the height the button leaves.
        host.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // changed runs once here, so the button shows the current state before any notification
        // arrives.
        super.setContentView(host); changed();
    }

    /**
     * Returns early if it is called before setContentView has built the button; the button is
     * hidden when no account is connected, and its colours invert when unreadCount is above zero.
     */
    @Override public void changed() {
        if (inbox == null) return;
        inbox.setVisibility(AccountNotifications.connected() ? View.VISIBLE : View.GONE);
        inbox.setText(AccountNotifications.label());
        inbox.setContentDescription(AccountNotifications.label()
                + ". Open notifications from all your teams. Hold for push settings.");
        inbox.setTextColor(AccountNotifications.unreadCount() > 0
                ? 0xff0e1a13 : 0xffc9f226);
        inbox.setBackgroundColor(AccountNotifications.unreadCount() > 0
                ? 0xffc9f226 : 0xff0e1a13);
    }

    @Override protected void onResume() {
        // Listening is limited to the resumed period; onPause removes the listener.
        super.onResume(); AccountNotifications.listen(this, this);
        AccountPush.reconnect(this);
    }
    @Override protected void onPause() { AccountNotifications.remove(this); super.onPause(); }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Connects push only when the request with code 903 comes back with its first permission
        // granted.
        if (code == 903 && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) AccountPush.connect(this);
    }
}
