/*
 * Signs in to the team server and out again, and shows who is signed in. Each change runs on one
 * background worker: an optional POST (sign-in with email and password, or sign-out), then GET
 * /api/auth/session, whose answer is applied on the UI thread, where render rebuilds the screen.
 * AccountClient keeps the session cookie itself; Home refreshes its teams when it resumes.
 */
package com.syverio.live;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.syverio.live.core.VideoUploadParts;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AccountActivity extends NotificationActivity {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private LinearLayout page;
  /** The signed-in email, or "" while signed out. */
  private String email = "";
  /** Shown under the title: what is running, or why the last request failed. */
  private String notice = "";
  /** The sign-in form's fields; null while signed in. */
  private EditText address, password;
  /** True while a request runs; the screen's action button is disabled meanwhile. */
  private boolean busy;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    send(null, null, "Checking your account…");
  }

  /**
   * POSTs body to path when path is not null, then reads the session. A server refusal shows the
   * server's message (for example a wrong password); any other failure keeps the shown account.
   */
  private void send(String path, JSONObject body, String progress) {
    busy = true; notice = progress; render();
    worker.execute(() -> {
      String signedIn = null, error = "";
      try {
        AccountClient client = new AccountClient(this);
        if (path != null) client.request(path, body);
        JSONObject session = client.request("/api/auth/session", null);
        signedIn = session.optBoolean("authenticated") ? session.optString("email") : "";
      } catch (VideoUploadParts.HttpFailure refused) { error = refused.getMessage(); }
      catch (Exception offline) { error = "Connect to the internet to reach your team account."; }
      String next = signedIn, message = error;
      runOnUiThread(() -> {
        if (isDestroyed() || isFinishing()) return;
        busy = false; if (next != null) email = next; notice = message; render();
        // The inbox button and push follow the new account at once, as on a resume.
        if (path != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
          AccountNotifications.listen(this, this); AccountPush.reconnect(this);
        }
      });
    });
  }

  /** Replaces the whole content view: the account while signed in, the sign-in form otherwise. */
  private void render() {
    // Carries typed text over to the new fields, since a reply may rebuild the screen while the
    // user types; signing in drops the fields, so nothing typed outlives it.
    String typedEmail = address == null ? "" : address.getText().toString();
    String typedPassword = password == null ? "" : password.getText().toString();
    address = null; password = null;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF0E1A13);
    root.setPadding(20, 12, 20, 12); setContentView(root); PreviewInsets.apply(root);
    root.addView(SideoutUi.button(this, "Home", false, this::finish));
    ScrollView scroll = new ScrollView(this); page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL); scroll.addView(page); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    label("SideOut account", 28, 0xFFF6F8F6);
    if (!notice.isEmpty()) label(notice, 16, 0xFFA1B0B5);
    if (!email.isEmpty()) {
      label("Signed in as " + email, 18, 0xFFF6F8F6);
      label("Your teams show on Home; Switch team there chooses between them.", 16, 0xFFA1B0B5);
      Button out = SideoutUi.button(this, "Sign out", false, () -> send("/api/auth/sign-out", new JSONObject(), "Signing out…"));
      out.setEnabled(!busy); page.addView(out);
      return;
    }
    label("Sign in with your SideOut coach, parent or athlete account.", 16, 0xFFA1B0B5);
    address = field("Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, typedEmail);
    password = field("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, typedPassword);
    Button in = SideoutUi.button(this, "Sign in", true, () -> send("/api/auth/sign-in", new JSONObject(Map.of(
        "email", address.getText().toString().trim(), "password", password.getText().toString())), "Signing in…"));
    in.setEnabled(!busy); page.addView(in);
  }

  private EditText field(String hint, int type, String value) {
    EditText input = new EditText(this); input.setHint(hint); input.setInputType(type); input.setText(value);
    input.setTextColor(0xFFF6F8F6); input.setHintTextColor(0xFFA1B0B5); input.setBackground(SideoutUi.background(this, 0xFF18291C, 12));
    input.setPadding(SideoutUi.dp(this, 14), SideoutUi.dp(this, 12), SideoutUi.dp(this, 14), SideoutUi.dp(this, 12));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, SideoutUi.dp(this, 6), 0, SideoutUi.dp(this, 6));
    page.addView(input, params); return input;
  }

  private void label(String value, int size, int color) {
    TextView text = SideoutUi.text(this, value, size, color);
    text.setPadding(8, 18, 8, 8); page.addView(text);
  }

  @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }
}
