/* SKELETON: to be completed. */
package com.syverio.live;

public final class AccountActivity extends NotificationActivity {
}
