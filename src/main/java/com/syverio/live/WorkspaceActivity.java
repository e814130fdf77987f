/*
 * Opens one section of the team's web workspace in a WebView, signed in with the app's session:
 * the stored session cookie is handed to the WebView's CookieManager for the workspace URL before
 * the page loads. Links that WorkspaceRoutes.trusted accepts stay in the WebView; any other link
 * opens outside the app. open sends the "keys" section to CoachingKeysActivity instead, the app's
 * own screen for the playbook keys.
 */
package com.syverio.live;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syverio.live.core.WorkspaceRoutes;

public final class WorkspaceActivity extends NotificationActivity {
  private WebView web;

  /** The extras are "section" and "teamId"; CoachingKeysActivity gets only "teamId". */
  static void open(Context context, String section, String teamId) {
    if ("keys".equals(section)) context.startActivity(new Intent(context, CoachingKeysActivity.class).putExtra("teamId", teamId));
    else context.startActivity(new Intent(context, WorkspaceActivity.class).putExtra("section", section).putExtra("teamId", teamId));
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    String section = WorkspaceRoutes.section(getIntent().getStringExtra("section"));
    String url = WorkspaceRoutes.path(section, getIntent().getStringExtra("teamId"));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF0E1A13);
    root.setPadding(20, 12, 20, 12); setContentView(root); PreviewInsets.apply(root);
    root.addView(SideoutUi.button(this, "Home", false, this::finish));
    root.addView(SideoutUi.text(this, WorkspaceRoutes.title(section), 24, 0xFFF6F8F6));
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      /** Returning false keeps a trusted link in the WebView; true means it was sent outside. */
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (WorkspaceRoutes.trusted(request.getUrl().toString())) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); }
        catch (ActivityNotFoundException error) { Toast.makeText(WorkspaceActivity.this, "No app can open this link.", Toast.LENGTH_LONG).show(); }
        return true;
      }
    });
    // Zero height with weight 1 lets the page fill the space below the title.
    root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
    // Path=/ so the cookie reaches the whole origin, not only the /app/ folder of this URL.
    String cookie = new AccountClient(this).cookie();
    if (!cookie.isEmpty()) { CookieManager.getInstance().setCookie(url, cookie + "; Path=/; Secure"); CookieManager.getInstance().flush(); }
    web.loadUrl(url);
  }

  @Override protected void onDestroy() { web.destroy(); super.onDestroy(); }
}
