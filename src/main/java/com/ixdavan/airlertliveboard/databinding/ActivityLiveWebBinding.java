/*
 * Gives typed access to the 21 views of the activity_live_web layout: a CoordinatorLayout root
 * holding a WebView, a ProgressBar, a RecyclerView, an ImageButton, an AirlertLogoBadgeView, two
 * LinearLayouts and fourteen TextViews. inflate builds the tree and hands its root to bind. bind
 * resolves every id in turn and constructs the instance only when all of them exist. The fields
 * are final, so a newly inflated tree needs a new binding from bind.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;
import com.ixdavan.airlertliveboard.ui.AirlertLogoBadgeView;

public final class ActivityLiveWebBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView brandTitle;

  /**
   * Typed as TextView although named like a button, so only TextView and View members such as
   * setOnClickListener are available without a cast. The same holds for every other btn field here
   * except btnMenu, which is an ImageButton.
   */
  @NonNull
  public final TextView btnArcStatus;

  @NonNull
  public final TextView btnHealthReport;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final TextView btnOfflineBoard;

  @NonNull
  public final TextView btnOfflineMsgCentre;

  @NonNull
  public final TextView btnOfflineRetry;

  @NonNull
  public final TextView btnOfflineSettings;

  @NonNull
  public final TextView btnReturnBoard;

  @NonNull
  public final AirlertLogoBadgeView logoBadge;

  @NonNull
  public final TextView offlineAccount;

  @NonNull
  public final TextView offlineEmpty;

  /**
   * bind only looks this RecyclerView up, so it arrives with no adapter or layout manager and
   * shows nothing until both are set.
   */
  @NonNull
  public final RecyclerView offlineList;

  @NonNull
  public final TextView offlineNoticeBar;

  @NonNull
  public final LinearLayout offlinePanel;

  @NonNull
  public final TextView offlineSubtitle;

  @NonNull
  public final TextView offlineTitle;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout statusBar;

  @NonNull
  public final TextView statusText;

  /**
   * bind applies no settings or clients to this WebView; whatever configuration it needs must come
   * from the code that holds the binding.
   */
  @NonNull
  public final WebView webView;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ActivityLiveWebBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView brandTitle, @NonNull TextView btnArcStatus,
      @NonNull TextView btnHealthReport, @NonNull ImageButton btnMenu,
      @NonNull TextView btnOfflineBoard, @NonNull TextView btnOfflineMsgCentre,
      @NonNull TextView btnOfflineRetry, @NonNull TextView btnOfflineSettings,
      @NonNull TextView btnReturnBoard, @NonNull AirlertLogoBadgeView logoBadge,
      @NonNull TextView offlineAccount, @NonNull TextView offlineEmpty,
      @NonNull RecyclerView offlineList, @NonNull TextView offlineNoticeBar,
      @NonNull LinearLayout offlinePanel, @NonNull TextView offlineSubtitle,
      @NonNull TextView offlineTitle, @NonNull ProgressBar progress,
      @NonNull LinearLayout statusBar, @NonNull TextView statusText, @NonNull WebView webView) {
    this.rootView = rootView;
    this.brandTitle = brandTitle;
    this.btnArcStatus = btnArcStatus;
    this.btnHealthReport = btnHealthReport;
    this.btnMenu = btnMenu;
    this.btnOfflineBoard = btnOfflineBoard;
    this.btnOfflineMsgCentre = btnOfflineMsgCentre;
    this.btnOfflineRetry = btnOfflineRetry;
    this.btnOfflineSettings = btnOfflineSettings;
    this.btnReturnBoard = btnReturnBoard;
    this.logoBadge = logoBadge;
    this.offlineAccount = offlineAccount;
    this.offlineEmpty = offlineEmpty;
    this.offlineList = offlineList;
    this.offlineNoticeBar = offlineNoticeBar;
    this.offlinePanel = offlinePanel;
    this.offlineSubtitle = offlineSubtitle;
    this.offlineTitle = offlineTitle;
    this.progress = progress;
    this.statusBar = statusBar;
    this.statusText = statusText;
    this.webView = webView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the CoordinatorLayout given to bind, typed more narrowly than the View that the
    // ViewBinding interface declares.
    return rootView;
  }

  @NonNull
  public static ActivityLiveWebBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root gets no layout params from a container and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the layout root rather than the parent, which
    // bind requires. The parent, when given, only shapes the root's layout params.
    View root = inflater.inflate(R.layout.activity_live_web, parent, false);
    // attachToParent true with a null parent makes this addView call throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveWebBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each of the 21 lookups sets id first and breaks on null, so the error names the first
      // missing view in this order. If both btnMenu and webView were missing, only btnMenu would
      // be reported. Each typed assignment also carries an implicit cast, so a view with the right
      // id but an incompatible class fails here with ClassCastException.
      id = R.id.brandTitle;
      TextView brandTitle = ViewBindings.findChildViewById(rootView, id);
      if (brandTitle == null) {
        break missingId;
      }

      id = R.id.btnArcStatus;
      TextView btnArcStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnArcStatus == null) {
        break missingId;
      }

      id = R.id.btnHealthReport;
      TextView btnHealthReport = ViewBindings.findChildViewById(rootView, id);
      if (btnHealthReport == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnOfflineBoard;
      TextView btnOfflineBoard = ViewBindings.findChildViewById(rootView, id);
      if (btnOfflineBoard == null) {
        break missingId;
      }

      id = R.id.btnOfflineMsgCentre;
      TextView btnOfflineMsgCentre = ViewBindings.findChildViewById(rootView, id);
      if (btnOfflineMsgCentre == null) {
        break missingId;
      }

      id = R.id.btnOfflineRetry;
      TextView btnOfflineRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnOfflineRetry == null) {
        break missingId;
      }

      id = R.id.btnOfflineSettings;
      TextView btnOfflineSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnOfflineSettings == null) {
        break missingId;
      }

      id = R.id.btnReturnBoard;
      TextView btnReturnBoard = ViewBindings.findChildViewById(rootView, id);
      if (btnReturnBoard == null) {
        break missingId;
      }

      id = R.id.logoBadge;
      AirlertLogoBadgeView logoBadge = ViewBindings.findChildViewById(rootView, id);
      if (logoBadge == null) {
        break missingId;
      }

      id = R.id.offlineAccount;
      TextView offlineAccount = ViewBindings.findChildViewById(rootView, id);
      if (offlineAccount == null) {
        break missingId;
      }

      id = R.id.offlineEmpty;
      TextView offlineEmpty = ViewBindings.findChildViewById(rootView, id);
      if (offlineEmpty == null) {
        break missingId;
      }

      id = R.id.offlineList;
      RecyclerView offlineList = ViewBindings.findChildViewById(rootView, id);
      if (offlineList == null) {
        break missingId;
      }

      id = R.id.offlineNoticeBar;
      TextView offlineNoticeBar = ViewBindings.findChildViewById(rootView, id);
      if (offlineNoticeBar == null) {
        break missingId;
      }

      id = R.id.offlinePanel;
      LinearLayout offlinePanel = ViewBindings.findChildViewById(rootView, id);
      if (offlinePanel == null) {
        break missingId;
      }

      id = R.id.offlineSubtitle;
      TextView offlineSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (offlineSubtitle == null) {
        break missingId;
      }

      id = R.id.offlineTitle;
      TextView offlineTitle = ViewBindings.findChildViewById(rootView, id);
      if (offlineTitle == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.statusBar;
      LinearLayout statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Nothing is constructed until all 21 lookups succeed, so a failure leaves no partial
      // binding; the cast requires the root to be a CoordinatorLayout.
      return new ActivityLiveWebBinding((CoordinatorLayout) rootView, brandTitle, btnArcStatus,
          btnHealthReport, btnMenu, btnOfflineBoard, btnOfflineMsgCentre, btnOfflineRetry,
          btnOfflineSettings, btnReturnBoard, logoBadge, offlineAccount, offlineEmpty, offlineList,
          offlineNoticeBar, offlinePanel, offlineSubtitle, offlineTitle, progress, statusBar,
          statusText, webView);
    }
    // Only reached through a break; getResourceName turns the int id into its package:id/name form
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
