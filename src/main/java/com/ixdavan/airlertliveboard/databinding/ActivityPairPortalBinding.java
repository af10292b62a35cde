/*
 * Gives typed access to the views of the activity_pair_portal layout: a LinearLayout root holding
 * a MaterialButton, a TextView and a WebView. inflate builds the tree and hands it to bind. bind
 * resolves all three ids and returns the binding, or throws NullPointerException naming the first
 * id it could not find.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityPairPortalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClosePair;

  @NonNull
  public final TextView pairStatus;

  @NonNull
  public final WebView pairWebView;

  private ActivityPairPortalBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClosePair, @NonNull TextView pairStatus,
      @NonNull WebView pairWebView) {
    this.rootView = rootView;
    this.btnClosePair = btnClosePair;
    this.pairStatus = pairStatus;
    this.pairWebView = pairWebView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPairPortalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPairPortalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind always receives the layout root, which it casts to
    // LinearLayout. Attaching, when asked, is done by the addView below, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_pair_portal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPairPortalBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups run in field order. If pairStatus is missing, id is R.id.pairStatus at the break
      // and pairWebView is never looked up.
      id = R.id.btnClosePair;
      MaterialButton btnClosePair = ViewBindings.findChildViewById(rootView, id);
      if (btnClosePair == null) {
        break missingId;
      }

      id = R.id.pairStatus;
      TextView pairStatus = ViewBindings.findChildViewById(rootView, id);
      if (pairStatus == null) {
        break missingId;
      }

      id = R.id.pairWebView;
      WebView pairWebView = ViewBindings.findChildViewById(rootView, id);
      if (pairWebView == null) {
        break missingId;
      }

      return new ActivityPairPortalBinding((LinearLayout) rootView, btnClosePair, pairStatus,
          pairWebView);
    }
    // Only reached via a break; the message gives the resource name of id rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
